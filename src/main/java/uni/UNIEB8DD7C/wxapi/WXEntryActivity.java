/*
 * Declares the callback activity under this package, taking every behavior unchanged from
 * AbsWXCallbackActivity.
 */
package uni.UNIEB8DD7C.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
