// Stand-in for DCloud's uni-app runtime: the page's callback; the runtime drops it after one invoke.
package io.dcloud.feature.uniapp.bridge;

/**
 * Lacks uni-app's invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
