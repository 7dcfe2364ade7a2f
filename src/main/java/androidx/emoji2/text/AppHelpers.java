/*
 * Keeps the app's cached lists and a few UI and image helpers together, all sharing the private
 * "apex" preferences store that prefs returns. storeBlock saves list blocks from the backend only
 * when their version changes. tweaks and servers later rebuild ProfileItem lists from the saved
 * blobs through items, which also fills in icons and section counts. decodeImage and readQrCode
 * form a separate path: a picked image URI becomes a Bitmap, and its pixels go to the ZXing QR
 * reader.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import app.vpn.ApiClient;
import app.vpn.ProfileItem;
import app.vpn.UpdateCallback;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrovik.vpn.MainActivity;
import com.pelrovik.vpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: the "apex" store, the cached tweak and server lists, the list fetch, and
 * reading a login QR code from an image.
 */
public class AppHelpers {

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("apex", Context.MODE_PRIVATE);
    }

    /**
     * Stores a list block ({"version": "3", "items": [...]}) when its version differs from the
     * stored one, and says whether it did.
     */
    public static boolean storeBlock(SharedPreferences prefs, JSONObject block, String versionKey, String blobKey) {
        String version = block.optString("version");
        // A missing stored version reads as null, which no string equals, so the first block is
        // always written. With "3" stored, a block at "3" returns false and writes nothing, while
        // a block at "4" replaces both keys and returns true.
        if (version.equals(prefs.getString(versionKey, null))) {
            return false;
        }
        // Both keys go in one edit so the version and the blob change together, and commit writes
        // before returning, so a read right after sees the new blob.
        prefs.edit().putString(versionKey, version).putString(blobKey, block.toString()).commit();
        return true;
    }

    public static ArrayList<ProfileItem> tweaks(Context ctx) {
        return items(ctx, "tweak_blob");
    }

    public static ArrayList<ProfileItem> servers(Context ctx) {
        return items(ctx, "server_blob");
    }

    // A missing or invalid blob gives an empty list.
    private static ArrayList<ProfileItem> items(Context ctx, String blobKey) {
        ArrayList<ProfileItem> list = new ArrayList<>();
        try {
            // A missing blob reads as "", and parsing that throws, as does a blob without "items";
            // the catch then yields an empty list.
            JSONArray array = new JSONObject(prefs(ctx).getString(blobKey, "")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                // A non-object entry throws too, so one bad row drops the whole list, not just
                // itself.
                JSONObject json = array.getJSONObject(i);
                ProfileItem item = new ProfileItem();
                // optString gives "" for a missing field, so the note comparison below never meets
                // null.
                item.name = json.optString("name");
                item.description = json.optString("description");
                item.details = json.optString("details");
                item.hint = json.optString("hint");
                item.note = json.optString("note");
                item.country = json.optString("country");
                item.expandable = json.optBoolean("expandable");
                item.expanded = json.optBoolean("expanded");
                item.locked = json.optBoolean("locked");
                item.hidden = json.optBoolean("hidden");
                JSONObject config = json.optJSONObject("config");
                // Without a config object the item keeps whatever config ProfileItem starts with.
                if (config != null) {
                    item.config = config;
                }
                // The icon is a drawable name; an unknown one gives 0 (no icon).
                String icon = json.optString("icon");
                if (icon.length() > 0) {
                    item.iconRes = ctx.getResources().getIdentifier(icon, "drawable", ctx.getPackageName());
                }
                list.add(item);
            }
        } catch (JSONException unused) {
            return new ArrayList<>();
        }
        // A header counts the rows after it that share its note (its section).
        for (int i = 0; i < list.size(); i++) {
            ProfileItem header = list.get(i);
            if (header.expandable) {
                int count = 0;
                // The scan runs to the end of the list, not just to the next header, so a later
                // header with the same note does not stop it. For rows H(A), r(A), r(B), H2(A),
                // r(A), H gets 2 and H2 gets 1.
                for (int j = i + 1; j < list.size(); j++) {
                    ProfileItem row = list.get(j);
                    if (!row.expandable && row.note.equals(header.note)) {
                        count++;
                    }
                }
                header.optionCount = count;
            }
        }
        return list;
    }

    /** Fetches the lists; UpdateCallback stores them and tells callback whether they changed. */
    public static void fetchLists(MainActivity activity, Function1 callback) {
        ApiClient.get("https://backend.example/api/lists", new UpdateCallback(activity, callback));
    }

    public static Bitmap decodeImage(Context ctx, Uri uri) {
        // try-with-resources closes the stream whether decoding succeeds or not.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException unused) {
            // An unreadable URI gives null here, and BitmapFactory itself returns null for data it
            // cannot decode, so callers must check for null either way.
            return null;
        }
    }

    // The text of the QR code in the bitmap, or null when there is none.
    public static String readQrCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels copies ARGB ints row by row with stride width, which is the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer chooses black and white per local block, which copes with uneven
        // lighting in photos and screenshots.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // TRY_HARDER trades speed for a more thorough search, and ReaderException covers
            // not-found, checksum and format failures alike.
            return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException unused) {
            return null;
        }
    }

    public static void applyWindowLook(View decorView) {
        if (decorView != null) {
            decorView.setBackgroundResource(R.color.window_background);
        }
    }
}
