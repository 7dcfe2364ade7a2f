/*
 * Reports every change to the watched setting to MainActivity.onDataSimChanged with the reason
 * "data setting". The handler passed in chooses the thread that onChange runs on.
 */
package app.vpn;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelrovik.vpn.MainActivity;

public final class DataSettingObserver extends ContentObserver {
    public final MainActivity activity;

    @Override
    public final void onChange(boolean selfChange) {
        MainActivity.onDataSimChanged(this.activity, "data setting");
    }

    public DataSettingObserver(MainActivity mainActivity, Handler handler) {
        super(handler);
        this.activity = mainActivity;
    }
}
