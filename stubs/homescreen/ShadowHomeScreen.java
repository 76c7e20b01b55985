/*
 * Stand-in for the home screen (not part of JexCalWidget): a Robolectric shadow of AppWidgetManager.
 * Robolectric's own shadow drops updateAppWidget(ComponentName, RemoteViews), the call that
 * JexCalService makes; a home screen hands those views on to every widget of that provider.
 */
package homescreen;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
