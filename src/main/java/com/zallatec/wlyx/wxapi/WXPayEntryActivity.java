/*
 * Empty subclass that takes every behavior from its inherited payment callback activity.
 */
package com.zallatec.wlyx.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
