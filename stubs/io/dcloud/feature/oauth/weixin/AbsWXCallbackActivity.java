// Stand-in for the hybrid runtime's WeChat sign-in callback screen, which no registry serves.
// The sign-in service is not rebuilt: the screen only closes itself once it has been opened.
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
