/*
 * Serializable holder for one day of calendar data: its date, weekday, holiday value and how its
 * mark is drawn.
 */
package jex.jexcallib;

import java.io.Serializable;

/**
 *	１日分のカレンダーデータ
 */
public class Day implements Serializable {
	private static final long serialVersionUID = 1L;
	public int month;
	public int day;
	public int week;		/**< 曜日（0:日曜） */
	public short holiday;
	public short type;		/**< 印の形 */
	public short frame;		/**< 枠の色 */
	public short fill;		/**< 塗りの色 */
	public short color;		/**< 色コード */
}
