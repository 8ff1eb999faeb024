/*
 * Shows the user's kits both as a list and as markers on a clustered Google map, switching between
 * the two from a custom action bar button. onCreateView sets up the views and asks for the map,
 * and onMapReady later sets up the cluster manager and turns on the isMapReady flag. Each onResume
 * calls loadKits, which fetches the kits, refills the shared kits list behind the adapter, and
 * saves beacon and last-position data to shared preferences. It then redraws the map from those
 * saved positions. Kits that share a spot are fanned out in a small circle so that each marker
 * stays tappable.
 */
package ca.welvirix.app.ui.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.WelvirixApplication;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.models.BeaconInfo;
import ca.welvirix.app.services.models.KitLastPosition;
import ca.welvirix.app.services.models.KitPosition;
import ca.welvirix.app.services.models.MapClusterItem;
import ca.welvirix.app.services.utils.BeaconsManager;
import ca.welvirix.app.services.utils.KitDetectionWrapper;
import ca.welvirix.app.services.utils.LocationHelper;
import ca.welvirix.app.services.utils.SendDataToServerHelper;
import ca.welvirix.app.services.utils.SharedPreferencesHelper;
import ca.welvirix.app.ui.activity.AccountActivity;
import ca.welvirix.app.ui.activity.KitActivity;
import ca.welvirix.app.ui.activity.RegisterKitActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready, cluster-click and info-window-click listener; onMapReady registers it
 * with the cluster manager.
 */
public class KitListFragment extends WelvirixListFragment implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<MapClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MapClusterItem> {

