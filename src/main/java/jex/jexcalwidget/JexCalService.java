/*
 * Renders the current month as a home-screen widget. A started service reads holiday and mark data
 * from a folder under the public Downloads directory, builds one small bitmap per day cell, and
 * pushes them with a year-month title into a RemoteViews layout. onCreate must run first because
 * it fixes the cell size, font size and colors from display density. onStart then takes today's
 * date, loads that year's data and calls drawCalendar. Each cell gets a shape chosen by the day's
 * type, filled and framed in colors mapped from codes, then the day number; today's cell also gets
 * a translucent overlay.
 */
package jex.jexcalwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

import jex.jexcallib.CalHoliData;
import jex.jexcallib.CalMarkTable;
import jex.jexcallib.Year;

public class JexCalService extends Service {
	/**
	 * Component of the calendar activity that a tap on the widget opens; it lives in another
	 * package, so the intent names it explicitly.
	 */
	private static final String PACKAGE_NAME = "jex.jexcalendar";
	private static final String CLASS_NAME = "jex.jexcalendar.JexCalendarActivity";

	private static final String CALHOLI = "CALHOLI.dat";
	private static final String CALMARK = "CALMARK.dat";
	private static final String CALHOLIDIR_NAME = "CalholiData";
	/**
	 * Holiday data and mark table feed yeardata, which readCalholi rebuilds for the current year
	 * or clears.
	 */
	private CalHoliData chd = new CalHoliData();
	private CalMarkTable cmt = new CalMarkTable();
	private Year yeardata = new Year();
	private String calholipath;
	private String calmarkpath;
	private String sdcarddir;
	/**
	 * Cell bitmaps are 14 dp square in pixels, e.g. 28 by 28 at density 2.0.
	 */
	private int bmp_width;
	private int bmp_height;
	private float DENSITY;
	private float SCALED_DENSITY;
	/**
	 * Day-number text size in pixels, 12 sp; at scaledDensity 2.0 this is 24.
	 */
	private int font_size;
	private int bkColor;
	private int foColor;
	/**
	 * Alpha 0xa0 keeps the overlay translucent, so the cell's shape and number stay visible under
	 * it.
	 */
	private static final int CURSOR_COLOR = Color.argb(0xa0, 0xff, 0xcf, 0xaf);

