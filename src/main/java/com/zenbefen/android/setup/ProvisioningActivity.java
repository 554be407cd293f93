/*
 * Runs WiFi provisioning as a sequence of named steps, each shown by a fragment in
 * `R.id.container` under a fixed tag that later calls use to find and update it. `showStep`
 * records the step, sets the title and adds or updates the fragment. Provisioner events in
 * `onSetupEvent` and back presses in `onBackPressed` are both translated into steps, and error ids
 * from `onStepChanged` are stored in `stage` before an error screen is shown. `checkSetupState`
 * then offers manual connect or assign screens based on `stage` or the current step, and asks for
 * location permission on some platform levels. Credentials entered on the network screen are
 * written into the server config before hardware selection and are stored only once the success
 * step is reached.
 */
package com.zenbefen.android.setup;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.zenbefen.android.AuthTypes;
import com.zenbefen.android.provisioning.utils.ProvisioningPermissions;
import com.zenbefen.android.provisioning.utils.model.ServerConfig;
import com.zenbefen.android.setup.fragment.info.InfoFragment;
import com.zenbefen.android.setup.fragment.steps.ErrorFragment;
import com.zenbefen.android.setup.fragment.steps.HardwareConfigurationFragment;
import com.zenbefen.android.setup.fragment.steps.HardwareConnectionFragment;
import com.zenbefen.android.setup.fragment.steps.HardwareReconnectFragment;
import com.zenbefen.android.setup.fragment.steps.HardwareSelectFragment;
import com.zenbefen.android.setup.fragment.steps.ManualConnectFragment;
import com.zenbefen.android.setup.fragment.steps.NetworkSelectFragment;
import com.zenbefen.android.setup.fragment.steps.PermissionsFragment;
import com.zenbefen.android.setup.fragment.steps.SuccessFragment;

public class ProvisioningActivity extends BaseProvisioningActivity {

    @SuppressLint("SwitchIntDef")
    @Override
    public void onSetupEvent(int state) {
        super.onSetupEvent(state);
        switch (state) {
            case 1: {
                showStep("hardware_connect");
                break;
            }
            case 2: {
                // Same tag that `showStep("hardware_connect")` uses, so a fragment added there is
                // updated instead of being added a second time.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("HardwareConnection");
                if (fragment instanceof HardwareConnectionFragment) {
                    ((HardwareConnectionFragment) fragment).setMode(1);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    fragment = HardwareConnectionFragment.newInstance(resolveAuthType(), 1);
                    transaction.add(R.id.container, fragment, "HardwareConnection");
                    transaction.commit();
                }
                break;
            }
            case 4: {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("HardwareConnection");
                if (fragment instanceof HardwareConnectionFragment) {
                    ((HardwareConnectionFragment) fragment).setMode(2);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    fragment = HardwareConnectionFragment.newInstance(resolveAuthType(), 2);
                    transaction.add(R.id.container, fragment, "HardwareConnection");
                    transaction.commit();
                }
                break;
            }
            case 5: {
                showStep("hardware_config");
                // The config step is shown first and then the server config, holding the SSID and
                // password set in `onCredentialsEntered`, is sent to the device.
                getProvisioner().applyServerConfig(getServerConfig());
                break;
            }
            case 6: {
                showStep("hardware_config");
                break;
            }
            case 7:
            case 8: {
                showStep("network_connect");
                break;
            }
            case 9: {
                showStep("hardware_wait");
                break;
            }
            case 10: {
                showStep("success");
                break;
            }
        }
    }

    @Override
    protected Fragment createHardwareFragment() {
        // The hardware info screen receives the vendor list and vendor-to-auth map that
        // `resolveAuthType` also relies on.
        return InfoFragment.newHardwareInstance("hardware", getString(R.string.info_hardware_title), getVendors(), getVendorAuthTypes());
    }

    @Override
    protected Fragment createNetworkFragment() {
        Resources resources = getResources();
        // The suggestion list is passed only when this flag is on.
        if (resources.getBoolean(R.bool.network_suggestions_enabled)) {
            return InfoFragment.newNetworkInstance("network", getString(R.string.info_network_title), getString(R.string.info_network_message), resources.getStringArray(R.array.network_suggestions));
        } else {
            return InfoFragment.newNetworkInstance("network", getString(R.string.info_network_title), getString(R.string.info_network_message));
        }
    }

