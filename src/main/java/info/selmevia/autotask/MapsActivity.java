/*
 * Shows every stored place on a Google map as a radius circle with a named marker. When the
 * launching intent carries latitude and longitude strings, it also shows that point with its
 * accuracy circle, per-place percentages and geofence states. onCreate reads the extras and builds
 * the views, and the map arrives later in onMapReady, which stores it and calls refreshMap; the
 * refresh button calls refreshMap again. refreshMap clears the map, redraws from the database,
 * hands each location marker to renderLocation and then centers the camera. Two buttons copy the
 * passed point into BGService's debug location fields or set them to zero.
 */
package info.selmevia.autotask;

import android.content.Intent;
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
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Set;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback
{

	/**
	 * Null until onMapReady runs; refreshMap and renderLocation return without drawing while it is
	 * null.
	 */
	private GoogleMap map;

	/**
	 * Static, so the last fused location fetched by refreshMap is shared by every instance of this
	 * activity.
	 */
	private static Location currentLocation;
	private TextView debugText;
	private TextView stateText;

	/**
	 * Coordinates stay as the strings from the intent; an empty string means no point was passed,
	 * and each use checks both for emptiness before parsing.
	 */
	private String longitude = "";
	private String latitude = "";
	private String placeName = "";
	private String time = "";
	/**
	 * Accuracy of the passed point in meters; it becomes a circle radius and is copied into
	 * BGService's debug accuracy.
	 */
	private int accuracy = 0;

	private TextView locationText;

	private Button clearLocationButton;
	private Button useLocationButton;

	private LinearLayout bottomMessageLayout;
	private LinearLayout topMessageLayout;

	private FloatingActionButton refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadIntentExtras();
		setupViews();
		setupActionBar();

		// Only a short toast warns about a missing connection; the activity still loads and draws
		// whatever the map can show.
		if(!Util.IsNetworkConnected(this))
		{
			Toast.makeText(this, getString(R.string.require_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}


	private void loadIntentExtras()
	{
		Intent i = getIntent();

		if(i != null){
			// Opened from the main menu there are no extras; the coordinates then stay "".
			longitude = i.hasExtra("longitude") ? i.getStringExtra("longitude") : "";
			latitude = i.hasExtra("latitude") ? i.getStringExtra("latitude") : "";
			placeName = i.getStringExtra("name");
			accuracy = i.getIntExtra("accuracy", 0);
			// getStringExtra returns null when the extra is absent; time becomes the marker title
			// and the bold heading of the percentage text.
			time = i.getStringExtra("time");
		}
	}

	private void setupViews()
	{
		setContentView(R.layout.activity_maps);

		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map field stays null until onMapReady stores it; refreshMap draws nothing before
		// that callback, which draws the map itself.
		mapFragment.getMapAsync(this);

		refreshButton = (FloatingActionButton)findViewById(R.id.fabRefresh);
		bottomMessageLayout = (LinearLayout) findViewById(R.id.bottomMessageLayout);
		topMessageLayout = (LinearLayout) findViewById(R.id.topMessageLayout);
		bottomMessageLayout.setVisibility(View.GONE);
		topMessageLayout.setVisibility(View.GONE);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshMap();
			}
		});

		locationText = (TextView) findViewById(R.id.tvLocation);

		useLocationButton = (Button) findViewById(R.id.btnUseLocation);
		clearLocationButton = (Button) findViewById(R.id.btnClearLocation);

		// Clearing sets all three debug fields to zero and does not redraw the map.
		clearLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// reset simulation location
				BGService.debugLocationLatitude = 0;
				BGService.debugLocationLongitude = 0;
				BGService.debugLocationAccuracy = 0;
			}
		});

		useLocationButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only both non-empty strings are parsed, e.g. "52.1" becomes 52.1; text that is
				// not a number makes parseDouble throw NumberFormatException.
				if(!latitude.equals("") && !longitude.equals(""))
				{
					BGService.debugLocationLatitude = Double.parseDouble(latitude);
					BGService.debugLocationLongitude = Double.parseDouble(longitude);
					BGService.debugLocationAccuracy = accuracy;
				}
			}
		});
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so the title and up
		// arrow are then skipped.
		if(actionBar != null)
		{
			actionBar.setTitle(getString(R.string.show_place));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
	}


	/**
	 * Called when the map is ready to be used; keeps the map and draws its content.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		map = googleMap;

		refreshMap();
	}


	public void refreshMap()
	{
		if (map == null)
		{
			return;
		}

		// Without clearing, each refresh would stack another copy of every circle and marker on
		// top of the old ones.
		map.clear();

		// read from db
		DBHelperPlace dbHelper = new DBHelperPlace(BGService.ctx);
		List<DataPlace> dtPlaces = dbHelper.getAllPlace();
		dbHelper.close();


		// Both text views are reset on every refresh, so they stay empty when no point was passed.
		debugText = (TextView)findViewById(R.id.tvDebug);
		debugText.setText("");
		stateText = (TextView)findViewById(R.id.tvState);
		stateText.setText("");

		// Each stored place gets one radius circle plus a marker titled from place.name.
		for(int i=0; i!=dtPlaces.size(); i++)
		{
			DataPlace place = dtPlaces.get(i);
			// Coordinates are stored as strings and parsed here; radiusnum is used directly as the
			// circle radius in meters.
			double la = Double.parseDouble(place.latitude);
			double lo = Double.parseDouble(place.longitude);
			LatLng latLng = new LatLng(la, lo);

			CircleOptions circleOptions = new CircleOptions()
					.center(latLng)
					.radius(place.radiusnum)
					.fillColor(BGService.currentRedShadeColor)
					.strokeColor(BGService.currentRedStrokeColor)
					.strokeWidth(BGService.mapCircleStrokeWidth);

			map.addCircle(circleOptions);

			map.addMarker(new MarkerOptions().position(latLng).title(place.name));
		}


		// The passed-point section runs only when both coordinate strings are non-empty.
		if(!longitude.equals("") && !latitude.equals(""))
		{
			// For example latitude "52.1", longitude "4.3" and accuracy 30 show as three lines:
			// 52.1, 4.3 and 30M.
			locationText.setText(latitude + "\n" + longitude + "\n" + accuracy + "M");

			LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

			// This circle uses fixed colors; renderLocation below adds a second circle of the same
			// radius in BGService's blue colors, plus a marker.
			CircleOptions circleOptions = new CircleOptions()
					.center(latLng)
					.radius(accuracy)
					.fillColor(Color.parseColor("#55CE93D8"))
					.strokeColor(Color.parseColor("#4A148C"))
					.strokeWidth(BGService.mapCircleStrokeWidth);

			map.addCircle(circleOptions);

			// The provider string is only a label; the Location carries the passed point and
			// accuracy so renderLocation and the ratio calls can use it.
			Location l = new Location("location2");
			l.setLatitude(latLng.latitude);
			l.setLongitude(latLng.longitude);
			l.setAccuracy(accuracy);
			// forcePopup is true, so the marker gets the accuracy snippet, and isCurrentLocation
			// is false because this is the passed point.
			renderLocation(l, time, true, false);

			PeriodicLocationUpdateIntentService.IsCompletelyInside(dtPlaces, l);
			PeriodicLocationUpdateIntentService.IsAllCircleSeparated(dtPlaces,  l);

			// print percentage
			String s = "<b>" + time + "</b>\n";
			for(int i=0; i!=dtPlaces.size(); i++)
			{
				DataPlace place = dtPlaces.get(i);
				Location loc = new Location("loc");
				// Each place is wrapped in a Location whose accuracy holds the place radius, so it
				// can go into the same ratio call as the passed point.
				loc.setAccuracy(place.radiusnum);
				loc.setLatitude(Double.parseDouble(place.latitude));
				loc.setLongitude(Double.parseDouble(place.longitude));


				// The ratio becomes a percentage: 0.82 gives 82, which takes the first branch as
				// "Home: 82%"; 0.40 gives 40 and adds no line; 0.10 gives 10 and takes the second
				// branch.
				double p = PeriodicLocationUpdateIntentService.getInteresectionRatio(l, loc) * 100;

				if(p >= 75)
				{
					// emphasize it
					s += "<font color=#304FFE>";
					// %.0f rounds to a whole percent, e.g. 75.4 prints as 75.
					s += place.name.trim() + ": " +  String.format("%.0f", p) + "%</font><br>";
				}
				else if(p < 15)
				{
					s += "<font color=#ff2200>";
					s += place.name.trim() + ": " +  String.format("%.0f", p) + "%</font><br>";
				}


			}


			// show current state
			StringBuilder sb = new StringBuilder();
			// Unlike the percentage list, the status list has one line for every place.
			sb.append("<b>Current Status</b><br>");
			for(int i=0; i!=dtPlaces.size(); i++)
			{
				DataPlace place = dtPlaces.get(i);
				sb.append(place.name.trim() + ": ");

				// A place that no event uses prints "Not In Use" and skips the state lookup.
				if(!LocationShowActivity.IsPlaceUsedBySomeEvent(BGService.ctx, place))
				{
					sb.append(" Not In Use\n");
				}
				else
				{

					// Only the entry whose key equals place.tag is appended after the name.
					Set<String> set = GeofenceTransitionsIntentService.geofenceStateHash.keySet();
					for(String key : set)
					{
						if(!key.equals(place.tag))
						{
							continue;
						}



						// A DWELL state prints the same enter text as ENTER, and any other stored
						// code prints a dash.
						int state = GeofenceTransitionsIntentService.geofenceStateHash.get(key);

						if(state == Geofence.GEOFENCE_TRANSITION_EXIT)
						{
							sb.append(getString(R.string.location_exit));
							sb.append("\n");
						}
						else if(state == Geofence.GEOFENCE_TRANSITION_ENTER)
						{
							sb.append(getString(R.string.location_enter));
							sb.append("\n");
						}
						else if(state == Geofence.GEOFENCE_TRANSITION_DWELL)
						{
							sb.append(getString(R.string.location_enter));
							sb.append("\n");
						}
						else
						{
							sb.append(" - ");
							sb.append("\n");
						}
					}


					// A place without an entry in the state map prints a dash.
					if(!GeofenceTransitionsIntentService.geofenceStateHash.containsKey(place.tag))
					{
						sb.append(" - ");
						sb.append("\n");
					}


				}



			}


			// Html.fromHtml collapses plain newlines as HTML whitespace, so they are replaced with
			// <br> to keep one entry per line.
			debugText.setText(Html.fromHtml(s.replace("\n", "<br>")));
			stateText.setText(Html.fromHtml(sb.toString().replace("\n", "<br>")));

		}




		// show current location
		currentLocation = FusedLocationHelper.getFusedLocation(this, BGService.mApiClient);
		if (currentLocation != null)
		{
			// With no passed point, the device location is drawn with its label and centered; with
			// a passed point, the camera centers on that point instead.
			if(longitude.equals("") && latitude.equals(""))
			{
				renderLocation(currentLocation, getString(R.string.current_location), true, true);

                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, BGService.zoomLevel));


			}
			else
			{
				LatLng latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, BGService.zoomLevel));


			}



		}



	}

	/**
	 * Draws a circle whose radius is the location's accuracy in BGService's blue colors, then a
	 * centered 13 dp icon marker titled locationInfo, opens its info window and moves the camera
	 * to it at BGService.zoomLevel. It returns silently when the map or the location is null.
	 */
	public void renderLocation(Location location, String locationInfo, boolean forcePopup, boolean isCurrentLocation)
	{
		if (map == null)
		{
			return; // ignore
		}

		if (location == null)
		{
			return; // ignore
		}

		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());


		CircleOptions circleOptions = new CircleOptions()
				.center(latLng)
				.radius(location.getAccuracy())
				.fillColor(BGService.currentBlueShadeColor)
				.strokeColor(BGService.currentBlueStrokeColor)
				.strokeWidth(BGService.mapCircleStrokeWidth);

		map.addCircle(circleOptions);


        // 13 dp is converted to pixels for the current screen density, and the icon is drawn
        // square.
        int width =  Util.dip2px(BGService.ctx,13);
		int height =  width;

		if(isCurrentLocation)
		{
			circleOptions = new CircleOptions()
					.center(latLng)
					.radius(location.getAccuracy())
					.fillColor(BGService.currentBlueShadeColor)
					.strokeColor(BGService.currentBlueStrokeColor)
					.strokeWidth(BGService.mapCircleStrokeWidth);
		}
		else
		{
			circleOptions = new CircleOptions()
					.center(latLng)
					.radius(accuracy)
					.fillColor(Color.parseColor("#55CE93D8"))
					.strokeColor(Color.parseColor("#4A148C"))
					.strokeWidth(BGService.mapCircleStrokeWidth);

		}




		// add marker
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Util.resizeMapIcons(BGService.ctx,"ic_map_point",  width, height)));
		markerOptions.anchor(0.5F, 0.5F);	// center the marker on the location
		markerOptions.title(locationInfo);


		// The local accuracy string hides the accuracy field here; a radius of 150 adds the low
		// tag to the snippet, while exactly 100 does not.
		if(forcePopup)
		{
			float radius = location.getAccuracy();
			String accuracy = String.format(BGService.ctx.getString(R.string.accuracy_info), radius);
			if(radius > 100)
			{
				accuracy += " ("+BGService.ctx.getString(R.string.low)+")";
			}

			markerOptions.snippet(accuracy);
		}


		Marker mMarker = map.addMarker(markerOptions);

		// Google Maps shows one info window at a time, so the last marker rendered keeps its
		// window open.
		mMarker.showInfoWindow();

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, BGService.zoomLevel));

	}


	/**
	 * The up arrow finishes this activity instead of navigating to a declared parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
		}

	}

}
