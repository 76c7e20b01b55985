package jex.jexcallib;

/**
 *	休日データ１件（CALHOLI.datの１行）
 */
public class HolidayData {
	/**
	 * Filled from one 16-digit line: type, start, end, month, day, week, colour, mode.
	 */
	public int startyear;		/**< 開始年 */
	public int endyear;			/**< 終了年 */
	public int appoint_month;	/**< 月（0:毎月） */
	public int appoint_day;		/**< 日（種別1）／曜日（種別2, 1:日曜） */
	public int appoint_week;	/**< 週（種別2, 0:毎週, 1-6:行, 7-12:第n回） */
	public short appoint_mode;	/**< モード */
	public short appoint_type;	/**< 指定種別（1:日付, 2:曜日） */
	public short appoint_color;	/**< 色コード */
}
