/*
 * Sets up a board by making HTTP GET calls to the gateway of the WiFi the phone is on. connect
 * reads the board, the activity then calls accept, and applyServerConfig sends the config and
 * polls until the board and then the phone are on the home WiFi. All network work runs in order on
 * one worker thread, and every result is posted to the main thread as a state or a failure code. A
 * generation counter ties each result to the run that made it, so reset or a new connect silences
 * older runs.
 */
package com.zenbefen.android.provisioning;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.zenbefen.android.provisioning.utils.model.BoardInfo;
import com.zenbefen.android.provisioning.utils.model.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks to a board over its own WiFi: reads what it is, gives it the home WiFi, the device token
 * and the server, then waits for the board and the phone to be back on the home WiFi.
 * <p>
 * States sent to {@link Listener#onSetupEvent}: 1 connecting, 2 board answered, 3 board info read,
 * 4 board accepted, 5 ready for the server config, 7 config stored, 8 board joined the WiFi,
 * 9 waiting for the phone, 10 done. Failures sent to {@link Listener#onStepChanged}: 9 board
 * unreachable or unreadable, 11 config refused, 12 board did not join the WiFi, 13 phone did not
 * come back to the home WiFi.
 */
public class Provisioner {

    /**
     * The listener is always called on the main thread, through post.
     */
    public interface Listener {
        void onSetupEvent(int state);

        void onStepChanged(int stepId);

        void onStatusChanged(String status);
    }

    /**
     * With a one-second pause between polls, the board gets about 30 seconds to join and the phone
     * about 60 seconds to return. Each failed HTTP call can add up to its timeouts on top of that.
     */
    private static final int STATUS_POLLS = 30;
    private static final int NETWORK_POLLS = 60;
    private static final long POLL_INTERVAL_MS = 1000;
    /**
     * The text Android reports when it does not give out the SSID; it is treated as unknown.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs connect and applyServerConfig one after the other in call order. As a
     * daemon thread it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "provisioner");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bumped by reset and connect: work started under an older value stops and reports nothing.
     */
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * Written only on the main thread, inside event, so readers on the main thread see the latest
     * state.
     */
    private int state;
    private int stage;
    private String token;
    private String ssid;
    private String password;
    private int projectId;
    private int deviceId;
    private long connectTime;
    /**
     * Volatile because the worker writes it and the main thread reads it.
     */
    private volatile BoardInfo boardInfo;

    public Provisioner(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public int getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * The home WiFi that the board is to join.
     */
    public void setCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public void setDevice(int projectId, int deviceId, long connectTime) {
        this.projectId = projectId;
        this.deviceId = deviceId;
        this.connectTime = connectTime;
    }

    public WifiInfo getConnectionInfo() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * The SSID of the WiFi the phone is on, without quotes; null when unknown.
     */
    public String getNetworkName() {
        WifiInfo info = getConnectionInfo();
        String name = info == null ? null : info.getSSID();
        if (name == null || UNKNOWN_SSID.equals(name)) {
            return null;
        }
        // Android wraps readable SSIDs in double quotes. For example, "\"Home\"" becomes Home, and
        // a name without quotes is returned as it is.
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    public BoardInfo getBoardInfo() {
        return boardInfo;
    }

    public void connect() {
        // Bumping the generation first silences any earlier run, so only this read can report.
        int run = generation.incrementAndGet();
        worker.execute(() -> {
            event(run, 1);
            try {
                String answer = get("/board");
                event(run, 2);
                JSONObject json = new JSONObject(answer);
                // optString with a null fallback gives null for missing keys instead of throwing.
                boardInfo = new BoardInfo(json.optString("board", null), json.optString("vendor", null),
                        json.optString("templateId", null));
                event(run, 3);
            } catch (IOException | JSONException e) {
                // An unreachable board and an unreadable answer both lead to failure 9.
                failure(run, 9);
            }
        });
    }

    /**
     * No network call here. States 4 and 5 are queued under the current generation, and they are
     * dropped if reset runs before they reach the main thread.
     */
    public void accept() {
        int run = generation.get();
        event(run, 4);
        event(run, 5);
    }

    public void applyServerConfig(ServerConfig config) {
        int run = generation.get();
        // Built on the caller's thread, so the token and config are taken at call time. encode
        // turns nulls into empty strings, and the port goes in as a plain number.
        String query = "/config?ssid=" + encode(config.SSID) + "&password=" + encode(config.password)
                + "&token=" + encode(token) + "&host=" + encode(config.host) + "&port=" + config.port;
        // The phone check later compares against the SSID given to setCredentials, not
        // config.SSID.
        String homeSsid = ssid;
        worker.execute(() -> {
            try {
                get(query);
            } catch (IOException e) {
                failure(run, 11);
                return;
            }
            event(run, 7);

            boolean joined = false;
            // The first poll runs at once and each later one waits a poll interval first. If pause
            // reports a stopped run, the loop returns with no report.
            for (int poll = 0; poll < STATUS_POLLS && !joined; poll++) {
                if (poll > 0 && !pause(run)) {
                    return;
                }
                try {
                    String status = get("/status");
                    // Each status body that arrives is passed to the listener as it is, including
                    // the last one, whose connected flag is true.
                    post(run, () -> listener.onStatusChanged(status));
                    // optBoolean gives false when the key is missing, so polling goes on.
                    joined = new JSONObject(status).optBoolean("connected");
                } catch (IOException | JSONException e) {
                    // the board may drop off its own WiFi while it joins the home one
                }
            }
            if (!joined) {
                failure(run, 12);
                return;
            }
            event(run, 8);
            event(run, 9);

            // If homeSsid is null it never matches, and the loop ends in failure 13.
            for (int poll = 0; poll < NETWORK_POLLS; poll++) {
                if (poll > 0 && !pause(run)) {
                    return;
                }
                if (homeSsid != null && homeSsid.equals(getNetworkName())) {
                    event(run, 10);
                    return;
                }
            }
            failure(run, 13);
        });
    }

    /**
     * Stops the work under way and forgets the board. The state stays as it was.
     */
    public void reset(boolean rescan) {
        // Work already running on the worker keeps going until its HTTP call ends or its next
        // pause, and whatever it posts after this point is dropped. Clearing stage also brings
        // back the board check in the activity's onSetupEvent.
        generation.incrementAndGet();
        stage = 0;
        boardInfo = null;
        WifiManager wifiManager = getWifiManager();
        if (rescan && wifiManager != null) {
            wifiManager.startScan();
        }
    }

    /**
     * The board is the gateway of the WiFi that the phone is on.
     */
    private String get(String path) throws IOException {
        WifiManager wifiManager = getWifiManager();
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            throw new IOException("no DHCP info");
        }
        // The gateway int holds the first address byte in its lowest 8 bits. For example,
        // 0x0101A8C0 gives 192.168.1.1. The >>> shift keeps the sign bit from reaching the top
        // byte.
        int gateway = dhcpInfo.gateway;
        URL url = new URL("http://" + (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
                + ((gateway >> 16) & 0xff) + "." + ((gateway >>> 24) & 0xff) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each call waits at most 5 seconds to connect and 5 seconds to read, so one poll can take
        // about 10 seconds before pausing.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }

    /**
     * Null becomes an empty string. Otherwise the value is form-encoded, so "a b&c" becomes
     * "a+b%26c". UnsupportedEncodingException is an IOException, and UTF-8 is always available, so
     * the catch only satisfies the compiler.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits one poll interval; false when the run was stopped meanwhile.
     */
    private boolean pause(int run) {
        try {
            Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so the worker can see it, and ends the run.
            Thread.currentThread().interrupt();
            return false;
        }
        // False when reset or connect has bumped the generation during the sleep.
        return generation.get() == run;
    }

    private void post(int run, Runnable call) {
        mainHandler.post(() -> {
            // The generation is checked when the task runs on the main thread, not when it is
            // queued, so a reset made in between still drops it.
            if (generation.get() == run) {
                call.run();
            }
        });
    }

    /**
     * The state is set just before the callback, so the listener reads the new value through
     * getState.
     */
    private void event(int run, int newState) {
        post(run, () -> {
            state = newState;
            listener.onSetupEvent(newState);
        });
    }

    private void failure(int run, int code) {
        post(run, () -> listener.onStepChanged(code));
    }
}
