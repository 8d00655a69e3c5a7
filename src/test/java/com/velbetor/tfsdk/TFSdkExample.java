/*
 * Plays one game session end to end against a local server on port 8080 and prints every listener
 * callback instead of asserting anything. It initializes the SDK with keys taken from system
 * properties, then sleeps while registration and the config load finish in the background. It sets
 * a user id and sends login, create_role and pay. It then moves the Robolectric main looper five
 * minutes ahead while resumed, so one online report fires before stop and destroy.
 */
package com.velbetor.tfsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game app against the stand-in (java stubs/TFServer.java):
 * mvn -B test -Dtest=TFSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class TFSdkExample {

    @Test
    public void playTheGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TFSdkInitParams params = new TFSdkInitParams();
        params.app_id = "demo_app";
        params.package_name = "com.example.game";
        params.company_id = "demo_company";
        params.base_url = "http://127.0.0.1:8080";
        params.scoreConfigUrl = "http://127.0.0.1:8080/score_config";
        params.oaid = "demo-oaid";
        // These defaults must match the keys the server was started with, or it refuses every
        // event with a 403 for a bad sign.
        params.sign_key = System.getProperty("tf.signKey", "tf-sign-key");
        params.verifyNameKey = System.getProperty("tf.verifyNameKey", "tf-cid-key");
        params.userType = "1";
        TFSdkManager.init(context, params, new TFSdkManager.TFSdkListener() {
            @Override
            public void onSuccess(String eventType) {
                System.out.println("onSuccess " + eventType);
            }

            @Override
            public void onFailed(String eventType, String msg) {
                System.out.println("onFailed " + eventType + ": " + msg);
            }
        });
        // The device id and the score config arrive in the background.
        Thread.sleep(2000);
        TFSdkManager.setUserId("10001");
        TFSdkManager.event("login", "", "");
        TFSdkManager.event("create_role", "", "role-1");
        TFSdkManager.event("pay", "6.00", "order-1");
        TFSdkManager.onResume(context);
        // idleFor runs the task that onResume posted, whose delay is exactly five minutes, so one
        // online event is sent. The task it reposts for ten minutes does not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TFSdkManager.onStop(context);
        TFSdkManager.onDestroy();
        // The sleep gives the background HTTP threads time to finish before the test returns.
        Thread.sleep(3000);
    }
}
