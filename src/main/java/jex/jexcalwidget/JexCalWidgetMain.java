/*
 * Keeps the calendar widget current by giving each widget id a repeating wall-clock alarm that
 * broadcasts ACTION_APPWIDGET_UPDATE back to this provider. onReceive answers each such broadcast,
 * the system's included, by starting JexCalService, which redraws every instance. onUpdate arms
 * the alarms, and onDeleted cancels them with a PendingIntent rebuilt from the same widget id.
 */
package jex.jexcalwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class JexCalWidgetMain extends AppWidgetProvider{
	/**
	 * 1000 * 60 * 10 = 600000 ms, ten minutes between refreshes.
	 */
	private static final int INTERVAL = 1000 * 60 * 10;

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (final int appWidgetId : appWidgetIds) {
			releaseAlarm(context, appWidgetId);
		}
	}

	@Override
	public void onDisabled(final Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(final Context context) {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive has already routed this action to onUpdate; the service start then
		// performs the actual redraw.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			final Intent service = new Intent(context, JexCalService.class);   
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            context.startForegroundService(service);
	        } else {
	            context.startService(service);
	        }	
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) { 
		for (int i = 0, k = appWidgetIds.length; i < k; i++) {
			final int appWidgetId = appWidgetIds[i];
			setAlarm(context, appWidgetId);
		}
	}

	private void setAlarm(final Context context, final int appWidgetId) {
        final PendingIntent pending = getPendingIntent(context, appWidgetId);

        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one millisecond from now, giving an almost immediate refresh.
        final long firstTime = System.currentTimeMillis() + 1;

        // An RTC alarm does not wake the device, and setting it again with an equal PendingIntent
        // replaces the earlier alarm instead of adding another.
        am.setRepeating(AlarmManager.RTC, firstTime, INTERVAL, pending);
	}

	private void releaseAlarm(final Context context, final int appWidgetId) {
		final PendingIntent pending = getPendingIntent(context, appWidgetId);

		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.cancel(pending);
	}

	private PendingIntent getPendingIntent(final Context context,
			final int appWidgetId) {
		final Intent intent = new Intent(context, JexCalWidgetMain.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		// Using the widget id as request code gives each widget its own PendingIntent, which
		// releaseAlarm rebuilds identically so cancel finds it.
		return PendingIntent.getBroadcast(context, appWidgetId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
