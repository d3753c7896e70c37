/*
 * Shows a short toast and writes a debug log line when a proximity alert broadcast reports
 * entering or leaving a place, naming the place from the intent's data bundle.
 */
package info.selmevia.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class ProximityAlertReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
     // A missing "entering" extra defaults to false, so that broadcast is reported as leaving.
     Boolean entering = intent.getBooleanExtra("entering", false);
     String placeName = "";
     
     Bundle bundle = intent.getBundleExtra("data");
     // Without a data bundle the place name stays empty, giving a toast such as "Entering ".
     if (bundle != null) {
     	placeName = bundle.getString("name");
     }
     
     if (entering) {
         Toast.makeText(context, "Entering " + placeName, Toast.LENGTH_SHORT).show();
         Log.d("autotask", "(L) Proximity Alert: Entering " + placeName);
     }
     else {
         Toast.makeText(context, "Exiting " + placeName, Toast.LENGTH_SHORT).show();
         Log.d("autotask", "(L) Proximity Alert: Leaving " + placeName);
     }
  }

} //end class
