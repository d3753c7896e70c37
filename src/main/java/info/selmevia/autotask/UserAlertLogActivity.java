/*
 * Shows the stored location alerts in a list under a header row, opens a chosen alert on a map,
 * and clears the log on request. Alerts are read from DBHelperAlert into the alertList field, and
 * the inner adapter reads that field directly, so each reload replaces the field and then notifies
 * the adapter. The floating button and the clear dialog both reload through loadAlerts. Tapping a
 * row passes that alert's coordinates, name, time and accuracy to MapsActivity as Intent extras.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserAlertLogActivity extends AppCompatActivity  {

    private Context context = this;
    private View headerView;
    private ListView listView;
    private TextView emptyView;
    private AlertLogAdapter adapter;


    /**
     * Replaced on every loadAlerts call; getView and getCount read this field, not the list passed
     * to the adapter's super constructor.
     */
    private List<DataAlert> alertList = new ArrayList<DataAlert>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first: it creates adapter, which loadAlerts then notifies.
        initViews();
        loadAlerts();
        // Runs after initViews, which installs the toolbar as the support action bar that this
        // method configures.
        setupActionBar();
    }


    private void setupActionBar(){
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.location_alert_log));
    }

    private void initViews(){
        setContentView(R.layout.activity_alertlog);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Manual refresh: rereads the whole table and redraws the list.
                loadAlerts();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(context);

        emptyView = (TextView)findViewById(R.id.emptyView);
        headerView = inflater.inflate(R.layout.user_alert_log_header,null);

        listView = (ListView)findViewById(R.id.lvGeolog);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,int position, long id){
                // The header added below sits at list position 0, so a tap on it opens nothing.
                if(listView.getHeaderViewsCount() > 0 ){
                    if(position == 0 ){
                        return;
                    }
                }
                // Maps a list position to an alertList index by subtracting the header count; with
                // one header, tapping position 3 opens alertList.get(2).
                int pos = position - listView.getHeaderViewsCount();

                DataAlert data = alertList.get(pos);

                Intent intent = new Intent();
                intent.setClass(context, MapsActivity.class);
                intent.putExtra("latitude",data.latitude);
                intent.putExtra("longitude",data.longitude);
                intent.putExtra("name",data.name);
                intent.putExtra("time",data.createdate);
                // If accuracynum is fractional, the cast truncates it, so 48.9 is sent as 48.
                intent.putExtra("accuracy",(int)data.accuracynum);
                startActivity(intent);

            }
        });
        // Shown in place of the list while the adapter reports no rows.
        listView.setEmptyView(emptyView);
        listView.addHeaderView(headerView);

        // The adapter reads alertList itself, so it shows whatever loadAlerts stored last.
        adapter = new AlertLogAdapter(context,R.layout.alertlog_list_row);
        listView.setAdapter(adapter);
    }

    private void loadAlerts(){
        DBHelperAlert db = new DBHelperAlert(context);
        // Assigns a new list rather than refilling the old one; the adapter still shows it because
        // getView and getCount read the field each time.
        alertList = db.getAllAlert();
        // Reverses the order that getAllAlert returns before display.
        Collections.reverse(alertList);
        db.close();

        // Skips the notify when loadAlerts runs before initViews has created the adapter.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.geo_record_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home){
            this.finish();
            return true;
        }
        else if (id == R.id.action_clear){
            showClearConfirmDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showClearConfirmDialog(){

        Util.showOkCancelDialog(this,
                getString(R.string.clear),
                getString(R.string.confirm_clear_log),
                getString(R.string.ok),
                getString(R.string.cancel),
                //ok click
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every stored alert, then reloads so the list shows the empty
                        // table and the empty view.
                        clearRecord();
                        loadAlerts();
                    }
                },
                // cancel click
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }



    public void clearRecord(){
        // With no context, no helper is created and nothing is deleted.
        if(context != null){
            DBHelperAlert db = new DBHelperAlert(context);
            db.clearAllRecords();
            db.close();
        }
	}

    /**
     * Maps the stored states "Enter" and "Exit" to localized labels; any other value, or a null
     * ctx, returns the state unchanged.
     */
    private String translateEventType(Context ctx,String state){
        if(ctx != null){
            if(state.equals("Enter")){
                return ctx.getString(R.string.location_enter);
            }
            else if(state.equals("Exit")){
                return ctx.getString(R.string.location_exit);
            }
        }
        return state;
    }

    /**
     * Adapter over the activity's alertList field; it reuses the view holder type from
     * GeologActivity and fills that holder's timeView, addressView, accuracyView, eventDescView,
     * time2View and rowHolder.
     */
    class AlertLogAdapter extends ArrayAdapter<DataAlert> {
        Context context;
        int layoutRes;


        public AlertLogAdapter(Context context,int layoutRes) {
            super(context, layoutRes, alertList);
            this.context = context;
            this.layoutRes = layoutRes;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // check if it's recycled
            GeologActivity.GeologViewHolder viewHolder = null;

            // A new row is inflated and its holder stored as the tag; a recycled row takes the
            // holder back from its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                viewHolder = new GeologActivity.GeologViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GeologActivity.GeologViewHolder) convertView.getTag();
            }

            DataAlert item = alertList.get(position);

            viewHolder.timeView.setText(item.createdate);
            viewHolder.addressView.setText(item.placename + " / "+ item.content);
            viewHolder.addressView.setText(item.placename);

            // Shows the accuracy number followed by the localized metre unit.
            viewHolder.accuracyView.setText(item.accuracynum + context.getString(R.string.unit_meter));
            viewHolder.eventDescView.setText(translateEventType(context,item.state));

            // Rows with accuracy of 200 or more are greyed: 250 gives grey text and the disabled
            // row colour, 150 gives black text. Both branches set every colour because a recycled
            // row keeps the colours of the alert it showed before.
            if(item.accuracynum >= 200){
                viewHolder.timeView.setTextColor(Color.GRAY);
                viewHolder.addressView.setTextColor(Color.GRAY);
                viewHolder.accuracyView.setTextColor(Color.GRAY);
                viewHolder.eventDescView.setTextColor(Color.GRAY);
                viewHolder.time2View.setTextColor(Color.GRAY);
                viewHolder.rowHolder.setBackgroundColor(BGService.disableRowColor);
            }
            else{
                viewHolder.timeView.setTextColor(Color.BLACK);
                viewHolder.time2View.setTextColor(Color.BLACK);
                viewHolder.addressView.setTextColor(Color.BLACK);
                viewHolder.accuracyView.setTextColor(Color.BLACK);
                viewHolder.eventDescView.setTextColor(Color.BLACK);
                // A fully transparent colour clears the greyed background.
                viewHolder.rowHolder.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        @Override
        public int getCount(){
            // A null list counts as 0 rows, which lets the empty view appear.
            if(alertList == null){
                return 0;
            }
            return alertList.size();
        }
    }
}
