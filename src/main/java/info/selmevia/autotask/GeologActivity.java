/*
 * Shows the stored geolog records in a list, in the reverse of the order the database helper
 * returns them, and greys rows whose accuracy is above 150. reloadRecords replaces the activity's
 * list field and notifies the adapter. The adapter reads that field directly in getView and
 * getCount, so the refresh button, the clear menu item and onCreate all show the current records.
 * onCreate must run setupViews before setupActionBar, because setupViews installs the toolbar as
 * the support action bar.
 */
package info.selmevia.autotask;

import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeologActivity extends AppCompatActivity {

    private Context context = this;

    /**
     * Replaced, not changed in place, on every reload; the adapter's getView and getCount read
     * this field each time.
     */
    private List<DataGeolog> geologList = new ArrayList<DataGeolog>();

    private ListView listView;
    private GeologAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupViews installs the toolbar that setupActionBar then configures, and it creates the
        // adapter that reloadRecords notifies.
        setupViews();
        reloadRecords();
        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("GeoFence Alert");
    }


    private void setupViews() {

        setContentView(R.layout.activity_geolog);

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
        listView = (ListView) findViewById(R.id.lvGeolog);
        listView.setEmptyView(emptyView);

        adapter = new GeologAdapter(context, R.layout.geolog_list_row);
        listView.setAdapter(adapter);
    }

    /**
     * Reads every record, reverses the list in place and closes the helper before the view is
     * notified. Before setupViews has run the adapter is null and notification is skipped.
     */
    private void reloadRecords() {
        DBHelperGeolog dbHelperGeolog = new DBHelperGeolog(context);
        geologList = dbHelperGeolog.getAllGeolog();

        // reverse the geolog items order
        Collections.reverse(geologList);
        dbHelperGeolog.close();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.geo_record_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_clear:
                // Clears the table first, then reloads so the list and its empty view reflect the
                // deletion.
                clearRecord();
                reloadRecords();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes every geolog record without reloading; the caller refreshes the list.
     */
    public void clearRecord() {
        if (context != null) {
            DBHelperGeolog dbHelperGeolog = new DBHelperGeolog(context);
            dbHelperGeolog.clearAllRecords();
            dbHelperGeolog.close();
        }
    }

    class GeologAdapter extends ArrayAdapter<DataGeolog> {
        Context context;
        int layoutRes;

        public GeologAdapter(Context context, int resource) {
            // ArrayAdapter keeps the list present at construction, so getItem and other inherited
            // members still see that list after a reload; getView and getCount are overridden to
            // read the field instead.
            super(context, resource, geologList);
            this.context = context;
            this.layoutRes = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GeologViewHolder viewHolder;

            // Reuses a recycled row and its holder when one is offered; only new rows are inflated
            // and have their views looked up.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);

                viewHolder = new GeologViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GeologViewHolder) convertView.getTag();
            }


            DataGeolog dataGeolog = geologList.get(position);

            viewHolder.timeView.setText(Util.printTimeLng(context, dataGeolog.timenum));
            viewHolder.addressView.setText(dataGeolog.address);
            viewHolder.providerView.setText(dataGeolog.provider);

            viewHolder.accuracyView.setText(dataGeolog.accuracynum + "M");
            viewHolder.eventDescView.setText(dataGeolog.eventtype);
            viewHolder.time2View.setText(dataGeolog.createdate);

            // Rows above 150 are greyed, so 151 is grey and 150 is black. Both branches set every
            // colour because a recycled row may still carry the previous row's colours.
            if (dataGeolog.accuracynum > 150) {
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

            return convertView;
        }

        @Override
        public int getCount() {
            if (geologList == null)
                return 0;
            return geologList.size();
        }
    }

    /**
     * Caches a row's views so findViewById runs once per inflated row, not on each bind.
     */
    static class GeologViewHolder {
        public TextView timeView;
        public TextView time2View;
        public TextView addressView;
        public TextView providerView;

        public TextView accuracyView;
        public TextView eventDescView;
        public LinearLayout rowHolder;

        public GeologViewHolder(View v) {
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
