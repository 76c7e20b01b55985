package jex.jexcallib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *	カレンダーデータのうち休日のものを管理するクラス
 */
public class CalHoliData {

	public static final int CALHOLIMAX = 256;	/**< １ファイルで読み込める最大データ数 */
	public static final int CALHOLICOL = 16;	/**< 列数 */

	/**
	 * Used both to decode lines and to re-encode them, so byte offsets match the file's Shift_JIS
	 * columns.
	 */
	private static final String CHARSET = "Shift_JIS";
	private static final int TEXTCOLMAX = 120;	/**< 最大カラム数 */

	private File file = null;
	private int reccount = 0;

	public ArrayList<HolidayData> holidata = new ArrayList<HolidayData>();
	private boolean enabled = false;

	/**
	 * 	コンストラクタ
	 */
	public CalHoliData() {
	}

	/**
	 * Unlike setFile, the path is not checked for existence here.
	 */
	public CalHoliData(String path) {
		this();
		file = new File(path);
	}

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
		// Clears enabled even when the new path is missing, in which case the previous file is
		// kept.
		enabled = false;
		if(newfile.exists()) {
			file = newfile;
			return true;
		}
		return false;
	}

	/**
	 * ファイル読み込み
	 *	@return 0:正常終了, 0以外:異常
	 * 	<table>
	 * 	<tr><td>2</td><td>:ファイルがオープンできない</td></tr>
	 * 	<tr><td>3</td><td>:読込エラー</td></tr>
	 * 	<tr><td>10</td><td>:指定種別エラー</td></tr>
	 * 	<tr><td>11</td><td>:開始年</td></tr>
	 * 	<tr><td>12</td><td>:終了年</td></tr>
	 * 	<tr><td>13</td><td>:開始年が終了年より後</td></tr>
	 * 	<tr><td>14</td><td>:月（指定）</td></tr>
	 * 	<tr><td>15</td><td>:日（指定）</td></tr>
	 * 	<tr><td>16</td><td>:曜日（指定）</td></tr>
	 * 	<tr><td>17</td><td>:週（指定）</td></tr>
	 * 	<tr><td>18</td><td>:色</td></tr>
	 * 	<tr><td>19</td><td>:モード</td></tr>
	 * 	</table>
	 */
	public int read() {
		FileInputStream fin = null;
		InputStreamReader insreader;
		try {
			fin = new FileInputStream(file);
			insreader = null;
			try {
				insreader = new InputStreamReader(fin,CHARSET);
				BufferedReader reader = new BufferedReader(insreader);

				String record;
				reccount = 0;
				// Stays 3 if an IOException occurs while reading lines.
				int error = 3;
				try {
			        byte[] line = null;
			        // Rows start zero-filled, so the columns of a short line read as NUL
			        // characters, which trim() removes.
			        byte[][] fields = new byte[CALHOLIMAX][CALHOLICOL];
					while (null != (record = reader.readLine())) {
						line = record.getBytes(CHARSET);
						// An over-long line ends reading instead of being skipped, and lines read
						// so far are still converted.
						if (TEXTCOLMAX < line.length)
							break;
						// #で始る場合はライン・コメント
						if (line.length == 0 || line[0] == '#')
							continue;
						// 先頭スペースの場合はデータ無し
						if (line[0] == ' ')
							break;
						// Records beyond 256 are silently ignored.
						if (CALHOLIMAX <= reccount)
							break;
						int copymax = line.length;
						// Only the first 16 bytes are kept. Length is in Shift_JIS bytes, so a
						// full-width character counts as two.
						if(copymax > CALHOLICOL) copymax = CALHOLICOL;
						System.arraycopy(line, 0, fields[reccount], 0,
								copymax);
						reccount = reccount + 1;
					}
					error = createData(fields,reccount);
				} catch (IOException e) {
					// NOP
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						// NOP
					}
				}
				try {
					insreader.close();
				} catch (IOException e) {
					// NOP
				}
				try {
					fin.close();
				} catch (IOException e) {
					// NOP
				}
				// isEnabled() becomes true only when every record converted without error.
				if(error == 0) enabled = true;
				else enabled = false;
				return error;
			} catch (UnsupportedEncodingException e) {
				// NOP
			}
		} catch (FileNotFoundException e) {
			// NOP
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					// NOP
				}
			}
		}
		// Reached when the file cannot be opened or the charset is unsupported.
		return 2;
	}

	/**
	 * 	フィールドデータからデータ構造の生成
	 *	@return 0:正常終了, 10以上:エラー
	 */
	private final int createData(byte[][] data,int size) {
		HolidayData tmprec[] = new HolidayData[size];
		// 変換用テンポラリ
		char[] tmpc = new char[5];
		// 各行テキスト→日付レコード変換
		for (int i = 0; i < size; i++) {
			short appointtype = 0;
			int ofs = 0;
			tmpc[0] = (char) data[i][ofs];
			try {
				appointtype = Short.parseShort(String.valueOf(tmpc, ofs, 1));
			} catch (NumberFormatException e) {
				// NOP
			}
			// ofs is 0 here, so this returns 10.
			if (!(appointtype == 1) && !(appointtype == 2))
				return ofs + 10;

			int sy = 0;
			ofs = 0;
			for (int x = 1; x <= 4; x++) {
				tmpc[ofs] = (char) data[i][x];
				ofs++;
			}
			try {
				sy = Integer.parseInt(String.valueOf(tmpc, 0, 4).trim());
			} catch (NumberFormatException e) {
				// NOP
			}
			// An unparsable year stays 0 and is rejected here.
			if ((sy < 1) || (sy > 9999))
				return 11;
			Arrays.fill(tmpc, '\0');

			int ey = 0;
			ofs = 0;
			for (int x = 5; x <= 8; x++) {
				tmpc[ofs] = (char) data[i][x];
				ofs++;
			}
			try {
				ey = Integer.parseInt(String.valueOf(tmpc, 0, 4).trim());
			} catch (NumberFormatException e) {
				// NOP
			}
			if ((ey < 1) || (ey > 9999))
				return 12;
			Arrays.fill(tmpc, '\0');

			if (sy > ey)
				return 13;

			int am = 0;
			ofs = 0;
			for (int x = 9; x <= 10; x++) {
				tmpc[ofs] = (char) data[i][x];
				ofs++;
			}
			try {
				am = Integer.parseInt(String.valueOf(tmpc, 0, 2).trim());
			} catch (NumberFormatException e) {
				// NOP
			}
			// Month 0 is accepted.
			if ((am < 0) || (am > 12))
				return 14;
			Arrays.fill(tmpc, '\0');

			int ad = 0;
			ofs = 0;
			for (int x = 11; x <= 12; x++) {
				tmpc[ofs] = (char) data[i][x];
				ofs++;
			}
			try {
				ad = Integer.parseInt(String.valueOf(tmpc, 0, 2).trim());
			} catch (NumberFormatException e) {
				// NOP
			}
			if (((appointtype == 1) && (ad < 0)) || ((appointtype == 1) && (ad > 31)))
				return 15;
			if (((appointtype == 2) && (ad < 0)) || ((appointtype == 2) && (ad > 7)))
				return 16;
			Arrays.fill(tmpc, '\0');

			int aw = 0;
			ofs = 0;
			tmpc[ofs] = (char) data[i][13];
			// This check applies only to type 2. A type 1 week character that is not a digit falls
			// through to 0.
			if ((appointtype == 2) && (tmpc[ofs] != '0') && (appointtype == 2)
					&& (tmpc[ofs] != '1') && (appointtype == 2)
					&& (tmpc[ofs] != '2') && (appointtype == 2)
					&& (tmpc[ofs] != '3') && (appointtype == 2)
					&& (tmpc[ofs] != '4') && (appointtype == 2)
					&& (tmpc[ofs] != '5') && (appointtype == 2)
					&& (tmpc[ofs] != '6') && (appointtype == 2)
					&& (tmpc[ofs] != '7') && (appointtype == 2)
					&& (tmpc[ofs] != '8') && (appointtype == 2)
					&& (tmpc[ofs] != '9') && (appointtype == 2)
					&& (tmpc[ofs] != 'A') && (appointtype == 2)
					&& (tmpc[ofs] != 'B') && (appointtype == 2)
					&& (tmpc[ofs] != 'C'))
				return 17;
			// 'A' to 'C' extend the single-character week to 10 to 12.
			if (tmpc[ofs] == 'A')
				aw = 10;
			else if (tmpc[ofs] == 'B')
				aw = 11;
			else if (tmpc[ofs] == 'C')
				aw = 12;
			else
				try {
					aw = Integer.parseInt(String.valueOf(tmpc, 0, 1));
				} catch (NumberFormatException e) {
					// NOP
				}
			if (((appointtype == 2) && (aw < 0)) || ((appointtype == 2) && (aw > 12)))
				return 17;
			Arrays.fill(tmpc, '\0');

			short col = 0;
			ofs = 0;
			tmpc[ofs] = (char) data[i][14];
			if (!(tmpc[ofs] == '0') && !(tmpc[ofs] == '1') && !(tmpc[ofs] == '2') && !(tmpc[ofs] == '3') &&
					!(tmpc[ofs] == '4') && !(tmpc[ofs] == '5') && !(tmpc[ofs] == '6') && !(tmpc[ofs] == '7'))
				return 18;
			try {
				col = Short.parseShort(String.valueOf(tmpc, 0, 1));
			} catch (NumberFormatException e) {
				// NOP
			}
			if ((col < 0) || (col > 7))
				return 18;

			short img = 0;
			ofs = 0;
			tmpc[ofs] = (char) data[i][15];
			try {
				img = Short.parseShort(String.valueOf(tmpc, 0, 1));
			} catch (NumberFormatException e) {
				// NOP
			}
			// A non-digit mode character leaves img at 0, which is accepted.
			if ((img < 0) || (img > 2))
				return 19;

			tmprec[i] = new HolidayData();
			tmprec[i].startyear = sy;
			tmprec[i].endyear = ey;
			tmprec[i].appoint_month = am;
			tmprec[i].appoint_day = ad;
			tmprec[i].appoint_week = aw;
			tmprec[i].appoint_mode = img;
			tmprec[i].appoint_type = appointtype;
			tmprec[i].appoint_color = col;
		}
		// Existing data is replaced only after all records pass, so any error leaves holidata
		// unchanged.
		holidata.clear();
		holidata.ensureCapacity(size);
		holidata.addAll(Arrays.asList(tmprec));
		return 0;
	}

	/**
	 * 	設定ファイル内容を取得
	 *	@return 設定ファイルの有効データ数
	 */
	public int getRecordCount() {
		return reccount;
	}

	/**
	 * 	カレンダーデータデータを配列で取得
	 *	@return 取得データ配列（新しい要素に切り替わるので注意）
	 */
	public HolidayData[] getArray() {
		// Returns null when empty; otherwise each call returns a new array.
		if(holidata==null || holidata.size()<=0)
			return null;
		return holidata.toArray(new HolidayData[0]);
	}
}
