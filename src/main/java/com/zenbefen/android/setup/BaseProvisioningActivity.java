/*
 * Extends the hardware configuration activity with what a provisioning flow needs in common: a
 * dialog and one-second poll while WiFi is off, checks of the connected board against the user's
 * project, choice of auth type by vendor, and a help menu. The current step name and the
 * credential-save flag are kept across recreation through the saved-state bundle, and `stage` is
 * left for subclasses to fill. WiFi state is re-checked on `WIFI_STATE_CHANGED` broadcasts and on
 * every resume, and polling stops in `onPause`. Subclasses supply the first step, whether WiFi
 * setup is needed and how an error code is shown; step changes reach them as status messages.
 */
package com.zenbefen.android.setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.NetworkStorage;
import com.zenbefen.android.activity.WebViewActivity;
import com.zenbefen.android.fragment.MessageDialogFragment;
import com.zenbefen.android.model.Device;
import com.zenbefen.android.model.Project;
import com.zenbefen.android.model.UserProfile;
import com.zenbefen.android.model.widget.interfaces.devicetiles.DeviceTiles;
import com.zenbefen.android.model.widget.interfaces.devicetiles.Tile;
import com.zenbefen.android.model.widget.interfaces.devicetiles.TileTemplate;
import com.zenbefen.android.permissions.PermissionHelper;
import com.zenbefen.android.provisioning.utils.model.BoardInfo;
import com.zenbefen.android.setup.fragment.steps.SetupStepListener;
import com.zenbefen.android.setup.fragment.wifi.WifiStateDialog;
import com.zenbefen.android.setup.fragment.wifi.WifiStateListener;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseProvisioningActivity extends BaseHardwareConfigurationActivity implements SetupStepListener, WifiStateListener {

    /**
     * Name of the current step; written to the bundle under "step" and read back in `onCreate`,
     * falling back to `getInitialStep()` when absent.
     */
    protected String step;
    /**
     * Not assigned in this class; `ProvisioningActivity` stores the last id passed to
     * `onStepChanged` here.
     */
    protected int stage;

    /**
     * Created in `onCreate` and used only for the WiFi poll, carried by messages with `what ==
     * 100`.
     */
    private Handler handler;
    /**
     * Non-null while this activity holds a shown WiFi-off dialog; set back to null on dismissal
     * and in `onDestroy`.
     */
    private WifiStateDialog wifiStateDialog;

    /**
     * While this equals the default, `resolveAuthType` treats it as unchosen and tries to derive
     * one from the board's vendor.
     */
    protected AuthTypes.Type authType = AuthTypes.getDefault();
    /**
     * Kept in the bundle under "isCredentialsSaveEnabled" so a recreated activity still knows
     * whether to store the network.
     */
    protected boolean credentialsSaveEnabled = false;

    protected abstract String getInitialStep();

    protected abstract boolean isWifiSetupRequired();

    /**
     * `code` is the step id given to `onStepChanged`; `buttonVisible` controls whether the error
     * view offers its button.
     */
    protected abstract void showStatusMessage(int code, int titleRes, int messageRes, boolean buttonVisible);

    /**
     * With no WifiManager, this drops the dialog and stops polling. With WiFi off, it shows the
     * dialog once and schedules message 100 in 1000 ms. With WiFi on it drops the dialog, since
     * the handler's poll stops while paused.
     */
    private void updateWifiState() {
        // Without a `WifiManager` the WiFi state can't be read, so the dialog is removed and any
        // pending poll is cancelled.
        WifiManager wifiManager = getProvisioner().getWifiManager();
        if (wifiManager == null) {
            if (wifiStateDialog != null) {
                wifiStateDialog.dismissAllowingStateLoss();
                wifiStateDialog = null;
            }
            handler.removeMessages(100);
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            // Repeated broadcasts while WiFi stays off reuse the existing dialog rather than
            // stacking a new one.
            if (wifiStateDialog == null) {
                wifiStateDialog = new WifiStateDialog();
                wifiStateDialog.show(getSupportFragmentManager(), "WiFiState");
            }
            if (wifiStateDialog != null) {
                // Starts the poll; the handler keeps re-posting message 100 every second until
                // WiFi comes on.
                handler.sendEmptyMessageDelayed(100, 1000);
            }
        } else if (wifiStateDialog != null) {
            wifiStateDialog.dismissAllowingStateLoss();
            wifiStateDialog = null;
        }
    }

    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
        super.configureIntentFilter(intentFilter);
        // Without this action `handleBroadcast` would never see WiFi on/off changes.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    @Override
    public void onRefresh() {
        startScan();
    }

    @Override
    public void resetSetup() {
        // Clears provisioner state before the first step is shown again, so the restarted flow
        // carries no data from the previous attempt.
        getProvisioner().reset(true);
        startInitialStep();
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            updateWifiState();
        } else {
            super.handleBroadcast(intent);
        }
    }

    /**
     * Returns 0 to accept the board; otherwise a code: 1 wrong vendor, 3 no template id, 4
     * template mismatch, 5 project, tiles or template not usable, 6 no matching device, 7 board
     * doesn't match the chosen device. Tiles mode returns before the device checks below are
     * reached.
     */
    @Override
    protected int checkBoardInfo(BoardInfo boardInfo) {
        //check board vendor
        if (getResources().getBoolean(R.bool.check_board_vendor)) {
            // A null vendor from the board also fails this comparison and yields 1.
            if (!getString(R.string.required_board_vendor).equalsIgnoreCase(boardInfo.getVendor())) {
                return 1;
            }
        }

        //checking device template in device tiles mode
        if (isDeviceTilesMode()) {
            String templateId = boardInfo.getTemplateId();
            if (TextUtils.isEmpty(templateId)) {
                //unknown template
                return 3;
            }

            Project project = UserProfile.INSTANCE.getProjectById(getProjectId());
            if (project == null) {
                //unknown project
                return 5;
            }

            DeviceTiles deviceTiles = project.getDeviceTiles();
            if (deviceTiles == null) {
                return 5;
            }

            // A device already placed on a tile must carry that tile's template; a device not yet
            // on a tile only needs a template known to the project.
            int deviceId = getDeviceId();
            if (deviceTiles.isDeviceConnected(deviceId)) {
                Tile tile = deviceTiles.getTileByDeviceId(deviceId);
                if (tile == null) {
                    return 5;
                }

                TileTemplate tileTemplate = deviceTiles.getTemplateById(tile.getTemplateId());
                if (tileTemplate == null) {
                    return 5;
                }

                // -1 means no particular tile template was requested. Example: board template "A",
                // tile template "B": with -1 the result is 4, with a requested id it is 5.
                if (getTileTemplateId() != -1) {
                    if (!TextUtils.equals(boardInfo.getTemplateId(), tileTemplate.getTemplateId())) {
                        return 5;
                    }
                    if (tileTemplate.getId() != getTileTemplateId()) {
                        return 5;
                    }
                } else {
                    if (!TextUtils.equals(boardInfo.getTemplateId(), tileTemplate.getTemplateId())) {
                        return 4;
                    }
                }

                return 0;
            } else {
                TileTemplate tileTemplate = deviceTiles.getTemplateByID(boardInfo.getTemplateId());
                if (tileTemplate == null) {
                    return 5;
                }
            }

            // Reached only for a device not on a tile whose board template exists in the project.
            return 0;
        }

        int deviceId = getDeviceId();

        //checking real hardware vendor and selected
        if ("com.zenbefen.android.provisioning.ACTION_DEVICE_SELECT".equals(getIntent().getAction())) {
            //checking tile template if has
            Project project = UserProfile.INSTANCE.getProjectById(getProjectId());
            if (project == null) {
                // Unlike tiles mode, an unknown project is accepted here.
                return 0;
            }

            String templateId = boardInfo.getTemplateId();
            // A board with a template id known to the project switches the activity into device
            // tiles mode; an unknown id fails with 5. With no tiles in the project, device
            // matching below still runs.
            if (!TextUtils.isEmpty(templateId)) {
                DeviceTiles deviceTiles = project.getDeviceTiles();
                if (deviceTiles != null) {
                    TileTemplate tileTemplate = deviceTiles.getTemplateByID(templateId);
                    if (tileTemplate != null) {
                        this.setUseDeviceTiles(true);

                        return 0;
                    }

                    log.debug("checkBoardInfo: no tiles template {}", templateId);
                    return 5;
                }
            }

            String boardName = boardInfo.getBoard();
            ArrayList<Device> devices = project.getDevices();

            // falls back to the first device when no device matches the board
            Device selectedDevice = null;

            if (devices.size() > 0) {
                selectedDevice = devices.get(0);
            }

            // Matches on the device vendor when it has one, otherwise on its name, ignoring case;
            // containment in the board name is enough. Example: board "abc-board-v2" and vendor
            // "ABC" match, and the first match in list order wins.
            for (Device device : devices) {
                String deviceVendor = device.getVendor();
                if (TextUtils.isEmpty(deviceVendor)) {
                    String deviceName = device.getName();
                    if (StringUtils.equalsIgnoreCase(boardName, deviceName)
                            || StringUtils.containsIgnoreCase(boardName, deviceName)) {
                        selectedDevice = device;
                        break;
                    }
                } else if (StringUtils.equalsIgnoreCase(boardName, deviceVendor)
                        || StringUtils.containsIgnoreCase(boardName, deviceVendor)) {
                    selectedDevice = device;
                    break;
                }
            }

            // Only reachable when the project has no devices, since the first device is otherwise
            // taken as a default.
            if (selectedDevice == null) {
                return 6;
            }

            // Both the activity and the provisioner get the picked device, so later steps work on
            // it.
            this.setDeviceId(selectedDevice.getId());
            this.setDeviceToken(selectedDevice.getToken());
            this.getProvisioner().setDevice(getProjectId(), selectedDevice.getId(), selectedDevice.getConnectTime());
        } else if (getResources().getBoolean(R.bool.check_device_board)) {
            Project project = UserProfile.INSTANCE.getProjectById(getProjectId());
            if (project == null) {
                return 0;
            }

            // The device chosen before provisioning must belong to the project before its board
            // can be compared.
            if (!project.containsDevice(deviceId)) {
                return 6;
            }

            String boardName = boardInfo.getBoard();
            Device device = project.getDevice(deviceId);
            String deviceVendor = device.getVendor();
            // Same vendor-or-name rule as the device-select loop above, here failing with 7
            // instead of choosing another device.
            if (TextUtils.isEmpty(deviceVendor)) {
                String deviceName = device.getName();
                if (!(StringUtils.equalsIgnoreCase(boardName, deviceName)
                        || StringUtils.containsIgnoreCase(boardName, deviceName))) {

                    return 7;
                }
            } else if (!(StringUtils.equalsIgnoreCase(boardName, deviceVendor)
                    || StringUtils.containsIgnoreCase(boardName, deviceVendor))) {

                return 7;
            }
        }

        return 0;
    }

    @Override
    public void onRetry() {
        super.retry();
    }

    @Override
    public void onLocationRationale() {
        PermissionHelper.showRationale("rationale_provisioning_location", this);
    }

    protected void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops one entry at a time and synchronously, so a transaction committed right after
        // starts from an empty back stack.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored before `super.onCreate` runs, so the step and flag are already set for whatever
        // the superclass starts there.
        if (savedInstanceState != null) {
            this.step = savedInstanceState.getString("step", getInitialStep());
            this.credentialsSaveEnabled = savedInstanceState.getBoolean("isCredentialsSaveEnabled", false);
        }

        super.onCreate(savedInstanceState);

        // polls every second while WiFi is off and dismisses the dialog once it is on
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Other message codes return false and fall through to the handler's default
                // handling.
                if (msg.what == 100) {
                    WifiManager wifiManager = getProvisioner().getWifiManager();
                    // If the `WifiManager` has gone away, the message is dropped without
                    // re-posting, which ends the poll.
                    if (wifiManager != null) {
                        if (wifiManager.isWifiEnabled()) {
                            if (wifiStateDialog != null) {
                                wifiStateDialog.dismissAllowingStateLoss();
                                wifiStateDialog = null;
                            }
                            handler.removeMessages(100);
                        } else {
                            handler.sendEmptyMessageDelayed(100, 1000);
                        }
                    }

                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The help item exists only when this flag is on; `onOptionsItemSelected` and subclasses
        // find it by `R.id.action_help`.
        if (getResources().getBoolean(R.bool.show_help_menu)) {
            getMenuInflater().inflate(R.menu.provisioning, menu);
        }
        return true;
    }

    /**
     * An auth type set to a non-default value is returned unchanged. With the default and a known
     * board name, the first vendor, in array order, found case-sensitively inside the board name
     * picks the type through `findAuthTypeByName`; with no match the default is returned.
     */
    protected AuthTypes.Type resolveAuthType() {
        String boardName = getBoardName();
        if (boardName != null) {
            if (authType == AuthTypes.getDefault()) {
                String[] vendors = getVendors();
                AuthTypes.Type authTypeResolved = authType;
                if (vendors != null) {
                    for (String vendor : vendors) {
                        if (boardName.contains(vendor)) {
                            authTypeResolved = findAuthTypeByName(vendor);
                            break;
                        }
                    }
                }
                return authTypeResolved;
            }
        }
        return authType;
    }

    protected String buildTitle() {
        String hardwareName = getString(R.string.hardware_name);
        // An empty hardware name uses the title without a formatting argument.
        if (TextUtils.isEmpty(hardwareName)) {
            return getString(R.string.hardware_select_title);
        }

        return getString(R.string.hardware_select_title, hardwareName);
    }

    protected String getSubtitle() {
        return getString(R.string.hardware_select_subtitle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropped after destruction so a stale dialog reference can't be dismissed or reused.
        this.wifiStateDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            openHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the type mapped to the first key containing `nameOfVendor`. The iteration order of a
     * `HashMap` is unspecified, so when several keys contain the name, which of them wins isn't
     * fixed. With no map or no matching key the default is returned.
     */
    protected AuthTypes.Type findAuthTypeByName(String nameOfVendor) {
        HashMap<String, String> authTypesMap = getVendorAuthTypes();
        if (authTypesMap != null) {
            for (String key : authTypesMap.keySet()) {
                if (key.contains(nameOfVendor)) {
                    String value = authTypesMap.get(key);
                    return AuthTypes.Type.fromString(value);
                }
            }
        }

        return AuthTypes.getDefault();
    }

    protected void openHelp() {
        String helpUrl = getString(R.string.help_link);
        // A mailto link goes to a mail app with a preset subject, or shows an error dialog when no
        // app can handle it; any other link opens in the in-app web view.
        if (helpUrl.startsWith("mailto")) {
            //handling mailto
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(helpUrl));

            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_subject));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showMessageDialog(getString(R.string.error_no_mail_app));
            }
        } else {
            WebViewActivity.start(this, helpUrl, getThemeName());
            // Applied right after starting the web view so that its opening uses the help
            // animations.
            overridePendingTransition(R.anim.help_enter, R.anim.help_exit);
        }
    }

    protected void showMessageDialog(String msg) {
        MessageDialogFragment.newInstance(msg).show(getSupportFragmentManager(), "Message");
    }

    @Override
    public void close() {
        exitSetup(true);
    }

    @Override
    public void onFinish() {
        finishSetup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the WiFi poll while in the background; `onResumeFragments` starts it again if WiFi
        // is still off.
        handler.removeMessages(100);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs on every resume, so the dialog and poll reflect WiFi changes made while the
        // activity was away.
        this.updateWifiState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in `onCreate`.
        outState.putString("step", step);
        outState.putBoolean("isCredentialsSaveEnabled", credentialsSaveEnabled);
    }

    @Override
    public void onCancel() {
        exitSetup(false);
    }

    @Override
    protected void setupToolbar() {
        setContentView(R.layout.activity_provisioning);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Provisioner state 10 leaves with the same `true` flag that `close()` uses; any
                // other state leaves as `onCancel()` does.
                if (getProvisioner().getState() == 10) {
                    exitSetup(true);
                } else {
                    exitSetup(false);
                }
            }
        });

        NetworkStorage networkStorage = getZenbefenApp().networkStorage;
        // Only a `ProvisioningNetworkStorage` has a provisioning mode; other storage types are
        // left as they are.
        if (networkStorage instanceof ProvisioningNetworkStorage) {
            ((ProvisioningNetworkStorage) networkStorage).setProvisioningMode(true);
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onStepChanged(int stepId) {
        // Only ids 1 and 2 let `isWifiSetupRequired()` decide the button; every other listed id
        // hides it. An unlisted id shows nothing, but the menu is still refreshed.
        switch (stepId) {
            case 1: {
                showStatusMessage(stepId, R.string.error_wrong_board_title, R.string.error_wrong_board_message, isWifiSetupRequired());
                break;
            }
            case 2: {
                showStatusMessage(stepId, R.string.error_template_title, R.string.error_template_message, isWifiSetupRequired());
                break;
            }
            case 3: {
                showStatusMessage(stepId, R.string.error_not_configured_title, R.string.error_setup_message, false);
                break;
            }
            case 4: {
                showStatusMessage(stepId, R.string.error_wrong_board_title, R.string.error_wrong_board_message, false);
                break;
            }
            case 5:
            case 8: {
                showStatusMessage(stepId, R.string.error_template_title, R.string.error_template_message, false);
                break;
            }
            case 6: {
                showStatusMessage(stepId, R.string.error_not_configured_title, R.string.error_setup_message, false);
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12: {
                showStatusMessage(stepId, R.string.error_connection_title, R.string.error_setup_message, false);
                break;
            }
            case 13: {
                showStatusMessage(stepId, R.string.error_title, R.string.error_message, false);
                break;
            }
            case 14: {
                showStatusMessage(stepId, R.string.error_title, R.string.error_message, false);
                break;
            }
        }

        // Lets subclasses re-evaluate menu items, such as help visibility, for the new state.
        invalidateOptionsMenu();
    }

    @Override
    public void onNetworkSelected(String network) {
        // The network name is not used; the connection goes through `connectToNetwork()`.
        connectToNetwork();
    }

    @Override
    protected void applyCredentials(String ssid, String password) {
        getProvisioner().setCredentials(ssid, password);
    }

}
