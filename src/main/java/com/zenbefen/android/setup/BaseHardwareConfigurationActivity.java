/*
 * Base activity for the board setup screens. It reads its inputs from the launching intent, owns a
 * Provisioner, and listens for WiFi state broadcasts only while resumed. Subclasses provide the
 * steps, the board check and the failure display. Provisioner events arrive on the main thread
 * through onSetupEvent and onStepChanged, and this class answers state 3 by accepting or rejecting
 * the board. Results go back to the caller through finishSetup or exitSetup.
 */
package com.zenbefen.android.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenbefen.android.ZenbefenApp;
import com.zenbefen.android.provisioning.Provisioner;
import com.zenbefen.android.provisioning.utils.ProvisioningPermissions;
import com.zenbefen.android.provisioning.utils.model.BoardInfo;
import com.zenbefen.android.provisioning.utils.model.ServerConfig;
import com.zenbefen.android.widget.ThemedToolbar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;

/**
 * Holds what the caller asked for (project, device, token, theme), drives the provisioner, and
 * hands WiFi broadcasts and provisioner events to the screens of the subclasses.
 */
public abstract class BaseHardwareConfigurationActivity extends FragmentActivity implements Provisioner.Listener {

    /**
     * getClass gives the logger the concrete subclass's name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected ThemedToolbar toolbar;

    private Provisioner provisioner;
    private ServerConfig serverConfig;
    private int projectId;
    private int deviceId;
    private int tileTemplateId;
    private boolean deviceTilesMode;
    private boolean newDevice;
    private String themeName;
    private String ssid;
    private String password;
    /**
     * The first onResume follows onCreate, so this flag makes onResumeStep skip it and run only on
     * later resumes.
     */
    private boolean resumedBefore;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach the steps only while
     * the screen is in front.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    protected abstract void startInitialStep();

    protected abstract void setupToolbar();

    /**
     * Returns 0 to accept the board, or a non-zero code that is then reported through
     * onStepChanged.
     */
    protected abstract int checkBoardInfo(BoardInfo boardInfo);

    protected abstract void applyCredentials(String ssid, String password);

    protected abstract void updateNetworkList(String ssid, boolean reload);

    protected abstract Fragment createHardwareFragment();

    protected abstract Fragment createNetworkFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras give 0 for the ids, -1 for the tile template and false for the flags.
        projectId = intent.getIntExtra("projectId", 0);
        deviceId = intent.getIntExtra("deviceId", 0);
        tileTemplateId = intent.getIntExtra("tileTemplateId", -1);
        deviceTilesMode = intent.getBooleanExtra("deviceTiles", false);
        newDevice = intent.getBooleanExtra("newDevice", false);
        themeName = intent.getStringExtra("theme");

        // A new Provisioner is made on every onCreate, with the token from the intent. Values set
        // later through the setters are not put into saved state, so after re-creation they start
        // again from the intent extras.
        provisioner = new Provisioner(this, this);
        provisioner.setToken(intent.getStringExtra("token"));

        setupToolbar();
        // Skipped when the activity is re-created from saved state.
        if (savedInstanceState == null) {
            startInitialStep();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar is looked up after each layout is set, and a layout without one simply
        // leaves toolbar null.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setActionBar(toolbar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        configureIntentFilter(intentFilter);
        registerReceiver(receiver, intentFilter);
        if (resumedBefore) {
            onResumeStep();
        }
        resumedBefore = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Silences the provisioner's running work and pending callbacks once the screen is gone,
        // without starting a scan.
        provisioner.reset(false);
    }

