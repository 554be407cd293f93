/*
 * Drives ProvisioningActivity under Robolectric. Views are found inside step fragments by tag and
 * clicked, then the activity's step name, title, dialogs and result are checked. Every test starts
 * with the phone on Home and the DHCP gateway on the local host, where a test may run a
 * BoardStandIn, and tearDown stops both the activity and the board. idle runs main-looper work
 * after each click, and waitFor waits for steps that the provisioner's own thread reaches.
 */
package com.zenbefen.android.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.zenbefen.android.ZenbefenApp;
import com.zenbefen.android.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import board.BoardStandIn;

/**
 * Each job of the setup, through ProvisioningActivity started as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityTest {

    private Application app;
    private WifiManager wifiManager;
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<ProvisioningActivity> controller;
    private ProvisioningActivity activity;
    /**
     * Null unless a test starts one; a board started after a failed connect attempt is found on
     * retry.
     */
    private BoardStandIn board;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        joinNetwork("Home");
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = 0x0100007F; // 127.0.0.1, little-endian as Android gives it
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // A test may leave the activity paused, so pause is applied only while it is still
            // resumed.
            if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        if (board != null) {
            // Stops the board so it doesn't outlive the test.
            board.stop();
        }
    }

    @Test
    public void startAsksForLocationThenMovesOnAfterResume() {
        start();
        // Without the location permission, setup opens on the permissions step.
        assertEquals("welcome_permissions", activity.step);
        click("Permissions", R.id.button_primary);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The denial is reported straight to the activity, which is expected to show the dialog
        // tagged Rationale.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Rationale"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting while the activity is paused, then resuming, is enough to move on to network
        // selection with its title.
        controller.pause().resume();
        idle();
        assertEquals("network_select", activity.step);
        assertEquals(app.getString(R.string.title_network_select), activity.getTitle().toString());
    }

    @Test
    public void homeWifiRefusesEmptySsidAndForgetsAnUnsavedNetwork() {
        // Provisioning mode on the app's network storage, with Home saved under password old,
        // should list one saved network.
        ProvisioningNetworkStorage storage = (ProvisioningNetworkStorage) ((ZenbefenApp) app).networkStorage;
        storage.setProvisioningMode(true);
        storage.put("Home", "old");
        startWithPermission();
        ListView saved = view("NetworkSelect", R.id.saved_networks);
        assertEquals(1, saved.getAdapter().getCount());

        // Next with the SSID field empty sets an error and stays on network_select.
        click("NetworkSelect", R.id.button_next);
        assertNotNull(this.<EditText>view("NetworkSelect", R.id.ssid).getError());
        assertEquals("network_select", activity.step);

        // Entering Home with save unchecked moves on to hardware selection and removes the earlier
        // saved entry for Home.
        enterHomeWifi(false);
        assertEquals("hardware_select", activity.step);
        assertFalse(storage.getNetworks().containsKey("Home"));
    }

    @Test
    public void connectOnBoardWifiReachesSuccessAndSavesTheNetwork() throws Exception {
        board = new BoardStandIn(80, "Zenbefen-1", "Zenbefen", "TMPL1");
        startWithPermission();
        enterHomeWifi(true);
        // Of the two scan results, only the first is a board network; the phone then joins it so
        // that Connect is enabled.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Zenbefen-1234", "02:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:02", "", -60, 2412)));
        joinNetwork("Zenbefen-1234");
        // The fragment's receiver, registered while it is resumed, refreshes the list on this
        // broadcast.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertEquals(1, this.<ListView>view("HardwareSelect", R.id.board_networks).getAdapter().getCount());
        assertTrue(view("HardwareSelect", R.id.button_connect).isEnabled());
        click("HardwareSelect", R.id.button_connect);

        // The board is configured on the provisioner's thread, so the test polls until the wait
        // step.
        waitFor(() -> "hardware_wait".equals(activity.step));
        // The board received the home SSID and password, the token from the start intent and the
        // server host string.
        assertEquals("Home", board.getConfig().get("ssid"));
        assertEquals("secret", board.getConfig().get("password"));
        assertEquals("tok-1", board.getConfig().get("token"));
        assertEquals(app.getString(R.string.server_host), board.getConfig().get("host"));
        // Rejoining Home lets the wait step finish. The provisioner's state ends at 10, and
        // because save was checked, Home is stored with its password.
        joinNetwork("Home");
        waitFor(() -> "success".equals(activity.step));
        assertEquals(10, activity.getProvisioner().getState());
        assertEquals("secret", ((ZenbefenApp) app).networkStorage.getNetworks().get("Home"));

        // Done finishes with RESULT_OK and returns the project and device ids from the start
        // intent.
        click("Success", R.id.button_primary);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra("projectId", 0));
        assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra("deviceId", 0));
    }

    @Test
    public void boardOfAnotherVendorOffersManualSetup() throws Exception {
        board = new BoardStandIn(80, "Other-1", "Other", "TMPL1");
        startOnBoardWifi();
        // A board of vendor Other is refused with the wrong-board error, whose tertiary button
        // leads to manual setup showing the token tok-1.
        click("HardwareSelect", R.id.button_connect);
        waitFor(() -> "error".equals(activity.step));
        assertEquals(app.getString(R.string.error_wrong_board_title), this.<TextView>view("DefaultError", R.id.step_title).getText().toString());

        click("DefaultError", R.id.button_tertiary);
        assertEquals("manual_setup", activity.step);
        assertTrue(this.<TextView>view("ManualConnect", R.id.step_text).getText().toString().contains("tok-1"));

        // Try again on the manual step reaches the wait step, even for this board.
        click("ManualConnect", R.id.button_primary);
        waitFor(() -> "hardware_wait".equals(activity.step));
    }

    @Test
    public void unreachableBoardShowsConnectionErrorAndRetryTriesAgain() throws Exception {
        // No board is running yet, so the connection fails, and this error hides the manual setup
        // button.
        startOnBoardWifi();
        click("HardwareSelect", R.id.button_connect);
        waitFor(() -> "error".equals(activity.step));
        assertEquals(app.getString(R.string.error_connection_title), this.<TextView>view("DefaultError", R.id.step_title).getText().toString());
        assertEquals(View.GONE, view("DefaultError", R.id.button_tertiary).getVisibility());

        // Starting the board before Retry lets the second attempt reach the wait step.
        board = new BoardStandIn(80, "Zenbefen-1", "Zenbefen", "TMPL1");
        click("DefaultError", R.id.button_primary);
        waitFor(() -> "hardware_wait".equals(activity.step));
    }

    @Test
    public void helpShowsOnHardwareSelectAndOpensTheHelpPage() {
        startWithPermission();
        // Help is hidden on network selection and shown on hardware selection; it opens
        // WebViewActivity with the help link as its url extra.
        assertFalse(activity.toolbar.getMenu().findItem(R.id.action_help).isVisible());
        enterHomeWifi(false);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.action_help).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.help_link), started.getStringExtra("url"));
    }

    @Test
    public void wifiOffShowsDialogWhoseTurnOnGoesBackToHomeWifi() {
        startWithPermission();
        enterHomeWifi(false);
        // Switching WiFi off and broadcasting the change shows the WiFiState dialog; its positive
        // button turns WiFi back on and returns to network_select.
        wifiManager.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WiFiState");
        assertNotNull(dialog);

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals("network_select", activity.step);
    }

    @Test
    public void wifiTurnedOnElsewhereDropsTheDialogOnReturn() {
        startWithPermission();
        wifiManager.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("WiFiState"));
        // WiFi comes back on while the activity is paused and no broadcast is sent, so resuming
        // alone must notice it and drop the dialog.
        controller.pause();
        wifiManager.setWifiEnabled(true);
        controller.resume();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WiFiState"));
    }

    @Test
    public void backStepsBackAndToolbarCloseCancels() {
        startWithPermission();
        enterHomeWifi(false);
        // Back from hardware selection returns to network selection without finishing.
        activity.onBackPressed();
        idle();
        assertEquals("network_select", activity.step);
        assertFalse(activity.isFinishing());

        // The toolbar's navigation button, the close icon, is an ImageButton child; clicking it
        // ends the activity with RESULT_CANCELED.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private void start() {
        // The extras every test starts with: project 7, device 42 marked as new, and token tok-1,
        // which later appears in the board's config and the manual setup text.
        Intent intent = new Intent(app, ProvisioningActivity.class)
                .putExtra("projectId", 7)
                .putExtra("deviceId", 42)
                .putExtra("newDevice", true)
                .putExtra("token", "tok-1");
        // setup runs create, start and resume, and idle then runs whatever they posted.
        controller = Robolectric.buildActivity(ProvisioningActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void startWithPermission() {
        // Granted before start, so the activity skips the permissions step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
    }

    /**
     * Ends on hardware selection with the phone on the board network Zenbefen-1234, ready for
     * Connect.
     */
    private void startOnBoardWifi() {
        startWithPermission();
        enterHomeWifi(false);
        joinNetwork("Zenbefen-1234");
    }

    /**
     * Home and secret are the values later expected in the board's config and in the network
     * storage.
     */
    private void enterHomeWifi(boolean save) {
        this.<EditText>view("NetworkSelect", R.id.ssid).setText("Home");
        this.<EditText>view("NetworkSelect", R.id.password).setText("secret");
        this.<CheckBox>view("NetworkSelect", R.id.save_network).setChecked(save);
        click("NetworkSelect", R.id.button_next);
    }

    private void joinNetwork(String ssid) {
        // The shadow WifiManager reports this SSID as the current connection. No broadcast is
        // sent, so the code sees the change only when it next reads the connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private <V extends View> V view(String tag, int id) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when that step's fragment isn't shown.
        assertNotNull(tag + " is not shown", fragment);
        return fragment.requireView().findViewById(id);
    }

    private void click(String tag, int id) {
        view(tag, id).performClick();
        // Idling after each click applies fragment transactions and posted work before the next
        // check.
        idle();
    }

    private static void idle() {
        // Robolectric's main looper runs posted work only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the provisioner's thread work while the main looper runs what it posts.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds, idling the main looper each time so that work
        // the background thread posts gets handled. A condition still false at the deadline fails
        // as timed out.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }
}
