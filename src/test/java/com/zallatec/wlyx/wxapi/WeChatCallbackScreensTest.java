/*
 * Checks that the two WeChat callback screens are registered in the manifest of package
 * com.zallatec.wlyx, are exported so other apps can start them, and close themselves once created.
 * The package manager resolves each class name first. The resolved name is then loaded and started
 * by Robolectric with the same intent.
 */
package com.zallatec.wlyx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackScreensTest {

    @Test
    public void weChatOpensSignInAndPaymentScreensThatCloseThemselves() throws Exception {
        open("com.zallatec.wlyx.wxapi.WXEntryActivity");
        open("com.zallatec.wlyx.wxapi.WXPayEntryActivity");
    }

    private void open(String className) throws Exception {
        Intent intent = new Intent()
                .setComponent(new ComponentName("com.zallatec.wlyx", className))
                .putExtra("_wxapi_command_type", 1);

        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(className + " is not in the manifest", resolved);
        ActivityInfo info = resolved.activityInfo;
        assertEquals(className, info.name);
        assertTrue(info.exported);

        Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
        // setup runs the create, start and resume steps. isFinishing is true only if the screen
        // called finish() during them.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup()) {
            assertEquals(1, controller.get().getIntent().getIntExtra("_wxapi_command_type", 0));
            assertTrue(controller.get().isFinishing());
        }
    }
}
