/*
 * Checks that the manifest exposes KFAccessibilityService for the system to bind, and that the
 * service clicks an enabled force-stop button and goes back when that button is disabled.
 * showForceStop builds a Settings screen node holding the button and wraps it in an event. It
 * delivers the event only if the service's own info asks for that event type, as the system's
 * filter would. The SettingsWindow shadow answers the service's view-id lookup on that screen. All
 * events go to one service, so the test reads the button's actions and the service's accumulated
 * global actions after each event.
 */
package info.selmevia.autotask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * KFAccessibilityService presses the force-stop button of the Settings app. Robolectric's nodes
 * take a view id, but finding nodes by view id is the system's part (a query over the window), which
 * this Robolectric does not play: the shadow below plays it over the node's children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessibilityServiceTest.SettingsWindow.class)
public class AccessibilityServiceTest {

	@Implements(AccessibilityNodeInfo.class)
	public static class SettingsWindow extends ShadowAccessibilityNodeInfo {
		/**
		 * The real node this shadow belongs to, injected by Robolectric so the lookup can walk
		 * that node's own children.
		 */
		@RealObject
		AccessibilityNodeInfo node;

		@Implementation
		protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
			// Only direct children are searched, one level deep. That is enough because
			// showForceStop puts the button straight under the screen node. An id that matches no
			// child gives an empty list, not null.
			List<AccessibilityNodeInfo> found = new ArrayList<AccessibilityNodeInfo>();
			for (int i = 0; i < node.getChildCount(); i++)
				if (viewId.equals(node.getChild(i).getViewIdResourceName()))
					found.add(node.getChild(i));
			return found;
		}
	}

	/**
	 * Settings shows its force-stop button; the service gets an event of this type from that screen
	 * when its info asks for that type, as the system filters them.
	 */
	static AccessibilityNodeInfo showForceStop(AccessibilityService service, boolean enabled, int eventType) {
		// The button carries the Settings view id and Button class name. The enabled flag decides
		// whether the service should click it or go back instead.
		AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
		button.setViewIdResourceName("com.android.settings:id/right_button");
		button.setClassName("android.widget.Button");
		button.setEnabled(enabled);
		AccessibilityNodeInfo screen = AccessibilityNodeInfo.obtain();
		((ShadowAccessibilityNodeInfo) Shadow.extract(screen)).addChild(button);
		AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
		event.setPackageName("com.android.settings");
		// The event's source is the screen, not the button, so the service has to find the button
		// through findAccessibilityNodeInfosByViewId, which the shadow above answers.
		shadowOf(event).setSourceNode(screen);
		// The service's configured info is read by reflection. The bitwise test drops any event
		// whose type bit is absent from info.eventTypes, so an unrequested type leaves the button
		// untouched and the caller sees no action at all.
		AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
		if ((info.eventTypes & eventType) != 0)
			service.onAccessibilityEvent(event);
		// The button is returned so the caller can read the actions performed on it.
		return button;
	}

	@Test
	public void systemBindsTheServiceWhichPressesForceStop() {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
		// Exactly one accessibility service must be declared in the app's package. It must be
		// KFAccessibilityService, guarded by BIND_ACCESSIBILITY_SERVICE and exported, or the
		// system could not bind it.
		assertEquals(1, found.size());
		assertEquals(KFAccessibilityService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, found.get(0).serviceInfo.permission);
		assertTrue(found.get(0).serviceInfo.exported);

		KFAccessibilityService service = Robolectric.setupService(KFAccessibilityService.class);
		// onServiceConnected is called by hand after setup because showForceStop reads the event
		// types the service configures there.
		service.onServiceConnected();
		AccessibilityNodeInfo enabled = showForceStop(service, true, AccessibilityEvent.TYPE_VIEW_CLICKED);
		assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(enabled).getPerformedActions());
		// An enabled button gets exactly one click and no global action, so the service does not
		// also press back.
		assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

		AccessibilityNodeInfo disabled = showForceStop(service, false, AccessibilityEvent.TYPE_VIEW_CLICKED);
		assertTrue(shadowOf(disabled).getPerformedActions().isEmpty());
		// The global actions accumulate on the same service, so a singleton BACK shows that this
		// disabled-button event caused it and the earlier click caused none.
		assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

		// the app-info screen opens by itself, with no click or focus change
		AccessibilityNodeInfo opened = showForceStop(service, true, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		// This is a fresh button, so its list holds only the click caused by the window-state
		// event.
		assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(opened).getPerformedActions());
	}
}