    @Override
    public void checkSetupState() {
        // `stage` holds the last id from `onStepChanged`: 1 (wrong board) leads to the manual
        // connect screen and 2 (template error) to the manual assign screen.
        if (stage == 1) {
            String token = getProvisioner().getToken();
            // With no token yet, the default token from resources is stored and shown with the
            // "new" message text; an existing token is shown with the normal text.
            if (token == null) {
                token = getString(R.string.manual_default_token);
                getProvisioner().setToken(token);
                showManualConnect(R.string.title_manual_connect, getString(R.string.manual_connect_subtitle),
                        getString(R.string.manual_connect_new_message, token, getString(R.string.help_subject)),
                        AuthTypes.Type.fromString(getString(R.string.manual_connect_auth)));
            } else {
                getProvisioner().setStage(1);
                showManualConnect(R.string.title_manual_connect, getString(R.string.manual_connect_subtitle),
                        getString(R.string.manual_connect_message, token, getString(R.string.help_subject)),
                        AuthTypes.Type.fromString(getString(R.string.manual_connect_auth)));
            }
        } else if (stage == 2) {
            getProvisioner().setStage(2);
            showManualConnect(R.string.title_manual_assign, getString(R.string.manual_assign_subtitle),
                    getString(R.string.manual_assign_message),
                    AuthTypes.Type.fromString(getString(R.string.manual_assign_auth)));
        } else if ("hardware_select".equals(step) || "hardware_reconnect".equals(step)) {
            getProvisioner().setStage(1);

            String token = getProvisioner().getToken();
            if (token == null) {
                token = getString(R.string.manual_default_token);
                getProvisioner().setToken(token);
                showManualConnect(R.string.title_manual_connect, getString(R.string.manual_connect_subtitle),
                        getString(R.string.manual_connect_new_message, token, getString(R.string.help_subject)),
                        AuthTypes.Type.fromString(getString(R.string.manual_connect_auth)));
            } else {
                getProvisioner().setStage(1);
                showManualConnect(R.string.title_manual_connect, getString(R.string.manual_connect_subtitle),
                        getString(R.string.manual_connect_message, token, getString(R.string.help_subject)),
                        AuthTypes.Type.fromString(getString(R.string.manual_connect_auth)));
            }
        }

        // Asks for location on API 23 to 25 and on 28 and above, skipping 26 and 27, and only when
        // it isn't already granted.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
                && !isLocationGranted()) {
            requestLocationPermission();
        }
    }

    @Override
    public void handleHardwareBack() {
        // `step` must be non-null here, since a switch on a null String throws
        // NullPointerException. Steps other than the three listed leave the setup.
        switch (step) {
            case "hardware_reconnect":
            case "hardware_config":
            case "hardware_connect": {
                // The provisioner is reset before hardware select is shown again, so the next
                // board starts from a clean state.
                getProvisioner().reset(true);
                showStep("hardware_select");
                break;
            }
            default: {
                exitSetup(false);
            }
        }
    }

    @Override
    protected void startInitialStep() {
        showStep(getInitialStep());
    }

    @Override
    public void onStepChanged(int stepId) {
        // Set before the superclass call so `stage` is current while the error screen is built and
        // when `checkSetupState` runs later.
        stage = stepId;
        super.onStepChanged(stepId);
    }

    @Override
    public void onStatusChanged(String status) {
    }

    @Override
    protected String getInitialStep() {
        // Without provisioning permissions the flow starts on the permissions screen instead of
        // network selection.
        return ProvisioningPermissions.hasPermissions(this) ? "network_select" : "welcome_permissions";
    }

    @Override
    protected void showStatusMessage(int code, int titleRes, int messageRes, boolean buttonVisible) {
        // `code` is ignored; each status message becomes the error step.
        showErrorStep(getString(titleRes), getString(messageRes), buttonVisible);
    }

    /**
     * Returns null for "error" and for unknown names, so callers must not add the result for
     * those. "network_connect" and "hardware_wait" build the configuration fragment in modes 1 and
     * 2, and "hardware_config" builds it without a mode.
     */
    protected Fragment createStepFragment(String step) {
        Fragment fragment = null;
        switch (step) {
            case "welcome_permissions": {
                fragment = new PermissionsFragment();
                break;
            }
            case "network_select": {
                fragment = NetworkSelectFragment.newInstance(getZenbefenApp().networkStorage.getNetworks(), null, getNetworkHint());
                break;
            }
            case "hardware_select": {
                fragment = HardwareSelectFragment.newInstance(buildTitle(), getSubtitle(), isWifiSetupRequired());
                break;
            }
            case "hardware_connect": {
                fragment = HardwareConnectionFragment.newInstance(resolveAuthType());
                break;
            }
            case "hardware_reconnect": {
                // The reconnect screen gets the token and connection info that the provisioner
                // holds at this moment.
                fragment = HardwareReconnectFragment.newInstance(getProvisioner().getToken(), getProvisioner().getConnectionInfo());
                break;
            }
            case "hardware_config": {
                fragment = HardwareConfigurationFragment.newInstance(resolveAuthType());
                break;
            }
            case "network_connect": {
                fragment = HardwareConfigurationFragment.newInstance(resolveAuthType(), 1);
                break;
            }
            case "hardware_wait": {
                fragment = HardwareConfigurationFragment.newInstance(resolveAuthType(), 2);
                break;
            }
            case "success": {
                fragment = SuccessFragment.newInstance(getProjectId(), getDeviceId(), isNewDevice(), isDeviceTilesMode(), resolveAuthType());
                break;
            }
            case "error": {
                break;
            }
        }

        return fragment;
    }

    @Override
    public void onWifiSelected() {
        showStep("network_select");
    }

    protected void showErrorStep(String title, String subtitle, boolean buttonVisible) {
        // Sets the step directly rather than through `showStep`, so the provisioner reset done by
        // `showStep("error")` isn't run here.
        step = "error";

        // Emptying the back stack first means back navigation can't return to a step behind the
        // error screen.
        clearBackStack();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = ErrorFragment.newInstance(title, subtitle, resolveAuthType(), buttonVisible);
        transaction.add(R.id.container, fragment, "DefaultError");
        transaction.commit();
    }

    private void showManualConnect(int titleRes, String subtitle, String description,
                                   AuthTypes.Type authType) {
        // "manual_setup" has no case in `onBackPressed`, so back from here falls to
        // `resetSetup()`.
        this.step = "manual_setup";

        setTitle(titleRes);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = ManualConnectFragment.newInstance(subtitle, description, authType);
        transaction.add(R.id.container, fragment, "ManualConnect");
        transaction.commit();

        invalidateOptionsMenu();
    }

    /**
     * Records the step before anything else, because `createStepFragment`, the menu and back
     * handling all read it. Only hardware select, network select and reconnect go onto the back
     * stack, and only reconnect replaces the container's fragments instead of adding on top of
     * them.
     */
    private void showStep(String step) {
        this.step = step;
        switch (step) {
            case "success": {
                setTitle(R.string.title_configuring);

                clearBackStack();
                // Passes whether the activity is currently resumed, which decides the argument
                // `reset` receives.
                getProvisioner().reset(getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
                // Saves the credentials at most once per entry: the flag is cleared right after,
                // so a repeated success step won't save again.
                if (credentialsSaveEnabled) {
                    saveCredentials();
                    credentialsSaveEnabled = false;
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                transaction.add(R.id.container, fragment, "Success");
                transaction.commit();

                break;
            }
            case "error": {
                setTitle(R.string.title_error);
                // Only resets here; the error fragment itself is added by `showErrorStep`.
                getProvisioner().reset(getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
                break;
            }
            case "hardware_select": {
                setTitle(R.string.title_hardware_select);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                transaction.add(R.id.container, fragment, "HardwareSelect");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            }
            case "network_select": {
                setTitle(R.string.title_network_select);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                transaction.add(R.id.container, fragment, "NetworkSelect");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            }
            case "welcome_permissions": {
                setTitle(R.string.title_permissions);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                transaction.add(R.id.container, fragment, "Permissions");
                transaction.commit();
                break;
            }
            case "network_connect": {
                setTitle(R.string.title_configuring);

                // A configuration fragment that is already shown is switched to mode 1 rather than
                // replaced, so its screen stays in place.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("HardwareConfiguration");
                if (fragment instanceof HardwareConfigurationFragment) {
                    ((HardwareConfigurationFragment) fragment).setMode(1);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    fragment = createStepFragment(step);
                    transaction.add(R.id.container, fragment, "HardwareConfiguration");
                    transaction.commit();
                }
                break;
            }
            case "hardware_config": {
                setTitle(R.string.title_configuring);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                transaction.add(R.id.container, fragment, "HardwareConfiguration");
                transaction.commit();
                break;
            }
            case "hardware_wait": {
                setTitle(R.string.title_configuring);

                Fragment fragment = getSupportFragmentManager().findFragmentByTag("HardwareConfiguration");
                if (fragment instanceof HardwareConfigurationFragment) {
                    ((HardwareConfigurationFragment) fragment).setMode(2);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    fragment = createStepFragment(step);
                    transaction.add(R.id.container, fragment, "HardwareConfiguration");
                    transaction.commit();
                }
                break;
            }
            case "hardware_connect": {
                setTitle(R.string.title_hardware_connect);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                transaction.add(R.id.container, fragment, "HardwareConnection");
                transaction.commit();
                break;
            }
            case "hardware_reconnect": {
                setTitle(R.string.title_hardware_reconnect);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = createStepFragment(step);
                // Replace removes the current fragments, and the back stack entry lets popping
                // bring them back.
                transaction.replace(R.id.container, fragment, "HardwareReconnect");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

        // Refreshes the menu so `onPrepareOptionsMenu` can match help visibility to the new step.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Maps the step to an action without calling `super.onBackPressed()`, so the back key
        // never pops the fragment stack by itself. Success exits with `true`, while permissions,
        // network select and error exit with `false`. Hardware select returns to network select,
        // and reconnect or any other step restarts the setup. Example: "hardware_config" leaves
        // `navigateTo` at -1, so `resetSetup()` runs.
        int navigateTo = -1;

        switch (step) {
            case "welcome_permissions":
                navigateTo = 1;
                break;
            case "network_select":
                navigateTo = 2;
                break;
            case "hardware_select":
                navigateTo = 4;
                break;
            case "hardware_reconnect":
                navigateTo = 5;
                break;
            case "success":
                navigateTo = 0;
                break;
            case "error":
                navigateTo = 3;
                break;
        }

        switch (navigateTo) {
            case 0: {
                exitSetup(true);
                break;
            }
            case 1:
            case 2:
            case 3: {
                exitSetup(false);
                break;
            }
            case 4: {
                showStep("network_select");
                break;
            }
            default: {
                resetSetup();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar may be absent, so styling is skipped in that case.
        if (toolbar != null) {
            toolbar.applyStyle();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_help);
        if (menuItem != null) {
            // Help is offered only on the error, hardware select and reconnect steps.
            menuItem.setVisible("error".equals(step)
                    || "hardware_select".equals(step)
                    || "hardware_reconnect".equals(step));
        }
        return true;
    }

    @Override
    public void onCredentialsEntered(String ssid, String password, boolean saveNetwork) {
        // saveNetwork decides whether the credentials are saved on success. When it
        // is false, any stored entry for this SSID is removed.
        rememberCredentials(ssid, password);

        credentialsSaveEnabled = saveNetwork;
        if (!saveNetwork) {
            getZenbefenApp().networkStorage.remove(ssid);
        }

        // Sets SSID and password on the object `getServerConfig()` returns; setup event 5 later
        // passes `getServerConfig()` to `applyServerConfig`.
        ServerConfig serverConfig = getServerConfig();
        serverConfig.SSID = ssid;
        serverConfig.password = password;

        showStep("hardware_select");
    }

    @Override
    protected void updateNetworkList(String ssid, boolean reload) {
        // A null SSID is ignored, and the list is updated only while a network select fragment is
        // present.
        if (ssid == null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("NetworkSelect");
        if (fragment instanceof NetworkSelectFragment) {
            ((NetworkSelectFragment) fragment).updateNetwork(ssid, reload);
        }
    }

    @Override
    protected void onWifiStateChanged() {
        // WiFi changes are passed on only during hardware and network selection; other steps
        // ignore them.
        if ("hardware_select".equals(step) || "network_select".equals(step)) {
            super.onWifiStateChanged();
        }
    }

    @Override
    protected boolean isWifiSetupRequired() {
        // Always true, so error ids 1 and 2 show the error screen's button.
        return true;
    }

    @Override
    protected void onResumeStep() {
        super.onResumeStep();

        // On return the permissions step moves on to network selection, hardware select starts a
        // new scan, and network select reconnects. Other steps are left as they were.
        switch (step) {
            case "welcome_permissions": {
                showStep("network_select");
                break;
            }
            case "hardware_select": {
                onRefresh();
                break;
            }
            case "network_select": {
                onNetworkSelected(getProvisioner().getNetworkName());
                break;
            }
        }
    }

}
