/*
 * Lists every supported variable with its current value and copies a variable's name to the
 * clipboard when its row is tapped. loadVariables builds the name and value list before the
 * adapter exists, and the adapter then reads the variables field directly. A help dialog appears
 * on the first visit, after which the first-time preference is stored as false. The help menu item
 * shows the same dialog again.
 */
package info.selmevia.autotask;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UserVariableActivity extends AppCompatActivity  {

    private Context context = this;
    private VariableAdapter adapter;
    private ListView listView;

    private List<UservariableData> variables = new ArrayList<UservariableData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before initLayout inflates the layout.
        Util.setTheme(context);

        initLayout();
        setupActionBar();

        // Shows help once: the static flag is read here, then stored as false through PrefsUtil so
        // later visits skip the dialog.
        if(PrefsUtil.bFirstTimeVariable){
            showHelpDialog();
            PrefsUtil.getDefault(context).setFirstTimeVariable(false);
        }
    }

    private void initLayout(){
        setContentView(R.layout.activity_user_variable);
        initListView();
    }

    private void initListView(){
        // Runs before the adapter exists, so loadVariables skips its notify, and the adapter is
        // then built over the list it just stored.
        loadVariables();

        listView = (ListView) findViewById(R.id.lvUservariable);
        adapter = new VariableAdapter(context,R.layout.uservariable_list_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent,View view,int position,long id){
                // The list has no header, so the tap position is used directly as the index into
                // variables.
                copyVariableNameToClipboard(position);
            }
        });

    }

    public void copyVariableNameToClipboard(int i){
        // Any exception, such as an out-of-range index, is printed and no Snackbar is shown.
        try{
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            UservariableData v = variables.get(i);
            if(v != null){
                // Copies only the name, e.g. "#battery_percent", not its value; the clip label is
                // null.
                ClipData clip = ClipData.newPlainText(null, v.name);
                clipboard.setPrimaryClip(clip);

                Snackbar.make(findViewById(android.R.id.content), getString(R.string.variable_name_copied), Snackbar.LENGTH_SHORT)
                        .show();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private  void loadVariables(){
        long t1 = System.currentTimeMillis();

        // Rows follow the order of getSupportedVariableList.
        ArrayList<String> supportedVariableList = UserVariables.getSupportedVariableList();
        List<UservariableData> list = new ArrayList<UservariableData>();
        boolean bConnected = Util.IsNetworkConnected(context);
        for(int i=0; i != supportedVariableList.size(); i++){
            String name = supportedVariableList.get(i);
            UservariableData v = new UservariableData();
            v.name = name;

            if(bConnected == true){
                v.value = UserVariables.getValue(context,name);
            }
            else{
                // no network
                if(v.name.equals(UserVariables.VARIABLE_LAST_REPORT_LOCATION)){
                    // Without a network, #last_location shows its own name, and getValue is not
                    // called for it.
                    v.value = name;
                }
                else{
                    v.value = UserVariables.getValue(context,name);
                }
            }

            list.add(v);
        }

        // Replaces the field; the adapter's getView and getCount read it directly, so the new list
        // is shown after the notify.
        variables = list;

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        long t2 = System.currentTimeMillis();
        long elapsedTime = t2- t1;
        // Logs how long building all the values took, in milliseconds.
        Log.d("autotask", "Build list time:" + elapsedTime + "ms");
	}

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.setTitle(context.getString(R.string.variable));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.var, menu);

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
        else if (id == R.id.action_help){
            showHelpDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showHelpDialog(){
        String title = context.getString(R.string.variable);
        String message = context.getString(R.string.variable_desc);

        String strOK = context.getString(R.string.ok);
        String strCancel = context.getString(R.string.cancel);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };


        // Only an OK button is offered, and its listener has an empty body.
        Util.showOkDialog(context,title,message, strOK,
                okListener,
                Gravity.CENTER_VERTICAL);
    }
	
	
    // ListView and Adapter

    static class ViewHolder
    {
        public TextView nameView;
        public TextView descView;

        /**
         * Looks up the row's name and value views once, so recycled rows skip findViewById.
         */
        public ViewHolder(View view)
        {
            this.nameView = (TextView) view.findViewById(R.id.tvName);
            this.descView = (TextView) view.findViewById(R.id.tvDesc);
        }
    }

    /**
     * Adapter over the activity's variables field; a new row is inflated with its ViewHolder as
     * the tag, and a recycled row takes the holder back from its tag.
     */
    class VariableAdapter extends ArrayAdapter<UservariableData> {
        Context context;
        int layoutRes;

        public VariableAdapter(Context context,int layoutRes) {
            super(context, layoutRes, variables);
            this.context = context;
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // check if it's recycled
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            UservariableData item = variables.get(position);
            viewHolder.nameView.setText(item.name);
            // The description view shows the variable's resolved value.
            viewHolder.descView.setText(item.value);

            return convertView;
        }

        @Override
        public int getCount(){
            // A null list counts as 0 rows.
            if(variables == null){
                return 0;
            }
            return variables.size();
        }
    }
}
