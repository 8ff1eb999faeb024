/*
 * Loads a kit's stored positions from the server in batches, lists them with swipe-to-delete, and
 * draws the selected one on a Google map. onCreateView inflates the layout, starts async map
 * loading and wires the click, scroll and swipe listeners; onStart then requests a batch through
 * fillInfos. Each batch is appended to kitPositions, a new adapter is set on it, and the first
 * position is drawn. onMapReady also draws the first position, so the map and the data can arrive
 * in either order. The scroll listener asks for another batch near the list's end, passing the
 * last loaded position's date as the cutoff.
 */
package ca.welvirix.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ca.welvirix.app.R;
import ca.welvirix.app.services.WebProxy;
import ca.welvirix.app.services.callbacks.CallResponse;
import ca.welvirix.app.services.callbacks.ICallback;
import ca.welvirix.app.services.exception.MissingCredentialsException;
import ca.welvirix.app.services.models.KitPosition;
import ca.welvirix.app.services.models.KitPositionListDetailAdapter;
import ca.welvirix.app.services.queries.DeleteKitPositionsQuery;
import ca.welvirix.app.ui.activity.KitActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* Fragment listing a kit's stored positions and showing the selected one
on a map. */
public class KitPositionHistoryFragment extends WelvirixFragment implements OnMapReadyCallback {

    private RelativeLayout layoutMapLocations;
    /**
     * Null until the first batch arrives. The list adapter, the click and swipe handlers and the
     * map all read this one list, so a list row index is also an index into it.
     */
    private List<KitPosition> kitPositions;
    private View view;
    private MapFragment mapFragment;
    /**
     * Stays null until onMapReady runs. ShowLocationOnMap checks it before drawing.
     */
    private GoogleMap googleMap;
    private SwipeMenuListView positionsScrollList;
    private ArrayAdapter<KitPosition> positionListAdapter;

