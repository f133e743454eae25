package net.jalnevik.myplugin_beacon;

public final class R {

    private R() {
    }
}
