/*
 * Exercises LoginActivity's three sign-in paths (the form, a camera scan, and a QR code read from
 * a chosen screenshot), plus the privacy screen and sign-out from MainActivity. Every successful
 * path ends in assertSignedIn, which checks the saved user and pass, the start of MainActivity and
 * the finishing login screen. pick() opens the QR dialog and returns what it launched for a
 * result. The tests answer that launch through receiveResult, standing in for the permission
 * prompt, the scanner or the image picker.
 */
package com.pelrovik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * Action of the system's permission request; answerPermission checks that the launched intent
     * carries it.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A missing password, or a username of only blanks, gives a toast and starts nothing. On
     * success the username is saved trimmed, while the password keeps its leading space.
     */
    @Test
    public void formSignsInAndAnEmptyFieldOnlyToasts() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "demo", "");
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());
        // The username is trimmed, so blanks count as empty.
        type(login, "   ", "secret");
        // One toast per rejected attempt; neither attempt started an activity.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, " demo ", " secret");
        assertSignedIn(login, "demo", " secret");
    }

    /**
     * A denied camera permission toasts and starts no scanner, while a granted one launches the
     * capture activity. Plain user:pass text is rejected with a toast. With the permission already
     * held, a code with a blank password is rejected, and a full one signs in.
     */
    @Test
    public void cameraScanAsksForThePermissionAndSignsInWithALoginCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The camera is not granted yet, so the item launches the permission request instead of
        // the scanner.
        Intent ask = pick(login, 0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Scan with camera", items.getAdapter().getItem(0));
        assertEquals("Choose a screenshot", items.getAdapter().getItem(1));
        // -1 is PERMISSION_DENIED; the call at 526 passes 0, PERMISSION_GRANTED.
        answerPermission(login, ask, -1);
        assertEquals("Camera access is needed to scan a login code.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        answerPermission(login, pick(login, 0), 0);
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        scanned(login, scan, "demo:secret");
        assertEquals("That QR code is not a Nova login.", ShadowToast.getTextOfLatestToast());

        // Once granted, the scanner opens straight away.
        shadowOf(host.app).grantPermissions(CAMERA);
        scanned(login, pick(login, 0), "{\"user\": \"demo\", \"pass\": \" \"}");
        // The third toast: a password of one blank is rejected, even though form passwords are
        // saved untrimmed.
        assertEquals(3, ShadowToast.shownToastCount());
        scanned(login, pick(login, 0), "{\"user\": \"demo\", \"pass\": \"secret\"}");
        assertSignedIn(login, "demo", "secret");
    }

    /**
     * Native graphics make the Bitmap pixels and the PNG real, so the app can decode the picture.
     * A blank image and a code with a blank user each toast; a full code signs in.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotWithALoginCodeSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent picker = pick(login, 1);
        // The picker asks for images only, through the photo picker action.
        assertEquals("android.provider.action.PICK_IMAGES", picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image(login, null)));
        assertEquals("No Nova login code found in that image.", ShadowToast.getTextOfLatestToast());
        picker = pick(login, 1);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(image(login, "{\"user\": \" \", \"pass\": \"secret\"}")));
        assertEquals(2, ShadowToast.shownToastCount());
        picker = pick(login, 1);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(image(login, "{\"user\": \"demo\", \"pass\": \"secret\"}")));
        assertSignedIn(login, "demo", "secret");
    }

    @Test
    public void privacyPolicyShowsAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_privacy).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message is the app's privacy_policy string.
        assertEquals(privacy.getString(R.string.privacy_policy),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(privacy.isFinishing());
    }

    /**
     * Sign-out sends a disconnect to the service, clears user and pass, and starts the login
     * screen as a new cleared task before finishing. The login form then shows the last username
     * even though the saved credentials are gone.
     */
    @Test
    public void signOutDisconnectsAndKeepsTheLastUser() throws Exception {
        host.startServers();
        host.saveAccount("demo", "secret");
        host.prefs().edit().putBoolean("battery_asked", true).commit();
        host.bindVpnService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.pump();
        main.findViewById(R.id.sign_out).performClick();
        assertEquals("net.openvpn.openvpn.DISCONNECT", shadowOf(host.app).getNextStartedService().getAction());
        assertNull(host.prefs().getString("user", null));
        assertNull(host.prefs().getString("pass", null));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(main.isFinishing());
        // The login form comes back with the last user filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("demo", ((EditText) login.findViewById(R.id.input_username)).getText().toString());
        // With no saved credentials, the login screen stays instead of moving on.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static void type(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.input_username)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(pass);
        login.findViewById(R.id.button_sign_in).performClick();
    }

    /**
     * Also confirms a next activity exists; a null would fail with an exception rather than an
     * assertion.
     */
    private void assertSignedIn(LoginActivity login, String user, String pass) {
        assertEquals(user, host.prefs().getString("user", null));
        assertEquals(pass, host.prefs().getString("pass", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Picks an item of the "Sign in with QR code" dialog; gives the intent it launched, if any. */
    private Intent pick(LoginActivity login, int item) {
        // Every pick first asserts that nothing has signed in yet, so an early sign-in fails here.
        assertNull(host.prefs().getString("user", null));
        login.findViewById(R.id.button_scan).performClick();
        // Lets the dialog show before its list is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Cleared so the next call sees only what its own click launched.
        shadowOf(login).clearNextStartedActivities();
        return started == null ? null : started.intent;
    }

    /** Answers the permission request as the system's dialog would. */
    private static void answerPermission(LoginActivity login, Intent ask, int result) {
        assertEquals(ASK, ask.getAction());
        // The shape the request-permissions result contract reads: parallel arrays of names and
        // grant results.
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private static void scanned(LoginActivity login, Intent scan, String contents) {
        // SCAN_RESULT is the extra in which the capture activity returns the decoded text.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** A PNG file holding the QR code of text, or a blank one for null. */
    private static Uri image(LoginActivity login, String text) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // Encoded at the full 300x300, so each matrix cell maps to one pixel of the bitmap.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        // Written under the activity's cache dir, so it can be read back through a file Uri.
        File file = File.createTempFile("shot", ".png", login.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
