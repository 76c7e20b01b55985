/*
 * Runs the widget end to end as one Robolectric test that prints what happens instead of
 * asserting. It puts the data files in Download/CalholiData, taken either from the bundled assets
 * or from the directory named by the calholi system property. It then binds one widget, sends the
 * update broadcast and starts the service with the intent the receiver asked for. The resulting
 * view is rendered at xhdpi onto a dark background and saved as target/widget.png. Finally the
 * widget is tapped and deleted, and the started activity and the alarms left are printed.
 */
package jex.jexcalwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import jex.jexcallib.AssetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: plays the device's and the home screen's part, places one widget and shows it.
 * {@code mvn -q test -Dtest=WidgetExample [-Dcalholi=DIR]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WidgetExample {
	private static final int WIDGET_ID = 1;

	@Test
	public void placeShowTapRemove() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName provider = new ComponentName(app, JexCalWidgetMain.class);

		// 1. the device mounts its storage, and the data files go to Download/CalholiData
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"CalholiData");
		dir.mkdirs();
		// An empty or unset calholi property selects the bundled assets. Otherwise both files must
		// exist in that directory, or Files.copy throws and the run fails.
		String from = System.getProperty("calholi", "");
		if (from.isEmpty()) {
			System.out.println("bundled data: " + Arrays.toString(AssetUtil.copyAssets(app, dir.getPath() + "/")));
		} else {
			for (String name : new String[] { "CALHOLI.dat", "CALMARK.dat" })
				Files.copy(new File(from, name).toPath(), new File(dir, name).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			System.out.println("data from: " + new File(from).getAbsolutePath());
		}

		// 2. the home screen places the widget and sends APPWIDGET_UPDATE to the manifest's receiver
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		home.bindAppWidgetId(WIDGET_ID, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { WIDGET_ID }));
		// Idling delivers the broadcast, and the receiver's service start is then read from the
		// shadow application.
		shadowOf(Looper.getMainLooper()).idle();

		// 3. the system starts the service that the receiver asked for
		Intent service = shadowOf(app).getNextStartedService();
		// The service is built from the intent the receiver actually sent, not from an empty one.
		Robolectric.buildService(JexCalService.class, service).create().startCommand(0, 1);

		// 4. the home screen shows the widget
		View widget = home.getViewFor(WIDGET_ID);
		System.out.println("title: " + ((TextView) widget.findViewById(R.id.tv_yearmonth)).getText());
		// The view must be measured and laid out before its width and height can size the bitmap;
		// createBitmap rejects a zero width or height.
		widget.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
		Bitmap png = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(png);
		// The dark fill shows behind the widget's transparent areas in the PNG.
		canvas.drawColor(Color.rgb(0x30, 0x30, 0x38));
		widget.draw(canvas);
		// The path is relative to the working directory, so a target directory must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn: target/widget.png (" + png.getWidth() + "x" + png.getHeight() + ")");

		// 5. a tap, then the widget is removed
		widget.findViewById(R.id.ll_main).performClick();
		System.out.println("tap started: " + shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
		shadowOf(Looper.getMainLooper()).idle();
		// Counts the alarms still scheduled after the delete broadcast.
		System.out.println("alarms left: "
				+ shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}
}
