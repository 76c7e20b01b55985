package jex.jexcallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JexCalLibTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String write(String name, String text) throws IOException {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("Shift_JIS"));
		return f.getPath();
	}

	private int readHoli(String text) throws IOException {
		CalHoliData chd = new CalHoliData();
		assertTrue(chd.setFile(write("CALHOLI.dat", text)));
		return chd.read();
	}

	private int readMark(String text) throws IOException {
		CalMarkTable cmt = new CalMarkTable();
		assertTrue(cmt.setFile(write("CALMARK.dat", text)));
		return cmt.read();
	}

	@Test
	public void holidayFileReadsRecordsUntilSpaceLine() throws IOException {
		CalHoliData chd = new CalHoliData();
		// The comment and blank lines are skipped, text after the 16 digits is ignored, and the
		// space-led line ends reading, so the 0211 record is never counted.
		assertTrue(chd.setFile(write("CALHOLI.dat",
				"# 祝日\n1200099990101030 元日\n\n2200099990102840\n end\n1200099990211020\n")));
		assertEquals(0, chd.read());
		assertTrue(chd.isEnabled());
		assertEquals(2, chd.getRecordCount());
		HolidayData h = chd.getArray()[1];
		assertEquals(2, h.appoint_type);
		assertEquals(2000, h.startyear);
		assertEquals(9999, h.endyear);
		assertEquals(1, h.appoint_month);
		assertEquals(2, h.appoint_day);
		// Week digit 8 lies in 7 to 12, the nth-occurrence range.
		assertEquals(8, h.appoint_week);
		assertEquals(4, h.appoint_color);
		assertEquals(0, h.appoint_mode);
		assertEquals(3, chd.getArray()[0].appoint_color);
	}

	@Test
	public void holidayFileErrors() throws IOException {
		assertFalse(new CalHoliData().setFile(new File(dir.getRoot(), "none").getPath()));
		assertEquals(2, new CalHoliData(new File(dir.getRoot(), "none").getPath()).read());
		// Each record breaks one field: type 3, end year before start year, month 13, week not a
		// digit, colour 8.
		assertEquals(10, readHoli("3000199990001020\n"));
		assertEquals(13, readHoli("1201020000101020\n"));
		assertEquals(14, readHoli("1200099991301020\n"));
		assertEquals(17, readHoli("2200099990001D20\n"));
		assertEquals(18, readHoli("1200099990101080\n"));
		CalHoliData empty = new CalHoliData();
		empty.setFile(write("CALHOLI.dat", "# none\n"));
		// A file with only comments still reads as success, but getArray then gives null.
		assertEquals(0, empty.read());
		assertNull(empty.getArray());
	}

	@Test
	public void markTableReadsEightColourCodes() throws IOException {
		CalMarkTable cmt = new CalMarkTable();
		assertTrue(cmt.setFile(write("CALMARK.dat", "# MFf\n000\n\n111\n222\n333\n044\n155\n266\n377\n")));
		// A file that is set but not yet read is not enabled.
		assertFalse(cmt.isEnabled());
		assertEquals(0, cmt.read());
		assertTrue(cmt.isEnabled());
		assertEquals(8, cmt.marktable.length);
		assertEquals(3, cmt.marktable[7].mark);
		assertEquals(7, cmt.marktable[7].frame);
		assertEquals(7, cmt.marktable[7].fill);
		assertEquals(1, cmt.marktable[5].mark);
	}

	@Test
	public void markTableErrors() throws IOException {
		CalMarkTable cmt = new CalMarkTable();
		// The later setFile fails but keeps this file, so read still parses one row and gives 3.
		cmt.setFile(write("CALMARK.dat", "000\n"));
		assertFalse(cmt.setFile(new File(dir.getRoot(), "none").getPath()));
		assertEquals(3, cmt.read());
		assertFalse(cmt.isEnabled());
		CalMarkTable missing = new CalMarkTable();
		missing.setFile(write("gone.dat", ""));
		// The file is deleted after setFile, so opening it fails and read gives 2.
		new File(dir.getRoot(), "gone.dat").delete();
		assertEquals(2, missing.read());
		// Reading stops at the space-led line after two rows, so the rows after it never count.
		assertEquals(3, readMark("000\n111\n end\n222\n333\n444\n555\n666\n777\n"));
		// Shape 4 exceeds the limit of 3; this is reported before the file is found short.
		assertEquals(10, readMark("000\n400\n"));
		assertEquals(11, readMark("080\n"));
		assertEquals(12, readMark("00x\n"));
		assertEquals(12, readMark("00\n"));
	}

	private Year year2026() {
		// Arguments are type, month, day, week, colour, mode; type 2 with day 1 means Sunday, and
		// week 0 means every week.
		HolidayData[] rules = new HolidayData[] {
				rule(2, 0, 1, 0, 2, 0),		// every Sunday
				rule(1, 1, 1, 0, 3, 0),		// 1 January
				rule(2, 1, 2, 8, 4, 0),		// 2nd Monday of January
				rule(1, 5, 3, 0, 5, 0) };	// 3 May, a Sunday in 2026
		MarkTable[] marks = new MarkTable[8];
		for (short i = 0; i < 8; i++) {
			marks[i] = new MarkTable();
			// Colour code i draws mark i%4, frame i and fill 7-i, so code 3 gives 3, 3, 4.
			marks[i].mark = (short) (i % 4);
			marks[i].frame = i;
			marks[i].fill = (short) (7 - i);
		}
		Year y = new Year();
		assertEquals(0, y.set(2026, rules, marks));
		return y;
	}

	private static HolidayData rule(int type, int month, int day, int week, int color, int mode) {
		HolidayData h = new HolidayData();
		h.appoint_type = (short) type;
		h.startyear = 2000;
		h.endyear = 9999;
		h.appoint_month = month;
		h.appoint_day = day;
		h.appoint_week = week;
		h.appoint_color = (short) color;
		h.appoint_mode = (short) mode;
		return h;
	}

	@Test
	public void yearSetAppliesDateWeekdayAndNthWeekdayRules() {
		Day[] jan = year2026().months[0].days;
		// Day.week counts from 0 for Sunday, so 4 is Thursday.
		assertEquals(4, jan[0].week);			// Thursday
		assertEquals(3, jan[0].color);
		assertEquals(3, jan[0].type);
		assertEquals(3, jan[0].frame);
		assertEquals(4, jan[0].fill);
		assertEquals(0, jan[3].week);			// Sunday 4 January
		assertEquals(2, jan[3].color);
		// 5 January matches no rule, so it stays 0.
		assertEquals(0, jan[4].color);			// 1st Monday
		assertEquals(4, jan[11].color);			// 2nd Monday, 12 January
		assertEquals(0, jan[18].color);
		assertEquals(2, jan[24].color);			// Sunday 25 January
	}

	@Test
	public void yearSetPassesSundayDateColourToMonday() {
		Day[] may = year2026().months[4].days;
		assertEquals(2, may[2].color);			// Sunday keeps the Sunday colour
		// The date rule falls on a Sunday, so its colour 5 moves to Monday 4 May: mark 5%4=1,
		// frame 5, fill 7-5=2.
		assertEquals(5, may[3].color);			// Monday 4 May takes the date's colour
		assertEquals(1, may[3].type);
		assertEquals(5, may[3].frame);
		assertEquals(2, may[3].fill);
		assertEquals(0, may[4].color);
	}

	@Test
	public void yearCalendarArithmeticAndClear() {
		Year y = year2026();
		// Year 0 is refused with -2; null rules and marks are accepted for a valid year.
		assertEquals(-2, y.set(0, null, null));
		assertEquals(0, new Year(2026).set(2026, null, null));
		// getFirstWeek counts from 1 for Sunday, so Tuesday is 3 here, unlike Day.week, where
		// Tuesday is 2.
		assertEquals(3, y.getFirstWeek(12));	// 1 December 2026 is a Tuesday
		assertEquals(29, Year.getMaxDay(2024, 2));
		// 1900 is a century year not divisible by 400, so it has no leap day; 2000 has one.
		assertEquals(28, Year.getMaxDay(1900, 2));
		assertEquals(29, Year.getMaxDay(2000, 2));
		assertEquals(31, Year.getMaxDay(2026, 12));
		// clear resets every day, up to 31 December.
		y.clear();
		assertEquals(0, y.months[0].days[0].color);
		assertEquals(0, y.months[0].days[0].type);
		assertEquals(0, y.months[11].days[30].fill);
	}
}