    /**
     * Null until onMapReady runs; every use of it after that point is guarded by isMapReady or
     * happens in callbacks the map itself raises.
     */
    private ClusterManager<MapClusterItem> mClusterManager;
    private GoogleMap googleMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kit_list, container, false);

        // The adapter keeps a reference to this exact list, so later loads clear and refill it
        // instead of replacing it; a new list object would leave the adapter showing stale rows.
        kits = new ArrayList<JSONObject>();
        // Lets the first successful load open the kit screen directly when there is exactly one
        // kit.
        isFirstLoad = true;

        setListAdapter(getKitListAdapter());

        // Allow custom menu
        setHasOptionsMenu(true);


        // Implements 'add a welvirix' button
        addKit = (Button) view.findViewById(R.id.btn_add_welvirix);
        addKit.setTypeface(Typeface.createFromAsset(getWelvirixActivity().getAssets(), "fonts/Exo2-Bold.otf"));
        addKit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RegisterKitActivity.class);
                startActivity(intent);
            }
        });

        kitsListLayout = (RelativeLayout) view.findViewById(R.id.kit_list_fragment_root);
        kitsMapLayout = (RelativeLayout) view.findViewById(R.id.kit_map_fragment_root);
        // The map fragment is looked up in the parent fragment manager first, then in the child
        // manager for the case where the layout nests it.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.all_kits_locations_map);

        if (mapFragment == null) {
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.all_kits_locations_map);
        }

        // onMapReady arrives later and asynchronously, so the map may still be absent when the
        // first kit load finishes.
        mapFragment.getMapAsync(this);

        // Inflated with no parent because the ActionBar.LayoutParams passed to setCustomView below
        // decide its size.
        View v = getActivity().getLayoutInflater().inflate(R.layout.action_bar_with_left_right_icons, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        TextView actionBarTitle = (TextView) v.findViewById(R.id.actionbar_textview);

        mapViewBtn = (ImageButton) v.findViewById(R.id.left_action_bar_btn);
        mapViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchKitsView();
            }
        });

        accountBtn = (ImageButton) v.findViewById(R.id.right_action_bar_btn);
        accountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
            }
        });


        actionBarTitle.setText(getResources().getString(R.string.application_name));

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v, params);

        // Each helper is built on the service from getWelvirixService and told to send all units'
        // information.
        SendDataToServerHelper sendDataToServerHelper = new SendDataToServerHelper(getWelvirixService());
        sendDataToServerHelper.sendAllUnitsInformation();

        SendDataToServerHelper sendDataToServerHelper2 = new SendDataToServerHelper(getWelvirixService());
        sendDataToServerHelper2.sendAllUnitsInformation();

        return view;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // The renderer keeps the zoom current at its creation and does not track later camera
        // changes, so onClusterClick builds a new renderer to pick up the new zoom.
        mClusterManager = new ClusterManager<>(getActivity(), googleMap);
        mClusterManager.setRenderer(new MapClusterRenderer(getActivity(), googleMap, googleMap.getCameraPosition().zoom, mClusterManager));

        // Routing the map's marker, info-window and camera-idle events through the cluster manager
        // lets it reclaim its own markers and recluster after each camera move.
        googleMap.setOnInfoWindowClickListener(mClusterManager);
        googleMap.setOnCameraIdleListener(mClusterManager);
        googleMap.setOnMarkerClickListener(mClusterManager);
        googleMap.setInfoWindowAdapter(new CustomInfoAdapter());

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Marks that googleMap and mClusterManager now exist. loadKitsLastPositions checks this
        // flag before drawing on the map.
        isMapReady=true;
    }

    /**
     * Toggles which layout is visible. The button icon shows the view the next tap will switch to,
     * and entering the map view redraws the positions from the saved data.
     */
    public void switchKitsView() {
        if(!isMapView) {
            kitsMapLayout.setVisibility(View.VISIBLE);
            kitsListLayout.setVisibility(View.INVISIBLE);
            mapViewBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_view));
            loadKitsLastPositions();
            isMapView = true;
        }
        else {
            kitsMapLayout.setVisibility(View.INVISIBLE);
            kitsListLayout.setVisibility(View.VISIBLE);
            mapViewBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_view));
            isMapView = false;
        }
    }

    /**
     * Clusters markers with the zoom it was given at construction and draws each single kit with
     * the app's position marker.
     */
    private class MapClusterRenderer extends DefaultClusterRenderer<MapClusterItem> {
        public GoogleMap mMap;
        public float mZoom;
        /**
         * With mZoom 15 and a cluster of 3 items, shouldRenderAsCluster returns true; with mZoom
         * 21 every item is drawn as its own marker, whatever the cluster size.
         */
        public float maxZoom = 21;

        private MapClusterRenderer(Context context, GoogleMap map, float zoom, ClusterManager clusterManager) {
            super(context, map, clusterManager);
            mMap = map;
            mZoom = zoom;
        }

        @Override
        protected void onBeforeClusterItemRendered(MapClusterItem clusterItem, MarkerOptions markerOptions) {
            // Draw a single kit marker.
            // Set the info window to show its name.
            markerOptions
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker))
                    .title(clusterItem.getTitle());
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Cluster several items only below the maximum zoom level.
            return mZoom < maxZoom && cluster.getSize() > 1;
        }
    }

    /**
     * Reloads kits each time the screen returns, unless the terms of use must be shown first, and
     * stops any running kit detection while this list is visible.
     */
    @Override
    public void onResume() {
         super.onResume();
         if(!getWelvirixActivity().getWelvirixApplication().mustShowTermOfUse()) {
             loadKits();
         }

         kitDetectionWrapper = KitDetectionWrapper.getInstance();
         // getInstance can return null here, in which case there is no detection to stop.
         if(kitDetectionWrapper != null) {
             kitDetectionWrapper.stopDetection();
         }
    }

    /**
     * Backed by the same kits list that loadKits refills.
     */
    private ListAdapter getKitListAdapter() {
        return new KitListAdapter(getActivity(), R.layout.kit_list_item, kits);
    }

    /**
     * Scans kits for a KitId equal to the requested id and starts KitActivity with that kit's JSON
     * as the "kitInfo" extra. A kit without KitId keeps kitId null and never matches, and each
     * matching kit starts its own activity.
     */
    public void openKit(String unitToOpenId) {
        for(JSONObject kit : kits) {
            String kitId = null;
            try {
                kitId = kit.getString("KitId");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
            if(unitToOpenId.equals(kitId)) {
                Intent intent = new Intent(getActivity(), KitActivity.class);
                intent.putExtra("kitInfo", kit.toString());
                startActivity(intent);
            }
        }
    }

    /**
     * The cast holds because onCreateView installs a KitListAdapter, which is an ArrayAdapter of
     * JSONObject.
     */
    @Override
    public ArrayAdapter<JSONObject> getListAdapter() {
        return (ArrayAdapter<JSONObject>) super.getListAdapter();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes kits directly because the adapter shows that same list in
        // order.
        JSONObject kitInfo = kits.get(position);
        Intent intent = new Intent(getActivity(), KitActivity.class);
        intent.putExtra("kitInfo", kitInfo.toString());
        startActivity(intent);
    }

    /**
     * Asks the server for the displayable kits. On a result it refills the list, saves beacon and
     * position data, redraws the map, possibly opens a kit, refreshes beacon states and runs the
     * server helper again.
     */
    private void loadKits() {
        SendDataToServerHelper sendDataToServerHelper = new SendDataToServerHelper(getWelvirixService());
        sendDataToServerHelper.sendAllUnitsInformation();

        WebProxy webProxy = new WebProxy(getWelvirixActivity());

        try {
            // The callback runs later; the fragment may have been detached by then, which is why
            // both branches check getActivity.
            webProxy.getAllDisplayKits(new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // A reply that arrives after the user has left the list has no screen to fill.
                    if (getActivity() == null) {
                        return;
                    }

                    // Cleared even when the array below turns out empty, so a reply with no kits
                    // empties the list.
                    kits.clear();

                    try {
                        for (int i = 0; i < response.getJSONArray().length(); i++) {
                            JSONObject kit = response.getJSONArray().getJSONObject(i);
                            kits.add(kit);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getListAdapter().notifyDataSetChanged();

                    // Must run before loadKitsLastPositions, which reads only the positions this
                    // step writes to shared preferences.
                    extractBeaconsAndPositionsInfoFromResponse();
                    loadKitsLastPositions();

                    WelvirixApplication welvirixApplication = getWelvirixActivity().getWelvirixApplication();
                    // Set elsewhere on the application object. It is cleared after use so that the
                    // next resume does not open the same kit again.
                    String kitIdToOpen = welvirixApplication.kitIdToOpen;
                    // Open the kit requested through the application, if any
                    if(kitIdToOpen != null) {
                        openKit(kitIdToOpen);
                        welvirixApplication.kitIdToOpen = null;
                    }
                    else {
                        // Open single kit on first load
                        if(KitListFragment.this.isFirstLoad && kits.size() == 1) {
                            JSONObject kitInfo = kits.get(0);
                            Intent intent = new Intent(getActivity(), KitActivity.class);
                            intent.putExtra("kitInfo", kitInfo.toString());
                            startActivity(intent);
                        }
                    }

                    // Runs after the saved beacon maps were rewritten, so the refresh sees the
                    // current kits' beacons.
                    BeaconsManager beaconManager = BeaconsManager.getInstance(getWelvirixService());
                    beaconManager.refreshRegisteredBeaconsStates();

                    SendDataToServerHelper sendDataToServerHelper = new SendDataToServerHelper(getWelvirixService());
                    sendDataToServerHelper.sendAllUnitsInformation();
                    sendDataToServerHelper.getTargetKits();

                    isFirstLoad = false;
                }

                @Override
                public void onError(int responseCode) {
                    // Errors only show a toast; kits and the saved maps are left as they were.
                    if (getActivity() != null) {
                        Toast.makeText(KitListFragment.this.getActivity(), R.string.common_alert_information_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch(MissingCredentialsException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds four saved maps from the current kits. Kit, authentication and breadcrumbing
     * beacons are keyed by the kit beacon's UUID, last positions by KitId. Authentication and
     * breadcrumbing beacons are recorded only for kits that have a KitBeacon. A later kit with the
     * same key replaces an earlier one.
     */
    private void extractBeaconsAndPositionsInfoFromResponse() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
        HashMap<String, BeaconInfo> kitBeacons = sharedPreferencesHelper.getHashMapForKey(SharedPreferencesHelper.KitBeacons, BeaconInfo.class);
        // Each saved map is loaded and then emptied, so entries for kits the server no longer
        // returns vanish when the maps are written back.
        kitBeacons.clear();

        HashMap<String, ArrayList<BeaconInfo>> authenticationBeacons = sharedPreferencesHelper.getHashMapWithArrayForKey(SharedPreferencesHelper.AuthenticationBeacons, BeaconInfo.class);
        authenticationBeacons.clear();

        HashMap<String, BeaconInfo> breadcrumbingBeacons = sharedPreferencesHelper.getHashMapForKey(SharedPreferencesHelper.BreadcrumbingBeacons, BeaconInfo.class);
        breadcrumbingBeacons.clear();

        HashMap<String, KitLastPosition> kitLastLocations = sharedPreferencesHelper.getHashMapForKey(SharedPreferencesHelper.KitsLastLocations, KitLastPosition.class);
        kitLastLocations.clear();

        for (JSONObject item : kits) {
            try {
                 // A JSONException anywhere in this item skips the rest of it, but entries already
                 // put for it, such as its kit beacon, stay saved.
                 if(!item.isNull("KitBeacon")) {
                    JSONObject kitBeaconObj = item.getJSONObject("KitBeacon");
                    BeaconInfo kitBeacon = new BeaconInfo();
                    kitBeacon.FillFromJsonObject(kitBeaconObj);
                    kitBeacons.put(kitBeacon.BeaconUUID.toString(), kitBeacon);

                    if(!item.isNull("AuthenticationBeacons")) {
                        JSONArray authenticationBeaconJsonArray = item.getJSONArray("AuthenticationBeacons");
                        ArrayList<BeaconInfo> authenticationBeaconArray = new ArrayList<>();
                        BeaconInfo authenticationBeacon;
                        for (int i=0;i<authenticationBeaconJsonArray.length(); i++) {
                            authenticationBeacon = new BeaconInfo();
                            authenticationBeacon.FillFromJsonObject(authenticationBeaconJsonArray.getJSONObject(i));
                            authenticationBeaconArray.add(authenticationBeacon);
                        }
                        authenticationBeacons.put(kitBeacon.BeaconUUID.toString(),authenticationBeaconArray);
                    }

                    if(!item.isNull("BreadcrumbingBeacon")) {
                        JSONObject breadcrumbingObj = item.getJSONObject("BreadcrumbingBeacon");
                        BeaconInfo breadcrumbingBeacon = new BeaconInfo();
                        breadcrumbingBeacon.FillFromJsonObject(breadcrumbingObj);
                        breadcrumbingBeacons.put(kitBeacon.BeaconUUID.toString(), breadcrumbingBeacon);
                    }
                }

                if(!item.isNull("LastKitPositionLog")) {
                    KitLastPosition kitLastPosition = new KitLastPosition();
                    String customName = item.getString("CustomName");
                    // A JSON null name arrives as the text "null" and is replaced by the default
                    // vehicle name, so map markers always get a title.
                    if(customName == null || customName.equals("null")) {
                        customName = getResources().getString(R.string.default_vehicle_name);
                    }
                    kitLastPosition.setKitName(customName);
                    kitLastPosition.setKitId(item.getString("KitId"));

                    JSONObject lastKitPositionObj = item.getJSONObject("LastKitPositionLog");
                    KitPosition lastPosition = new KitPosition(lastKitPositionObj);
                    kitLastPosition.setKitposition(lastPosition);

                    // A position entry for the kit is written only when LastKitPositionLog is
                    // non-null; other kits get no marker.
                    kitLastLocations.put(item.getString("KitId"), kitLastPosition);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // All four maps are written back even if some items failed, so the saved state always
        // matches this parse.
        sharedPreferencesHelper.setHashMapForKey(SharedPreferencesHelper.KitBeacons, kitBeacons);
        sharedPreferencesHelper.setHashMapWithArrayForKey(SharedPreferencesHelper.AuthenticationBeacons, authenticationBeacons);
        sharedPreferencesHelper.setHashMapForKey(SharedPreferencesHelper.BreadcrumbingBeacons, breadcrumbingBeacons);
        sharedPreferencesHelper.setHashMapForKey(SharedPreferencesHelper.KitsLastLocations, kitLastLocations);
    }

    /**
     * Rebuilds every map marker from the saved last positions. It returns early until the map is
     * ready, and it falls back to a single marker for the device's own location when no kit has a
     * position.
     */
    public void loadKitsLastPositions() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
        HashMap<String, KitLastPosition> kitLastLocations = sharedPreferencesHelper.getHashMapForKey(SharedPreferencesHelper.KitsLastLocations, KitLastPosition.class);
        // The bounds builder and the position groups are rebuilt on every call, so markers from an
        // earlier load do not stay in them.
        mapBuilder = new LatLngBounds.Builder();
        positionHashMap = new HashMap<>();
        // LatLngBounds.Builder.build throws when no point was included, so the camera is moved
        // only when this becomes true.
        Boolean didAddPositions = false;

        // Before the map is ready there is no map or cluster manager to draw on. The positions
        // stay saved, and showing the map loads them again.
        if(!isMapReady) {
            return;
        }
        googleMap.clear();
        mClusterManager.clearItems();

        LocationHelper locationHelper = LocationHelper.getInstance(getWelvirixService());
        Location lastLocation = locationHelper.getLastKnownLocation();

        // The self marker carries a null kit id, which onClusterItemInfoWindowClick ignores, so
        // tapping its info window opens nothing.
        if(kitLastLocations.isEmpty() && lastLocation != null) {
            LatLng lastposition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            mapBuilder.include(lastposition);
            mClusterManager.addItem(new MapClusterItem(lastposition, getResources().getString(R.string.self), null));
            didAddPositions = true;
        }

        for (Map.Entry<String, KitLastPosition> kit : kitLastLocations.entrySet()) {
            KitLastPosition kitPosition = kit.getValue();
            LatLng position = new LatLng(kitPosition.getKitposition().getLatitude(), kitPosition.getKitposition().getLongitude());

            // Groups kits by exact coordinates, since LatLng equality compares the latitude and
            // longitude values; kits at the same spot end up in one list.
            updatePositionsHashMap(position, kitPosition);

            // The camera bounds use the true position, not the slightly shifted marker position
            // added later.
            mapBuilder.include(position);
            didAddPositions = true;
        }

        updateClusterManager();

        // Items added to the cluster manager are drawn only after cluster() is called.
        mClusterManager.cluster();
        if(didAddPositions) {
            displayKitPositionsWithBounds(mapBuilder);
        }
    }

    /**
     * Appends the kit to the list for its exact position, creating a one-element list the first
     * time that position appears.
     */
    private void updatePositionsHashMap(LatLng position, KitLastPosition kitInfo) {

        if(positionHashMap.containsKey(position)) {
            positionHashMap.get(position).add(kitInfo);
        } else {
            ArrayList<KitLastPosition> newKit = new ArrayList<>();
            newKit.add(kitInfo);
            positionHashMap.put(position, newKit);
        }
    }

    /**
     * Animates the camera to fit the bounds inside a box as wide as the screen, with the action
     * bar's height taken off the height. For example, a 1080×1920 screen with a 168 px action bar
     * gives width 1080, height 1920 − (int)(168.0 + 0.5) = 1752 and padding (int)(1080 × 0.15) =
     * 162.
     */
    public void displayKitPositionsWithBounds(LatLngBounds.Builder builder) {
        LatLngBounds bounds = builder.build();

        int width = getResources().getDisplayMetrics().widthPixels;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The map height excludes the action bar so the bounds fit in the visible area. The
        // dimension is already in pixels and is rounded by adding 0.5 before truncating.
        int height = displayMetrics.heightPixels
                        - (int) (getResources().getDimension(R.dimen.action_bar_height) + 0.5);

        int padding = (int) (width * 0.15); // offset from edges of the map 15% of screen width

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
    }

    /**
     * For each spot holding n kits, places kit k at k × (360/n) degrees around it via
     * adjustPosition. With n = 4 the offsets point at 90°, 180°, 270° and 360°, that is north-east
     * of nothing but +lng, −lat, −lng and +lat. With n = 1 the single kit sits at 360°, shifted
     * 0.00003 degrees north.
     */
    private void updateClusterManager() {

        for(LatLng position: positionHashMap.keySet())
        {
            double angle = getAngle(positionHashMap.get(position).size());
            int iteration = 0;

            // The counter starts at 1, so the first kit is already offset by one step and none
            // stays exactly on the shared spot.
            for(KitLastPosition kitposition : positionHashMap.get(position)){
                iteration++;
                LatLng pos = new LatLng(kitposition.getKitposition().getLatitude(), kitposition.getKitposition().getLongitude());
                LatLng newpos = adjustPosition(pos, iteration*angle);
                mClusterManager.addItem( new MapClusterItem(newpos, kitposition.getKitName(), kitposition.getKitId()));
            }
        }
    }

    /**
     * Zooms to fit every item in the tapped cluster. The renderer is replaced first so that its
     * clustering decision uses the current zoom. Returning true tells the cluster manager the
     * click was handled, so no default marker behaviour follows.
     */
    @Override
    public boolean onClusterClick(Cluster<MapClusterItem> cluster) {

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (MapClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }

        try {
            mClusterManager.setRenderer(new MapClusterRenderer(getActivity(), googleMap, googleMap.getCameraPosition().zoom, mClusterManager));
            displayKitPositionsWithBounds(builder);
        }catch(Exception e){
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Only kit markers carry a kit id; the self-location marker has none and is ignored.
     */
    @Override
    public void onClusterItemInfoWindowClick(MapClusterItem item) {
        if(item.getKitId()!=null){
            openKit(item.getKitId());
        }
    }

    /**
     * Splits a full circle into count equal steps in radians; count comes from position lists that
     * always hold at least one kit, so it is never zero.
     */
    private double getAngle(int count){
        return Math.toRadians(360.0 / count);
    }

    /**
     * Moves a point by 0.00003 degrees along the direction angle, using cos for latitude and sin for
     * longitude. That is about 3 metres in latitude, small enough to stay at the same spot
     * visually but enough to separate overlapping markers at high zoom.
     */
    private LatLng adjustPosition(LatLng position, double angle){

        return new LatLng(position.latitude + Math.cos(angle)*0.00003,
                          position.longitude + Math.sin(angle)*0.00003);
    }

    /**
     * The two layouts switchKitsView shows and hides.
     */
    RelativeLayout kitsListLayout, kitsMapLayout;
    private MapFragment mapFragment;
    /**
     * Maps each exact coordinate to the kits reported there; rebuilt on each loadKitsLastPositions
     * call that runs.
     */
    private HashMap<LatLng, List<KitLastPosition>> positionHashMap;
    LatLngBounds.Builder mapBuilder;
    /**
     * Created in onCreateView and shared with the list adapter; only cleared and refilled after
     * that.
     */
    private List<JSONObject> kits = null;
    private Boolean isFirstLoad;
    private Button addKit;
    ImageButton mapViewBtn;
    ImageButton accountBtn;
    /**
     * Starts false, matching the list layout that is visible first.
     */
    Boolean isMapView = false;
    KitDetectionWrapper kitDetectionWrapper;
    /**
     * Becomes true in onMapReady; loadKitsLastPositions does nothing until then.
     */
    Boolean isMapReady = false;

    // Custom contents for the info window shown when a marker is tapped
    class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            View myContentView = getWelvirixActivity().getLayoutInflater().inflate(
                    R.layout.custom_marker_info_window, null);
            TextView tvTitle = ((TextView) myContentView.findViewById(R.id.title));
            tvTitle.setText(marker.getTitle());
            tvTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            return myContentView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Shows each kit's custom name, or the default vehicle name when it is null, in
     * android.R.id.text1 of the item layout, which the layout must contain.
     */
    class KitListAdapter extends ArrayAdapter<JSONObject> {
        private LayoutInflater inflater;
        private int resourceId;
        private Context ctx;

        public KitListAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            this.ctx = context;
            this.resourceId = resource;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View shownView;

            // A recycled row is reused as is, and its label text is overwritten below.
            if (convertView != null) {
                shownView = convertView;
            } else {
                shownView = inflater.inflate(resourceId, parent, false);
            }

            JSONObject kitInfo = getItem(position);
            TextView label = (TextView) shownView.findViewById(android.R.id.text1);

            try {

                String customName = kitInfo.getString("CustomName");
                if(customName != null && !customName.equals("null")) { // getString returns the text "null" for JSON null values
                    label.setText(customName);
                } else {
                    label.setText(R.string.default_vehicle_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return shownView;
        }

    }
}
