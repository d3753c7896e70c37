/*
 * Receives incoming SMS broadcasts and decodes each PDU into a message. It shows each part as a
 * debug toast and stores the sender and the joined text in static fields. It then runs the rule
 * engine with the SMS event and the sender, but only when BGService.service is set.
 */
package info.selmevia.autotask;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * Both fields are reset at the start of every broadcast, so they hold only the latest
     * delivery, or empty strings if that delivery was rejected.
     */
    public static String lastSmsSender = "";
    public static String lastSmsMessage = "";

    public SMSReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        lastSmsSender = "";
        lastSmsMessage = "";

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
            Bundle bundle = intent.getExtras();
            if(bundle!=null) {
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage smsMessage[] = new SmsMessage[pdus.length];
                    String sender = "";
                    for (int i = 0; i < smsMessage.length; i++) {
                        smsMessage[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        sender = smsMessage[i].getOriginatingAddress();
                        String msg = smsMessage[i].getMessageBody();
                        Util.debugToast(context, sender+"\n"+msg);

                        lastSmsSender = sender;
                        // Each part is appended after a space, so parts Hel and lo give " Hel lo".
                        // The stored text starts with a space, and a word split across parts gains
                        // one. The sender kept is that of the last part.
                        lastSmsMessage += " " + msg;
                    }
                    Log.d("autotask", "Last SMS Msg: " + lastSmsMessage);
                    if(BGService.service!=null) {
                        BGService.checkRules(context, false, "android.provider.Telephony.SMS_RECEIVED", -1, sender);
                        Util.debugToast(context, "Event: android.provider.Telephony.SMS_RECEIVED");
                        Log.d("autotask", "Event: android.provider.Telephony.SMS_RECEIVED");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
