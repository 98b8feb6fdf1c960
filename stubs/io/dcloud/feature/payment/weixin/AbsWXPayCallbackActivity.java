// Stand-in for the hybrid runtime's WeChat payment callback screen, which no registry serves.
// The billing service is not rebuilt: the screen marks nothing as paid and only closes itself
// once it has been opened.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
