/*
 * Hosts an EditAccountFragment and acts as its listener. When the fragment reports an updated
 * user, this screen returns the name, phone and address fields to whoever started it, then closes.
 * It also forwards the website-to-use value to and from the application object.
 */
package ca.welvirix.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.welvirix.app.R;
import ca.welvirix.app.services.queries.UpdateUserQuery;
import ca.welvirix.app.ui.fragment.EditAccountFragment;
import ca.welvirix.app.ui.listener.WebsiteToUseListener;

public class EditAccountActivity extends WelvirixActivity implements EditAccountFragment.OnFragmentInteractionListener, WebsiteToUseListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);
        mRoot = (ViewGroup) findViewById(R.id.edit_account_fragment_root);
        if (savedInstanceState == null)
            addDefaultFragment();
    }

    private void addDefaultFragment()
    {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new EditAccountFragment()).commit();
    }

    @Override
    public void onAccountUpdated(UpdateUserQuery user)
    {
        // A caller that reads this result must use the extras keys firstname, lastname, phone,
        // address1 and address2.
        Intent i = new Intent();
        i.putExtra("firstname", user.getFirstName());
        i.putExtra("lastname", user.getLastName());
        i.putExtra("phone", user.getPhoneNumber());
        i.putExtra("address1", user.getAddress1());
        i.putExtra("address2", user.getAddress2());
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Both the getter and the setter delegate to the application object and keep no copy here.
     */
    @Override
    public int getWebsiteToUse() {
        return getWelvirixApplication().getWebsiteToUse();
    }
    @Override
    public void setWebsiteToUse(int value) {
        getWelvirixApplication().setWebsiteToUse(value);
    }
}
