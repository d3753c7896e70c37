package info.selmevia.autotask;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * Accessibility service that watches Settings screens, clicks the force-stop button it finds and
 * then confirms the resulting dialog.
 */
public class KFAccessibilityService extends AccessibilityService {

    private AccessibilityServiceInfo serviceInfo;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.i ("autotask", "onAccessibilityEvent: " + event.getEventType());
        // Both helpers depend on node lookup by view id, which needs API 18. On older devices only
        // the log line above runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            clickForceStopButtons(event);
            logEvent(event);
        }
    }

    private void logEvent(AccessibilityEvent event) {
        Log.d("autotask", "*** EVENT: " + AccessibilityEvent.eventTypeToString(event.getEventType()));

        if (event.getSource() == null) {
            Log.d("autotask", "the source = null");
        }
        else {
            Log.d("autotask", "event = " + event.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.d("autotask", "  " + event.getSource().getText());
            }
        }
    }

    @Override
    public void onServiceConnected() {
        Log.i ("autotask", "onServiceConnected: ");
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
        serviceInfo = new AccessibilityServiceInfo();

        // Click, focus and window-change events are delivered, so a Settings screen or dialog that
        // opens by itself is searched too.
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_FOCUSED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        // The package name(s) of applications to be monitored.
        serviceInfo.packageNames = new String[]
                {
                        "com.android.settings",
                        "com.google.android.settings",
                };

        // Set the type of feedback your service will
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        // Default timeout is 0
        serviceInfo.notificationTimeout = 1; // delay 1 ms

        // This replaces the service configuration for the current connection.
        this.setServiceInfo(serviceInfo);
    }

    private void clickForceStopButtons(AccessibilityEvent event) {
        // Events without a source node carry nothing to search, so they are skipped.
        if (event.getSource() == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

            if (event.getPackageName().equals("com.android.settings")) {
                List<AccessibilityNodeInfo> nodes;
                // Lookup order is right button, then left button, then the Chinese label text.
                // Each fallback runs only when the previous lookup returned a non-null empty list.
                nodes = event.getSource().findAccessibilityNodeInfosByViewId("com.android.settings:id/right_button");
                if (nodes != null) {
                    if (nodes.size() == 0) {
                        nodes = event.getSource().findAccessibilityNodeInfosByViewId("com.android.settings:id/left_button");
                    }
                }

                if (nodes != null) {
                    if (nodes.size() == 0) {

                        //Chinese
                        nodes = event.getSource().findAccessibilityNodeInfosByText("強制停止");
                    }
                }

                if (nodes != null && !nodes.isEmpty()) {
                    for (int i = 0; i < nodes.size(); i++) {
                        AccessibilityNodeInfo node = nodes.get(i);
                        // Only Button nodes are acted on. A disabled button leads to a global back
                        // action instead of a click.
                        if (node.getClassName().equals("android.widget.Button")) {
                            if (node.isEnabled()) {
                                node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            } else {
                                performGlobalAction(GLOBAL_ACTION_BACK);
                            }
                            // The node is recycled after use and must not be touched afterwards.
                            node.recycle();
                        }
                    }
                }

                // confirm the dialog's positive button
                nodes = event.getSource().findAccessibilityNodeInfosByViewId("android:id/button1");
                // Clicks every node with id android:id/button1 (the dialog's positive button)
                // found under the event source.
                for (AccessibilityNodeInfo node : nodes) {
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
