/*
 * Runs checkBoardInfo, resolveAuthType and findAuthTypeByName on a ProvisioningActivity started
 * for project 7 and device 42. Each test first puts the project's devices and tiles into the
 * UserProfile singleton. checkBoardInfo returns 0 for an accepted board and a distinct number for
 * each rejection the tests pin down.
 */
package com.zenbefen.android.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.model.Device;
import com.zenbefen.android.model.Project;
import com.zenbefen.android.model.UserProfile;
import com.zenbefen.android.model.widget.interfaces.devicetiles.DeviceTiles;
import com.zenbefen.android.model.widget.interfaces.devicetiles.Tile;
import com.zenbefen.android.model.widget.interfaces.devicetiles.TileTemplate;
import com.zenbefen.android.provisioning.utils.model.BoardInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules that decide whether a board is accepted, and which auth type it uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

    /**
     * Name Zenbefen-1, vendor Zenbefen and template TMPL1: the board the tests accept for device
     * 42.
     */
    private static final BoardInfo BOARD = new BoardInfo("Zenbefen-1", "Zenbefen", "TMPL1");

    @After
    public void forgetProjects() {
        // The profile singleton outlives a test, so it is emptied to keep one test's projects out
        // of the next.
        UserProfile.INSTANCE.setProjects(Collections.emptyList());
    }

    @Test
    public void vendorAndTilesModeCodes() {
        // Device 42 sits on a tile using template 1, TMPL1; TMPL2 exists among the templates but
        // not on that tile.
        project(Arrays.asList(new Device(42, "Lamp", "Zenbefen", "t42", 0)),
                new DeviceTiles(Arrays.asList(new Tile(42, 1)),
                        Arrays.asList(new TileTemplate(1, "TMPL1"), new TileTemplate(2, "TMPL2"))));
        // The deviceTiles extra turns on tiles mode, in which the board's template is checked
        // against the tiles.
        ProvisioningActivity activity = start(new Intent().putExtra("deviceTiles", true));

        // Another vendor gives 1, an empty template 3, a template other than the one on the
        // device's tile 4, and the matching board 0.
        assertEquals(1, activity.checkBoardInfo(new BoardInfo("Zenbefen-1", "Other", "TMPL1")));
        assertEquals(3, activity.checkBoardInfo(new BoardInfo("Zenbefen-1", "Zenbefen", "")));
        assertEquals(4, activity.checkBoardInfo(new BoardInfo("Zenbefen-1", "Zenbefen", "TMPL2")));
        assertEquals(0, activity.checkBoardInfo(BOARD));
        // a device not on a tile needs the board's template among the tiles' templates
        activity.setDeviceId(43);
        // Device 43 has no tile, and TMPL9 is neither TMPL1 nor TMPL2, which gives 5.
        assertEquals(5, activity.checkBoardInfo(new BoardInfo("Zenbefen-1", "Zenbefen", "TMPL9")));
    }

    @Test
    public void deviceSelectChoosesByVendorOrName() {
        project(Arrays.asList(new Device(41, "Lamp", "Acme", "t41", 0), new Device(42, "Zenbefen", "", "t42", 5)), null);
        // In device-select mode, the activity picks the device itself from the board.
        ProvisioningActivity activity = start(new Intent("com.zenbefen.android.provisioning.ACTION_DEVICE_SELECT"));

        // ACME-2 picks device 41, whose vendor Acme matches the board name regardless of case.
        assertEquals(0, activity.checkBoardInfo(new BoardInfo("ACME-2", "Zenbefen", null)));
        assertEquals(41, activity.getDeviceId());
        // Zenbefen-1 picks device 42, which is named Zenbefen and has an empty vendor, and its
        // token t42 becomes the provisioner's token.
        assertEquals(0, activity.checkBoardInfo(BOARD));
        assertEquals(42, activity.getDeviceId());
        assertEquals("t42", activity.getProvisioner().getToken());

        // With no devices left to choose from, the result is 6.
        project(new ArrayList<>(), null);
        assertEquals(6, activity.checkBoardInfo(BOARD));
    }

    @Test
    public void deviceMustMatchTheBoard() {
        project(Arrays.asList(new Device(42, "Lamp", "Acme", "t42", 0)), null);
        ProvisioningActivity activity = start(new Intent());

        // Device 42's vendor Acme doesn't match the Zenbefen board, giving 7; a device id that
        // isn't in the project gives 6.
        assertEquals(7, activity.checkBoardInfo(BOARD));
        activity.setDeviceId(99);
        assertEquals(6, activity.checkBoardInfo(BOARD));
    }

    @Test
    public void authTypeFollowsTheVendorInTheBoardName() {
        ProvisioningActivity activity = start(new Intent());
        // The auth type follows the joined network's SSID: OpenBoard-7 resolves to NONE, and an
        // unknown name gives the default.
        joinNetwork("OpenBoard-7");
        assertEquals(AuthTypes.Type.NONE, activity.resolveAuthType());
        assertEquals(AuthTypes.getDefault(), activity.findAuthTypeByName("Unknown"));

        // a type already chosen is kept
        activity.authType = AuthTypes.Type.NONE;
        joinNetwork("Zenbefen-1");
        assertEquals(AuthTypes.Type.NONE, activity.resolveAuthType());
    }

    private static void project(List<Device> devices, DeviceTiles deviceTiles) {
        // Always project id 7, matching the projectId extra set in start; the devices are copied
        // into a mutable list.
        UserProfile.INSTANCE.setProjects(Arrays.asList(new Project(7, new ArrayList<>(devices), deviceTiles)));
    }

    private static ProvisioningActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ProvisioningActivity.class)
                .putExtra("projectId", 7)
                .putExtra("deviceId", 42);
        // setup takes the activity through create, start and resume before any check.
        return Robolectric.buildActivity(ProvisioningActivity.class, intent).setup().get();
    }

    private static void joinNetwork(String ssid) {
        // Sets the shadow WifiManager's current connection to the given SSID, which
        // resolveAuthType then reads.
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }
}
