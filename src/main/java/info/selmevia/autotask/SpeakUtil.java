/*
 * Speaks text aloud through one shared static TextToSpeech instance, but only when ENABLE_TTS,
 * PrefsUtil.bIndicator and bTTS allow it and the Wi-Fi/headset play mode accepts the moment.
 * speakIt creates the engine on first use and speaks from its async onInit; later calls go
 * straight to speakIt_post4. speakIt_post4 compares the system's current default engine with
 * prevDefaultEngineName and rebuilds the instance when they differ, so speech follows a changed
 * default. All state is static and shared by every caller, and the last spoken text and time are
 * recorded on each utterance.
 */
package info.selmevia.autotask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;

public class SpeakUtil {
    /**
     * Master switch checked at the top of speakIt, initTts, registerTTSComplete and speakIt_post4;
     * it defaults to false and UpgradeActivity sets it true once a purchase flag is set.
     */
    public static boolean ENABLE_TTS;
    private static String lastSpeakText = "";
    private static Date lastRecordTime=null;

    /**
     * Second gate, checked together with PrefsUtil.bIndicator right before each speak call; the
     * engine is still created while it is false.
     */
    public static boolean bTTS=true;
    /**
     * Empty means the engine in use is unknown, which makes speakIt_post4 shut down and rebuild
     * the instance.
     */
    public static String prevDefaultEngineName="";
    public static TextToSpeech tts = null;

    public static void speakIt(final Context context, final String text) {
        if (!ENABLE_TTS) return;

        if(context==null) return;

        if(tts==null) {
            initTts(context, text);
        }else{
            speakIt_post4(context, text);
        }
    }

    /**
     * The instance is built asynchronously, so the first text is spoken from onInit rather than
     * after this method returns.
     */
    private static void initTts(final Context context, final String text) {
        if(!ENABLE_TTS) return;

        if(tts==null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        String defaultEngine = tts.getDefaultEngine();
                        tts.setEngineByPackageName(defaultEngine);
                        // Recording the engine before calling speakIt_post4 makes that call take
                        // its reuse branch instead of building a second instance.
                        prevDefaultEngineName=defaultEngine;

                        registerTTSComplete();
                        speakIt_post4(context, text);
                    } else {
                        Log.d("autotask", "***** Cannot initTTS");
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public static void registerTTSComplete() {
        if(!ENABLE_TTS) return;

        // UtteranceProgressListener exists only from API 15, so older devices get no progress
        // callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (tts != null) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        Log.d("autotask", "***** TTS started");
                    }
                    @Override
                    public void onError(String utteranceId) {
                        Log.d("autotask", "***** TTS error");
                    }
                    @Override
                    public void onDone(String utteranceId) {
                        Log.d("autotask", "");
                    }
                });
            }else{
                Log.d("autotask", "");
            }
        }
    }

    /**
     * The deprecated HashMap speak overload reports progress to the listener only when an
     * utterance id is set; every utterance here shares the id "default", so callbacks cannot tell
     * them apart.
     */
    private static HashMap<String, String> createUtteranceParams(){
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "default");
        return result;
    }

    @SuppressLint("NewApi")
    public static void speakIt_post4(final Context context, final String text){
        try {
          if(ENABLE_TTS) {
            if (tts != null) {
                // prep engine
                String defaultEngine = tts.getDefaultEngine();
                Log.d("autotask", "" + defaultEngine + " / " + prevDefaultEngineName);
                // Example: prev "" and default "X" rebuilds; prev "X" and default "X" reuses; prev
                // "X" and default "Y" rebuilds.
                if (prevDefaultEngineName.equals("") || !prevDefaultEngineName.equals(defaultEngine)) {
                    // engine changed or unknown: release the old instance and create a new one
                    // bound to the default engine
                    tts.shutdown();
                    tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                // success
                                if(PrefsUtil.bIndicator && bTTS) {
                                    if (getTTSPlayCondition(context, text)) {
                                        // Hyphens become spaces, so "10-12" is spoken as "10 12".
                                        String speakText = text.replace("-", " ");
                                        recordTime();
                                        recordSpeakstring(speakText);
                                        HashMap<String, String> hashParams = createUtteranceParams();
                                        // QUEUE_ADD appends after speech already queued instead of
                                        // cutting it off.
                                        tts.speak(speakText, TextToSpeech.QUEUE_ADD, hashParams);
                                    }else{
                                        showPlayBlockedToast(context, text);
                                    }
                                }

                                registerTTSComplete();
                            } else {
                                Log.d("autotask", "***** SpeakIt_post4: TTS Error");
                            }
                        }
                    }, defaultEngine);
                } else {
                    Log.d("autotask", "***** Reusing TTS...");
                    if (tts != null && PrefsUtil.bIndicator && bTTS) {
                        if(getTTSPlayCondition(context, text)) {
                            String speakText = text.replace("-", " ");
                            recordTime();
                            recordSpeakstring(speakText);
                            HashMap<String, String> hashParams = createUtteranceParams();
                            tts.speak(speakText, TextToSpeech.QUEUE_ADD, hashParams);
                        }else{
                            showPlayBlockedToast(context, text);
                        }
                    }
                }
                // Updated after either branch, so the next call reuses this instance until the
                // default engine changes.
                prevDefaultEngineName=defaultEngine;
            }else{
                initTts(context, text);
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private static void showPlayBlockedToast(Context context, String text){
        if(context!=null && text!=null && !text.equals("")) {
            // Modes 1 and 2 show the Wi-Fi message and every other mode shows the headset message,
            // even though mode 1 also accepts a headset.
            if(PrefsUtil.ttsPlayModeIndex==1 || PrefsUtil.ttsPlayModeIndex==2) {
                Toast.makeText(context, context.getString(R.string.tts_play_mode_is_wifi_only) + "\n\n" + text, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(context, context.getString(R.string.tts_play_mode_is_headset_only) + "\n\n" + text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops the current utterance and drops queued ones; returns false only when no instance has
     * been created yet.
     */
    public static boolean shutupTTS(){
        boolean result=false;
        if(tts!=null){
            tts.stop();
            result=true;
        }
        return result;
    }

    public static synchronized void recordSpeakstring(String text){
        lastSpeakText = text;
    }

    public static synchronized void recordTime(){
        lastRecordTime = new Date();
    }

    /**
     * NEW_TASK is needed because the context may not be an Activity; a failed launch, such as no
     * screen handling the action, is only printed.
     */
    public static void showTTSSettings(Context context){
        try {
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null context and true for null or empty text; mode 0 always plays, 1
     * needs Wi-Fi or a headset, 2 needs Wi-Fi, 3 needs a headset, and any other index blocks.
     */
    public static boolean getTTSPlayCondition(Context context, String text) {
        boolean result = false;
        if(context!=null) {
            if (text == null || text.equals(""))
                return true;

            if(PrefsUtil.ttsPlayModeIndex==0) {
                result=true;
            }else if(PrefsUtil.ttsPlayModeIndex==1){
                boolean bConnected = Util.IsWifiConnected(context);
                boolean bHeadsetOn = Util.IsHeadSetOn(context);
                if(bConnected || bHeadsetOn) // any one condition is ok
                    result=true;
            }else if(PrefsUtil.ttsPlayModeIndex==2){
                result = Util.IsWifiConnected(context);
            }else if(PrefsUtil.ttsPlayModeIndex==3){
                result = Util.IsHeadSetOn(context);
            }
        }
        return result;
    }

}
