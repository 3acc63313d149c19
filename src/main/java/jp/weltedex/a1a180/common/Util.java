package jp.weltedex.a1a180.common;

/**
 * 共通処理
 */
public class Util {
	// 数字の文字列を int に (ほかは 0)
	public static int str2Int(String str) {
		try {
			// Null, blank or out-of-range text also gives 0. For example, "2147483648" gives 0.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
