// Stand-in for the uni-app runtime's JavaScript callback: invoke answers once,
// invokeAndKeepAlive keeps the callback usable for later events.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
