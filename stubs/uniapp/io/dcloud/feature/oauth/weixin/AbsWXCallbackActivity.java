// Stand-in for DCloud's WeChat sign-in and share feature (WeChat's SDK is not rebuilt): the
// callback activity that WeChat opens after sign-in or share; it closes itself once opened.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
