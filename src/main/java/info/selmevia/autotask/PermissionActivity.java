/*
 * Permission status screen: onResume rebuilds permissionList from the events, conditions and
 * actions of every stored rule, and PermissionAdapter shows each entry with its granted state. A
 * tap on an entry that is not granted goes to requestPermission, which picks the system dialog or
 * a settings page. Both return paths, onRequestPermissionsResult and onActivityResult, reload the
 * list so the new state shows. loadPermissions swaps in a new list each time, and the adapter
 * reads that field directly.
 */
package info.selmevia.autotask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the permissions that the stored rules need, each with whether it is granted. Tapping one
 * that is not granted asks for it: the system dialog for runtime permissions, the settings page
 * for WRITE_SETTINGS and for "set_dnd_permission" (Do Not Disturb access).
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * Request code 1 is for the runtime dialog and 2 for the settings pages; each returns through
     * its own callback.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_SETTINGS_PAGE = 2;

    private static final String WRITE_SETTINGS = "android.permission.WRITE_SETTINGS";
    /**
     * Not an Android permission string but a marker that requestPermission handles apart from
     * runtime permissions.
     */
    private static final String DND_PERMISSION = "set_dnd_permission";
    /**
     * A FINE_LOCATION entry triggers the extra BACKGROUND_LOCATION entry on Android 10 and later.
     */
    private static final String FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";

    private Context context = this;
    private PermissionAdapter adapter;

    /**
     * loadPermissions replaces this list rather than modifying it; PermissionAdapter's own backing
     * list stays empty, so its getCount and getView must read this field.
     */
    private List<String> permissionList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.permission_screen_title));

        ListView listView = (ListView) findViewById(R.id.lvPermission);
        listView.setEmptyView(findViewById(R.id.emptyView));
        adapter = new PermissionAdapter(context, R.layout.permission_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The granted state is checked again at tap time, so tapping a granted entry does
                // nothing.
                String permission = permissionList.get(position);
                if (!PermissionUtil.IsPermissionGranted(context, permission)) {
                    requestPermission(permission);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Grants made on a settings page or in the app info page show up here.
        loadPermissions();
    }

    /**
     * Collects the permissions of the events, conditions and actions of all rules, without
     * duplicates. Unlike BGService.getRequiredPermission, granted ones are kept (the list shows
     * their state), and actions give theirs through getActionPermission4PermissionActivity. The
     * "set_dnd_permission" marker from getActionPermission is added too.
     */
    private void loadPermissions() {
        // A new list is built and then swapped in, so the adapter never sees a half-filled list.
        List<String> list = new ArrayList<String>();

        try {
            DBHelperProfile dbHelper = new DBHelperProfile(context);
            List<DataProfile> prList = dbHelper.getAllProfile();
            dbHelper.close();

            for (int i = 0; i != prList.size(); i++) {
                Profile p = BGService.getCachedProfileRowByXml(context, prList.get(i).xml);

                for (int j = 0; j != p.eventList.size(); j++) {
                    String perm = p.eventList.get(j).getEventPermission();
                    addPermission(list, perm);

                    // On Android 10+, location events also need background location.
                    if (Util.IsAndroid10OrLater() && FINE_LOCATION.equals(perm)) {
                        addPermission(list, BACKGROUND_LOCATION);
                    }
                }

                for (int j = 0; j != p.conditionList.size(); j++) {
                    addPermission(list, p.conditionList.get(j).getConditionPermission());
                }

                for (int j = 0; j != p.actionList.size(); j++) {
                    Action a = p.actionList.get(j);
                    addPermission(list, a.getActionPermission4PermissionActivity());
                    // The marker is checked on getActionPermission, a different method from the
                    // one above; addPermission keeps only one copy if both return it.
                    if (DND_PERMISSION.equals(a.getActionPermission())) {
                        addPermission(list, DND_PERMISSION);
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way keeps the permissions collected so far, and that partial list
            // still replaces the old one.
            e.printStackTrace();
        }

        permissionList = list;
        adapter.notifyDataSetChanged();
    }

    private static void addPermission(List<String> list, String perm) {
        // Null and empty strings are dropped, and indexOf keeps only the first occurrence, so the
        // order follows first use across the rules.
        if (perm != null && !perm.equals("") && list.indexOf(perm) == -1) {
            list.add(perm);
        }
    }

    private void requestPermission(String permission) {
        try {
            if (permission.equals(WRITE_SETTINGS)) {
                // Below API 23 these branches start nothing, so the tap has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the write-settings page for this app.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_SETTINGS_PAGE);
                }
            } else if (permission.equals(DND_PERMISSION)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // No package uri is set here, unlike the write-settings intent.
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivityForResult(intent, REQUEST_SETTINGS_PAGE);
                }
            } else {
                // Everything else is a runtime permission; the answer arrives in
                // onRequestPermissionsResult with REQUEST_PERMISSION.
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
            }
        } catch (ActivityNotFoundException e) {
            // A settings page that cannot be started is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            // Refused with "never ask again", the system shows no dialog any more, so the app
            // info page is opened, where the permission can still be turned on.
            for (int i = 0; i != permissions.length; i++) {
                if (PermissionUtil.IsNeverAskAgain(this, grantResults, permissions[i])) {
                    Util.showAppInfo(context, getPackageName());
                    // Only one app info page opens, even if several permissions were refused this
                    // way.
                    break;
                }
            }
            // Reloaded whatever the answer, so a fresh grant turns its row grey.
            loadPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked; the state is read again from the system whatever the page
        // returned.
        if (requestCode == REQUEST_SETTINGS_PAGE) {
            loadPermissions();
        }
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
     * Adapter that reads the activity's permissionList instead of its own backing list.
     */
    class PermissionAdapter extends ArrayAdapter<String> {
        int layoutRes;

        public PermissionAdapter(Context context, int layoutRes) {
            super(context, layoutRes);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
            }

            String permission = permissionList.get(position);
            // Queried for each row on every draw, so the text and colour reflect the system state
            // at that moment.
            boolean bGranted = PermissionUtil.IsPermissionGranted(context, permission);

            ((TextView) convertView.findViewById(R.id.tvName)).setText(Util.getPermissionText(context, permission));

            TextView stateView = (TextView) convertView.findViewById(R.id.tvState);
            // Rows not yet granted are red, the same rows the tap handler acts on; granted ones
            // are grey.
            if (bGranted) {
                stateView.setText(getString(R.string.permission_screen_granted));
                stateView.setTextColor(Color.GRAY);
            } else {
                stateView.setText(getString(R.string.permission_screen_not_granted));
                stateView.setTextColor(Color.RED);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // The count comes from permissionList because the ArrayAdapter's own list is never
            // filled.
            return permissionList.size();
        }
    }
}
