/*
 * Process-wide holder of the four compliance flags from the game's settings. All four read false
 * until GameSdk's init calls update with the server's data object; the getters are read-only for
 * everyone else.
 */
package com.ss.union.game.sdk;

import org.json.JSONObject;

/**
 * The game's settings, fetched from the account server at init.
 */
public class GameConfig {
    private static final GameConfig INSTANCE = new GameConfig();

    private boolean deviceRealNameEnabled;
    private boolean accountRealNameEnabled;
    private boolean deviceAntiAddiEnabled;
    private boolean accountAntiAddiEnabled;

    public static GameConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private, so only this package can change the flags. optBoolean reads a missing key
     * as false, so each call resets all four flags from the new object rather than merging.
     */
    void update(JSONObject settings) {
        deviceRealNameEnabled = settings.optBoolean("device_real_name");
        accountRealNameEnabled = settings.optBoolean("account_real_name");
        deviceAntiAddiEnabled = settings.optBoolean("device_anti_addiction");
        accountAntiAddiEnabled = settings.optBoolean("account_anti_addiction");
    }

    public boolean isDeviceRealNameEnabled() {
        return deviceRealNameEnabled;
    }

    public boolean isAccountRealNameEnabled() {
        return accountRealNameEnabled;
    }

    public boolean isDeviceAntiAddiEnabled() {
        return deviceAntiAddiEnabled;
    }

    public boolean isAccountAntiAddiEnabled() {
        return accountAntiAddiEnabled;
    }
}
