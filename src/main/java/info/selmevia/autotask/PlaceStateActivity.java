/*
 * Shows a read-only list of the stored places, each with its name and a text for its last geofence
 * transition. onCreate connects the ListView to an adapter that reads the activity's placeList
 * field directly. onResume reloads that field from DBHelperPlace and tells the adapter to redraw.
 * The list therefore reflects the database and the service's state map each time the screen
 * returns to the front. The up arrow finishes the activity.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every stored place with its last geofence state. The state is read from
 * GeofenceTransitionsIntentService.geofenceStateHash, keyed by the place tag (the geofence request
 * id); ENTER and DWELL both show as entered, EXIT as exited, and a missing key as unknown.
 */
public class PlaceStateActivity extends AppCompatActivity {

    /**
     * The activity itself, kept in a field so the adapter and the database helper receive it.
     */
    private Context context = this;
    private PlaceStateAdapter adapter;

    /**
     * loadPlaces replaces this list as a whole rather than filling it. The adapter's own item list
     * stays empty, because getCount and getView read this field instead.
     */
    private List<DataPlace> placeList = new ArrayList<DataPlace>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_state);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.place_state_title));

        ListView listView = (ListView) findViewById(R.id.lvPlaceState);
        listView.setEmptyView(findViewById(R.id.emptyView));
        // Created without items, since getCount and getView are overridden to use placeList.
        adapter = new PlaceStateAdapter(context, R.layout.place_state_row);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The states change while the service runs, so the list is re-read each time.
        loadPlaces();
    }

    private void loadPlaces() {
        DBHelperPlace dbHelper = new DBHelperPlace(context);
        // The helper is closed right after the read; only the returned list is kept.
        placeList = dbHelper.getAllPlace();
        dbHelper.close();

        // Required because the adapter never receives the new list itself; without this call the
        // ListView keeps showing the old row count.
        adapter.notifyDataSetChanged();
    }

    private String getStateText(DataPlace place) {
        // An Integer rather than an int, so a place the service has never reported stays null. A
        // place with a null tag is treated the same way.
        Integer state = null;
        if (place.getTag() != null) {
            state = GeofenceTransitionsIntentService.geofenceStateHash.get(place.getTag());
        }

        if (state == null) {
            return getString(R.string.geofence_transition_unknown);
        } else if (state == Geofence.GEOFENCE_TRANSITION_ENTER || state == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // ENTER and DWELL give the same text, since a dwell is reported while the device is
            // still inside the fence.
            return getString(R.string.geofence_transition_entered);
        } else if (state == Geofence.GEOFENCE_TRANSITION_EXIT) {
            return getString(R.string.geofence_transition_exited);
        }
        // Any other code, meaning one that is none of the three transitions, also shows as
        // unknown.
        return getString(R.string.geofence_transition_unknown);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the previous
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class PlaceStateAdapter extends ArrayAdapter<DataPlace> {
        int layoutRes;

        public PlaceStateAdapter(Context context, int layoutRes) {
            super(context, layoutRes);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a layout is inflated only when convertView is null.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
            }

            // position is always below getCount, which is placeList.size(), so this lookup stays
            // in range.
            DataPlace place = placeList.get(position);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(place.getName());
            ((TextView) convertView.findViewById(R.id.tvState)).setText(getStateText(place));

            return convertView;
        }

        @Override
        public int getCount() {
            return placeList.size();
        }
    }
}
