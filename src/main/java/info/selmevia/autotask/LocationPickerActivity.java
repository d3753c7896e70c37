/*
 * Lets the user pick a point and a radius on a Google map and hands them back to the caller as an
 * activity result. onCreate reads the intent extras, builds the radius spinner and action bar,
 * asks for the map asynchronously, and checks location settings and permission. Once the map is
 * ready, configureMap picks the start point: the edited coordinates, the last fused fix, or a
 * one-shot location request whose listener feeds doLocationUpdateLogic. Camera listeners hide the
 * marker and circle while the map moves and show a sized centre overlay instead; when the camera
 * settles they move the marker to the camera target, reverse-geocode its name and redraw the
 * circle. latitude, longitude, selectedRadiusIndex and currentLocationName are shared by all these
 * steps, and the public doSaveLocation packs them into the result.
 */
package info.selmevia.autotask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LocationPickerActivity extends AppCompatActivity {
    /**
     * Used as the Context for Util, PermissionUtil and permission checks, including from the
     * anonymous listeners below.
     */
    private Context context = this;

    private GoogleMap googleMap;

    private ImageView centerImageView;
    private Circle radiusCircle;
    private Spinner radiusSpinner;

    /**
     * Zero in either coordinate means no position yet: showLocationOnMap draws nothing and
     * doSaveLocation cancels instead of saving.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;

    private boolean resumed = true;

    /**
     * Filled by updateMarkerPosition from reverse geocoding, offered as the default in the rename
     * dialog and saved under "name".
     */
    public String currentLocationName = "";
    /**
     * Preselected in add mode, but only if some entry of the radiusInMeterUnit array parses to
     * exactly this value.
     */
    private int defaultRadius = 1000;
    /**
     * Index into the radiusInMeterUnit array; getSelectedRadius parses the entry at this index on
     * every call.
     */
    private int selectedRadiusIndex = 0;

    /**
     * Passed back unchanged in the result; it is -1 when the intent has no "eventId" extra.
     */
    private int eventId = -1;

    /**
     * Receives the single update requested in configureMap; doLocationUpdateLogic removes it again
     * after the first fix.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            doLocationUpdateLogic(location);
        }
    };

    private float zoomLevel = BGService.zoomLevel;
    /**
     * True only while the refresh action rebuilds the map; all three camera listeners return early
     * while it is set.
     */
    private boolean refreshing = false;

    // For editing mode
    private boolean editMode = false;
    /**
     * Edit values come from the intent; configureMap parses the two coordinate strings with
     * Double.parseDouble.
     */
    private String editLatitude = "";
    private String editLongitude = "";
    private String editName = "";
    private int editRadius = 0;
    /**
     * Stays -1 for a new place, in which case doSaveLocation leaves "id" out of the result.
     */
    private int editId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setupLayout inflates the layout, so the views pick it up.
        Util.setTheme(context);

        resumed = true;

        // When this check fails nothing below runs, so the activity shows no layout, map or action
        // bar title.
        if (LocationShowActivity.checkPlayServices(this, true))
        {
            // Must run before setupLayout and setupActionBar, which read editMode and editRadius
            // to choose the spinner entry and the title.
            readIntentExtras();

            setupLayout();

            // The map arrives later through onMapReady, so googleMap stays null until configureMap
            // runs.
            setupMap();

            setupActionBar();

            checkLocationEnabled();

            // Request code 0 is handled in onRequestPermissionsResult; the runnable passed here
            // does nothing.
            requestLocationPermission();

            // check network is connected or not
            if (! Util.IsNetworkConnected(this))
            {
                // Without a network connection the activity still opens; ConvertPointToLocation
                // then falls back to plain coordinates.
                String message = getString(R.string.require_internet_connection);

                Toast.makeText(this,
                        message,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestLocationPermission()
    {
        PermissionUtil.onRequest(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                0,
                new Runnable()
                {
                    @Override
                    public void run()
                    {

                    }
                });
    }

    private void checkLocationEnabled()
    {
        // Only when Util reports location as disabled is the settings API asked; the answer
        // arrives asynchronously, and a fix dialog uses request code 3.
        if (!Util.IsLocationEnabled(context)) {
            Log.d("autotask", "Location service is not enabled. Please enable location service.");

            checkLocationSettings();

            return;
        }
    }

    /**
     * In edit mode the "latitude" and "longitude" extras must be numeric strings, because
     * configureMap parses them without a check.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            eventId = intent.getIntExtra("eventId", -1);

            editMode = intent.getBooleanExtra("edit", false);

            if (editMode) {
                editLatitude = intent.getStringExtra("latitude");
                editLongitude = intent.getStringExtra("longitude");
                editName = intent.getStringExtra("name");
                editRadius = intent.getIntExtra("radius", 0);
                editId = intent.getIntExtra("id", -1);
            }
        }
    }

    private void setupLayout()
    {
        setContentView(R.layout.activity_location_picker);

        setupRadiusSpinner();
    }

    /**
     * Every entry of the radiusInMeterUnit array must parse as an int, since the loop below calls
     * Integer.parseInt on each without a catch.
     */
    private void setupRadiusSpinner()
    {
        radiusSpinner = (Spinner) findViewById(R.id.spinnerRadius);

        String[] radiusInMeterUnitList = getResources().getStringArray(R.array.radiusInMeterUnit);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, radiusInMeterUnitList);
        radiusSpinner.setAdapter(adapter);

        // Set default selected radius
        int newIndex = 0;
        // The last matching entry wins, and with no match the index stays 0; for an array such as
        // 100, 500, 1000 in add mode, defaultRadius 1000 gives index 2.
        for (int i = 0; i != radiusInMeterUnitList.length; i++)
        {
            int r = Integer.parseInt(radiusInMeterUnitList[i]);

            if (editMode)
            {
                if (r == editRadius)
                {
                    newIndex = i;
                }
            }
            else
            {
                if (r == defaultRadius)
                {
                    newIndex = i;
                }
            }
        }
        selectedRadiusIndex = newIndex;
        radiusSpinner.setSelection(selectedRadiusIndex);

        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Before the map is ready drawRadiusCircle does nothing, because googleMap is still
            // null.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Set selected radius
                selectedRadiusIndex = position;

                // Refresh radius
                drawRadiusCircle(false);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * Reads the array again on each call; the fallback of 100 is kept when the index is out of
     * range or the entry does not parse.
     */
    public int getSelectedRadius()
    {
        String[] radiusInMeterUnitList = getResources().getStringArray(R.array.radiusInMeterUnit);

        int selectedRadius = 100;

        try {
            selectedRadius = Integer.parseInt(radiusInMeterUnitList[selectedRadiusIndex]);
        }
        catch (Exception ex)
        {
        }

        return selectedRadius;
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            if (editMode)
            {
                actionBar.setTitle(getString(R.string.edit_place));
            }
            else
            {
                actionBar.setTitle(getString(R.string.add_place));
            }

            // Up and home navigation are switched off, so leaving happens through the save and
            // cancel menu items.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

    }

    private void setupMap()
    {
        // If Play Services is missing, only an error dialog (request code 1) is shown and the map
        // is never loaded.
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (checkGooglePlayServices != ConnectionResult.SUCCESS)
        {
            try {

                GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices,
                        this, 1).show();
            }
            catch (Exception ex)
            {
            }
            return;
        }
        else
        {
            try {
                // Loading map
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync( new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap map)
                    {
                        configureMap(map);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the fix, shows it on the map, then removes the listener so the request stays
     * one-shot; the location passed in must be non-null.
     */
    public void doLocationUpdateLogic(Location location)
    {
        longitude = location.getLongitude();
        latitude = location.getLatitude();

        showLocationOnMap();

        // Without either location permission the removal is skipped and the listener stays
        // registered.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(BGService.mApiClient, locationListener);
    }

    /**
     * Called from onMapReady, from the refresh action and after a permission grant, so it clears
     * the map and places the start point again each time.
     */
    @SuppressLint("NewApi")
    private void configureMap(GoogleMap map)
    {
        if (map == null) {
            return;
        }

        centerImageView = (ImageView) findViewById(R.id.ivCenter);
        centerImageView.setVisibility(View.GONE);

        googleMap = map;

        // clear also removes the marker and circle already drawn, while radiusCircle still refers
        // to the removed circle; the refresh action therefore draws a new one afterwards.
        googleMap.clear();
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);

        // check if map is created successfully or not
        if (googleMap != null) {

            // Now first check if permissions was granted, only then proceed else return
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The map stays empty here; a later permission grant calls configureMap again
                // through onRequestPermissionsResult.
                return;
            }

            if (editMode)
            {
                // Edit mode starts from the stored coordinates and asks for no location at all.
                longitude = Double.parseDouble(editLongitude);
                latitude = Double.parseDouble(editLatitude);

                showLocationOnMap();
            }
            else
            {
                // Add mode tries a stored fused location first and only asks for a fresh fix when
                // none is returned.
                Location location = FusedLocationHelper.getFusedLocation(context, BGService.mApiClient);

                if (location != null) {

                    longitude = location.getLongitude();
                    latitude = location.getLatitude();

                    Log.d("autotask", "Retrieve last known location.");

                    showLocationOnMap();
                } else {

                    // Normal way
                    LocationRequest locationRequest = LocationRequest.create();
                    // Asks for a single high-accuracy fix; the interval values are in
                    // milliseconds.
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setFastestInterval(10);
                    locationRequest.setInterval(1 * 1000);
                    locationRequest.setNumUpdates(1);

                    LocationServices.FusedLocationApi.requestLocationUpdates(BGService.mApiClient, locationRequest, locationListener);

                    // For emulator testing
                    if (BGService.bKnownEmulator) {
                        // On a known emulator the time zone's city is geocoded after 3000 ms and
                        // fed through the same path as a real fix.
                        Util.waitAndRunUI(this, 3000, new Runnable() {
                            @Override
                            public void run() {
                                TimeZone tz = TimeZone.getDefault();
                                // Takes the part after the first slash, e.g. "Asia/Hong_Kong"
                                // gives "Hong_Kong". An ID without a slash, such as "UTC", names
                                // no city, so no fix is made up.
                                String[] zoneParts = tz.getID().split("/");
                                if (zoneParts.length < 2)
                                    return;
                                String placeName = zoneParts[1];

                                Log.d("autotask", "TS: " + tz.getID());
                                Log.d("autotask", "Place: " + placeName);

                                Location location = Util.getLocationFromAddress(context, placeName);

                                doLocationUpdateLogic(location);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Needs googleMap and centerImageView already set by configureMap. Each call adds a new marker
     * and replaces all three camera listeners, so they always act on the newest marker.
     */
    private void showLocationOnMap()
    {
        if ((longitude != 0) && (latitude != 0)) {

            final LatLng latLngCurrent = new LatLng(latitude, longitude);

            // add marker to map
            final Marker marker = googleMap.addMarker(new MarkerOptions().position(latLngCurrent).draggable(true).title(getString(R.string.drag_marker_desc)).snippet(getString(R.string.drag_marker_desc)));

            // draw radius circle on the map
            drawRadiusCircle(false);

            centerImageView.setVisibility(View.GONE);

            // Setup map on camera move handler
            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
            {
                public void onCameraMove()
                {
                    if (refreshing) {
                        return;
                    }
                }
            });

            // Setup map on camera move start handler
            googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
            {
                // When a move starts, the overlay is sized for the current zoom and shown at the
                // screen centre while the real marker and circle are hidden.
                public void onCameraMoveStarted(int reason)
                {
                    if (refreshing) {
                        return;
                    }
                    
                    refreshCenterImage();

                    centerImageView.setVisibility(View.VISIBLE);

                    if (marker != null) {
                        marker.setVisible(false);
                    }

                    if (radiusCircle != null)
                    {
                        radiusCircle.setVisible(false);
                    }
                }
            });

            // Setup map on camera idle handler
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
            {
                // When the camera settles, the marker jumps to the camera target, so the picked
                // point is always the map centre. updateMarkerPosition already redraws the circle
                // in place; drawRadiusCircle(true) then replaces it with a new one.
                public void onCameraIdle()
                {
                    if (refreshing) {
                        return;
                    }

                    centerImageView.setVisibility(View.GONE);

                    if (marker != null && googleMap != null) {
                        marker.setVisible(true);

                        CameraPosition cam = googleMap.getCameraPosition();
                        marker.setPosition(cam.target);

                        updateMarkerPosition(marker);

                        drawRadiusCircle(true);
                    }
                }
            });

            // Show current position on map
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(BGService.zoomLevel).build();

            // moveCamera applies the position at once, with no animation.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Copies the marker position back into latitude and longitude and geocodes it, so
            // currentLocationName is set before the user touches the map.
            updateMarkerPosition(marker);

            if (googleMap == null) {
                // googleMap is not already instantiated yet or Google Play Services is not available
                // display error
                Toast.makeText(getApplicationContext(),
                        context.getString(R.string.google_map_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sizes the centre overlay so it matches the radius circle while the map moves. Only the width
     * is measured, along the visible centre latitude between the left and right longitudes.
     */
    public void refreshCenterImage()
    {
        // Only the overlay is checked; googleMap is always set by the time a camera listener calls
        // this.
        if (centerImageView == null)
            return;

        // The edges of the visible region give the map's current horizontal extent in degrees.
        final VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
        double left = vr.latLngBounds.southwest.longitude;
        double top = vr.latLngBounds.northeast.latitude;
        double right = vr.latLngBounds.northeast.longitude;
        double bottom = vr.latLngBounds.southwest.latitude;

        // Both points lie on the middle latitude, at the left and right edges, so distanceTo
        // returns the visible width in metres.
        Location locLeft = new Location("");
        locLeft.setLongitude(left);
        locLeft.setLatitude((top + bottom) / 2);

        Location locRight = new Location("");
        locRight.setLongitude(right);
        locRight.setLatitude((top + bottom) / 2);

        // Visible map width in metres.
        double visibleWidthInMeter = locRight.distanceTo(locLeft);
        // Radius times two is the circle's diameter, e.g. 1000 m gives 2000 m.
        double circleWidthInMeter = getSelectedRadius() * 2;

        // The full display size is used as the map's pixel size.
        Display display = getWindowManager().getDefaultDisplay();
        int screenSizeX = display.getWidth();
        int screenSizeY = display.getHeight();

        // Metres are turned into pixels by proportion and enlarged by ten percent; for a 2000 m
        // circle, 4000 m visible width and a 1080 px screen: 2000 / 4000 × 1080 × 1.1 = 594 px.
        double circleImageWidth = circleWidthInMeter / visibleWidthInMeter * screenSizeX * 1.1;
        // A circle wider than the screen is replaced by a rectangle that fills the whole display.
        if (circleImageWidth > screenSizeX)
        {
            // Show rectangle
            centerImageView.setImageResource(R.drawable.rectangle_position);
            centerImageView.getLayoutParams().width = screenSizeX;
            centerImageView.getLayoutParams().height = screenSizeY;
        }
        else
        {
            // Show circle
            centerImageView.setImageResource(R.drawable.circle_position);
            centerImageView.getLayoutParams().width = (int)circleImageWidth;
            centerImageView.getLayoutParams().height = (int)circleImageWidth;
        }
    }

    /**
     * Makes the marker the source of truth: the shared coordinates and name are taken from its
     * position.
     */
    private void updateMarkerPosition(Marker marker)
    {
        LatLng latLng  = marker.getPosition();

        latitude = latLng.latitude;
        longitude = latLng.longitude;

        // May block on a network lookup through Geocoder before the info window is updated.
        currentLocationName = ConvertPointToLocation(latitude, longitude);

        // Show marker info window
        marker.setSnippet(currentLocationName);
        // Hiding and then showing the info window makes it show the new snippet.
        marker.hideInfoWindow();
        marker.showInfoWindow();

        // draw radius circle on the map
        drawRadiusCircle(false);
    }

    /**
     * Centres on the shared latitude and longitude, so callers must update those first. With
     * newCircle false an existing circle is moved and resized in place; with true it is removed
     * and drawn again. Before the map is ready this does nothing.
     */
    private void drawRadiusCircle(boolean newCircle)
    {
        int selectedRadius = getSelectedRadius();
        LatLng circleCenter = new LatLng(latitude, longitude);

        if (googleMap != null)
        {
            if (newCircle || radiusCircle == null)
            {
                if (radiusCircle != null) {
                    radiusCircle.remove();
                }

                // Instantiating CircleOptions to draw a circle around the marker
                CircleOptions circleOptions = new CircleOptions()
                        .center(circleCenter)
                        .radius(selectedRadius)
                        .fillColor(BGService.currentRedShadeColor)
                        .strokeColor(BGService.currentRedStrokeColor)
                        .strokeWidth(5);
                // Adding the circle to the GoogleMap
                radiusCircle = googleMap.addCircle(circleOptions);
            }

            radiusCircle.setCenter(circleCenter);
            radiusCircle.setRadius(selectedRadius);
            radiusCircle.setVisible(true);
        }
    }

    /**
     * The parameters hide the fields of the same names. Offline, the result is "latitude
     * longitude", e.g. "22.3 114.2"; online, it is every address line of the first Geocoder
     * result, each followed by a space.
     */
    public String ConvertPointToLocation(double latitude, double longitude) {

        if (!Util.IsNetworkConnected(context))
        {
            // No Internet
            // return coordinates

            return latitude + " " + longitude;
        }

        String address = "";

        String latlong = latitude + " " + longitude;

        Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

        // get the address list
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (addresses != null && addresses.size() > 0) {
                // The bound is inclusive because getMaxAddressLineIndex is the last valid index; a
                // result with no lines returns -1, which skips the loop and leaves an empty
                // string.
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
                    address += addresses.get(0).getAddressLine(i) + " ";
            } else {
                address = latlong;
            }

        } catch (
                IOException e
                )

        {
            // A failed lookup (IOException) falls back to the plain coordinate string.
            address = latlong;
            e.printStackTrace();
        }

        return address;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removal is attempted only while a location permission is held.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        stopLocationUpdates();
    }

    /**
     * Removes the one-shot listener; any exception from the removal is printed and ignored.
     */
    private  void stopLocationUpdates()
    {
        if(locationListener != null)
        {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(BGService.mApiClient, locationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void finish()
    {
        super.finish();
    }


    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Refresh cancels a pending request, rebuilds the map with the camera listeners muted,
        // then forces a new circle because clear removed the old one. If the map never loaded,
        // configureMap returns at once.
        if (id == R.id.action_refresh) {

            boolean checkGooglePlayServices = LocationShowActivity.checkPlayServices(this, true);
            if (checkGooglePlayServices)
            {
                stopLocationUpdates();

                refreshing = true;
                configureMap(googleMap);
                drawRadiusCircle(true);
                refreshing = false;
            }

            return true;
        }
        else if (id == R.id.action_save) {

            // If Play Services is unavailable, save just finishes without setting a result, so the
            // caller gets RESULT_CANCELED.
            boolean checkGooglePlayServices = LocationShowActivity.checkPlayServices(this, false);
            if (checkGooglePlayServices)
            {
                showRenameDialog();
            }
            else
            {
                finish();
            }

            return true;
        }
        else if (id == R.id.action_cancel)
        {
            // Cancel only acts when the Play Services check passes.
            boolean checkGooglePlayServices = LocationShowActivity.checkPlayServices(this, false);
            if (checkGooglePlayServices)
            {
                cancelAndFinish();
            }
            return true;
        }

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the name to offer: in add mode the trimmed geocoded name; in edit mode the stored name
     * unless it is empty; and "" when no name was geocoded.
     */
    private void showRenameDialog()
    {
        String title = context.getString(R.string.name);
        String okButton = context.getString(R.string.ok);
        String cancelButton = context.getString(R.string.cancel);

        String defaultName = "";
        if (currentLocationName == null)
        {
            defaultName = "";
        }
        else
        {
            if (!editMode)
            {
                defaultName = currentLocationName.trim();
            }
            else if (editMode)
            {
                if (editName.equals(""))
                {
                    defaultName = currentLocationName.trim();
                } else {
                    defaultName = editName;
                }
            }
        }

        // The activity itself is passed to the dialog along with the texts and default name.
        Util.showOkCancelRenamePlaceDialog(context, title, okButton, cancelButton, defaultName, this);
    }

    private void cancelAndFinish()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Public so code outside this class can finish the save. The name comes from the public
     * currentLocationName field, and the radius comes from the spinner at the time of saving.
     */
    public void doSaveLocation()
    {
        Bundle bd = new Bundle();
        Intent data = new Intent();

        // With no position yet (either coordinate zero) the picker cancels instead of returning a
        // result.
        if ((longitude != 0) && (latitude != 0)) {

            bd.putString("name", currentLocationName);
            bd.putDouble("longitude", longitude);
            bd.putDouble("latitude", latitude);
            bd.putInt("radius", getSelectedRadius());
            bd.putInt("eventId", eventId);

            // "id" is sent only when editing an existing place, so the caller can tell an update
            // from an insert.
            if (editId != -1)
            {
                bd.putInt("id", editId);
            }

            data.putExtras(bd);
            setResult(Activity.RESULT_OK, data);

            finish();
        }
        else {
            cancelAndFinish();
        }
    }

    /**
     * Checks whether the device settings allow high-accuracy updates; setAlwaysShow drops the
     * dialog's "never" choice.
     */
    private void checkLocationSettings()
    {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(1 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(BGService.mApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult settingsResult)
            {
                final Status status = settingsResult.getStatus();
                LocationSettingsStates states = settingsResult.getLocationSettingsStates();
                switch (status.getStatusCode())
                {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        // But could be fixed by showing the user a dialog.
                        try {

                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(
                                    LocationPickerActivity.this, 3);
                        } catch (IntentSender.SendIntentException e)
                        {
                            // Ignore the error.
                        }

                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied.
                        // However, we have no way to fix the
                        // settings so we won't show the dialog.

                        LocationShowActivity.showLocationServiceNotAvailableMessageDialog(LocationPickerActivity.this);

                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 is the location settings dialog: accepting shows a loading toast, and any other
        // answer closes the picker. Code 4 rebuilds the activity.
        switch (requestCode)
        {
            case 3:
            {
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                    {
                        // All required changes were successfully made
                        Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();

                        break;
                    }

                    case Activity.RESULT_CANCELED:
                    default:
                    {
                        // The user was asked to change settings, but chose not to
                        finish();

                        break;
                    }
                }

                break;
            }

            // UI refresh
            case 4:
            {
                recreate();

                break;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {

            // The first runnable reruns configureMap once the map is ready; the second runnable
            // and the cancel listener both close the activity.
            case 0: {

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };

                PermissionUtil.onResultWithErrorWithCancel(
                        LocationPickerActivity.this,
                        permissions,
                        grantResults,
                        R.string.please_enable_permission_map,
                        new Runnable() {
                            @Override
                            public void run() {
                                if (googleMap != null) {
                                    configureMap(googleMap);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },
                        cancelListener
                );

            }
            break;

            default: {
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

    }

}
