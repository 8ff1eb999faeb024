package ca.welvirix.app.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import ca.welvirix.app.services.callbacks.IKitDetectionWrapperCallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.models.KitInformation;
import ca.welvirix.app.services.models.KitPosition;
import ca.welvirix.app.services.models.KitPositionListAdapter;
import ca.welvirix.app.services.models.RSSIData;
import ca.welvirix.app.services.queries.UpdateTargetTypeRequestQuery;
import ca.welvirix.app.services.queries.UpdateTargetTypeRequestQuery.TargetType;
import ca.welvirix.app.services.utils.BeaconsManager;
import ca.welvirix.app.services.utils.FluidAnimation;
import ca.welvirix.app.services.utils.KitDetectionHelper;
import ca.welvirix.app.services.utils.KitDetectionWrapper;
import ca.welvirix.app.services.utils.LocationHelper;
import ca.welvirix.app.services.utils.SendDataToServerHelper;
import ca.welvirix.app.services.utils.SharedPreferencesHelper;
import ca.welvirix.app.ui.activity.KitActivity;
import ca.welvirix.app.ui.activity.KitDetectionActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.michaelflisar.lumberjack.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment displays the kit status banner and the last known position of the kit.
 */
public class KitLocationFragment extends WelvirixFragment implements  OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	//Kit Container
	private View view;
	private Button buttonFindWelvirix;
	private Button buttonCancelSearch;
	private FrameLayout statusFrameLayout;
	private TextView statusBar;
	private Button btnPositionHistory;
	private Button buttonStartTracking;

	//Location Related
	private Location mLastLocation;
	private Location lastEnterRegionLocation;
	private KitDetectionHelper kitDetectionHelper;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
	private KitDetectionWrapper kitDetectionWrapper;
	private Date lastRangeDate;

	//Google Maps Related
	private MapFragment mapFragment;
	private GoogleMap googleMap;

	//etc
	private Boolean isConnected = false;
	private Boolean isUpdatingLocation = false;
	private Boolean isShowingGPSLocation = false;
	private Boolean hasKitPositionsInMemory = false;
	private Boolean kitInRange = false;

	private TargetType kitTargetType;
	private ListView positionsList;
	private List<KitPosition> kitPositions;

	private Timer timer;

	private KitActivity getKitActivity() {
		return (KitActivity) getActivity();
	}

    /**
     * Called when fragment created. Builds Google API Client
     * @param savedInstanceState
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		mGoogleApiClient = new GoogleApiClient.Builder(this.getKitActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		mGoogleApiClient.connect();

		kitDetectionWrapper = KitDetectionWrapper.getInstance(getWelvirixActivity(), getKitActivity().getKitInfo());

		setHasOptionsMenu(true);
	}

	/**
	 * Creates a callback to check if kit is nearby
	 * @return
     */
	private IKitDetectionWrapperCallback getWrapperCallback() {
		IKitDetectionWrapperCallback kitLocationWrapperCallback = new IKitDetectionWrapperCallback() {
			@Override
			public void onRangeKit(RSSIData rssiData) {
				//Kit in range set to true
				kitInRange = true;
				lastRangeDate = new Date();
			}

			@Override
			public void averageBeaconInGroup(RSSIData beaconInGroup) {

			}

			@Override
			public void averageRSSI(RSSIData averageRSSI) {

			}
		};
		return kitLocationWrapperCallback;
	}

	/**
	 * Inflates menu on the actionBar
	 * @param menu
	 * @param inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		//Inflate options items into the action bar
		inflater.inflate(R.menu.menu_simple_details, menu);

	}

    /**
     * Method is called before the fragment become visible to the user.
     */
	@Override
	public void onResume() {
		super.onResume();

		refreshPageInfo();

		// The timer is created only once while the fragment is resumed, and onStop cancels it and
		// sets it to null. A delay of 0 and a period of 5000 ms refresh the page immediately and
		// then every 5 seconds.
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on a background thread, but refreshPageInfo touches views, so
					// the work is posted to the UI thread.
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
	public void onPause() {
		super.onPause();


	}

    /**
     * On start, we register the range callback on the kit detection wrapper.
     */
    @Override
    public void onStart() {
        super.onStart();

		// The no-argument getInstance returns the wrapper already created in onCreate, or null if
		// none exists, so the result is checked before use.
		kitDetectionWrapper = KitDetectionWrapper.getInstance();
		if(kitDetectionWrapper != null) {
			kitDetectionWrapper.setKitLocationWrapperCallback(getWrapperCallback());
		}
    }

    /**
     * On stop, we stop the refresh timer, clear the range callback and stop location updates.
     */
    @Override
	public void onStop() {
		super.onStop();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		kitDetectionWrapper = KitDetectionWrapper.getInstance();
		if(kitDetectionWrapper != null) {
			kitDetectionWrapper.clearKitLocationWrapperCallback();
		}

		// This runs after the range callback is cleared, so no further range events keep
		// kitInRange alive once the fragment stops.
		stopLocationUpdates();
	}

    /**
     * When fragment's view is created, we initialize the view and we start the
     * refresh view process. Starts loading views (map, kit status, buttons)
     * with it's layout and behavior.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is kept in a field and reused when this fragment makes its view again. It must
		// be detached from its old parent before inflating again, or adding it to a new container
		// would fail because it already has a parent.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		// If inflation throws InflateException, the exception is swallowed and the previously kept
		// view is reused for the lookups below.
		try {
			view = inflater.inflate(R.layout.fragment_kit_locations, container, false);
		} catch (InflateException e) {
		}

		buttonFindWelvirix = (Button) view.findViewById(R.id.find_welvirix_button);
		buttonCancelSearch = (Button) view.findViewById(R.id.cancel_search_button);
		buttonStartTracking = (Button) view.findViewById(R.id.start_tracking_button);
		statusBar = (TextView) view.findViewById(R.id.status_bar_textview);
		statusFrameLayout = (FrameLayout) view.findViewById(R.id.frameLayout_Status);
		btnPositionHistory = (Button) view.findViewById(R.id.view_position_history_button);
		positionsList = (ListView) view.findViewById(R.id.list_positions);

		//Look for the map fragment in the FragmentManager first, then in the ChildFragmentManager.
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.locations_map);
		if (mapFragment == null) {
			mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.locations_map);
		}
		mapFragment.getMapAsync(this);

		//Find Welvirix Button
		buttonFindWelvirix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonClicked(TargetType.Lost);
			}
		});

		//Cancel Search Button
		buttonCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonClicked(TargetType.None);
			}
		});

		// Start tracking banner button
		buttonStartTracking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent kitDetectionPageIntent = new Intent(getActivity(), KitDetectionActivity.class);
				kitDetectionPageIntent.putExtra("kitInfo", getKitActivity().getKitInfo().toString());
				startActivity(kitDetectionPageIntent);
			}
		});

		// View all positions button
		btnPositionHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment positionHistoryFragment = new KitPositionHistoryFragment();
				getWelvirixActivity().navigateTo(positionHistoryFragment, "KitPositionHistoryFragment");
			}
		});

		// List positions items listener
		//Get the position clicked and show it on the map
		positionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showLocationOnMap(position);

			}

		});

		//Initializing default values
		kitPositions = new ArrayList<KitPosition>();
		// Starting from None makes the first checkKitStatusAndSetBanner call see a change whenever
		// the kit's stored type differs, which draws the banner and buttons.
		kitTargetType = TargetType.None;

		setTitle();

		//Refresh the states of the registered beacons
		BeaconsManager beaconManager = BeaconsManager.getInstance(getWelvirixService());
		beaconManager.refreshRegisteredBeaconsStates();

		return view;
	}

	/**
	 *
	 * Call checkInRangeStatus, checkKitStatusAndSetBanner, loadKitPositionFromMemory to start updating location status
	 * Start startLocationUpdates and getKitLocation to setLocation
	 */
	private void refreshPageInfo() {
		// The range flag is aged first so that the banner and location-update decisions below use
		// a current value.
		checkInRangeStatus();

		checkKitStatusAndSetBanner(true);

		// This only reads memory while kitPositions is empty, so later refreshes keep the list
		// already shown.
		loadKitPositionFromMemory(getKitId());

		startLocationUpdates();
		getKitLocation();

		SendDataToServerHelper sendDataToServerHelper = new SendDataToServerHelper(getWelvirixService());
		sendDataToServerHelper.sendAllUnitsInformation();
	}

	/**
	 * Set kitInRange to false when the last range is >15sec old
	 */
	private void checkInRangeStatus() {
		//Setting kitInRange to false after long time without range information
		if (kitInRange) {
			// check timing
			long dateDiff = (System.currentTimeMillis() - lastRangeDate.getTime()) / 1000;
			// The kit is dropped from range only after more than 15 whole seconds with no range
			// event.
			if (dateDiff > 15) {
				kitInRange = false;
			}
		}
	}

	/**
	 * Checking kit status and then set the banner by animating by status. The status can be:
	 * - Found
     *  - Close (to Proximity)
     *  - Lost
     *  - Stolen
	 * @param isAnimated
	 */
	private void checkKitStatusAndSetBanner(Boolean isAnimated) {
		try {
			long animationDuration = 750;
			int targetTypeInt = getKitActivity().getKitInfo().getInt("TargetType");
			// The stored TargetType is an enum ordinal. A value outside the enum's range throws
			// ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
			TargetType kitTargetTypeCheck = TargetType.values()[targetTypeInt];

			//Set closeness if this kit is in range or nearby
			if (kitInRange || isKitNearby()) {
				kitTargetTypeCheck = TargetType.Proximity;
			}

			//Set banner if target type has changed
			if (kitTargetType != kitTargetTypeCheck) {
				kitTargetType = kitTargetTypeCheck;

				if (kitTargetType == TargetType.None) {
					// A target height of 0 collapses the status frame for None. Any other type
					// expands it to 35 dp.
					Animation animation = new FluidAnimation(statusFrameLayout, 0);
					animation.setDuration(isAnimated ? animationDuration : 0);
					statusFrameLayout.startAnimation(animation);
				} else {
					Animation animation = new FluidAnimation(statusFrameLayout, dpToPx(35));
					animation.setDuration(isAnimated? animationDuration: 0);
					statusFrameLayout.startAnimation(animation);

					// For None the banner text and colour are left unchanged because the frame is
					// collapsed.
					setKitStatusBanner(kitTargetType);
				}

				btnToShow(kitTargetType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the kit color banner depending on the kit targetType
     * @param targetType
     */
	private void setKitStatusBanner(TargetType targetType) {
		// Every caller passes a type other than None. iconId stays 0 for any other type, and the
		// drawable lookup below would then fail.
		int iconId = 0;
		String text = null;
		String color = null;

		if (targetType == TargetType.Found) {
			iconId = R.drawable.good_icon_big;
			text = getString(R.string.vehiclestatus_vehiclefound);
			color = "#22CA68";
		} else if (targetType == TargetType.Proximity) {
			iconId = R.drawable.good_icon_big;
			text = getString(R.string.vehiclestatus_vehicleproximity);
			color = "#22CA68";
		} else if (targetType == TargetType.Lost) {
			iconId = R.drawable.warning_icon_big;
			text = getString(R.string.vehiclestatus_findvehicle);
			color = "#E8AF00";
		} else if (targetType == TargetType.Stolen) {
			iconId = R.drawable.warning_icon_big;
			text = getString(R.string.KitDetailViewController_alert_confirm_stolen_title);
			color = "#E8AF00";
		}

		//Resize icon
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(iconId)).getBitmap();
		int newSize = dpToPx(20);
		Drawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, newSize, newSize, true));
		statusBar.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		statusBar.setText(text);
		statusFrameLayout.setBackgroundColor(Color.parseColor(color));
	}

	/**
	 *  Check which button should be displayed depending of the kit status which can be:
	 * 	- Lost
	 * 	- Proximity (in range)
     * 	- Not lost
     * @param targetType
     */
	private void btnToShow(TargetType targetType) {

		if(targetType == TargetType.Lost){
			//Hide find my kit and show cancel search
			buttonFindWelvirix.setVisibility(View.INVISIBLE);
			buttonCancelSearch.setVisibility(View.VISIBLE);
			buttonStartTracking.setVisibility(View.INVISIBLE);

		}
		else if(targetType == TargetType.Proximity){
			buttonFindWelvirix.setVisibility(View.INVISIBLE);
			buttonCancelSearch.setVisibility(View.INVISIBLE);
			buttonStartTracking.setVisibility(View.VISIBLE);
		}
		else{
			//Show find my kit and hide cancel search
			buttonFindWelvirix.setVisibility(View.VISIBLE);
			buttonCancelSearch.setVisibility(View.INVISIBLE);
			buttonStartTracking.setVisibility(View.INVISIBLE);
		}

	}//btnToShow

    /**
     * Create an adapter by giving full context and the list data as parameters
     * @param context
     * @param data
     * @return adapter
     */
	private ListAdapter getKitListAdapter(Context context, List<KitPosition> data){

		return new KitPositionListAdapter(context, R.layout.kit_position_item, data);
	}

    /**
     * Set the title to the customName or, if not set, defaultName
     */
	private void setTitle(){
		try{
			String kitCustomName = getKitActivity().getKitInfo().getString("CustomName");

			// org.json getString turns a JSON null into the text "null", so that text is treated
			// as no custom name.
			if(kitCustomName != null && !kitCustomName.equals("null")){
				setActivityTitle(kitCustomName);
			}
			else{
				setActivityTitle(getString(R.string.default_vehicle_name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click on the edit kit (action_details) of the menu on the actionBar
     * @param item
     * @return Open EditKitFragment
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.action_details:

			EditKitFragment editKitFragment = new EditKitFragment();
			getWelvirixActivity().navigateTo(editKitFragment, "EditKitFragment");
			break;
		}

		// Returns true for every item, so the selection counts as handled even when it matches no
		// case.
		return true;
	} // onOptionsItemSelected()

	/**
	 * Load the GoogleMap into the view when it's ready
	 * @param map
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		//Map will be shown with normal view
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		//Hide zoom controls
		map.getUiSettings().setZoomControlsEnabled(false);

		//Moving initial camera to North America
		LatLngBounds NorthAmerica = new LatLngBounds(new LatLng(15, -165), new LatLng(75,-50));
		// Zoom 1 on the centre of this box shows the whole continent until a kit position or
		// location is drawn.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(NorthAmerica.getCenter(),1));

		googleMap = map;

		// Earlier calls could not draw because googleMap was null, so positions are loaded and
		// fetched again once the map exists.
		loadKitPositionFromMemory(getKitId());
		getKitLocation();
	}

    /**
     * Returns the last known location, from the fused location API when the app is
     * connected and has location permission, otherwise from the LocationHelper.
     * @return location
     */
	private Location getLastKnownLocation(){
		LocationHelper locHelper = LocationHelper.getInstance(getWelvirixService());

		//by default, retrieve location from LocationHelper
		Location location = locHelper.getLastKnownLocation();
		// The fused API is used only when the client is connected. On API levels below 23,
		// permissions are granted at install, so no runtime check is needed.
		if(isConnected){

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				location  = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

			}
		}
		return location;
	}

    /**
     * Show last location knew on the map
     * @param index
     */
	private void showLocationOnMap(int index)
	{
		KitPosition position = kitPositions.get(index);

		LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());

		//Setting last enterRegionLocation for future updates
		Location locationPosition = new Location("");
		locationPosition.setLatitude(position.getLatitude());
		locationPosition.setLongitude(position.getLongitude());

		// isKitUser is a Boolean that may be null, so null is checked before unboxing.
		if(position.isKitUser != null && position.isKitUser) {
			lastEnterRegionLocation = locationPosition;
			L.d("Last Enter Region: %s", lastEnterRegionLocation.toString());
		}

		L.d("isEnterRegion: %s and isKitUser: %s", position.isEnterRegion, position.isKitUser);

		// While live GPS updates run, onLocationChanged owns the map, so stored positions are not
		// drawn over it.
		if(!isUpdatingLocation && googleMap != null) {
			//Clear all the maps information
			googleMap.clear();

			// Lost and Stolen kits show the lost marker with gestures disabled, so the map stays
			// on the kit position.
			if(kitTargetType == TargetType.Lost || kitTargetType == TargetType.Stolen){
				//Showing marker in the Position given (index number)
				googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.position_lost_map_marker)));
				//Disable all gestures in map
				googleMap.getUiSettings().setAllGesturesEnabled(false);
			}
			else{
				//Active map marker
				googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker)));
				googleMap.getUiSettings().setAllGesturesEnabled(true);
			}

			Circle circle = googleMap.addCircle(new CircleOptions()
					.center(latLng)
					.radius(position.getAccuracy())
					.fillColor(Color.argb(38, 0, 127, 255))
					.strokeWidth(0));

			//Moving to new position
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomLevel(circle)));
		}
	}

	/**
	 * Show location on the map
     * @param location
     */
	private void showGPSLocationOnMap(Location location)
	{
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

		if(lastEnterRegionLocation != null) {
			L.d("Last Enter Region: %s", lastEnterRegionLocation.toString());
		}

		// Before the map is ready only the list shows the location.
		if(googleMap == null) {
			return;
		}

		//Clear all the maps information
		googleMap.clear();

		if(kitTargetType == TargetType.Lost || kitTargetType == TargetType.Stolen){
			//Showing marker at the given location
			googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.position_lost_map_marker)));
			//Disable all gestures in map
			googleMap.getUiSettings().setAllGesturesEnabled(false);
		}
		else{
			//Active map marker
			googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker)));
			googleMap.getUiSettings().setAllGesturesEnabled(true);
		}

		Circle circle = googleMap.addCircle(new CircleOptions()
				.center(latLng)
				.radius(location.getAccuracy())
				.fillColor(Color.argb(38, 0, 127, 255))
				.strokeWidth(0));

		//Moving to new position
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomLevel(circle)));
	}

	/**
	 * Check if kit is nearby using the beacon UUID of the kit.
	 * If the kit is in range and its target type was Lost, the target type is set back to None.
	 * */
	public boolean isKitNearby(){

		boolean isKitNearby = false;
		try {
			String uuid = getKitActivity().getKitInfo().getJSONObject("KitBeacon").getString("UUID");
			int targetTypeInt = getKitActivity().getKitInfo().getInt("TargetType");
			BeaconsManager beaconManager = BeaconsManager.getInstance(getWelvirixService());
			if(beaconManager.isThisUUIDInRange(uuid)){

				L.d("Kit is in proximity.");

				// Side effect: a kit found nearby while marked Lost is reset to None in the
				// activity's kit info. The server is not updated here.
				if(targetTypeInt == TargetType.Lost.ordinal()){
					//Update target type as none
					getKitActivity().setKitInfoTargetType(TargetType.None.ordinal());

				}
				// This returns on the first UUID match. A JSON error or no match falls through to
				// false.
				return true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			L.d("JSON Error.");
		}
		L.d("Kit is not in proximity.");
		return isKitNearby;
	}

	/**
	 * Return zoom level depending on the circle accuracy
     * @param circle
     * @return zoomLevel
     */
	public int getZoomLevel(Circle circle) {
		int zoomLevel = 0;
		if (circle != null){
			// Worked example: accuracy 100 m gives 100*2+50 = 250, scale 0.5, and 16 - log2(0.5) =
			// 17. An accuracy of 225 m gives scale 1 and zoom 16. Each doubling of the span lowers
			// the zoom by one.
			double span = circle.getRadius() * 2 + 50;
			double scale = span / 500;
			zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
		}
		// Live GPS positions are capped at zoom 15, so a small accuracy circle does not zoom in
		// too far.
		if (isShowingGPSLocation && zoomLevel > 15) {
			zoomLevel = 15;
		}
		return zoomLevel;
	}

    /**
     * Getting KitId (ID number of the kit)
     * @return kitId
     */
	public String getKitId() {
		String kitId = null;
		try {
			kitId = getKitActivity().getKitInfo().getString("KitId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null when KitId is missing. That null is then used as the request id and the
		// preferences key.
		return kitId;
	}

	/**
	 * Updates kit location with information about the position and sets an adapter with items
	 */
	public void getKitLocation() {
		// While live updates run, the server position is not fetched, so it cannot replace the GPS
		// location.
		if(!isUpdatingLocation) {
			final String kitId = getKitId();

			WebProxy proxy = new WebProxy(getWelvirixActivity());
			try {
				proxy.getLastKitPosition(kitId, new ICallback() {
					@Override
					public void onResult(CallResponse response) {
						//Check if OK
						if (!response.getRawResponse().equals("")) {
							Context context = getActivity();

							// A null activity means the fragment was detached before the reply
							// arrived, so nothing is touched.
							if (context != null) {
								KitInformation kitInformation = new KitInformation(response.getJSONObject());

								KitPosition kitPosition = kitInformation.getKitPosition();
								getKitActivity().setKitInfoTargetType(kitInformation.getTargetType());

								//If it's not showing GPS position it should show the last KitPosition
								if (!isShowingGPSLocation && kitPosition != null) {

									// The server position replaces the list, so one entry is shown.
									kitPositions.clear();
									kitPositions.add(kitPosition);
									updateKitPositionInMemory(kitId, kitPositions);

									setAdapterListDataToKitPosition();

									//Show the recent kitPosition (on the map)
									showLocationOnMap(0);
								} else {
									// The device's own location is the fallback only when the
									// server gave no position and nothing was loaded from memory.
									if (kitPosition == null && !hasKitPositionsInMemory) {

										Location lastKnownLocation = getLastKnownLocation();
										if (lastKnownLocation != null) {
											setAdapterListDataToLocation(lastKnownLocation);
											showGPSLocationOnMap(lastKnownLocation);
										}
									}
								}
							}


						}
					}

					@Override
					public void onError(int responseCode) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
						}
					}

				});
			} catch (MissingCredentialsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When buttonFindWelvirix or buttonCancelSearch is clicked
     * @param targetType
     */
	private void buttonClicked(TargetType targetType) {
		//Check if Kit is in Proximity, if is not in Proximity, address question
		if(isKitNearby() || kitInRange) {
			showWarning();
		} else {
			askQuestion(targetType);
		}
	}//buttonClicked

	/**
	 * Shows a warning dialog telling the user the action is cancelled because he is near
	 * the Welvirix kit.
     */
	private void showWarning(){
		new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.KitDetailViewController_action_cancelled))
				.setMessage(getResources().getString(R.string.KitDetailViewController_near_welvirix_unit))
				.show();
	}

	/**
	 * Asks a question depending of the TargetType chosen and show proper messages on alerts.
     * @param targetType
     */
	private void askQuestion(TargetType targetType) {
		String title;
		String message;
		String toastMessage;

		if(targetType == TargetType.None){
			//No Target Type
			title = getResources().getString(R.string.KitDetailViewController_alert_confirm_cancel_find_title);
			message = getResources().getString(R.string.KitDetailViewController_alert_confirm_cancel_find_message);
			toastMessage = getResources().getString(R.string.KitDetailViewController_alert_success_cancel_find_message);
		} else {
			//TargetTypeLost
			title = getResources().getString(R.string.KitDetailViewController_alert_confirm_lost_title);
			message = getResources().getString(R.string.KitDetailViewController_alert_confirm_lost_message);
			toastMessage = getResources().getString(R.string.KitDetailViewController_alert_success_lost_message);
		}

		//Getting last known location
		Location actualLocation = getLastKnownLocation();
		//Creates a query that will be sent to the web server
		final UpdateTargetTypeRequestQuery updateTargetTypeRequestQuery = new UpdateTargetTypeRequestQuery();
		updateTargetTypeRequestQuery.setKitId(getKitId());
		updateTargetTypeRequestQuery.setTargetType(targetType);

		if (actualLocation != null) {
			// Location time is in milliseconds, and the query takes whole seconds. For example,
			// 1500000000123 ms becomes "1500000000".
			updateTargetTypeRequestQuery.setPositionDate(Long.toString(actualLocation.getTime() / 1000L));
			updateTargetTypeRequestQuery.setLatitude((float) actualLocation.getLatitude());
			updateTargetTypeRequestQuery.setLongitude((float) actualLocation.getLongitude());
			updateTargetTypeRequestQuery.setAccuracy((int) actualLocation.getAccuracy());
		}

		//Send query
		final String finalToastMessage = toastMessage;
		final TargetType finalTargetType = targetType;
		new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.common_action_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//Request update TargetType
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
									//Toast
									Toast.makeText(getActivity(), finalToastMessage, Toast.LENGTH_LONG).show();

									//Update target type in the kit info
									JSONObject kitInfo = getKitActivity().getKitInfo();
									try {
										// The new type is written locally only after the server
										// accepts it, then the page is refreshed so the banner and
										// buttons follow the change.
										kitInfo.put("TargetType", finalTargetType.ordinal());
										L.d("Kit TargetType changed to %s", finalTargetType);

										getKitActivity().setUnitInfo(kitInfo);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									//Update button and status bar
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
	public void onDestroy() {
		super.onDestroy();
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Creates the location request and starts updating location
	 * @param bundle
     */
	@Override
	public void onConnected(@Nullable Bundle bundle) {
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(5000);

		// isConnected must be true before startLocationUpdates, which does nothing otherwise.
		isConnected = true;
		startLocationUpdates();
	}

	/**
	 * Method called when the client connection is suspended. Do nothing
	 * @param cause
     */
	@Override
	public void onConnectionSuspended(int cause) {
		//Do nothing
	}

	/**
	 * While connection fail, it does not connect
	 * @param connectionResult
     */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		isConnected = false;
	}

	/**
	 * If the location updates, sets the location into the listview and map while the kit is in Proximity
     * @param location
     */
	@Override
	public void onLocationChanged(Location location) {
		//Updating marker in onLocationChanged for live position
		if(isKitNearby() || kitInRange) {
			isShowingGPSLocation = true;
			setAdapterListDataToLocation(location);
			showGPSLocationOnMap(location);
		}
		else {
			stopLocationUpdates();
		}

	}

	/**
	 * Starts location updates while the kit is nearby or in range, otherwise stops them
	 */
	protected void startLocationUpdates() {

		if(!isUpdatingLocation && isConnected) {

			// Updates run only while the kit is near or in range. Otherwise any running updates
			// are stopped.
			if(!isKitNearby() && !kitInRange && isConnected) {
				stopLocationUpdates();
				return;
			}

			mLastLocation = getLastKnownLocation();

			L.d("LastLocation is %s and lastEnterRegionLocation is %s", mLastLocation, lastEnterRegionLocation);

			L.d("[startLocationUpdates] Starting location updates.");
			// The request is sent only with permission. Without it isUpdatingLocation stays false,
			// so the next refresh checks again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
				isUpdatingLocation = true;
			}


		}
	}

	/**
	 * Stop location updates. Removes location from FusedLocation API
	 */
	protected void stopLocationUpdates() {
		// Removal is skipped unless updates were marked as started, which keeps repeated stop
		// calls harmless.
		if(isConnected && isUpdatingLocation) {
			L.d("[stopLocationUpdates] Stopping location updates.");
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

			isUpdatingLocation = false;
			isShowingGPSLocation = false;
		}
	}

	/**
	 * Sets the ListView adapter with the kitPositions
     */
	public void setAdapterListDataToKitPosition(){
		positionsList.setAdapter(getKitListAdapter(getActivity(), kitPositions));
	}

	/**
	 * Puts the given location as the first kit position and sets the ListView adapter
     * @param location
     */
	public void setAdapterListDataToLocation (Location location){
		String userName = getResources().getString(R.string.self);

		// The own location replaces entry 0 in place rather than adding to the list, so the list
		// keeps a single current row.
		if (kitPositions.isEmpty()) {
			kitPositions.add(new KitPosition(userName, location.getLatitude(), location.getLongitude(), (int) location.getAccuracy()));
		} else {
			kitPositions.get(0).setFirstName(userName);
			kitPositions.get(0).setLastName("");
			kitPositions.get(0).setDate(new Date());
			kitPositions.get(0).setLatitude(location.getLatitude());
			kitPositions.get(0).setLongitude(location.getLongitude());
			kitPositions.get(0).setAccuracy((int)location.getAccuracy());
		}

		// Display current location
		Log.i("[AdapterListLocation]", "Displaying current location.");
		positionsList.setAdapter(getKitListAdapter(getActivity(), kitPositions));
	}

	/**
	 * Updating shared preferences with the actual kit position
     * @param kitId
     * @param kitPositions
     */
	public void updateKitPositionInMemory(String kitId, List<KitPosition> kitPositions) {
		//Now saving kit position to memory for its kitId
		SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());

		// A copy is taken because the helper takes an ArrayList and kitPositions may be any List.
		ArrayList<KitPosition> kitPositionArrayList = new ArrayList<KitPosition>(kitPositions);
		sharedPreferencesHelper.setArrayListForKey(kitId, kitPositionArrayList);
	}

	/**
	 * Now checking if kitPositions is still empty, then setting adapter from information in memory if it's possible
     * @param kitId
     */
	public void loadKitPositionFromMemory(String kitId) {
		if(kitPositions.isEmpty()) {
			SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getActivity());
			ArrayList<KitPosition> kitPositionsInMemory = sharedPreferencesHelper.getArrayListForKey(kitId, KitPosition.class);

			//Removes a null entry from the loaded list
			kitPositionsInMemory.remove(null);

			//kitPositions in SharedPreferences is not empty
			if(!kitPositionsInMemory.isEmpty()){
				hasKitPositionsInMemory = true;
				// The loaded list replaces the field, so later clear and add calls act on the
				// loaded list.
				kitPositions = kitPositionsInMemory;
				setAdapterListDataToKitPosition();

				//Show first location on map
				showLocationOnMap(0);
			}
		}
	}
}
