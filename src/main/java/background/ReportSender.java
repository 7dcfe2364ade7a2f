/*
 * Runnable that passes its report to ApiClient.post for the conn-report path when run, so it can
 * be queued on any executor.
 */
package background;

import app.vpn.ApiClient;

import com.pelrovik.vpn.MainActivity;

import org.json.JSONObject;

public final class ReportSender implements Runnable {
    public final MainActivity activity;
    public final JSONObject report;

    public ReportSender(MainActivity mainActivity, JSONObject report) {
        this.activity = mainActivity;
        this.report = report;
    }

    @Override
    public final void run() {
        ApiClient.post(this.report, "/api/conn-report");
    }
}
