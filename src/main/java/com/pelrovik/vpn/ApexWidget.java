/*
 * refresh builds one RemoteViews with both buttons' service intents and pushes it to every placed
 * widget. onUpdate only delegates to it, so a system update and a direct call from the app take
 * the same path.
 */
package com.pelrovik.vpn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget. Its two buttons hand TUNNEL_START / TUNNEL_STOP to VpnTunnelService, so the
 * tunnel connects and disconnects without opening the app.
 */
public final class ApexWidget extends AppWidgetProvider {

    public static void refresh(Context ctx) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // With no widget placed this array is empty, and the update below changes nothing.
        int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, ApexWidget.class));
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_apex);
        // Distinct request codes keep the two PendingIntents apart.
        views.setOnClickPendingIntent(R.id.widget_connect, PendingIntent.getService(ctx, 1,
                new Intent(ctx, VpnTunnelService.class).setAction("com.pelrovik.vpn.TUNNEL_START"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
        // FLAG_UPDATE_CURRENT reuses a matching intent with its current contents.
        views.setOnClickPendingIntent(R.id.widget_disconnect, PendingIntent.getService(ctx, 2,
                new Intent(ctx, VpnTunnelService.class).setAction("com.pelrovik.vpn.TUNNEL_STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(ids, views);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The passed ids are ignored, because refresh looks up every instance itself.
        refresh(context);
    }
}
