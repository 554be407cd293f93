/*
 * Gives Robolectric's shadowed WifiManager an enabled radio and a connection named "Home", then
 * builds ProvisioningActivity from the app's launch intent and prints its state. The WiFi state is
 * set before the activity is built so that anything it reads during its lifecycle sees it.
 */
package com.zenbefen.android.setup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Robolectric hosts the app. This does the host's part, WiFi on and joined to a home
 * network, starts ProvisioningActivity as the launcher does, and prints what is on screen.
 * Run it with {@code mvn -B -ntp -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // WifiInfo has no public constructor, so the shadow's factory supplies one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // From here, getConnectionInfo() on this manager returns the info above.
        shadowOf(wifiManager).setConnectionInfo(info);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume before get() returns it.
        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class, launch).setup().get();
        // Runs work posted to the main looper during setup, so the fields printed reflect it.
        shadowOf(Looper.getMainLooper()).idle();

        // toolbar and step are read as fields, which compiles only because this test shares the
        // activity's package.
        System.out.println("Toolbar: " + activity.toolbar.getTitle());
        System.out.println("Step: " + activity.step);
    }
}
