/*
 * Wraps one private SharedPreferences file. init opens it and, the first time, seeds it with a
 * random UUID under UID_NAME. All instances share the static handle, so getString works only after
 * init.
 */
package jp.weltedex.a1a180.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 保存する設定
 */
public class Preferences {
	public enum Key {
		UID_NAME
	}

	private static SharedPreferences sPrefs;

	// 起動時に。初回は UUID を保存
	public static void init(Context context) {
		sPrefs = context.getApplicationContext().getSharedPreferences("a1a180", Context.MODE_PRIVATE);
		if (!sPrefs.contains(Key.UID_NAME.name())) {
			// apply writes to disk later, but the value is readable at once.
			sPrefs.edit().putString(Key.UID_NAME.name(), UUID.randomUUID().toString()).apply();
		}
	}

	public static Preferences getInstance() {
		return new Preferences();
	}

	public String getString(Key key, String defValue) {
		return sPrefs.getString(key.name(), defValue);
	}
}
