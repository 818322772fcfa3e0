/*
 * Shows a delivery order on a map with a pin for the store, a pin for the customer and a live pin
 * for the delivery agent. onViewCreated reads the customer coordinate, store id and order from the
 * arguments built by newInstance, then starts the MapView asynchronously. onMapReady keeps the
 * GoogleMap and calls setupMap, which reads the store position once and subscribes to the agent's
 * coordinates. Once the store record arrives, a Handler chain moves the camera to the customer and
 * then passes the customer marker to onMarkerClick, which sets showInfoWindow so the next
 * camera-idle callback reveals the info overlay. The MapView gets the fragment's lifecycle calls
 * forwarded, and an existing agent subscription is removed on pause and added again on resume.
 */
package app.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.auth.AuthUtils;
import app.auth.FirebaseHelper;
import app.cart.model.GeoRecord;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Coordinate;
import project.iobird.menutiumchef.models.Order;

/**
 * Fragment to display location for delivery order
 */
public class DeliveryLocationFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    // Map
    public MapView mapView;
    /**
     * Null until onMapReady runs. The Firebase callbacks and onDestroyView all use it, so they
     * only work once the map is ready.
     */
    public GoogleMap googleMap;
    /**
     * Kept across view re-creation; onCreateView detaches the old instance from its parent before
     * inflating a new one.
     */
    public View rootView;
    /**
     * Stays null until listenToAgentLocation subscribes with a non-empty id. onPause and onResume
     * treat a non-null value as an active subscription. onDestroyView sets it back to null, as
     * the new view's onMapReady subscribes again.
     */
    public ValueEventListener agentLocationListener;

    /**
     * Filled from the arguments in onViewCreated; used as the key under stores_locations.
     */
    public String storeId;
    public Order order;
    /**
     * Customer coordinate. onMarkerClick recognises the customer marker by exact equality with
     * these latitude and longitude values.
     */
    public Coordinate location;
    /**
     * Created in loadStoreLocation from the same coordinate as location, which is why the equality
     * test in onMarkerClick matches it.
     */
    public Marker clientMarker;
    /**
     * Created on the first agent update and moved on later ones; onDestroyView resets it because
     * googleMap.clear() removes the marker from the map.
     */
    public Marker agentMarker;
    public LinearLayout mapInfoWindow;
    public TextView distanceView;
    public TextView routeTimeView;
    /**
     * Null until the store record loads; onMarkerClick builds a directions URL only once this is
     * set.
     */
    public LatLng storeLatLng;
    public Polyline routePolyline;

    /**
     * One-shot flag: onMarkerClick sets it for the customer marker, and toggleInfoWindow consumes
     * it on the next camera idle.
     */
    public boolean showInfoWindow = false;

    /**
     * Display or hide Map InfoWindow
     */
    private void toggleInfoWindow() {

        // Runs on every camera idle. For example, the customer marker is selected, so the flag
        // becomes true and the camera moves; the idle that follows shows the window and clears the
        // flag; the next pan ends in an idle that hides it.
        if (showInfoWindow) {
            mapInfoWindow.setVisibility(View.VISIBLE);
            showInfoWindow = false;
        } else {
            // Double check to see if some another fragment toggled it off
            if (mapInfoWindow.getVisibility() == View.VISIBLE)
                mapInfoWindow.setVisibility(View.GONE);
        }

    }

    /**
     * Hide Map InfoWindow
     */
    private void hideInfoWindow(LatLng point) {
        // The point is not read; the signature matches the map-click listener so onMapReady can
        // pass this as a method reference.
        if (mapInfoWindow.getVisibility() == View.VISIBLE)
            mapInfoWindow.setVisibility(View.GONE);
    }


    /**
     * Reuses the fragment instance but always tries to inflate a fresh layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // if we are returning to this fragment, remove the old view from its parent
        if (rootView != null) {
            // A retained view still attached to an old parent would have to be detached before it
            // could be added anywhere again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // If inflation throws, the exception is recorded and the previous, already detached,
        // rootView is returned, or null on the first call.
        try {
            // Inflate the layout for this fragment
            rootView = layoutInflater.inflate(R.layout.fragment_map, viewGroup, false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return rootView;
    }

    /**
     * Load the location of the restaurant from Firebase
     */
    public final void loadStoreLocation(final LatLng customerLatlng) {

        // Single read, so no listener has to be removed later. Nothing happens on failure, because
        // onCancelled is empty.
        FirebaseHelper.dbRef().child("stores_locations").child(storeId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // With no store record, nothing below runs: no store pin, no customer pin
                        // and no camera move.
                        if (dataSnapshot.getValue() != null) {

                            GeoRecord storeLocation = dataSnapshot.getValue(GeoRecord.class);

                            // If the record does not map to GeoRecord, the store pin is skipped
                            // and storeLatLng stays null, but the customer pin is still added.
                            if (storeLocation != null) {
                                storeLatLng = new LatLng(storeLocation.getLatitude(), storeLocation.getLongitude());
                                // create marker
                                googleMap.addMarker(new MarkerOptions().position(storeLatLng)
                                        .title(ProMainActivity.storeProfile.getName())
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_store)));
                            }

                            try {
                                // Kept in clientMarker so selectCustomerMarker can pass it to
                                // onMarkerClick.
                                clientMarker = googleMap.addMarker(new MarkerOptions().position(customerLatlng)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_client)));

                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }

                            // Bound to the calling thread's looper. The camera move starts 300 ms
                            // after the data arrives, and the marker selection follows 300 ms
                            // after that, about 600 ms in all.
                            final Handler mapAnimationHandler = new Handler();
                            mapAnimationHandler.postDelayed(() ->
                                    animateToCustomer(customerLatlng, mapAnimationHandler), 300);

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Animate camera towards customer location
     *
     * @param customerLatlng latitude and longitude of customer
     */
    private void animateToCustomer(@NonNull final LatLng customerLatlng, final Handler mapAnimationHandler) {
        // Zoom level 13 around the customer.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(customerLatlng, 13));

        mapAnimationHandler.postDelayed(this::selectCustomerMarker, 300);
    }

    /**
     * Display map InfoWindow for customer marker
     */
    private void selectCustomerMarker() {
        // Calls the click handler directly, not through a real tap, so showInfoWindow is set and
        // the next camera idle shows the overlay.
        onMarkerClick(clientMarker);
    }

    /**
     * Watch location of delivery agent from Firebase
     */
    public final void listenToAgentLocation(String agentUid) {

        // With a null or empty id nothing subscribes and agentLocationListener stays null, so
        // onPause and onResume skip their agent-location steps.
        if (!TextUtils.isEmpty(agentUid)) {

            // addValueEventListener returns the listener it was given; keeping it lets onPause
            // remove it from the same path.
            this.agentLocationListener = FirebaseHelper.dbRef().child("delivery_agents_locations").child(agentUid)
                    .child("coordinates")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if (dataSnapshot.getValue() != null) {

                                // The stored value must be text of the form latitude,longitude.
                                // For example, "12.5,-3.25" becomes LatLng(12.5, -3.25).
                                String coordinateString = dataSnapshot.getValue().toString();

                                String[] coordinateCut = coordinateString.split(",");
                                LatLng agentLatlng = new LatLng(Double.parseDouble(coordinateCut[0]), Double.parseDouble(coordinateCut[1]));

                                // The first update creates the pin; later updates only move it, so
                                // repeated updates never stack up extra markers.
                                if (agentMarker == null) {
                                    agentMarker = googleMap.addMarker(new MarkerOptions().position(agentLatlng)
                                            .title(getString(R.string.delivery_agent))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_driver)));
                                } else {
                                    agentMarker.setPosition(agentLatlng);
                                }

                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

        }

    }

    /**
     * Builds a Directions web service request from two points. For example, origin (1.5, 2.0) and
     * dest (3.0, 4.0) give "...json?origin=1.5,2.0&destination=3.0,4.0&sensor=false&key=..." with
     * the key appended.
     */
    public final String buildDirectionsUrl(LatLng origin, LatLng dest) {

        // Origin of route
        String originParam = "origin=" + origin.latitude+","+origin.longitude;

        // Destination of route
        String destParam = "destination=" + dest.latitude+","+dest.longitude;

        // Sensor disabled
        String sensor = "sensor=false";

        String params = originParam+"&"+destParam+"&"+sensor;
        String key = "";
        try {
            // The key from ProMainActivity takes priority; the string resource is the fallback. If
            // getString throws, the exception is recorded.
            if (ProMainActivity.mapApiKey != null) {
                key = "key=" + ProMainActivity.mapApiKey;
            } else {
                key = "key=" + getString(R.string.map_api_key);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return "https://maps.googleapis.com/maps/api/directions/json?"+params+"&"+key;
    }


    @Override
    public void onDestroy() {
        // MapView needs its host's lifecycle events forwarded. The try keeps a failure here from
        // stopping super.onDestroy.
        try {
            mapView.onDestroy();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            // clear() removes every marker. The try covers a view destroyed before the map became
            // ready, when googleMap is still null.
            googleMap.clear();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Reset so the next map creates a new agent marker instead of moving one that clear() has
        // already removed.
        agentMarker = null;
        agentLocationListener = null;
        super.onDestroyView();
    }


    @Override
    public void onLowMemory() {
        // Forwarded so the MapView can release its memory as well.
        super.onLowMemory();
        try {
            mapView.onLowMemory();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    public void onMapReady(GoogleMap gMap) {
        // Set before setupMap, because the loads and listeners it starts all write to this map.
        this.googleMap = gMap;

        setupMap();

        googleMap.setOnMarkerClickListener(this);
        // Camera idle drives the info overlay, and a tap on empty map space hides it.
        googleMap.setOnCameraIdleListener(this::toggleInfoWindow);
        googleMap.setOnMapClickListener(this::hideInfoWindow);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Only the customer marker matches the stored coordinate exactly; the store and agent pins
        // fall through and only return false.
        if (location != null && marker.getPosition().latitude == location.getLatitude()
                && marker.getPosition().longitude == location.getLongitude()) {
            // This is customer marker

            // Set flag
            showInfoWindow = true;

            // Build directions URL
            if (storeLatLng != null && routePolyline == null) {

                buildDirectionsUrl(storeLatLng, marker.getPosition());
            }


        }

        // Returning false keeps the map's default marker handling, so the camera still centres on
        // the marker and the marker's title window opens.
        return false;
    }

    /**
     * Initialize location selection map and setup attributes
     */
    public final void setupMap() {

        // Both location permissions must be granted before these UI settings are applied. They
        // turn off the own-location layer and its button and turn on the map toolbar.
        if (getContext() != null
                && ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        try {
            // Without a customer coordinate the store read is skipped too, so neither pin is
            // drawn.
            if (location != null) {
                LatLng customerLatlng = new LatLng(location.getLatitude(), location.getLongitude());
                loadStoreLocation(customerLatlng);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        // Watch location of delivery agent
        try {
            // If order is null, the exception is recorded and no agent subscription starts.
            listenToAgentLocation(order.getDeliveryAgentId());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    @Override
    public void onPause() {
        // Forwards the pause to the MapView, recording any failure.
        super.onPause();
        try {
            mapView.onPause();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Removes from the same path that listenToAgentLocation used. The field stays non-null,
        // which is the signal onResume uses to subscribe again.
        if (agentLocationListener != null) {
            FirebaseHelper.dbRef()
                    .child("delivery_agents_locations").child(order.getDeliveryAgentId()).child("coordinates")
                    .removeEventListener(agentLocationListener);
        }

    }

    @Override
    public void onResume() {
        // Hides the activity's progress bar, but only when the host is a ProMainActivity.
        super.onResume();

        if (getActivity() != null && (getActivity() instanceof ProMainActivity)) {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        }

        try {
            // Forwards the resume to the MapView, recording any failure.
            mapView.onResume();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Resubscribes only if a listener existed before, as after a pause. The first subscription
        // on each view comes from onMapReady through setupMap.
        if (agentLocationListener != null) {
            try {
                listenToAgentLocation(order.getDeliveryAgentId());
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

    }

    /**
     * Create new instance of this fragment
     *
     * @param location    coordinate of delivery location
     * @param storeId     uid of store on Firebase
     * @param order Order
     */
    public static DeliveryLocationFragment newInstance(
            Coordinate location, String storeId, Order order) {

        // These keys must match the ones read in onViewCreated.
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_LOCATION", location);
        bundle.putSerializable("KEY_ORDER", order);
        bundle.putString("KEY_STORE_ID", storeId);

        DeliveryLocationFragment mapFragment = new DeliveryLocationFragment();
        mapFragment.setArguments(bundle);

        return mapFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);

        if (getActivity() != null)
            getActivity().setTitle(R.string.delivery_location);


        // Get arguments
        if (getArguments() != null && !getArguments().isEmpty()) {
            // When the arguments are missing or empty, these fields keep any earlier values.
            location = (Coordinate) getArguments().getSerializable("KEY_LOCATION");
            storeId = getArguments().getString("KEY_STORE_ID");
            order = (Order) getArguments().getSerializable("KEY_ORDER");
        }

        // Initialize Map
        mapView = rootView.findViewById(R.id.mapView);

        // Find map overlays
        mapInfoWindow = rootView.findViewById(R.id.map_info_window);
        // Both overlay views are found here. The overlay's text fields below are filled with the
        // customer's name and phone from the order, so order must already be set.
        distanceView = rootView.findViewById(R.id.restaurant_distance);
        routeTimeView = rootView.findViewById(R.id.restaurant_route_time);

        // Set overlay values
        ((TextView) rootView.findViewById(R.id.restaurant_name)).setText(order.getUserName());
        ((TextView) rootView.findViewById(R.id.restaurant_open)).setText(order.getUserPhone());


        // The saved state goes to the MapView, and its onCreate must come before getMapAsync.
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, once the map is available.
        mapView.getMapAsync(this);

        // Disable progress for no data connection mode
        if (!AuthUtils.isDataConnected(getActivity())) {
            ((ProMainActivity) getActivity()).showProgressBar(false);
        }
    }
}
