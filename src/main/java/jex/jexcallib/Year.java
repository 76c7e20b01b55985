package jex.jexcallib;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Twelve months of one year. Day cells hold nothing meaningful until set succeeds, which is the
 * only place that sets enabled.
 */
public class Year implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Row 1 is for leap years. Column 0 is padding, so a month number from 1 to 12 indexes it
	 * directly.
	 */
	private static final int Month_day[][] = new int[][]{{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}, {0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}};
	public Month months[] = new Month[12];
	public int year;
	private boolean enabled;

	public Year()
	{
		year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0, len = months.length; i < len; i++)
			months[i] = new Month();
		enabled = false;
	}

	public Year(int y)
	{
		// this() allocates the twelve months and sets the current year; only the year is then
		// replaced.
		this();
		year = y;
	}

	public void clear()
	{
		for (int i = 0, len = months.length; i < len; i++) {
			if (months[i] == null)
				continue;
			months[i].clear();
		}
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * month is 1-based. The result runs from 1 for Sunday to 7 for Saturday.
	 */
	public final int getFirstWeek(int month)
	{
		Calendar calendar = new GregorianCalendar(year, month - 1, 1);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * m must be 1 to 12; 0 returns 0.
	 */
	public static final int getMaxDay(int y, int m)
	{
		return Month_day[Year.isLeapYear(y) ? 1 : 0][m];
	}

	public static final boolean isLeapYear(int y)
	{
		return y % 4 == 0 && (y % 100 != 0 || y % 400 == 0);
	}

	/**
	 * Returns -2 with nothing changed for a year outside 1 to 9999, otherwise 0. A non-null mtable
	 * needs CALMARKMAX entries; a null entry reads as 0. Every item element must be non-null, and
	 * appoint_color must be below CALMARKMAX because it indexes marks. A later item overwrites an
	 * earlier match on the same day.
	 */
	public final int set(int y, HolidayData item[], MarkTable mtable[])
	{
		int week;
		int maxItem, mixType;
		int lastStartYear = 0, lastEndYear = 0, lastAppMonth = 0, lastAppWeek = 0, lastAppDay = 0;
		short lastAppColor = 0, lastAppMode = 0;
		int colorSetting;
		int colorDay, holidaySign;
		short colorMark, colorFrame, colorFill, colorSign;

		if (y < 1 || y > 9999)
			return -2;
		year = y;
		if (item != null)
			maxItem = item.length;
		else
			maxItem = 0;
		MarkTable marks[] = new MarkTable[CalMarkTable.CALMARKMAX];
		for (int i = 0; i < CalMarkTable.CALMARKMAX; i++) {
			marks[i] = new MarkTable();
			marks[i].mark = (mtable == null || mtable[i] == null) ? 0 : mtable[i].mark;
			marks[i].frame = (mtable == null || mtable[i] == null) ? 0 : mtable[i].frame;
			marks[i].fill = (mtable == null || mtable[i] == null) ? 0 : mtable[i].fill;
		}
		int leap = Year.isLeapYear(y) ? 1 : 0;
		colorDay = week = colorSetting = 0;
		colorSign = colorMark = colorFrame = colorFill = 0;
		holidaySign = 0;
		for (int month = 1; month <= 12; month++) {
			for (int day = 1, max = Month_day[leap][month]; day <= max; day++) {
				int m2 = month;
				int y2 = year;
				// January and February count as months 13 and 14 of the previous year, so a leap
				// day ends the counting year. For 1 Jan 2024: 2023+505-20+5+35+1 = 2549, 2549 % 7
				// = 1, week = 2, Monday.
				if (m2 == 1 || m2 == 2) {
					m2 += 12;
					y2 -= 1;
				}
				// day of week computed arithmetically, 1 = Sunday
				week = 1 + (y2 + y2 / 4 - y2 / 100 + y2 / 400 + (m2 * 13 + 8) / 5 + day) % 7;
				// Weekday of the 1st of this month, 0 for Sunday.
				int first_week = (y2 + y2 / 4 - y2 / 100 + y2 / 400 + (m2 * 13 + 8) / 5 + 1) % 7;
				// Nth occurrence of this weekday in the month; days 1 to 7 give 1.
				int week_no = 1 + (day - 1) / 7;
				// Row in a Sunday-first month grid. If the 1st is a Monday, Saturday the 6th is
				// row 1 and Sunday the 7th is row 2.
				int week_no2 = 1 + (first_week + day - 1) / 7;
				months[month - 1].days[day - 1].month = month;
				months[month - 1].days[day - 1].day = day;
				// Stored as 0 for Sunday to 6 for Saturday; both passes read this form.
				months[month - 1].days[day - 1].week = week - 1;
				months[month - 1].days[day - 1].holiday = 0;
				months[month - 1].days[day - 1].type = marks[0].mark;
				months[month - 1].days[day - 1].frame = marks[0].frame;
				months[month - 1].days[day - 1].fill = marks[0].fill;
				months[month - 1].days[day - 1].color = 0;
				// Applies a Sunday match deferred from the previous day, even across a month end.
				// A deferral from 31 December is dropped.
				if (colorSetting == 1) {
					if (holidaySign == 1) {
						months[month - 1].days[day - 1].holiday = (short)colorDay;
						holidaySign = 0;
					}
					months[month - 1].days[day - 1].color = colorSign;
					months[month - 1].days[day - 1].type = colorMark;
					months[month - 1].days[day - 1].frame = colorFrame;
					months[month - 1].days[day - 1].fill = colorFill;
					colorSetting = 0;
				}
				for (int h = 0; h < maxItem; h++) {
					// This remembered state persists across items and days, so array order changes
					// results.
					if (item[h].appoint_type == 2 && item[h].appoint_mode == 1) {
						lastStartYear = item[h].startyear;
						lastEndYear = item[h].endyear;
						lastAppMonth = item[h].appoint_month;
						lastAppWeek = item[h].appoint_week;
						lastAppColor = item[h].appoint_color;
						lastAppMode = item[h].appoint_mode;
						lastAppDay = item[h].appoint_day;
					}
					else if (item[h].appoint_type == 2 && item[h].appoint_mode == 2) {
						lastAppMode = 0;
					}
					// A zero month or day acts as a wildcard.
					if (item[h].appoint_type == 1 && item[h].startyear <= y && y <= item[h].endyear && ((month == item[h].appoint_month && day == item[h].appoint_day) || (item[h].appoint_month == 0 && day == item[h].appoint_day) || (item[h].appoint_day == 0 && item[h].appoint_month == 0) || (item[h].appoint_month == month && item[h].appoint_day == 0))) {
						if (week == 1 && item[h].appoint_mode == 0) {
							if (lastAppMode == 1 && h > 0) {
								colorDay = 10;
								holidaySign = 1;
							} else if ((lastAppMode == 1 && h < 0) || lastAppMode == 0) {
								colorDay = 0;
								holidaySign = 1;
							}
							colorSign = item[h].appoint_color;
							colorMark = marks[item[h].appoint_color].mark;
							colorFrame = marks[item[h].appoint_color].frame;
							colorFill = marks[item[h].appoint_color].fill;
							colorSetting = 1;
						} else if ((week != 1) && item[h].appoint_mode == 0) {
							months[month - 1].days[day - 1].holiday = 0;
							months[month - 1].days[day - 1].color = item[h].appoint_color;
							months[month - 1].days[day - 1].type = marks[item[h].appoint_color].mark;
							months[month - 1].days[day - 1].frame = marks[item[h].appoint_color].frame;
							months[month - 1].days[day - 1].fill = marks[item[h].appoint_color].fill;
						}
						if (item[h].appoint_mode == 1) {
							months[month - 1].days[day - 1].holiday = 0;
							months[month - 1].days[day - 1].color = item[h].appoint_color;
							months[month - 1].days[day - 1].type = marks[item[h].appoint_color].mark;
							months[month - 1].days[day - 1].frame = marks[item[h].appoint_color].frame;
							months[month - 1].days[day - 1].fill = marks[item[h].appoint_color].fill;
						}
						if (item[h].appoint_mode == 2 && (week != 1)) {
							months[month - 1].days[day - 1].holiday = 0;
							months[month - 1].days[day - 1].color = item[h].appoint_color;
							months[month - 1].days[day - 1].type = marks[item[h].appoint_color].mark;
							months[month - 1].days[day - 1].frame = marks[item[h].appoint_color].frame;
							months[month - 1].days[day - 1].fill = marks[item[h].appoint_color].fill;
						}
						if (lastAppMode == 1 && months[month - 1].days[day - 1].week != 0 && h > 0) {
							months[month - 1].days[day - 1].holiday = 10;
						}
					}
					// appoint_day is compared with week, where 1 is Sunday.
					if (item[h].appoint_type == 2 && item[h].startyear <= y && y <= item[h].endyear && (item[h].appoint_month == 0 || item[h].appoint_month == month) && item[h].appoint_day == week) {
						// 0 matches every such weekday, 1 to 6 match a grid row, and 7 to 12 match
						// the occurrence number plus 6.
						if (item[h].appoint_week == 0) {
							if (item[h].appoint_type == 2 && item[h].appoint_mode != 2) {
								months[month - 1].days[day - 1].holiday = 0;
								months[month - 1].days[day - 1].color = item[h].appoint_color;
								months[month - 1].days[day - 1].type = marks[item[h].appoint_color].mark;
								months[month - 1].days[day - 1].frame = marks[item[h].appoint_color].frame;
								months[month - 1].days[day - 1].fill = marks[item[h].appoint_color].fill;

								if (lastAppMode == 1 && lastStartYear == item[h].startyear && lastEndYear == item[h].endyear && lastAppMonth == item[h].appoint_month && lastAppWeek == item[h].appoint_week && lastAppColor == item[h].appoint_color && lastAppMode == item[h].appoint_mode && lastAppDay == item[h].appoint_day) {
									months[month - 1].days[day - 1].holiday = -1;
								} else if (lastAppMode == 1 && item[h].appoint_mode == 0 && item[h].appoint_day != 1 && h > 0) {
									months[month - 1].days[day - 1].holiday = 10;
								}
							}
						} else if (1 <= item[h].appoint_week && item[h].appoint_week <= 6) {
							if (item[h].appoint_week == week_no2 && (item[h].appoint_type == 2 && item[h].appoint_mode != 2)) {
								months[month - 1].days[day - 1].holiday = 0;
								months[month - 1].days[day - 1].color = item[h].appoint_color;
								months[month - 1].days[day - 1].type = marks[item[h].appoint_color].mark;
								months[month - 1].days[day - 1].frame = marks[item[h].appoint_color].frame;
								months[month - 1].days[day - 1].fill = marks[item[h].appoint_color].fill;

								if (lastAppMode == 1 && lastStartYear == item[h].startyear && lastEndYear == item[h].endyear && lastAppMonth == item[h].appoint_month && lastAppWeek == item[h].appoint_week && lastAppColor == item[h].appoint_color && lastAppMode == item[h].appoint_mode && lastAppDay == item[h].appoint_day) {
									months[month - 1].days[day - 1].holiday = -1;
								} else if (lastAppMode == 1 && item[h].appoint_mode == 0 && item[h].appoint_day != 1 && h > 0) {
									months[month - 1].days[day - 1].holiday = 10;
								}
							}
						} else if (7 <= item[h].appoint_week && item[h].appoint_week <= 12) {
							if (item[h].appoint_week - 6 == week_no && (item[h].appoint_type == 2 && item[h].appoint_mode != 2)) {
								months[month - 1].days[day - 1].holiday = 0;
								months[month - 1].days[day - 1].color = item[h].appoint_color;
								months[month - 1].days[day - 1].type = marks[item[h].appoint_color].mark;
								months[month - 1].days[day - 1].frame = marks[item[h].appoint_color].frame;
								months[month - 1].days[day - 1].fill = marks[item[h].appoint_color].fill;

								if (lastAppMode == 1 && lastStartYear == item[h].startyear && lastEndYear == item[h].endyear && lastAppMonth == item[h].appoint_month && lastAppWeek == item[h].appoint_week && lastAppColor == item[h].appoint_color && lastAppMode == item[h].appoint_mode && lastAppDay == item[h].appoint_day) {
									months[month - 1].days[day - 1].holiday = -1;
								} else if (lastAppMode == 1 && item[h].appoint_mode == 0 && item[h].appoint_day != 1 && h > 0) {
									months[month - 1].days[day - 1].holiday = 10;
								}
							}
						}
					}
				}
			}
		}
		// Second pass: a holiday of 10 becomes 0 and arms mixType. A later -1 in the same
		// Sunday-to-Saturday week is reset to default mark 0. A -1 with no 10 before it in its
		// week keeps -1.
		mixType = 0;
		for (int month = 1; month <= 12; month++) {
			for (int day = 1, max = Month_day[leap][month]; day <= max; day++) {
				if (months[month - 1].days[day - 1].holiday == 10) {
					months[month - 1].days[day - 1].holiday = 0;
					mixType = 0xFF;
				}
				if (months[month - 1].days[day - 1].holiday == -1 && mixType == 0xFF) {
					months[month - 1].days[day - 1].holiday = 0;
					months[month - 1].days[day - 1].type = marks[0].mark;
					months[month - 1].days[day - 1].frame = marks[0].frame;
					months[month - 1].days[day - 1].fill = marks[0].fill;
					months[month - 1].days[day - 1].color = 0;
					mixType = 0;
				}
				if (months[month - 1].days[day - 1].week == 6)
					mixType = 0;
			}
		}
		enabled = true;
		return 0;
	}
}
