/*
 * Runs the app end to end under Robolectric, as a launcher and a user would. It opens the launcher
 * activity and allows every permission request until that activity starts something with a
 * component. It then opens that activity and prints the URL its WebView loaded. Each step is
 * printed to standard output.
 */
package com.ixsator.yourzine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

/**
 * Starts the app under Robolectric, its host here, as the launcher and a user do:
 * {@code mvn -q test -Dtest=Start}
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = open(launch);

        Intent next = null;
        // Loops because permissions are asked one group at a time, and each pass allows the latest
        // request.
        while (next == null) {
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            System.out.println(activity.getLocalClassName() + " asks for " + Arrays.toString(request.requestedPermissions)
                    + " (request code " + request.requestCode + "): Allow");
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // The zero-filled result array reports every permission as PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            // Drains all started intents and keeps the last one that names a component.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) {
                    next = started; // the permission dialogs name no component
                }
            }
        }

        Activity screen = open(next);
        WebView webView = screen.findViewById(R.id.webview);
        System.out.println(screen.getLocalClassName() + " loads " + shadowOf(webView).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so open needs an explicit intent; the
        // unchecked cast relies on that class being an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("opening " + type.getSimpleName());
        // setup creates, starts and resumes the activity with the given intent, so its views exist
        // when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
