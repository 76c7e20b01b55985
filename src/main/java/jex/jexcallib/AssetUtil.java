package jex.jexcallib;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 	アセット内ディレクトリからデータをコピーする
 */
public class AssetUtil {

	/**
	 * 	アセット内ディレクトリからデータをコピー
	 *	@param context コンテキスト
	 *	@param toDir コピー先領域
	 *	@param excepts 除外ファイル名配列
	 *	@return コピー成功ファイル名配列（失敗は含まない）
	 */
	public static final String[] copyAssets(Context context, String toDir,
			String[] excepts) {
		// The asset directory is fixed as "dat"; only its direct entries are listed and copied.
		final AssetManager asMgr = context.getResources().getAssets();
		InputStream is = null;
		FileOutputStream fos = null;
		final byte[] buf = new byte[4096];
		final String[] assets;
		final ArrayList<String> lststr = new ArrayList<String>();
		String[] ret = null;
		int retcnt = 0;
		try {
			assets = asMgr.list("dat");
			for (final String asset : assets) {
				boolean skip = false;
				if (excepts != null) {
					for (final String except : excepts) {
						// Exclusions match whole entry names exactly; a null excepts array
						// excludes nothing.
						if (except.equals(asset)) {
							skip = true;
							break;
						}
					}
				}
				if (skip) continue;
				try {
					is = asMgr.open("dat/" + asset);
					// toDir is joined to the name as is, so it must already end with a path
					// separator.
					fos = new FileOutputStream(toDir + asset);
					int d;
					while (-1 < (d = is.read(buf))) {
						fos.write(buf, 0, d);
					}
					// A name is recorded only after the whole stream has been written; a file that
					// fails partway is left out.
					lststr.add(asset);
					retcnt++;
				} catch (IOException e) {
					// NOP
				} finally {
					try {
						if (fos != null) fos.close();
					} catch (IOException e) {
						// NOP
					}
					try {
						if (is != null) is.close();
					} catch (IOException e) {
						// NOP
					}
				}
			}
			// Returns null, not an empty array, when nothing was copied or the listing failed.
			if (retcnt > 0) {
				ret = new String[retcnt];
				System.arraycopy(lststr.toArray(), 0, ret, 0, retcnt);
			}
		} catch (IOException e) {
			// NOP
		}

		return ret;
	}

	/**
	 * 	アセット内ディレクトリからデータをコピー
	 *	@param context コンテキスト
	 *	@param toDir コピー先領域
	 *	@return コピー成功ファイル名配列（失敗は含まない）
	 */
	public static final String[] copyAssets(Context context, String toDir) {
		return copyAssets(context, toDir, null);
	}

}