	/**
	 * Image view ids of the 37 grid cells in display order, enough for six leading blanks plus 31
	 * days.
	 */
	private int[] id_day = { R.id.iv_day01, R.id.iv_day02, R.id.iv_day03,
			R.id.iv_day04, R.id.iv_day05, R.id.iv_day06, R.id.iv_day07,
			R.id.iv_day08, R.id.iv_day09, R.id.iv_day10, R.id.iv_day11,
			R.id.iv_day12, R.id.iv_day13, R.id.iv_day14, R.id.iv_day15,
			R.id.iv_day16, R.id.iv_day17, R.id.iv_day18, R.id.iv_day19,
			R.id.iv_day20, R.id.iv_day21, R.id.iv_day22, R.id.iv_day23,
			R.id.iv_day24, R.id.iv_day25, R.id.iv_day26, R.id.iv_day27,
			R.id.iv_day28, R.id.iv_day29, R.id.iv_day30, R.id.iv_day31,
			R.id.iv_day32,R.id.iv_day33, R.id.iv_day34,R.id.iv_day35, R.id.iv_day36,R.id.iv_day37 };
	/**
	 * Today's date; month is 1-based and doubles as the index base for yeardata.months.
	 */
	private int year;
	private int month;
	private int day;

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		// Cell and text sizes are scaled from density once here and reused by every drawing
		// method.
		DENSITY = getApplicationContext().getResources().getDisplayMetrics().density;
		SCALED_DENSITY = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
		bmp_width = (int) (14 * DENSITY);
		bmp_height = (int) (14 * DENSITY);
		font_size = (int) (12 * SCALED_DENSITY);
		bkColor = Color.TRANSPARENT;
		foColor = Color.WHITE;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.main);

		Intent act = new Intent();
		act.setClassName(PACKAGE_NAME, CLASS_NAME);
		// The same PendingIntent serves as the notification's content intent and the widget's
		// click action.
		PendingIntent pi = PendingIntent.getActivity(this, 0, act, 0);

		Context app_context = getApplicationContext();
		NotificationManager manager = (NotificationManager) app_context
				.getSystemService(NOTIFICATION_SERVICE);
		// From Android O a service launched with startForegroundService must call startForeground
		// soon, and that notification needs a channel; older versions skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"default",
					"JexCalService",
					NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(notificationChannel);
			final Notification notification = new Notification.Builder(
					app_context, "default")
					.setSmallIcon(android.R.drawable.sym_def_app_icon)
					.setContentTitle("WidgetStart").setAutoCancel(true)
					.setContentIntent(pi)
					.setWhen(System.currentTimeMillis()).build();
			startForeground(1, notification);
		}

		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for the title and for
		// months[month - 1].
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);

		// Must follow the date lookup, since readCalholi builds yeardata for the year just set.
		readCalholi();

		// Set before drawCalendar, because drawCalendar is what pushes rv to the widget.
		rv.setOnClickPendingIntent(R.id.ll_main, pi);
		drawCalendar(rv);
	}

	/**
	 * Points the holiday and mark readers at files in the Downloads subfolder when external
	 * storage is mounted, then fills yeardata from them.
	 */
	private void readCalholi() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			sdcarddir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					+ "/" + CALHOLIDIR_NAME;
			File calholidir = new File(sdcarddir);
			// The folder is created so the data files have a known place; the mkdirs result is not
			// checked.
			if (!calholidir.exists()) {
				calholidir.mkdirs();
			}

			calholipath = sdcarddir + "/" + CALHOLI;
			calmarkpath = sdcarddir + "/" + CALMARK;
			// Each file is read only when setFile accepts its path.
			if (chd.setFile(calholipath)) {
				chd.read();
			}
			if (cmt.setFile(calmarkpath)) {
				cmt.read();
			}
		} else if (state.equals(Environment.MEDIA_CHECKING)) {
		}
		// Day attributes are built only when both sources report enabled; otherwise yeardata is
		// cleared.
		if (chd.isEnabled() && cmt.isEnabled()) {
			yeardata.set(year, chd.getArray(), cmt.marktable);
		} else {
			yeardata.clear();
		}
	}

	private void drawCalendar(RemoteViews rv) {
		rv.setInt(R.id.ll_main, "setBackgroundColor", bkColor);

		StringBuilder yymm = new StringBuilder();
		yymm.append(year);
		yymm.append("年");
		yymm.append(month);
		yymm.append("月");
		rv.setTextViewText(R.id.tv_yearmonth, yymm.toString());

		// Naming the provider class updates every instance of this widget with the same views.
		ComponentName thisWidget = new ComponentName(this.getPackageName(),
				JexCalWidgetMain.class.getName());
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(JexCalService.this);
		// Zero-based grid column of day 1. For example, if getFirstWeek returns 3, cells 0 and 1
		// stay blank and cell 2 shows day 1; for a 30-day month cells 32 to 36 are blank again.
		int first_week = yeardata.getFirstWeek(month) - 1;
		int days = Year.getMaxDay(year, month);
		// Fresh bitmaps are made on every redraw, one per cell.
		Bitmap[] bmp_day = new Bitmap[37];
		int day_cnt = 0;
		for (int k = 0, kmax = id_day.length; k < kmax; k++) {
			bmp_day[k] = Bitmap.createBitmap(bmp_width, bmp_height,
					Bitmap.Config.ARGB_8888);
			Canvas bmp_canvas = new Canvas(bmp_day[k]);
			if (k < first_week || k >= days + first_week) {
				clearBitmap(bmp_canvas);
			} else {
				// day_cnt is still the zero-based index of this day here, so it selects the
				// matching entry in days.
				int type = yeardata.months[month - 1].days[day_cnt].type;
				int frame = yeardata.months[month - 1].days[day_cnt].frame;
				int fill = yeardata.months[month - 1].days[day_cnt].fill;

				drawShape(bmp_canvas, type, getRGB(fill), getRGB(frame));
				// Incremented before drawString so the label reads 1-based, e.g. index 0 prints
				// "1".
				day_cnt++;
				drawString(bmp_canvas, Integer.toString(day_cnt));
				// The grid always shows the current month, so matching the day number marks today.
				if (day_cnt == day) {
					drawReverse(bmp_canvas);
				}
			}

			rv.setImageViewBitmap(id_day[k], bmp_day[k]);
		}
		// All 37 cells and the title reach the widget in this single update.
		appWidgetManager.updateAppWidget(thisWidget, rv);
	}

	// Maps a mark color code to an ARGB color; unknown codes use the background
	private final int getRGB(int code) {
		int ret_color = bkColor;
		switch (code) {
		case 0:
			ret_color = bkColor;
			break;
		case 1:
			ret_color = Color.BLUE;
			break;
		case 2:
			ret_color = Color.RED;
			break;
		case 3:
			ret_color = Color.rgb(0xe1, 0x64, 0xe1);
			break;
		case 4:
			ret_color = Color.GREEN;
			break;
		case 5:
			ret_color = Color.rgb(0x0a, 0xff, 0xff);
			break;
		case 6:
			ret_color = Color.YELLOW;
			break;
		case 7:
			ret_color = Color.WHITE;
			break;
		}
		return ret_color;
	}

	private void clearBitmap(Canvas canvas) {
		// CLEAR mode sets every pixel to fully transparent, so blank cells show only the layout
		// background.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

	}

	private void drawShape(Canvas canvas, int type, int fill, int frame) {
		switch (type) {
		// The default label sits on case 0, so any unknown type code draws a square.
		default:
		case 0:
			drawSquare(canvas, fill, frame);
			break;
		case 1:
			drawCircle(canvas, fill, frame);
			break;
		case 2:
			drawTriangle(canvas, fill, frame);
			break;
		case 3:
			drawRevTri(canvas, fill, frame);
			break;
		}
	}

	/**
	 * The fill covers the cell inset by 1 pixel; the 2-pixel stroke is centred on the 2-pixel
	 * inset, so the frame spans pixels 1 to 3 from each edge.
	 */
	private void drawSquare(Canvas canvas, int fill, int frame) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);

		paint.setStrokeWidth(2);
		paint.setColor(fill);
		paint.setStyle(Style.FILL);
		canvas.drawRect(1, 1, bmp_width - 1, bmp_height - 1, paint);

		paint.setColor(frame);
		paint.setStyle(Style.STROKE);
		canvas.drawRect(2, 2, bmp_width - 2, bmp_height - 2, paint);
	}

	private void drawCircle(Canvas canvas, int fill, int frame) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		RectF rectf = new RectF();
		// The oval is inset 2 pixels so the 2-pixel stroke stays inside the bitmap.
		rectf.set(2, 2, bmp_width - 2, bmp_width - 2);

		paint.setColor(fill);
		paint.setStyle(Style.FILL);
		canvas.drawOval(rectf, paint);

		paint.setColor(frame);
		paint.setStyle(Style.STROKE);
		canvas.drawOval(rectf, paint);
	}

	private void drawTriangle(Canvas canvas, int fill, int frame) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);

		Path path = new Path();
		// Apex at top centre, base 2 pixels above the bottom edge.
		path.moveTo(bmp_width / 2, 2);
		path.lineTo(bmp_width - 2, bmp_height - 2);
		path.lineTo(1, bmp_height - 2);
		path.lineTo(bmp_width / 2, 1);

		paint.setColor(fill);
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);

		paint.setColor(frame);
		paint.setStyle(Style.STROKE);
		canvas.drawPath(path, paint);
	}

	private void drawRevTri(Canvas canvas, int fill, int frame) {
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);

		Path path = new Path();
		// Base along the top at a 2-pixel inset, apex at bottom centre, closing back at the start
		// point.
		path.moveTo(2, 2);
		path.lineTo(bmp_width - 2, 2);
		path.lineTo(bmp_width / 2, bmp_height - 2);
		path.lineTo(2, 2);

		paint.setColor(fill);
		paint.setStyle(Style.FILL);
		canvas.drawPath(path, paint);

		paint.setColor(frame);
		paint.setStyle(Style.STROKE);
		canvas.drawPath(path, paint);
	}

	private void drawString(Canvas canvas, String str) {
		int x = bmp_width / 2;
		int y = bmp_height / 2;
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setTextSize(font_size);
		paint.setColor(foColor);

		final FontMetrics fontMetrics = paint.getFontMetrics();
		// Ascent is negative and descent positive, so subtracting their mean centres the text
		// vertically. Example: ascent -22, descent 6, y 14 gives a baseline of 14 + 8 = 22.
		final float textCenterVerticalBaselineY = y - (fontMetrics.ascent + fontMetrics.descent) / 2.0f;

		final float textWidth = paint.measureText(str);

		// Left edge is the centre minus half the text width, e.g. 14 - 14 / 2 = 7 for text 14
		// pixels wide in a 28-pixel cell.
		final float textHorizontalBaselineX = x - textWidth / 2.0f;
		canvas.drawText(str, textHorizontalBaselineX,
				textCenterVerticalBaselineY, paint);
	}

	// Overlays today's cell with the translucent cursor color
	private void drawReverse(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(CURSOR_COLOR);
		// The default blend draws over the existing content, tinting the shape and number rather
		// than replacing them.
		canvas.drawRect(0, 0, bmp_width, bmp_height, paint);
	}
}
