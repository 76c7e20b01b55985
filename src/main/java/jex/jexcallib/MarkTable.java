package jex.jexcallib;

/**
 *	色コード１つ分の印（CALMARK.datの１行）
 */
public class MarkTable {
	/**
	 * Each field is one digit of a row: mark 0 to 3, colours 0 to 7.
	 */
	public short mark;	/**< 形（0:四角, 1:丸, 2:三角, 3:逆三角） */
	public short frame;	/**< 枠の色 */
	public short fill;	/**< 塗りの色 */
}