    /**
     * Subclasses can add actions here and handle them by overriding handleBroadcast.
     */
    protected void configureIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    protected void handleBroadcast(Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            onWifiStateChanged();
        }
    }

    protected void onWifiStateChanged() {
        // Passes the current SSID, or null when unknown, and false for the reload flag.
        updateNetworkList(provisioner.getNetworkName(), false);
    }

    /**
     * Called from the second resume on, when the user comes back to a step.
     */
    protected void onResumeStep() {
    }

    /**
     * State 3: the board has been read. A manual stage accepts any board; otherwise the board must
     * pass checkBoardInfo, and its code is shown as the failed step.
     */
    @Override
    public void onSetupEvent(int state) {
        // Only state 3 needs an answer here; the other states need nothing from this class.
        if (state == 3) {
            // A non-zero stage skips the check and accepts the board. reset sets the stage back to
            // 0.
            int code = provisioner.getStage() != 0 ? 0 : checkBoardInfo(provisioner.getBoardInfo());
            if (code == 0) {
                provisioner.accept();
            } else {
                // Reset comes first, so the board info is dropped and stale callbacks are silenced
                // before the failure is shown.
                provisioner.reset(false);
                onStepChanged(code);
            }
        }
    }

    protected void startScan() {
        WifiManager wifiManager = provisioner.getWifiManager();
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    /**
     * Connects only while the phone is on a board's own WiFi.
     */
    protected void connectToNetwork() {
        if (isBoardNetwork(provisioner.getNetworkName())) {
            provisioner.connect();
        }
    }

    /**
     * A board's own WiFi is named after its vendor.
     */
    public boolean isBoardNetwork(String ssid) {
        for (String vendor : getVendors()) {
            // containsIgnoreCase gives false for a null ssid. For example, vendor "abc" matches
            // SSID "ABC_setup_12".
            if (StringUtils.containsIgnoreCase(ssid, vendor)) {
                return true;
            }
        }
        return false;
    }

    protected void retry() {
        // Unlike connectToNetwork, this connects without checking which WiFi the phone is on.
        provisioner.connect();
    }

    protected void exitSetup(boolean ok) {
        setResult(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the project and device ids. The device id may have been changed through setDeviceId.
     */
    protected void finishSetup() {
        Intent result = new Intent();
        result.putExtra("projectId", projectId);
        result.putExtra("deviceId", deviceId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Keeps the pair for saveCredentials, then lets the subclass show or use it.
     */
    protected void rememberCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        applyCredentials(ssid, password);
    }

    protected void saveCredentials() {
        // Saves the last pair given to rememberCredentials into the app's shared storage, in
        // whichever preferences file that storage currently points to.
        getZenbefenApp().networkStorage.put(ssid, password);
    }

    protected boolean isLocationGranted() {
        return ProvisioningPermissions.hasPermissions(this);
    }

    protected void requestLocationPermission() {
        // The answer arrives in onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions(this, ProvisioningPermissions.PERMISSIONS, 1);
    }

    public void showInfo(String info) {
        // Any value other than "hardware" gives the network fragment. Added without a container,
        // it is shown as a dialog under the tag "info".
        Fragment fragment = "hardware".equals(info) ? createHardwareFragment() : createNetworkFragment();
        getSupportFragmentManager().beginTransaction().add(fragment, "info").commit();
    }

    public Provisioner getProvisioner() {
        return provisioner;
    }

    public ZenbefenApp getZenbefenApp() {
        return (ZenbefenApp) getApplication();
    }

    public String getThemeName() {
        return themeName;
    }

    public String getBoardName() {
        return provisioner.getNetworkName();
    }

    public String getNetworkHint() {
        return provisioner.getNetworkName();
    }

    public String[] getVendors() {
        return getResources().getStringArray(R.array.vendors);
    }

    /**
     * Vendor to its auth type name, from two arrays in the same order.
     */
    public HashMap<String, String> getVendorAuthTypes() {
        String[] vendors = getVendors();
        String[] authTypes = getResources().getStringArray(R.array.vendor_auth_types);
        HashMap<String, String> vendorAuthTypes = new HashMap<>();
        // Pairs entries by position, up to the shorter array. For example, with 3 vendors and 2
        // types the third vendor gets no entry.
        for (int i = 0; i < vendors.length && i < authTypes.length; i++) {
            vendorAuthTypes.put(vendors[i], authTypes[i]);
        }
        return vendorAuthTypes;
    }

    public ServerConfig getServerConfig() {
        if (serverConfig == null) {
            // Built from resources once per activity instance, and the same object is returned
            // afterwards, so fields set on it stay set.
            serverConfig = new ServerConfig(getString(R.string.server_host), getResources().getInteger(R.integer.server_port));
        }
        return serverConfig;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceToken(String token) {
        provisioner.setToken(token);
    }

    public int getTileTemplateId() {
        return tileTemplateId;
    }

    public boolean isDeviceTilesMode() {
        return deviceTilesMode;
    }

    public void setUseDeviceTiles(boolean deviceTilesMode) {
        this.deviceTilesMode = deviceTilesMode;
    }

    public boolean isNewDevice() {
        return newDevice;
    }
}
