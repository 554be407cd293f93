/*
 * The callbacks the step fragments invoke on their host activity, which each step reaches by
 * casting requireActivity in getListener.
 */
package com.zenbefen.android.setup.fragment.steps;

/**
 * What the setup steps ask of their activity.
 */
public interface SetupStepListener {

    void onRefresh();

    void onNetworkSelected(String network);

    void onCredentialsEntered(String ssid, String password, boolean saveNetwork);

    void checkSetupState();

    void handleHardwareBack();

    void resetSetup();

    void onRetry();

    void onLocationRationale();

    void onFinish();

    void close();

    void onCancel();

    /**
     * The steps pass "hardware" or "network" as the topic.
     */
    void showInfo(String info);
}
