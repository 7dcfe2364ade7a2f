/*
 * Handles three kinds of activity result for the login screen: a camera-permission answer, an
 * image picked from storage, and a barcode scan. The image and scan paths both turn QR text into a
 * username and password pair with LoginActivity.parseLoginCode and pass it to login. Failures are
 * reported with a long toast.
 */
package app.vpn;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.emoji2.text.AppHelpers;

import com.pelrovik.vpn.LoginActivity;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class ActivityResultHandler implements ActivityResultCallback {
    public final int kind;
    public final LoginActivity activity;
    public ActivityResultHandler(LoginActivity loginActivity, int kind) {
        this.kind = kind;
        this.activity = loginActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // Kind 0 expects a Boolean, kind 1 a Uri (null when nothing was picked), and any other
        // kind a ScanIntentResult.
        switch (this.kind) {
            case 0: {
                boolean granted = ((Boolean) obj).booleanValue();
                if (granted) {
                    this.activity.startCameraScan();
                } else {
                    Toast.makeText(this.activity, "Camera access is needed to scan a login code.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 1: {
                Uri uri = (Uri) obj;
                // A null Uri ends here without a toast.
                if (uri != null) {
                    Pair result = null;
                    String code = null;
                    // Any exception while decoding the image or reading the code leaves code null,
                    // so the flow falls through to the "no login code" toast.
                    try {
                        Bitmap bitmap = AppHelpers.decodeImage(this.activity, uri);
                        if (bitmap != null) {
                            code = AppHelpers.readQrCode(bitmap);
                        }
                    } catch (Exception unused) {
                    }
                    // Blank text is not parsed, so it also ends in that toast.
                    if (code != null && !StringsKt.isBlank(code)) {
                        result = LoginActivity.parseLoginCode(code);
                    }
                    if (result == null) {
                        Toast.makeText(this.activity, "No Nova login code found in that image.", Toast.LENGTH_LONG).show();
                    } else {
                        this.activity.login((String) result.getFirst(), (String) result.getSecond());
                    }
                }
                break;
            }
            default: {
                String contents = ((ScanIntentResult) obj).getContents();
                // Null or blank contents, such as a cancelled scan, end with no toast; only text
                // that fails to parse is reported.
                if (contents != null && !StringsKt.isBlank(contents)) {
                    Pair result = LoginActivity.parseLoginCode(contents);
                    if (result == null) {
                        Toast.makeText(this.activity, "That QR code is not a Nova login.", Toast.LENGTH_LONG).show();
                    } else {
                        this.activity.login((String) result.getFirst(), (String) result.getSecond());
                    }
                }
                break;
            }
        }
    }
}
