/*
 * Shows one kit's status and position on a Google map and lets the user report the kit lost. Each
 * resume starts a five-second timer whose tick runs on the UI thread. The tick sends unit data to
 * the server, recomputes the status banner, fetches the kit's last server position, and starts or
 * stops live device location updates depending on whether the kit's beacon is in range. Server
 * positions fill a one-row list and are drawn by showLocationOnMap; live fixes arrive through
 * locationListener and are drawn by showGPSLocationOnMap. Both drawing paths share googleMap,
 * kitTargetType and isUpdatingLocation, and they draw nothing until onMapReady has stored the map.
 */
package ca.welvirix.app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.models.KitPosition;
import ca.welvirix.app.services.models.KitPositionListAdapter;
import ca.welvirix.app.services.queries.UpdateTargetTypeRequestQuery;
import ca.welvirix.app.services.utils.BeaconsManager;
import ca.welvirix.app.services.utils.FluidAnimation;
import ca.welvirix.app.services.utils.LocationHelper;
import ca.welvirix.app.services.utils.SendDataToServerHelper;
import ca.welvirix.app.ui.activity.KitActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so the map fragment found in onCreateView can hand the map back
 * through onMapReady.
 */
public class KitLocationFragmentold extends WelvirixFragment implements OnMapReadyCallback {

    /**
     * Kept so the inflated layout, which holds the nested map fragment, survives when this
     * fragment makes its view again; onCreateView detaches it from its old parent before reuse.
     */
    private View view;
    /**
     * Null until onMapReady runs; both drawing methods check it before touching the map.
     */
    private GoogleMap googleMap;
    private TextView statusBar;
    private FrameLayout statusFrameLayout;
    private MapFragment mapFragment;
    private ListView positionsList;

    private Button buttonFindWelvirix;

    private Button btnPositionHistory;

    /**
     * The status the banner currently shows. It is reset to None with each new view, so the first
     * banner check compares against None. Proximity here comes from the beacon check, not from the
     * kit info.
     */
    private UpdateTargetTypeRequestQuery.TargetType kitTargetType;
    /**
     * Backs the list adapter; getKitLocation keeps at most one entry in it, and list row indexes
     * map straight into it.
     */
    private List<KitPosition> kitPositions;
    /**
     * True once a live fix has arrived and cleared whenever updates are removed; while it is true
     * and the kit is nearby, server positions are not drawn over the live marker.
     */
    private Boolean isUpdatingLocation = false;
    /**
     * Replaced with a new main-looper handler on each call to loadLivePositionIfNearby while the
     * kit is nearby.
     */
    private Handler getLocationHandler;
    private LocationListener locationListener;

    /**
     * The reference point for live fixes, set from a server position flagged both enter-region and
     * kit-user; while it is null, live fixes get the plain marker.
     */
    private Location lastEnterRegionLocation;


    /**
     * Non-null only while live updates are wanted. It is set when the kit is near and cleared
     * whenever updates are removed, which is how onStop and loadLivePositionIfNearby know whether
     * there is anything to remove.
     */
    private LocationManager locationManager;

    /**
     * The cast holds only when this fragment is hosted by KitActivity; the kit info JSON read
     * throughout comes from it.
     */
    private KitActivity getKitActivity() {
        return (KitActivity)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow in the action bar; setHasOptionsMenu is needed for
        // onCreateOptionsMenu to be called at all.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_simple_details, menu);
    }

    /**
     * Non-null while the refresh cycle runs; the null check in onResume keeps a second resume from
     * starting a second timer.
     */
    private Timer timer;

