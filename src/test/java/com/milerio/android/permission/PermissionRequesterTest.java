/*
 * Tests PermissionRequester with the fine location permission. request() registers the permission
 * and asks from a plain activity; if the requester started an activity, it builds that
 * PermissionActivity so its platform request can be answered. A grant closes the activity without
 * a toast and leaves nothing to ask next time. A refusal closes it, shows the not-accepted toast
 * and starts the home screen.
 */
package com.milerio.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.milerio.android.commons.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** Runtime permissions: asked through PermissionActivity only while missing; a refusal leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

	private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

	/**
	 * Returns null when requestAppPermissions started no activity, which the first test expects
	 * once the permission is granted; otherwise the started intent must name PermissionActivity.
	 */
	private static PermissionActivity request(Activity app) {
		PermissionRequester requester = PermissionRequester.create();
		requester.registerAppPermission(LOCATION);
		requester.requestAppPermissions(app, new PermissionRequester.Flags(false));
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null)
			return null;
		assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
	}

	@Test
	public void grantedPermissionClosesTheRequest() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionActivity activity = request(app);
		// The shadow records the platform request made by PermissionActivity; its code and
		// permissions are fed back below.
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(LOCATION), Arrays.asList(asked.requestedPermissions));
		assertFalse(activity.isFinishing());

		// The grant is also given to the shadow application, so the later request sees the
		// permission as held.
		shadowOf(app.getApplication()).grantPermissions(LOCATION);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(activity.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		// nothing left to ask (the queue holds the platform's permission request)
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Asking again with the permission held starts no activity.
		assertNull(request(app));
	}

	@Test
	public void refusedPermissionLeavesTheApp() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionActivity activity = request(app);
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// A deny result for the same code and permissions.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.permission_msg_PermissionsNotAccepted), ShadowToast.getTextOfLatestToast());
		// The activity leaves the app by starting a home-category intent.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
