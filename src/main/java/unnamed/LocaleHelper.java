/*
 * Builds a language-country tag from the library's language string and the device locale's
 * country. It falls back to "ru" and "RU" when either is empty, so "en" with country "US" gives
 * "en-US".
 */
package unnamed;

import android.content.Context;

import ru.yandex.yandexmapkit.R;

public class LocaleHelper {

	public static String getLocaleTag(Context context) {
		StringBuilder tag = new StringBuilder();
		String lang = context.getString(R.string.ymk_lang);
		if (lang == null || lang.length() == 0)
			lang = "ru";
		tag.append(lang).append("-");
		String country = context.getResources().getConfiguration().locale
				.getCountry();
		if (country == null || country.length() == 0) {
			country = "RU";
		}
		tag.append(country);
		return tag.toString();
	}
}