    public KitPositionHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen requests one more batch and appends
        // it to the positions already held.
        fillInfos();
    }

    private KitActivity getKitActivity() {
        // The cast assumes the host is a KitActivity; any other host throws ClassCastException.
        return (KitActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater
                                                , ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field so the map fragment inside it survives when this
        // fragment makes its view again; it must be detached from its old parent before being
        // returned again, or adding it to a new container throws.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // A second inflate of a layout holding a map fragment with a fixed id can throw; the
        // exception is swallowed and the previous view is reused.
        try {
            view = inflater.inflate(R.layout.fragment_kit_position_history, container, false);
        } catch (InflateException e) {
        }

        layoutMapLocations = (RelativeLayout) view.findViewById(R.id.locations_map_layout);
        positionsScrollList = (SwipeMenuListView) view.findViewById(R.id.list_positions_history);

        // The map fragment is looked up first in the activity's manager and then in the child
        // manager. It must be in one of them, because getMapAsync is called on the result without
        // a check.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_history);
        if (mapFragment == null) // alternate fragment manager method
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map_history);

        mapFragment.getMapAsync(this);  //load asynchronously the map

        // Uses a threshold of 0, so a new batch is requested only once the last row is visible.
        positionsScrollList.setOnScrollListener(new EndlessScrollListener());

        positionsScrollList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row index maps straight onto kitPositions because the adapter is
                        // built on that same list.
                        KitPosition kitPosition = kitPositions.get(position);
                        ShowLocationOnMap(kitPosition);  //display location for clicked item
                    }
                });

        createDeleteSwipeMenu();

        setTitle();
        return view;
    }

    //Creates the swipe menu to delete the selected position
    private void createDeleteSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                try {
                    // IsOwner comes from the kit info. If the key is missing, getBoolean throws
                    // and the catch leaves the menu without a delete item.
                    Boolean currentAccountIsOwner = getKitActivity().getKitInfo().getBoolean("IsOwner");
                    // Rows of view type 1 get a delete action only when the current account owns
                    // the kit. Every other view type always gets one.
                    if (menu.getViewType() != 1 || currentAccountIsOwner == true) {
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                getActivity().getApplicationContext());
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));

                        Resources r = getResources();
                        deleteItem.setWidth(dpToPx(90));
                        deleteItem.setTitle(r.getString(R.string.common_action_delete));
                        deleteItem.setTitleSize(16);
                        deleteItem.setTitleColor(Color.BLACK);
                        menu.addMenuItem(deleteItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        positionsScrollList.setMenuCreator(creator);

        positionsScrollList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, final int index) {
                // delete
                KitPosition kitPosition = kitPositions.get(position);

                ArrayList<KitPosition> kitPositionsToDelete = new ArrayList<KitPosition>();
                kitPositionsToDelete.add(kitPosition);

                deletePositions(kitPositionsToDelete);
                return false;
            }
        });
    }

    //Sets the title for the activity
    private void setTitle() {
        try {
            String customName = getKitActivity().getKitInfo().getString("CustomName");
            // org.json returns the text "null" for a JSON null, so that string is treated as a
            // missing name too.
            if (customName != null && !customName.equals("null"))
                setActivityTitle(customName);
            else
                setActivityTitle(getString(R.string.default_vehicle_name));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);

        // Updates the location and zoom of the MapView
        LatLngBounds NorthAmerica = new LatLngBounds(new LatLng(15.000000, -165.000000), new LatLng(75.000000, -50.000000));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(NorthAmerica.getCenter(), 1));
        googleMap = map;
        if (kitPositions != null && !kitPositions.isEmpty()) {
            // Covers the case where the batch arrived before the map. Its result call to
            // ShowLocationOnMap drew nothing then.
            ShowLocationOnMap(kitPositions.get(0));
        }
    }

    //Updates the map to display latest position based on latitude and longitude in model
    private void ShowLocationOnMap(KitPosition kitPosition) {
        // googleMap is set only in onMapReady, so a click or load result before the map is ready
        // draws nothing; onMapReady then shows the first position.
        if (googleMap == null) {
            return;
        }
        // Removes the previous marker and circle, so only one position is ever drawn.
        googleMap.clear();
        Boolean isUnknownPosition = false;
        LatLng position = new LatLng(kitPosition.getLatitude(), kitPosition.getLongitude());
        // A position of exactly (0, 0) is treated as unknown. No marker is drawn and the camera
        // moves to a fixed point at zoom 1 over 1000 ms.
        if (kitPosition.getLatitude() == 0 && kitPosition.getLongitude() == 0) {
            isUnknownPosition = true;
        }
        if (!isUnknownPosition) {
            //Adds the marker, accuracy circle and sets the zoom level for the map
            googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.position_map_marker)));
            // The circle radius is the position's accuracy, taken as meters by the Maps API. The
            // circle is then used to pick the zoom.
            Circle circle = googleMap.addCircle(new CircleOptions().center(position)
                    .radius(kitPosition.getAccuracy())
                    .fillColor(Color.argb(38, 0, 127, 255))
                    .strokeWidth(0));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, getZoomLevel(circle)));
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.87774, -98.579298), 1), 1000, null);
        }
    }

    //Computes a zoom level that fits the accuracy circle
    public int getZoomLevel(Circle circle) {
        // A null circle gives zoom 0. Otherwise the zoom is 16 minus log2 of ((2r + 50) / 500),
        // truncated toward zero. For r = 225 the span is 500, the scale 1 and the zoom 16. For r =
        // 975 the span is 2000 and the zoom 14. For r = 0 the span is 50 and the zoom is 16 +
        // 3.32, which gives 19. Each doubling of the span lowers the zoom by one.
        int zoomLevel = 0;
        if (circle != null) {
            double span = circle.getRadius() * 2 + 50;
            double scale = span / 500;
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    private ArrayAdapter<KitPosition> getPositionListAdapter(Context context, List<KitPosition> objects) {
        return new KitPositionListDetailAdapter(context,
                R.layout.kit_position_detail_item, objects);
    }

    //Web service call to delete position from server
    private void deletePositions(final ArrayList<KitPosition> kitPositionsToDelete) {
        // Sends one query for every given position. A MissingCredentialsException thrown before
        // sending is only printed, and the list stays as it was.
        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        DeleteKitPositionsQuery deleteKitPositionsQuery = new DeleteKitPositionsQuery(kitPositionsToDelete);
        try {
            webProxy.deleteKitLocations(deleteKitPositionsQuery, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // The deleted positions are removed only after the server confirms, so a failed
                    // call leaves the list unchanged.
                    kitPositions.removeAll(kitPositionsToDelete);
                    positionListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int responseCode) {
                    // The callback can arrive after the fragment is detached. The toast needs a
                    // live activity, so it is skipped then.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    //Web service call to request a batch of stored positions older than the last loaded one
    private void fillInfos() {
        // The first request uses the current time in seconds. Later ones use the last loaded
        // position's date, so a date of 90,500 ms is sent as "90".
        long unixTime = System.currentTimeMillis() / 1000L;

        if (kitPositions != null && !kitPositions.isEmpty()) {
            KitPosition lastKitPosition = kitPositions.get(kitPositions.size() - 1);
            unixTime = lastKitPosition.getDate().getTime() / 1000L;
        }

        String kitId = null;
        try {
            JSONObject kitJson = getKitActivity().getKitInfo();
            // If KitId is missing, kitId stays null and the request is still sent with it.
            kitId = kitJson.getString("KitId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy webProxy = new WebProxy(getWelvirixActivity());
        try {
            webProxy.getBatchKitPositions(kitId, String.valueOf(unixTime), new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    List<KitPosition> newKitPositions = new ArrayList<KitPosition>();
                    try {
                        // A JSON error stops the loop. Positions parsed before it are kept, and
                        // the rest of the batch is dropped.
                        for (int i = 0; i < response.getJSONArray().length(); i++) {
                            JSONObject unit = response.getJSONArray().getJSONObject(i);
                            KitPosition kitPosition = new KitPosition(unit);
                            newKitPositions.add(kitPosition);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Context context = getActivity();
                    // A null activity means the fragment was detached while the request ran, so
                    // the batch is discarded.
                    if (context != null) {
                        if (kitPositions == null) {
                            kitPositions = newKitPositions;
                        } else {
                            kitPositions.addAll(newKitPositions);
                        }
                        // A new adapter is built on every batch and wraps the whole list. Setting
                        // it sends the list back to the top, which is why the scroll listener
                        // scrolls down again afterward.
                        positionListAdapter = getPositionListAdapter(context, kitPositions);
                        positionsScrollList.setAdapter(positionListAdapter);
                        if (!kitPositions.isEmpty()) {
                            // Every batch redraws the first position, replacing whatever row was
                            // shown on the map.
                            ShowLocationOnMap(kitPositions.get(0));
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


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Requests the next batch when the last rows come into view. loading starts true, so the first
     * batch's item count ends the first wait. For example, a first batch of 20 sets previousTotal
     * to 20. With 8 rows visible from row 12, 20 - 8 <= 0 + 12 and a load starts. When the total
     * reaches 40, the list scrolls to row 15 and previousTotal becomes 40. If a batch adds no
     * rows, loading stays true and scrolling requests nothing more.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        // The minimum number of items remaining
        private int visibleThreshold = 0;

        // The current offset of the data being loaded
        private int currentPage = 0;

        // The total item count in the list
        private int previousTotal = 0;

        // If still waiting from the previous load request
        private boolean loading = true;

        private boolean didUpdateList = false;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Detect if this finished reloading
            if (loading && totalItemCount > previousTotal) {
                loading = false;
                if (didUpdateList) {
                    // Moves to five rows before the old end with a 1 ms duration, undoing the jump
                    // to the top caused by the new adapter.
                    view.smoothScrollToPositionFromTop(previousTotal - 5, 0, 1);
                    didUpdateList = false;
                }
                previousTotal = totalItemCount;
                currentPage++;
            }

            // Detect if needs to reload
            if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                // Posting defers fillInfos until after this scroll callback returns. The Handler
                // is bound to the looper of the thread that calls onScroll.
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        fillInfos();
                    }
                });
                // Mark the reload so the list scrolls back near the previous end
                // once the new items have arrived.

                loading = true;
                didUpdateList = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
