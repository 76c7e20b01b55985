package jex.jexcallib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *	色コードごとの印（形・枠の色・塗りの色）を管理するクラス
 */
public class CalMarkTable {

	public static final int CALMARKMAX = 8;	/**< 色コード数 */

	private static final String CHARSET = "Shift_JIS";

	private File file = null;

	public MarkTable[] marktable = new MarkTable[CALMARKMAX];
	private boolean enabled = false;

	/**
	 *	データが読み込まれている（十全に利用可能な状態である）かどうか
	 *	@return true:正常に読込済, false:読み込まれていない
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 *	対象ファイルを設定
	 *	@param path 設定ファイルのパス
	 *	@return true:ファイルが存在し設定した, false:ファイルが存在しない
	 */
	public boolean setFile(String path) {
		final File newfile = new File(path);
		// Clears the ready flag even when the path does not exist, yet keeps the earlier file and
		// marktable; isEnabled stays false until read succeeds.
		enabled = false;
		if(newfile.exists()) {
			file = newfile;
			return true;
		}
		return false;
	}

	/**
	 * ファイル読み込み（１行目から色コード0～7、各行 1桁目:形, 2桁目:枠の色, 3桁目:塗りの色）
	 *	@return 0:正常終了, 0以外:異常
	 * 	<table>
	 * 	<tr><td>2</td><td>:ファイルがオープンできない</td></tr>
	 * 	<tr><td>3</td><td>:データが8行に満たない</td></tr>
	 * 	<tr><td>10</td><td>:形</td></tr>
	 * 	<tr><td>11</td><td>:枠の色</td></tr>
	 * 	<tr><td>12</td><td>:塗りの色</td></tr>
	 * 	</table>
	 */
	public int read() {
		enabled = false;
		// Rows go into a fresh array that replaces marktable only after all eight parse, so a
		// failed read leaves the old rows in place.
		MarkTable[] table = new MarkTable[CALMARKMAX];
		int count = 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), CHARSET));
			try {
				String record;
				// Stops after eight data rows, so later lines are never read; a line led by a
				// space ends the data early and gives 3.
				while (count < CALMARKMAX && null != (record = reader.readLine())) {
					// #で始る場合はライン・コメント
					if (record.isEmpty() || record.startsWith("#"))
						continue;
					// 先頭スペースの場合はデータ無し
					if (record.startsWith(" "))
						break;
					table[count] = new MarkTable();
					table[count].mark = column(record, 0, 3);
					table[count].frame = column(record, 1, 7);
					table[count].fill = column(record, 2, 7);
					// These returns still close the reader through finally, and a bad digit is
					// reported before a short file.
					if (table[count].mark < 0)
						return 10;
					if (table[count].frame < 0)
						return 11;
					if (table[count].fill < 0)
						return 12;
					count++;
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return 2;
		}
		if (count < CALMARKMAX)
			return 3;
		marktable = table;
		enabled = true;
		return 0;
	}

	/**
	 * 	１桁の数字を取得
	 *	@return 0～max:数字, -1:数字でないか範囲外
	 */
	private static short column(String record, int col, int max) {
		if (record.length() <= col)
			return -1;
		// Character.digit gives -1 for a non-digit, so "00x" gives 12; a short line such as "00"
		// also gives 12.
		final int value = Character.digit(record.charAt(col), 10);
		return (short) (value > max ? -1 : value);
	}
}