    @Override
    public void onResume() {
        super.onResume();
        if (timer == null) {
            timer = new Timer();
            // Fires first at once (delay 0) and then every 5000 ms. A TimerTask runs on the
            // timer's own thread, so the work is posted to the UI thread, where views and the map
            // may be touched.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPageInfo();
                        }
                    });
                }
            }, 0, 5000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // onResume builds a new one.
            timer.cancel();
            timer = null;
        }

        // Method doit toujours exister mais le getSelfPermission n'existe pas dans les versions < 23.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            // Live updates are removed and the manager is dropped, so a later refresh fetches the
            // service again before it requests updates.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                isUpdatingLocation = false;
                locationManager = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view must be removed from its previous parent first, or adding it to the
        // new container fails because a view can have only one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // If inflation throws, view keeps the layout from the earlier call, which is then wired
        // again below.
        try {
            view = inflater.inflate(R.layout.fragment_kit_locations, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        // Initialiser welvirix
        buttonFindWelvirix = (Button)view.findViewById(R.id.find_welvirix_button);
        statusBar = (TextView) view.findViewById(R.id.status_bar_textview);
        statusFrameLayout = (FrameLayout)view.findViewById(R.id.frameLayout_Status);
        btnPositionHistory = (Button)view.findViewById(R.id.view_position_history_button);
        positionsList = (ListView) view.findViewById(R.id.list_positions);

        // The map fragment is looked up in the activity's fragment manager first, then in this
        // fragment's child manager; the layout must hold it under locations_map for either lookup
        // to find it.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.locations_map);
        // Each new view builds a new listener; every fix marks live tracking as active and redraws
        // the map around that fix.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                isUpdatingLocation = true;
                showGPSLocationOnMap(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        if (mapFragment == null) {
            FragmentManager fm = getChildFragmentManager();
            mapFragment = (MapFragment) fm.findFragmentById(R.id.locations_map);
        }
        // onMapReady sets googleMap; until then, the map-drawing methods draw nothing.
        mapFragment.getMapAsync(this);

        buttonFindWelvirix.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                 buttonClicked(UpdateTargetTypeRequestQuery.TargetType.Lost);

            }
        });

        btnPositionHistory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment kitPositionHistoryFragment = new KitPositionHistoryFragment();
                getWelvirixActivity().navigateTo(kitPositionHistoryFragment, "KitPositionHistoryFragment");
            }
        });

        positionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLocationOnMap(position);
            }
        });



        // Reset per view: the list starts empty and the status starts at None, so the first banner
        // check, made without animation, sizes the banner at once for any other status.
        kitPositions = new ArrayList<KitPosition>();
        kitTargetType = UpdateTargetTypeRequestQuery.TargetType.None;
        checkKitStatusAndSetBanner(false);

        setTitle();

        return view;
    }

    /**
     * Called by each timer tick and after a successful status update. It pushes unit data, updates
     * the banner, asks the server for the position (answered later on a callback), then starts or
     * stops live updates.
     */
    private void refreshPageInfo() {

        // Envoyer les informations des unités au serveur.
        SendDataToServerHelper sendDataToServerHelper = new SendDataToServerHelper(getWelvirixService());
        sendDataToServerHelper.sendAllUnitsInformation();

        checkKitStatusAndSetBanner(true);
        getKitLocation();
        loadLivePositionIfNearby(); // TODO : vérifier si c'est le meilleur endroit pour mettre ce loader.
    }

    /**
     * The stored TargetType is an ordinal index into TargetType.values(), so it must follow the
     * enum's declaration order; askQuestion writes it back in that same form. A beacon in range
     * overrides it with Proximity. A missing key throws JSONException, which is caught and leaves
     * everything unchanged.
     */
    private void checkKitStatusAndSetBanner(Boolean animate) {
        try {
            long animationDuration = 750;             // Animation length in milliseconds.
            int targetTypeInt = getKitActivity().getKitInfo().getInt("TargetType");
            UpdateTargetTypeRequestQuery.TargetType newKitTargetType = UpdateTargetTypeRequestQuery.TargetType.values()[targetTypeInt];

            if (isKitNearby()) {
                newKitTargetType = UpdateTargetTypeRequestQuery.TargetType.Proximity;
            }
            // Seulement si le kitTargetType a changé. S'il est identique, c'est inutile de déclencher l'animation.
            if (kitTargetType != newKitTargetType) {
                kitTargetType = newKitTargetType;
                // None animates the frame toward 0; any other status animates it toward 35 dp in
                // pixels and refills the banner. With animate false the duration is 0, so the new
                // size is applied without a visible animation.
                if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.None) {
                    Animation resizeAnimation = new FluidAnimation(statusFrameLayout, 0);
                    long duration = animate ? animationDuration : 0;
                    resizeAnimation.setDuration(duration);
                    statusFrameLayout.startAnimation(resizeAnimation);
                } else {
                    Animation resizeAnimation = new FluidAnimation(statusFrameLayout, dpToPx(35));
                    long duration = animate ? animationDuration : 0;
                    resizeAnimation.setDuration(duration);
                    statusFrameLayout.startAnimation(resizeAnimation);

                    setKitStatusBanner(kitTargetType);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only for statuses other than None. Found and Proximity share one icon and colour, and
     * Lost and Stolen share the warning icon and the other colour; within each pair only the text
     * differs.
     */
    private void setKitStatusBanner(UpdateTargetTypeRequestQuery.TargetType kitTargetType) {
        String statusText = null;
        String backgroundColorHex = null;
        int drawableId = 0;

        if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Found) {
            drawableId = R.drawable.good_icon_big;
            statusText = getString(R.string.vehiclestatus_vehiclefound);
            backgroundColorHex = "#22CA68";
        } else if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Proximity) {
            drawableId = R.drawable.good_icon_big;
            statusText = getString(R.string.vehiclestatus_vehicleproximity);
            backgroundColorHex = "#22CA68";
        } else if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Lost) {
            drawableId = R.drawable.warning_icon_big;
            statusText = getString(R.string.vehiclestatus_findvehicle);
            backgroundColorHex = "#E8AF00";
        } else if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Stolen) {
            drawableId = R.drawable.warning_icon_big;
            statusText = getString(R.string.KitDetailViewController_alert_confirm_stolen_title);
            backgroundColorHex = "#E8AF00";
        }

        // The icon is scaled to a 20 dp square and placed at the left of the text using its own
        // bounds.
        Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(drawableId)).getBitmap();
        int size = dpToPx(20);
        Drawable newdrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(imageBitmap, size, size, true));
        statusBar.setCompoundDrawablesWithIntrinsicBounds(newdrawable, null, null, null);
        statusBar.setText(statusText);
        statusFrameLayout.setBackgroundColor(Color.parseColor(backgroundColorHex));
    }

    /**
     * Each row of the adapter uses the kit_position_item layout and reads from the given list.
     */
    private ListAdapter getKitListAdapter(Context context, List<KitPosition> values) {
        return new KitPositionListAdapter(context, R.layout.kit_position_item, values);
    }

    /**
     * org.json's getString returns the text "null" for a JSON null value, so that string is
     * treated as no name and the default name is shown. A missing key throws, which is caught and
     * leaves the title as it was.
     */
    private void setTitle() {
        try {
            String customName = getKitActivity().getKitInfo().getString("CustomName");
            if (customName == null || "null".equals(customName)) {
                setActivityTitle(getString(R.string.default_vehicle_name));
            } else {
                setActivityTitle(customName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Every item is reported as handled by returning true; only action_details navigates, to
        // EditKitFragment.
        switch(item.getItemId()){

            case R.id.action_details:
                Fragment editKitFragment = new EditKitFragment();
                getWelvirixActivity().navigateTo(editKitFragment, "EditKitFragment");
                break;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Zoom buttons are hidden. The cached fix is drawn first so the map shows something at
        // once; getKitLocation then asks the server, and its answer redraws the map through
        // showLocationOnMap.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);
        googleMap = map;

        Location lastKnowLocation = getLastKnownLocation();
        if (lastKnowLocation != null) {
            showGPSLocationOnMap(lastKnowLocation);
            Log.i("[onMapReady]", "Showing last known location.");
        }

        getKitLocation();
    }

    private Location getLastKnownLocation() {
        LocationHelper locationHelper = LocationHelper.getInstance(getWelvirixService());
        return locationHelper.getLastKnownLocation();
    }

    /**
     * listPosition indexes kitPositions; the list click and getKitLocation both pass row indexes
     * taken from that same list.
     */
    private void showLocationOnMap(int listPosition) {
        KitPosition position = kitPositions.get(listPosition);
        LatLng location = new LatLng(position.getLatitude(), position.getLongitude());

        Location welvirixLocation = new Location("");
        welvirixLocation.setLatitude(position.getLatitude());
        welvirixLocation.setLongitude(position.getLongitude());

        // Only a position flagged both enter-region and kit-user becomes the reference point that
        // later live fixes measure distance and bearing from.
        if (position.isEnterRegion && position.isKitUser) {
            lastEnterRegionLocation = welvirixLocation;
        }

        Log.i("[showLocationOnMap]", String.format("isEnterRegion:  %s and isKitUser: %s", position.isEnterRegion, position.isKitUser));

        // Server position is drawn unless the kit is nearby and live fixes are already arriving;
        // in that case the live marker stays. Before the map is ready, onMapReady draws it.
        if ((!isKitNearby() || !isUpdatingLocation) && googleMap != null) {
            // clear removes every marker and circle, so each call leaves exactly one marker and
            // one accuracy circle. Lost or Stolen gets the lost marker with all gestures turned
            // off; any other status turns gestures back on.
            googleMap.clear();
            if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Lost || kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Stolen) {
                googleMap.addMarker(new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_lost_map_marker)));
                googleMap.getUiSettings().setAllGesturesEnabled(false);
            } else {
                 googleMap.addMarker(new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker)));
                googleMap.getUiSettings().setAllGesturesEnabled(true);
            }
            // The circle radius is the accuracy in metres. Fill alpha 38 of 255 is about 15%
            // opaque, and a stroke width of 0 draws no outline. The radius also sets the zoom.
            Circle circle = googleMap.addCircle(new CircleOptions()
                    .center(location)
                    .radius(position.getAccuracy())
                    .fillColor(Color.argb(38, 0, 127, 255)).strokeWidth(0));
            int zoomLevel = getZoomLevel(circle);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
        }
    }

    /**
     * Distance is in metres and bearing in degrees east of true north, both measured from
     * lastEnterRegionLocation; while that is null both stay 0, so the plain marker is chosen
     * below.
     */
    private void showGPSLocationOnMap(Location location) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        float distance = 0;
        float bearing = 0;

        if (lastEnterRegionLocation != null) {
             distance = lastEnterRegionLocation.distanceTo(location);
             // The direction from the enter-region point toward the current fix.
             bearing = lastEnterRegionLocation.bearingTo(location);

            Log.i("[showGPSLocationOnMap]", String.format("Last Enter Region: %s" , lastEnterRegionLocation.toString()));
            Log.i("[showGPSLocationOnMap]", String.format("Distance is %f and bearing is %f", distance, bearing));
        }

        // Before the map is ready there is nothing to draw on; onMapReady shows the last fix.
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        if (kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Lost || kitTargetType == UpdateTargetTypeRequestQuery.TargetType.Stolen) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_lost_map_marker)));
            googleMap.getUiSettings().setAllGesturesEnabled(false);
        } else {
            // Example: a fix 12 m from the reference point gets the navigation marker, laid flat,
            // centred on the point and rotated by the bearing, while a fix 5 m or closer gets the
            // usual dot. Lost and Stolen skip both and use the lost marker with no gestures.
            if (distance > 5) {
                // Afficher un marker pour permettre la navigation.
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_navigate_map_marker))
                        .anchor(0.5f, 0.5f)
                        .rotation(bearing)
                        .flat(true));
            } else {
                // Afficher le point habituel.
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker)));
            }
            googleMap.getUiSettings().setAllGesturesEnabled(true);
        }

        // Same accuracy circle and zoom rule as for server positions, here using the live fix's
        // accuracy.
        Circle circle = googleMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(location.getAccuracy())
                .fillColor(Color.argb(38, 0, 127, 255)).strokeWidth(0));
        int zoomLevel = getZoomLevel(circle);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    /**
     * Reads KitBeacon.UUID from the kit info and asks BeaconsManager whether that UUID is in
     * range. A missing beacon object or UUID throws JSONException, which is caught and answered as
     * not nearby. It runs several times per refresh and reads the JSON afresh each time.
     */
    public boolean isKitNearby() {
        String uuid = null;
        try {
            uuid = getKitActivity().getKitInfo().getJSONObject("KitBeacon").getString("UUID");
            BeaconsManager beaconsManager = BeaconsManager.getInstance(getWelvirixService());
            if (beaconsManager.isThisUUIDInRange(uuid)) {
                Log.i("[isKitNearby]", "Kit is in proximity.");
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("[isKitNearby]", "JSON Error.");
        }
        Log.i("[isKitNearby]", "Kit is not in proximity.");
        return false;
    }

    public void loadLivePositionIfNearby() {
        if (isKitNearby()) {

            // Vérify the need for authorization.
            LocationHelper locationHelper = LocationHelper.getInstance(getWelvirixService());
            // Authorization is only requested here. The posted request below runs its own
            // permission check and, on API 23 and up, skips everything when neither location
            // permission is granted.
            if (!locationHelper.isAuthorized()) {
                locationHelper.requestAuthorization(getActivity());
            }

            // Instantiate locationManager.
            if (locationManager == null) {
                locationManager = (LocationManager) getWelvirixActivity().getSystemService(Context.LOCATION_SERVICE);
            }

            // Request location updates from the main looper.
            getLocationHandler = new Handler(Looper.getMainLooper());
            getLocationHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(                                 // Method doit toujours exister mais le getSelfPermission n'existe pas dans les versions < 23.
                            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                        // GPS is used only if enabled; network and passive are always requested,
                        // every 1000 ms with no minimum distance. While the kit stays near, this
                        // registration is repeated on every refresh.
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                        }

                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, locationListener);

                        Log.i("[loadLivePosition]", "Requesting location updates...");
                    }

                }
            });
        } else {
            // Kit out of range: live updates are removed, the flag is cleared so server positions
            // draw again, and the manager is dropped.
            if(                                 // Method doit toujours exister mais le getSelfPermission n'existe pas dans les versions < 23.
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                if (locationManager != null) {
                    locationManager.removeUpdates(locationListener);
                    isUpdatingLocation = false;
                    locationManager = null;
                }
            }
        }
    }

    /**
     * Zoom is 16 minus log2((2r + 50) / 500), truncated toward zero. Examples: r = 225 gives
     * 500/500 = 1, log 0, zoom 16; r = 475 gives 1000/500 = 2, zoom 15; r = 0 gives 50/500 = 0.1,
     * log2 about -3.32, 19.32 becomes 19. A null circle gives 0.
     */
    public int getZoomLevel(Circle circle) {
        int zoomLevel = 0;
        if (circle != null){
            zoomLevel = (int)(16 - Math.log((circle.getRadius()*2.0 + 50) / 500) / Math.log(2));
        }
        return zoomLevel;
    }

    public void getKitLocation() {
        String kitId = null;
        try {
            // If KitId is missing, kitId stays null and the request below is still made with it.
            kitId = getKitActivity().getKitInfo().getString("KitId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        try {
            webProxy.getLastKitPosition(kitId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // An empty body is ignored. The context check drops answers that arrive after
                    // the fragment has left its activity.
                    if (!response.getRawResponse().equals("")) {
                        Context context = getActivity();
                        if (context != null) {
                            KitPosition newKitPosition = new KitPosition(response.getJSONObject());
                            // The list is replaced by the single newest position, and a new
                            // adapter is set instead of notifying the old one; index 0 then draws
                            // that position.
                            kitPositions.clear();
                            kitPositions.add(newKitPosition);
                            positionsList.setAdapter(getKitListAdapter(context, kitPositions));
                            showLocationOnMap(0);
                        }
                    }
                }

                @Override
                public void onError(int responseCode) {
                    // Error toasts are shown only while the fragment is still attached.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Near the kit, reporting is refused with a warning and no request is sent; otherwise the user
     * must confirm first. The only caller passes Lost.
     */
    private void buttonClicked(UpdateTargetTypeRequestQuery.TargetType targetType){

        if(isKitNearby()){

            showWarning();
        } else{
            askQuestion(targetType);
        }

    }

    private void showWarning(){

        // The warning has no buttons and only informs; nothing is sent.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Action impossible")
                .setMessage("You are currently near the Welvirix.")
                .show();

    }

    private void askQuestion(final UpdateTargetTypeRequestQuery.TargetType targetType){

        String alertTitle = "";
        String alertMessage = "";
        final String toastMessage;

        // Stolen gets its own title, message and success text; any other type uses the lost texts.
        if(targetType == UpdateTargetTypeRequestQuery.TargetType.Stolen) {

            alertTitle = getResources().getString(R.string.KitDetailViewController_alert_confirm_stolen_title);
            alertMessage = getResources().getString(R.string.KitDetailViewController_alert_confirm_stolen_message);
            toastMessage = getResources().getString(R.string.KitDetailViewController_alert_success_stolen_message);

        } else {

            alertTitle = getResources().getString(R.string.KitDetailViewController_alert_confirm_lost_title);
            alertMessage = getResources().getString(R.string.KitDetailViewController_alert_confirm_lost_message);
            toastMessage = getResources().getString(R.string.KitDetailViewController_alert_success_lost_message);

        }
        LocationHelper locationHelper = LocationHelper.getInstance(getWelvirixService());

        // The query is built before the dialog, from the cached fix; without one it carries no
        // position.
        Location lastKnowLocation = locationHelper.getLastKnownLocation();

        final UpdateTargetTypeRequestQuery updateTargetTypeRequestQuery = new UpdateTargetTypeRequestQuery();

        try {

            // If KitId is missing, the JSONException is thrown here, so neither type nor position
            // is set; the dialog is still shown and Yes still sends the query.
            updateTargetTypeRequestQuery.setKitId(getKitActivity().getKitInfo().getString("KitId"));
            updateTargetTypeRequestQuery.setTargetType(targetType);
            if (lastKnowLocation != null) {
                // Location time is in milliseconds, and dividing by 1000 gives whole seconds, for
                // example 1500500 ms becomes "1500". Latitude and longitude narrow to float, and
                // accuracy truncates to whole metres.
                updateTargetTypeRequestQuery.setPositionDate(Long.toString(lastKnowLocation.getTime() / 1000));
                updateTargetTypeRequestQuery.setLatitude((float) lastKnowLocation.getLatitude());
                updateTargetTypeRequestQuery.setLongitude((float) lastKnowLocation.getLongitude());
                updateTargetTypeRequestQuery.setAccuracy((int) lastKnowLocation.getAccuracy());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(alertTitle)
                .setMessage(alertMessage)
                .setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        WebProxy webProxy = new WebProxy(getWelvirixActivity());
                        try {
                            webProxy.updateTargetType(updateTargetTypeRequestQuery, new ICallback() {
                                @Override
                                public void onResult(CallResponse response) {
                                    // A reply that arrives after the user has left the kit has no
                                    // screen to update.
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();

                                    JSONObject kitInfo = getKitActivity().getKitInfo();
                                    try {
                                        // The new status is written back as its ordinal, the same
                                        // form checkKitStatusAndSetBanner reads. The refresh that
                                        // follows updates the banner and map at once instead of
                                        // waiting for the next tick.
                                        kitInfo.put("TargetType", targetType.ordinal());
                                        getKitActivity().setUnitInfo(kitInfo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    refreshPageInfo();
                                }

                                @Override
                                public void onError(int responseCode) {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.KitDetailViewController_update_kit_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (MissingCredentialsException e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.common_action_no), null)
                .show();
    }



    @Override
    public void onAttach(Activity activity) {
        // Passes straight through to the superclass; no extra work on attach or detach.
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
