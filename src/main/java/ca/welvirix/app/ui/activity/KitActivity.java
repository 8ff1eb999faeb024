/*
 * Screen for one kit. It parses the kit JSON from the launching intent's kitInfo extra, keeps that
 * object as shared state that callers read through getKitInfo, and shows a KitLocationFragment
 * first. The JSON is saved to the state bundle and parsed back on restore, so the kit survives
 * recreation.
 */
package ca.welvirix.app.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.ui.fragment.EditKitFragment;
import ca.welvirix.app.ui.fragment.KitLocationFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class KitActivity extends WelvirixActivity
{
    private JSONObject kitInfo;
    private EditKitFragment editUnitFragment;

    public JSONObject getKitInfo() {
        return kitInfo;
    }

    /**
     * Changes the held JSONObject in place, so any caller already holding it from getKitInfo sees
     * the new TargetType. A JSONException is only printed.
     */
    public void setKitInfoTargetType(int targetType){
        try {
            kitInfo.put("TargetType", targetType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUnitInfo(JSONObject kitInfo){
        this.kitInfo = kitInfo;
    }

    public void setEditKitFragment(EditKitFragment editUnitFragment){
        this.editUnitFragment = editUnitFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit);

        String kitInfoString;

        // If the extra holds malformed JSON, the exception is printed and kitInfo keeps its
        // previous value, which is null on a fresh instance.
        try {
            kitInfoString = getIntent().getStringExtra("kitInfo");
            setUnitInfo(new JSONObject(kitInfoString));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRoot = (ViewGroup) findViewById(R.id.kit_fragment_root);
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new KitLocationFragment()).commit();
    }

    /**
     * Saves the kit JSON as a string under KitInfo, the same key that onRestoreInstanceState reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putString("KitInfo", getKitInfo().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * This runs after onCreate, so the object restored here replaces the one that onCreate parsed
     * from the intent.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        try {
            String jsonString = savedInstanceState.getString("KitInfo");
            JSONObject myObj = new JSONObject(jsonString);
            setUnitInfo(myObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
