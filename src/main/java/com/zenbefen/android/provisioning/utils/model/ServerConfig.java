/*
 * Carries the home WiFi and the server address for the board. Only host and port are set here;
 * SSID and password are filled in later.
 */
package com.zenbefen.android.provisioning.utils.model;

/**
 * What the board is given: the home WiFi and the server to report to.
 */
public class ServerConfig {

    public String SSID;
    public String password;
    public String host;
    public int port;

    public ServerConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
