package com.pelrovik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void withoutAccountTheSignInFormShows() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(AppHost.screen(login), AppHost.screen(login).contains("(Username)"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedAccountOpensMainWithTheStoredChoices() throws Exception {
        host.saveAccount("demo", "secret");
        host.storeLists(1);
        host.prefs().edit().putString("tweak_name", "Direct TCP").putBoolean("tweak_manual", true)
                .putString("server_name", "Saudi Arabia 1").putBoolean("server_manual", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        host.bindVpnService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        host.pump();
        assertEquals("Direct TCP", ((TextView) main.tweakView.findViewById(R.id.row_name)).getText().toString());
        assertEquals("Saudi Arabia 1", ((TextView) main.serverView.findViewById(R.id.row_name)).getText().toString());
    }
}
