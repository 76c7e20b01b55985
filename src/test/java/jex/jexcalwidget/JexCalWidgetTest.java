/*
 * Robolectric tests that bind one widget id to JexCalWidgetMain and check the results. An update
 * broadcast schedules a 10-minute RTC repeating alarm and starts JexCalService, and a delete
 * broadcast leaves no alarm. The service draws the month from CALHOLI.dat and CALMARK.dat in
 * Download/CalholiData, or a plain month without them, and a tap opens another app's activity.
 * AssetUtil copies the bundled data files. Each test runs after placeWidget binds the widget, and
 * broadcasts reach the receiver only once the main looper is idled.
 */
package jex.jexcalwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import jex.jexcallib.AssetUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JexCalWidgetTest {
	private static final int WIDGET_ID = 7;
	private Application app;
	private ShadowAppWidgetManager home;
	private ShadowAlarmManager alarms;

	@Before
	public void placeWidget() {
		app = RuntimeEnvironment.getApplication();
		home = shadowOf(AppWidgetManager.getInstance(app));
		home.bindAppWidgetId(WIDGET_ID, new ComponentName(app, JexCalWidgetMain.class));
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	/**
	 * Broadcasts are queued on the main looper, so idling it delivers them before the caller's
	 * assertions run.
	 */
	private void send(Intent broadcast) {
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sendUpdate() {
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { WIDGET_ID }));
	}

	private void assertServiceStarted() {
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(JexCalService.class.getName(), service.getComponent().getClassName());
	}

	private View drawWidget() {
		// Runs the service's create and one start command directly, then reads the views that the
		// home-screen shadow holds for the widget id.
		Robolectric.buildService(JexCalService.class, new Intent()).create().startCommand(0, 1);
		return home.getViewFor(WIDGET_ID);
	}

	private static int pixel(View widget, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Grid cell of a day in the current month: the weekday offset of the 1st plus day minus 1;
		// e.g. if the 1st is a Wednesday (DAY_OF_WEEK 4), day 10 is 3 + 9 = cell 12.
		int cell = c.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
		// Adds the cell to R.id.iv_day01, so the day image ids must be consecutive in grid order.
		ImageView iv = widget.findViewById(R.id.iv_day01 + cell);
		Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		return bmp.getPixel(1, 1);
	}

	private static String title() {
		Calendar c = Calendar.getInstance();
		// Year, then 年, then the month as 1 to 12 (Calendar months are 0-based), then 月, as
		// tv_yearmonth should show.
		return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
	}

	@Test
	public void updateBroadcastSetsRepeatingAlarmAndStartsService() throws Exception {
		sendUpdate();
		// Exactly one alarm must be scheduled, repeating every 600000 ms (10 minutes).
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
		assertServiceStarted();
		// Firing the alarm's PendingIntent must start the service again, which is how the widget
		// keeps refreshing.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertServiceStarted();
	}

	@Test
	public void deletedBroadcastCancelsAlarm() {
		sendUpdate();
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, JexCalWidgetMain.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void serviceDrawsMonthWithMarksFromDataFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"CalholiData");
		dir.mkdirs();
		// The service reads both files from this directory; CALMARK.dat gets eight lines, one per
		// colour code.
		Files.write(new File(dir, "CALHOLI.dat").toPath(), "1000199990000020\n".getBytes());
		Files.write(new File(dir, "CALMARK.dat").toPath(), "000\n011\n022\n033\n044\n055\n066\n077\n".getBytes());
		View widget = drawWidget();
		assertEquals(title(), ((TextView) widget.findViewById(R.id.tv_yearmonth)).getText().toString());
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// A day other than today must carry the red mark; when today is the 1st, the 2nd is
		// sampled so that today's cursor is not measured instead.
		assertEquals(Color.RED, pixel(widget, today == 1 ? 2 : 1));
		// Today's cell shows a cursor in place of the red mark, and its green channel must be
		// above 0x60.
		int cursor = pixel(widget, today);
		assertNotEquals(Color.RED, cursor);
		assertTrue(Color.green(cursor) > 0x60);
	}

	@Test
	public void serviceWithoutDataFilesDrawsPlainMonth() {
		View widget = drawWidget();
		assertEquals(title(), ((TextView) widget.findViewById(R.id.tv_yearmonth)).getText().toString());
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Without data files no mark is drawn, so a day other than today stays transparent.
		assertEquals(Color.TRANSPARENT, pixel(widget, today == 1 ? 2 : 1));
	}

	@Test
	public void tapOpensJexCalendar() {
		// Clicking the main layout must launch JexCalendarActivity in the jex.jexcalendar package.
		drawWidget().findViewById(R.id.ll_main).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("jex.jexcalendar", "jex.jexcalendar.JexCalendarActivity"),
				started.getComponent());
	}

	@Test
	public void copyAssetsCopiesBundledDataExceptExcluded() throws Exception {
		File to = Files.createTempDirectory("dat").toFile();
		// copyAssets returns the names it copied. An excluded name is neither returned nor
		// written, so only one file is left in the second directory.
		assertArrayEquals(new String[] { "CALHOLI.dat", "CALMARK.dat" },
				AssetUtil.copyAssets(app, to.getPath() + "/"));
		assertTrue(new File(to, "CALMARK.dat").length() > 0);
		File only = Files.createTempDirectory("dat").toFile();
		assertArrayEquals(new String[] { "CALHOLI.dat" },
				AssetUtil.copyAssets(app, only.getPath() + "/", new String[] { "CALMARK.dat" }));
		assertEquals(1, only.list().length);
	}
}
