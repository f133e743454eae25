package net.jalnevik.myplugin_ble;

public final class R {
    private R() {
        // Private constructor to prevent instantiation
    }
}
