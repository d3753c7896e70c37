/*
 * Lists the stored periodic-location reports in the reverse of database order and opens a map for
 * a tapped row. As on the geolog screen, reloadRecords swaps the list field, and the adapter reads
 * that field in getView and getCount. The click handler indexes the same field, so the tapped
 * position matches the record sent to MapsActivity. Rows with accuracy above 150 or a name
 * containing "NULL" are greyed, and "NULL" rows also hide their time and accuracy.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoreportActivity extends AppCompatActivity {

    private Context context = this;

    private List<DataGeoreport> georeportList = new ArrayList<DataGeoreport>();

    private ListView listView;
    private GeoreportAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews must come first: it installs the toolbar that setupActionBar configures and
        // creates the adapter that reloadRecords notifies.
        setupViews();
        reloadRecords();

        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Periodic Location");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.geo_record_menu, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_clear:
                // After clearing and reloading, this case breaks and the item still goes to the
                // superclass, while the home case returns at once.
                clearRecords();
                reloadRecords();
                break;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes every report record without reloading; the caller refreshes the list.
     */
    private void clearRecords() {
        DBHelperGeoreport dbHelperGeoreport = new DBHelperGeoreport(context);
        dbHelperGeoreport.clearAllRecords();
        dbHelperGeoreport.close();
    }

    private void setupViews() {
        setContentView(R.layout.activity_georeport);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadRecords();
            }
        });

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.lvGeoreport);
        listView.setEmptyView(emptyView);
        adapter = new GeoreportAdapter(context, R.layout.georeport_list_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the current list field, the same one getView reads, so the
                // tapped row and the record sent agree.
                DataGeoreport dataGeoreport = georeportList.get(position);

                Intent intent = new Intent();
                intent.setClass(context, MapsActivity.class);
                intent.putExtra("longitude", dataGeoreport.longitude);
                intent.putExtra("latitude", dataGeoreport.latitude);
                intent.putExtra("name", dataGeoreport.name);
                // The extras are read under the keys longitude, latitude, name and accuracy;
                // accuracy is cast to int before it is added.
                intent.putExtra("accuracy", (int)dataGeoreport.accuracynum);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads all reports, reverses them in place, closes the helper, then notifies the adapter if
     * setupViews has already created it.
     */
    private void reloadRecords() {
        DBHelperGeoreport dbHelperGeoreport = new DBHelperGeoreport(context);
        georeportList = dbHelperGeoreport.getAllGeoreport();

        // reverse the georeport items order
        Collections.reverse(georeportList);
        dbHelperGeoreport.close();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class GeoreportAdapter extends ArrayAdapter<DataGeoreport> {
        Context context;
        int layoutRes;

        public GeoreportAdapter(Context context, int resource) {
            // ArrayAdapter keeps the list present at construction, so inherited members such as
            // getItem keep seeing it after a reload; getView and getCount are overridden to read
            // the field instead.
            super(context, resource, georeportList);
            this.context = context;
            this.layoutRes = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GeoreportViewHolder viewHolder;

            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);

                viewHolder = new GeoreportViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GeoreportViewHolder) convertView.getTag();
            }


            DataGeoreport dataGeoreport = georeportList.get(position);

            viewHolder.timeView.setText(Util.printTimeLng(context, dataGeoreport.timenum));
            // The address line joins content, address and the row's list position, giving "c / a /
            // 0" for the first row.
            viewHolder.addressView.setText(dataGeoreport.content + " / "+dataGeoreport.address+ " / "+position);
            viewHolder.providerView.setText(dataGeoreport.provider);

            viewHolder.accuracyView.setText(dataGeoreport.accuracynum + "M");
            viewHolder.eventDescView.setText(dataGeoreport.name);
            viewHolder.time2View.setText(dataGeoreport.createdate);

            // Greyed when accuracy is above 150 or the name contains "NULL"; both branches set
            // every colour because a recycled row may carry the previous row's colours.
            if (dataGeoreport.accuracynum > 150 || dataGeoreport.name.contains("NULL")) {
                viewHolder.timeView.setTextColor(Color.GRAY);
                viewHolder.addressView.setTextColor(Color.GRAY);
                viewHolder.providerView.setTextColor(Color.GRAY);
                viewHolder.accuracyView.setTextColor(Color.GRAY);
                viewHolder.eventDescView.setTextColor(Color.GRAY);
                viewHolder.time2View.setTextColor(Color.GRAY);


                viewHolder.rowHolder.setBackgroundColor(BGService.disableRowColor);
            } else {
                viewHolder.timeView.setTextColor(Color.BLACK);
                viewHolder.time2View.setTextColor(Color.BLACK);
                viewHolder.addressView.setTextColor(Color.BLACK);
                viewHolder.providerView.setTextColor(Color.BLACK);
                viewHolder.accuracyView.setTextColor(Color.BLACK);
                viewHolder.eventDescView.setTextColor(Color.BLACK);

                viewHolder.rowHolder.setBackgroundColor(Color.TRANSPARENT);
            }

            // Runs after the texts above are set and replaces time, accuracy and event text for
            // "NULL" rows; a recycled row has all its texts set again at the top of getView, so
            // the blanks do not carry over.
            if (dataGeoreport.name.contains("NULL")){
                viewHolder.accuracyView.setText("");
                viewHolder.timeView.setText("");
                viewHolder.eventDescView.setText("NULL");
            }

            return convertView;
        }

        @Override
        public int getCount() {
            if(georeportList == null)
                return 0;
            return georeportList.size();
        }
    }

    /**
     * Caches a row's views so findViewById runs once per inflated row, not on each bind.
     */
    static class GeoreportViewHolder {
        public TextView timeView;
        public TextView time2View;
        public TextView addressView;
        public TextView providerView;

        public TextView accuracyView;
        public TextView eventDescView;
        public LinearLayout rowHolder;

        public GeoreportViewHolder(View v) {
            timeView = (TextView) v.findViewById(R.id.tvTime);
            time2View = (TextView) v.findViewById(R.id.tvTime2);
            addressView = (TextView) v.findViewById(R.id.tvAddress);
            providerView = (TextView) v.findViewById(R.id.tvProvider);

            accuracyView = (TextView) v.findViewById(R.id.tvAccuracy);
            eventDescView = (TextView) v.findViewById(R.id.tvEventDesc);
            rowHolder = (LinearLayout) v.findViewById(R.id.mainRowHolder);
        }
    }
}
