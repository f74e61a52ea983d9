/*
 * Drives the launcher activity under Robolectric to check its permission flow. It must ask for
 * storage with request code 1, then for camera with code 2, and only after both are answered start
 * MainActivity and finish. When both are already granted, it must go straight on. launch resolves
 * the real launcher intent, allow grants and answers a request, and opensMainActivity drains the
 * recorded activity starts.
 */
package com.ixsator.yourzine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private LoadingActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher is not LoadingActivity.
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
    }

    private static void allow(Activity activity, PermissionsRequest request) {
        // Granting in the shadow application first keeps a later checkSelfPermission consistent
        // with the result passed in.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as allowed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Whether it started MainActivity, among the permission dialogs that it also starts. */
    private static boolean opensMainActivity(Activity activity) {
        // Each getNextStartedActivity call removes that intent from the queue, so a later call
        // only sees starts made afterwards; intents without a component are skipped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void asksForStorageThenCameraThenOpensMainActivity() {
        LoadingActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PermissionManager.STORAGE, request.requestedPermissions);

        allow(activity, request);
        request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(PermissionManager.CAMERA, request.requestedPermissions);
        // This also empties the queue, so the check after the camera grant sees only what that
        // grant started.
        assertFalse(opensMainActivity(activity));

        allow(activity, request);
        assertTrue(opensMainActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBothGrantedOpensMainActivityAtOnce() {
        // Both groups are granted before launch, because the test expects MainActivity to start
        // during setup itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionManager.STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionManager.CAMERA);
        LoadingActivity activity = launch();
        assertTrue(opensMainActivity(activity));
        assertTrue(activity.isFinishing());
    }
}
