// Stand-in for DCloud's uni-app runtime: the hook that a plug-in registration names as
// "hooksClass"; the host calls it with the Application at start.
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Lacks uni-app's onSubProcessCreate(Application).
 */
public interface UniAppHookProxy {
    void onCreate(Application application);
}
