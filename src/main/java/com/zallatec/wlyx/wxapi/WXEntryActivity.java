/*
 * Empty subclass, so all behavior comes unchanged from the inherited callback activity.
 */
package com.zallatec.wlyx.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
