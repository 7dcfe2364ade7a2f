package com.pelrovik.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric with the loopback stand-ins, launches
 * LoginActivity and prints what the screen shows; with -Dapex.user and -Dapex.pass it also signs in, waits
 * for the lists, connects through the lock and disconnects again. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().startServers().bindVpnService();
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("screen (LoginActivity): " + AppHost.screen(login));
            String user = System.getProperty("apex.user", "");
            if (user.isEmpty()) {
                return;
            }
            ((EditText) login.findViewById(R.id.input_username)).setText(user);
            ((EditText) login.findViewById(R.id.input_password)).setText(System.getProperty("apex.pass", ""));
            login.findViewById(R.id.button_sign_in).performClick();
            Intent next = shadowOf(login).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            host.until("the lists", () -> !main.tweaks.isEmpty());
            System.out.println("screen (MainActivity): " + AppHost.screen(main));
            host.connect(main);
            System.out.println("lock: " + main.lockIcon + ", screen: " + AppHost.screen(main));
            main.lockView.performClick();
            host.pump();
            System.out.println("lock: " + main.lockIcon + " after disconnect");
        } finally {
            host.stop();
        }
    }
}
