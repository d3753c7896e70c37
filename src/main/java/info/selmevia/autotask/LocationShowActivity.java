/*
 * Place list screen backed by DBHelperPlace: reloadData replaces the places list from the
 * database, and PlaceAdapter reads that list each time it is asked. Tapping a row opens a popup to
 * edit, map or delete the place. Adding and editing go through LocationPickerActivity for a
 * result, and onActivityResult stores the returned place before reloading. An edit or a delete
 * also refreshes geofence monitoring through BGService. The static helpers look up, store and
 * check places for other screens.
 */
package info.selmevia.autotask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The place list: add a place with LocationPickerActivity, edit one in the picker's edit mode,
 * delete one, or show it on MapsActivity. Its statics serve the place pickers and the location
 * code.
 */
public class LocationShowActivity extends AppCompatActivity {

	/**
	 * Request codes that tell onActivityResult which picker call returned.
	 */
	private static final int REQUEST_ADD_PLACE = 1;
	private static final int REQUEST_EDIT_PLACE = 2;

	private Context mContext = this;
	/**
	 * reloadData replaces this list as a whole and never edits it in place, so the adapter must
	 * read this field rather than the list given to its super constructor.
	 */
	private List<DataPlace> places = new ArrayList<DataPlace>();
	private PlaceAdapter adapter;

	private TextView emptyView;
	private ListView listView;
	private LinearLayout addPlaceLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setTheme(mContext);

		setContentView(R.layout.activity_location_show);
		setTitle(getString(R.string.place_list_title));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Runs before the adapter exists, so the null check in reloadData skips the notify on this
		// first load.
		reloadData();

		this.emptyView = findViewById(R.id.emptyView);
		this.listView = findViewById(R.id.lvPlace);
		this.addPlaceLayout = findViewById(R.id.addPlaceLayout);

		addPlaceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPlace();
			}
		});

		this.listView.setEmptyView(emptyView);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showRowMenu(view, position);
			}
		});

		// Created after the first load, so the super constructor receives the loaded list.
		adapter = new PlaceAdapter(this, R.layout.location_show_list_row);
		this.listView.setAdapter(adapter);
	}

	public void reloadData() {
		DBHelperPlace db = new DBHelperPlace(mContext);
		this.places = db.getAllPlace();
		db.close();

		// Without this notify, the list view would not redraw from the new list.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void showRowMenu(View v, final int position) {
		// Positions outside the current list are ignored, such as an index that a reload has made
		// stale.
		if (position < 0 || position >= places.size()) return;

		PopupMenu popup = new PopupMenu(mContext, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_location_show_row, popup.getMenu());

		// Captured before the menu shows, so the chosen action works on the tapped place even if
		// the list is reloaded in the meantime.
		final DataPlace place = places.get(position);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_edit) {
					editPlace(place);
					return true;
				} else if (id == R.id.action_map) {
					showPlaceOnMap(place);
					return true;
				} else if (id == R.id.action_delete) {
					confirmDeletePlace(place);
					return true;
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Without the full app a new place is allowed only while fewer than
	 * BGService.MAX_PLACE_ALLOW_FREE places are stored, as in the event place pickers.
	 */
	private void addPlace() {
		boolean allow = PrefsUtil.bBuyFullApp;
		if (!allow) {
			// Example: if the limit were 3, two stored places would allow a third, while three
			// stored places would show the buy dialog.
			allow = (places.size() < BGService.MAX_PLACE_ALLOW_FREE);
		}

		if (allow) {
			// The loading toast shows until waitAndRunUI starts the picker.
			Toast.makeText(mContext, getString(R.string.loading), Toast.LENGTH_SHORT).show();

			Util.waitAndRunUI(mContext, new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent();
					i.setClass(mContext, LocationPickerActivity.class);
					startActivityForResult(i, REQUEST_ADD_PLACE);
				}
			});
		} else {
			showBuyPlaceDialog();
		}
	}

	private void showBuyPlaceDialog() {
		String title = getString(R.string.buy);
		// The free limit is formatted into the message text.
		String message = getString(R.string.max_place_upgrade, BGService.MAX_PLACE_ALLOW_FREE);

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setClass(mContext, UpgradeActivity.class);
				startActivity(i);
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		Util.showOkCancelDialog(mContext, title, message, getString(R.string.buy), getString(R.string.cancel),
				yesListener, noListener);
	}

	/**
	 * The picker's edit mode reads the coordinates as text; its result comes back with "id".
	 */
	private void editPlace(DataPlace place) {
		Intent i = new Intent();
		i.setClass(mContext, LocationPickerActivity.class);
		i.putExtra("edit", true);
		i.putExtra("latitude", place.latitude);
		i.putExtra("longitude", place.longitude);
		i.putExtra("name", place.name == null ? "" : place.name);
		// The radius goes out as an int, the same type the result's radius extra is read as in
		// onActivityResult.
		i.putExtra("radius", (int) place.radiusnum);
		// The idpk goes out and comes back in the result, where onActivityResult uses it to find
		// the row to update.
		i.putExtra("id", place.idpk);
		startActivityForResult(i, REQUEST_EDIT_PLACE);
	}

	private void showPlaceOnMap(DataPlace place) {
		Intent i = new Intent();
		i.setClass(mContext, MapsActivity.class);
		i.putExtra("longitude", place.longitude);
		i.putExtra("latitude", place.latitude);
		i.putExtra("name", place.name);
		// The place radius is sent in the accuracy extra, cast to int.
		i.putExtra("accuracy", (int) place.radiusnum);
		i.putExtra("time", place.name);
		startActivity(i);
	}

	private void confirmDeletePlace(final DataPlace place) {
		String message = getString(R.string.do_you_remove);
		// The note is only appended and the delete is still allowed; nothing here changes the
		// rules that refer to the place.
		if (IsPlaceUsedBySomeEvent(mContext, place)) {
			message += "\n" + getString(R.string.place_list_used_by_rule);
		}

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Order: delete the row, reload the list, then refresh geofence monitoring once
				// the row is gone.
				DBHelperPlace db = new DBHelperPlace(mContext);
				db.deletePlace(place);
				db.close();
				reloadData();

				BGService.tickOffGeofenceMonitoringAndLocationUpdate(mContext, false);
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		Util.showOkCancelDialog(mContext, getString(R.string.delete), message, getString(R.string.ok), getString(R.string.cancel),
				okListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data change nothing.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == REQUEST_ADD_PLACE) {
				addPlaceRecord(mContext, data);
				reloadData();
			} else if (requestCode == REQUEST_EDIT_PLACE) {
				// The row keeps its idpk and tag, so the events that use it keep using it.
				DBHelperPlace db = new DBHelperPlace(mContext);
				// If getPlace returns null, the update is skipped, but the list still reloads and
				// the geofences still refresh.
				DataPlace place = db.getPlace(data.getIntExtra("id", -1));
				if (place != null) {
					String name = data.getStringExtra("name");
					if (name != null) {
						place.setName(name);
					}
					// The picker returns doubles, which are stored as text; for example, 37.5
					// becomes "37.5". A missing extra gives 0.
					place.setLongitude(String.valueOf(data.getDoubleExtra("longitude", 0)));
					place.setLatitude(String.valueOf(data.getDoubleExtra("latitude", 0)));
					// A result without a radius keeps the current one.
					place.setRadiusnum(data.getIntExtra("radius", (int) place.radiusnum));
					db.updatePlaceRecord(place);
				}
				db.close();
				reloadData();

				BGService.tickOffGeofenceMonitoringAndLocationUpdate(mContext, false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The name of the place whose tag is uuid; "" when there is none.
	 */
	public static String getPlaceNameByUUID(Context context, String uuid) {
		// A null context or a null or empty uuid returns "" without opening the database.
		if (context == null || uuid == null || uuid.equals("")) {
			return "";
		}

		DBHelperPlace db = new DBHelperPlace(context);
		DataPlace place = db.getPlaceByUUID(uuid);
		db.close();

		if (place == null || place.getName() == null) {
			return "";
		}
		return place.getName();
	}

	/**
	 * Stores the place of a LocationPickerActivity result under a new UUID tag. The picker returns
	 * the coordinates as doubles; the row keeps them as text.
	 */
	public static DataPlace addPlaceRecord(Context context, Intent data) {
		DataPlace place = new DataPlace();
		String name = data.getStringExtra("name");
		place.setName(name == null ? "" : name);
		place.setAlias("");
		place.setLongitude(String.valueOf(data.getDoubleExtra("longitude", 0)));
		place.setLatitude(String.valueOf(data.getDoubleExtra("latitude", 0)));
		// The radius defaults to 100 when the result carries none.
		place.setRadiusnum(data.getIntExtra("radius", 100));
		place.setXml("");
		// Events store this random UUID tag as placeUUID to refer to the place;
		// IsPlaceUsedBySomeEvent matches on it.
		place.setTag(UUID.randomUUID().toString());
		place.setOrdernum(0);

		DBHelperPlace db = new DBHelperPlace(context);
		long rowId = db.addPlaceRecord(place);
		db.close();

		// The row id from the insert is narrowed to int for idpk.
		place.setIdpk((int) rowId);
		return place;
	}

	/**
	 * True when an enabled event of an enabled rule is a place event on this place.
	 */
	public static boolean IsPlaceUsedBySomeEvent(Context context, DataPlace place) {
		// A place without a tag cannot match any event, so it counts as unused.
		if (context == null || place == null || place.tag == null || place.tag.equals("")) {
			return false;
		}

		try {
			DBHelperProfile db = new DBHelperProfile(context);
			List<DataProfile> prList = db.getAllProfile();
			db.close();

			for (int i = 0; i != prList.size(); i++) {
				DataProfile dp = prList.get(i);
				// Rules whose enablenum is not 1 are skipped, so a place used only by disabled
				// rules counts as unused.
				if (dp.enablenum != 1) {
					continue;
				}

				// Each rule's events are built from its stored xml through BGService's cache.
				Profile p = BGService.getCachedProfileRowByXml(context, dp.xml);
				for (int j = 0; j != p.eventList.size(); j++) {
					Event e = p.eventList.get(j);
					if (e.bEnable && e.IsLocationProximityAlert() && place.tag.equals(e.placeUUID)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Any failure while reading the rules is logged and reported as not used, so the
			// delete dialog then leaves out the note.
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True when Google Play services are available. Otherwise shows their error dialog if asked.
	 */
	public static boolean checkPlayServices(Activity activity, boolean showErrorDialog) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Any status other than SUCCESS returns false, whether or not the dialog is shown.
		if (status != ConnectionResult.SUCCESS) {
			if (showErrorDialog) {
				try {
					// A failure to build or show the dialog is only logged; the method still
					// returns false.
					GooglePlayServicesUtil.getErrorDialog(status, activity, 1).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	public static void showLocationServiceNotAvailableMessageDialog(Activity activity) {
		// A null activity does nothing, since there is no window to show the dialog in.
		if (activity == null) {
			return;
		}

		Util.showOkDialog(activity, activity.getString(R.string.location_show_service_unavailable_title),
				activity.getString(R.string.location_show_service_unavailable),
				activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}

	/**
	 * Binds each place row: name and radius.
	 */
	class PlaceAdapter extends ArrayAdapter<DataPlace> {
		int layoutResId;

		public PlaceAdapter(Context context, int layoutResId) {
			super(context, layoutResId, LocationShowActivity.this.places);
			this.layoutResId = layoutResId;
		}

		@Override
		public int getCount() {
			// reloadData replaces the activity's list, so it is read on every call.
			return (LocationShowActivity.this.places == null) ? 0 : LocationShowActivity.this.places.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Rows are recycled; a reused convertView has both texts overwritten below.
				row = View.inflate(getContext(), layoutResId, null);
			}

			DataPlace place = LocationShowActivity.this.places.get(position);
			TextView tvName = (TextView) row.findViewById(R.id.tvName);
			TextView tvDesc = (TextView) row.findViewById(R.id.tvDesc);
			tvName.setText(place.name);
			// The radius is shown as the number followed by the meter unit string, for example 100
			// and then that unit.
			tvDesc.setText(place.radiusnum + getString(R.string.unit_meter));

			return row;
		}
	}
}
