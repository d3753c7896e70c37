/*
 * Shows a map of every stored place as a red circle with a marker, the recorded alert points
 * joined as a polyline, and the fused current location as a blue accuracy circle. onCreate loads
 * the alerts once, builds the views and requests the map asynchronously; onMapReady stores the map
 * and calls refreshMap, which the refresh button also calls, and each call redraws everything from
 * scratch. When latitudeText and longitudeText are both non-empty, refreshMap also draws that
 * location in purple and fills two text views, one with each place's overlap percentage and one
 * with its geofence state. The use and clear buttons write or zero BGService's debug location
 * fields.
 */
package info.selmevia.autotask;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class PathActivity extends AppCompatActivity implements OnMapReadyCallback {

	private GoogleMap map;
	/**
	 * An empty string means "no location"; every parse of these values is guarded by an emptiness
	 * check.
	 */
	private String longitudeText = "", latitudeText = "", spareText = "";
	private String titleText = "";
	/**
	 * Metres; used as the circle radius and as the location accuracy.
	 */
	private int radius = 0;
	private Button useLocationButton;
	private Button clearLocationButton;
	private TextView locationView;
	/**
	 * Static, so it outlives this activity; it is overwritten on each refresh.
	 */
	private static Location lastLocation = null;

	private TextView stateView;
	private TextView debugView;
	private FloatingActionButton refreshButton;
	/**
	 * Loaded once in onCreate, so refreshMap redraws these points without reloading them, and new
	 * alerts appear only when the screen is opened again.
	 */
	private List<DataAlert> alerts;
	private LinearLayout bottomLayout, topLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntent();
		loadAlerts();
		setupMapViews();
		setupActionBar();
	}

	private void loadAlerts() {
		DBHelperAlert dbHelperAlert = new DBHelperAlert(BGService.ctx);
		alerts = dbHelperAlert.getAllAlert();

		dbHelperAlert.close();
	}

	private void readIntent() {
		getIntent();
	}

	private void setupMapViews() {
		setContentView(R.layout.activity_maps);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady; until then map is null and refreshMap does nothing.
		mapFragment.getMapAsync(this);

		refreshButton = (FloatingActionButton) findViewById(R.id.fabRefresh);
		bottomLayout = (LinearLayout) findViewById(R.id.bottomMessageLayout);
		topLayout = (LinearLayout) findViewById(R.id.topMessageLayout);

		bottomLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);

		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshMap();
			}
		});

		locationView = (TextView) findViewById(R.id.tvLocation);

		useLocationButton = (Button) findViewById(R.id.btnUseLocation);
		clearLocationButton = (Button) findViewById(R.id.btnClearLocation);

		clearLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zeroes all three debug fields in BGService; nothing else on this screen resets
				// them.
				BGService.debugLocationLatitude = 0;
				BGService.debugLocationLongitude = 0;
				BGService.debugLocationAccuracy = 0;
			}
		});

		useLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both texts must be non-empty, because Double.parseDouble throws on an empty
				// string; the int radius becomes the accuracy.
				if (!latitudeText.equals("") && !longitudeText.equals("")) {
					BGService.debugLocationLatitude = Double.parseDouble(latitudeText);
					BGService.debugLocationLongitude = Double.parseDouble(longitudeText);
					BGService.debugLocationAccuracy = radius;
				}
			}
		});

	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.show_place));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Stored before refreshing, since refreshMap returns early while map is null.
		this.map = map;

		refreshMap();
	}

	public void refreshMap() {
		// Nothing to draw on before onMapReady, which refreshes the map itself.
		if (map == null) {
			return;
		}

		// Removes every circle, marker and polyline so repeated refreshes don't stack duplicates.
		map.clear();

		// Places are re-read from the database on every refresh, unlike alerts.
		DBHelperPlace dbHelperPlace = new DBHelperPlace(BGService.ctx);
		List<DataPlace> list = dbHelperPlace.getAllPlace();
		dbHelperPlace.close();

		// Both views are blanked each time, so a refresh without a debug location leaves them
		// empty.
		debugView = (TextView) findViewById(R.id.tvDebug);
		debugView.setText("");
		stateView = (TextView) findViewById(R.id.tvState);
		stateView.setText("");

		// Coordinates are stored as strings; a malformed value throws NumberFormatException out of
		// refreshMap.
		for (int i = 0; i != list.size(); i++) {
			DataPlace data = list.get(i);
			// add marker
			LatLng latLng = new LatLng(Double.parseDouble(data.latitude), Double.parseDouble(data.longitude));

			// Instantiates a new CircleOptions object and defines the center and radius
			CircleOptions circleOptions = new CircleOptions().center(latLng).radius(data.radiusnum).fillColor(BGService.currentRedShadeColor)
					.strokeColor(BGService.currentRedStrokeColor).strokeWidth(BGService.mapCircleStrokeWidth);

			map.addCircle(circleOptions);

			map.addMarker(new MarkerOptions().position(latLng).title(data.name));
		}

		if (longitudeText.equals("") == true || latitudeText.equals("") == true) {
			// do nothing
		} else {
			// For example "51.5", "-0.12" and radius 200 show as three lines ending "200M"; this
			// is plain text, not HTML.
			String text = latitudeText + "\n" + longitudeText + "\n" + radius + "M";
			locationView.setText(text);

			LatLng latLng = new LatLng(Double.parseDouble(latitudeText), Double.parseDouble(longitudeText));

			// Instantiates a new CircleOptions object and defines the center and radius
			CircleOptions circleOptions = new CircleOptions().center(latLng).radius(radius).fillColor(Color.parseColor("#55CE93D8"))
					.strokeColor(Color.parseColor("#4A148C")).strokeWidth(BGService.mapCircleStrokeWidth);

			map.addCircle(circleOptions);

			// The radius is stored as the accuracy, matching the place locations below, which
			// carry radiusnum as their accuracy for getInteresectionRatio.
			Location location = new Location("location2");
			location.setLatitude(latLng.latitude);
			location.setLongitude(latLng.longitude);
			location.setAccuracy(radius);

			// Note to put the icon and text for debug location
			renderLocation(location, titleText, true, false);

			PeriodicLocationUpdateIntentService.IsCompletelyInside(list, location);
			PeriodicLocationUpdateIntentService.IsAllCircleSeparated(list, location);

			String debugText = "<b>" + titleText + "</b>\n";

			for (int i = 0; i != list.size(); i++) {
				DataPlace data = list.get(i);

				Location targetLocation = new Location("loc");
				targetLocation.setAccuracy(data.radiusnum);
				targetLocation.setLatitude(Double.parseDouble(data.latitude));
				targetLocation.setLongitude(Double.parseDouble(data.longitude));

				// Scales the ratio to a percentage and lists only strong overlaps (75% or more, in
				// blue) and weak ones (under 15%, in red). A ratio of 0.8 shows "80%" in blue,
				// while 0.4 is left out.
				double percent = PeriodicLocationUpdateIntentService.getInteresectionRatio(location, targetLocation) * 100;
				if (percent >= 75) {
					debugText += "<font color=#304FFE>" + data.name.trim() + ": " + String.format("%.0f", percent) + "%</font><br>";
				} else if (percent < 15) {
					debugText += "<font color=#ff2200>" + data.name.trim() + ": " + String.format("%.0f", percent) + "%</font><br>";
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append("<b>Current Status</b><br>");
			for (int i = 0; i != list.size(); i++) {
				DataPlace data = list.get(i);

				sb.append(data.name.trim() + ": ");


				// Places not used by any event are labelled " Not In Use" and their geofence state
				// is not shown.
				if (LocationShowActivity.IsPlaceUsedBySomeEvent(BGService.ctx, data) == true) {
					// Appends one state for each matching key. A place without an entry gets " - ".
					for (String placeId : GeofenceTransitionsIntentService.geofenceStateHash.keySet()) {
						if (placeId.equals(data.tag) == true) {
							int state = GeofenceTransitionsIntentService.geofenceStateHash.get(placeId);

							// DWELL is shown with the same text as ENTER; any other state value
							// shows " - ".
							if (state == Geofence.GEOFENCE_TRANSITION_EXIT) {
								sb.append(getString(R.string.location_exit));
								sb.append("\n");
							} else if (state == Geofence.GEOFENCE_TRANSITION_ENTER) {
								sb.append(getString(R.string.location_enter));
								sb.append("\n");
							} else if (state == Geofence.GEOFENCE_TRANSITION_DWELL) {
								sb.append(getString(R.string.location_enter));
								sb.append("\n");
							} else {
								sb.append(" - ");
								sb.append("\n");
							}
						}
					}
					if (!GeofenceTransitionsIntentService.geofenceStateHash.containsKey(data.tag)) {
						sb.append(" - ");
						sb.append("\n");
					}
				} else {
					sb.append(" Not In Use");
					sb.append("\n");
				}
			}

			// Newlines become <br> because Html.fromHtml treats raw newlines as ordinary
			// whitespace.
			debugView.setText(Html.fromHtml(debugText.replace("\n", "<br>")));
			stateView.setText(Html.fromHtml(sb.toString().replace("\n", "<br>")));
		}

		// Each alert becomes a Location; drawPolyline uses only its latitude and longitude.
		ArrayList<Location> alertLocations = new ArrayList<Location>();
		for (int i = 0; i != alerts.size(); i++) {
			DataAlert dataAlert = alerts.get(i);

			Location location = new Location("location");
			location.setLatitude(Double.parseDouble(dataAlert.latitude));
			location.setLongitude(Double.parseDouble(dataAlert.longitude));
			location.setAccuracy(dataAlert.accuracynum);

			alertLocations.add(location);
		}

		drawPolyline(alertLocations);

		// If no fused location is available, the camera is not moved here.
		lastLocation = FusedLocationHelper.getFusedLocation(this, BGService.mApiClient);
		if (lastLocation != null) {
			// Without a debug location, the current location gets a marker and the camera centres
			// on it; otherwise the camera centres on the debug location.
			if (longitudeText.equals("") || latitudeText.equals("")) {
				renderLocation(lastLocation, getString(R.string.current_location), true, true);

				LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, BGService.zoomLevel));
			} else {
				LatLng latLng = new LatLng(Double.parseDouble(latitudeText), Double.parseDouble(longitudeText));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, BGService.zoomLevel));
			}
		}

	}

	private void drawPolyline(ArrayList<Location> locations) {
		if (map == null) {
			return;
		}
		// A line needs at least two points; with fewer, nothing is drawn.
		if (locations.size() < 2) {
			return;
		}

		PolylineOptions options = new PolylineOptions();
		options.color(Color.parseColor("#CC0000FF"));
		options.width(5);
		options.visible(true);

		for (Location locRecorded : locations) {
			options.add(new LatLng(locRecorded.getLatitude(), locRecorded.getLongitude()));
		}

		map.addPolyline(options);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's up button closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Draws a blue circle whose radius is loc's accuracy and a small centred pin with the given
	 * title, opens its info window, and moves the camera there. Calls made before the map is
	 * ready, or with a null location, are ignored.
	 */
	public void renderLocation(Location loc, String title, boolean forcePopup, boolean defaultSize) {
		if (map == null) {
			return;
		}

		if (loc == null) {
			return;
		}

		LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
		// Instantiates a new CircleOptions object and defines the center and radius
		CircleOptions circleOptions = new CircleOptions().center(latLng).radius(loc.getAccuracy()).fillColor(BGService.currentBlueShadeColor)
				.strokeColor(BGService.currentBlueStrokeColor).strokeWidth(BGService.mapCircleStrokeWidth);

		map.addCircle(circleOptions);

		String markResName = "ic_map_point";

		// 13dp is converted to pixels for a square icon.
		int width = Util.dip2px(BGService.ctx, 13);
		int height = width;
		Bitmap bm = Util.resizeMapIcons(BGService.ctx, markResName, width, height);

		BitmapDescriptor markBitmapIcon = BitmapDescriptorFactory.fromBitmap(bm);

		if (defaultSize) {
			circleOptions = new CircleOptions().center(latLng).radius(loc.getAccuracy()).fillColor(BGService.currentBlueShadeColor)
					.strokeColor(BGService.currentBlueStrokeColor).strokeWidth(BGService.mapCircleStrokeWidth);
		} else {
			circleOptions = new CircleOptions().center(latLng).radius(radius).fillColor(Color.parseColor("#55CE93D8"))
					.strokeColor(Color.parseColor("#4A148C")).strokeWidth(BGService.mapCircleStrokeWidth);
		}

		// add marker
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);

		markerOptions.icon(markBitmapIcon);
		// Centres the icon on the point instead of anchoring it at the bottom.
		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.title((title));

		if (forcePopup) {
			float accuracy = loc.getAccuracy();
			String text = String.format(BGService.ctx.getString(R.string.accuracy_info), accuracy);
			// Accuracy above 100 gets a "low" note, for example 150 shows the formatted accuracy
			// followed by " (low)"; this snippet is added only when forcePopup is true.
			if (accuracy > 100) {
				text += " (" + BGService.ctx.getString(R.string.low) + ")";
			}
			markerOptions.snippet(text);
		}

		Marker locationPinMarker = map.addMarker(markerOptions);

		// The map shows one info window at a time, so the marker rendered last keeps its popup
		// open.
		locationPinMarker.showInfoWindow();

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, BGService.zoomLevel));
	}

}
