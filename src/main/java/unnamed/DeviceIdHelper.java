package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up a device ID published through content providers whose authority begins with a shared
 * prefix, preferring this app's own process.
 */
public class DeviceIdHelper {
	/**
	 * @return Device ID or <code>null</code> if unknown.
	 */
	public static String getDeviceId(Context context) {
		// First of all, see if there's a local package with a device ID
		String id = queryDeviceId(context.getContentResolver(), filterProviders(context.getPackageManager().queryContentProviders(
				context.getApplicationInfo().processName, context.getApplicationInfo().uid, 0)));
		if (id == null) {
			// Local package with a device ID is not found, try to find one among global packages
			id = queryDeviceId(context.getContentResolver(), filterProviders(context.getPackageManager().queryContentProviders(null, 0, 0)));
		}
		return id;
	}

	/**
	 * Keeps only exported providers with the prefix; returns null, not an empty list, when none
	 * match or the input is null.
	 */
	private static List filterProviders(List all) {
		List filtered = null;
		if (all != null) {
			for (ProviderInfo pi : (List<ProviderInfo>) all) {
				if (pi.exported && pi.authority.startsWith("ru.yandex.device.id.")) {
					if (filtered == null) {
						filtered = new ArrayList();
					}
					filtered.add(pi);
				}
			}
		}
		return filtered;
	}

	/**
	 * Returns the first non-empty device_id from any provider, in list order; a provider that
	 * throws is skipped.
	 */
	private static String queryDeviceId(ContentResolver cr, List providers) {
		if (providers != null) {
			for (ProviderInfo pi : (List<ProviderInfo>) providers) {
				Cursor c = null;
				try {
					Uri uri = Uri.parse("content://" + pi.authority + "/device_id");
					c = cr.query(uri, null, null, null, null);
					if (c != null) {
						while (c.moveToNext()) {
							// getColumnIndex gives -1 when the column is absent, so getString
							// throws and the catch moves on.
							String deviceId = c.getString(c.getColumnIndex("device_id"));
							if (deviceId != null && deviceId.length() > 0) {
								return deviceId;
							}
						}
					}
				} catch (Exception e) {
					// Provider could not be read; try the next one
				} finally {
					// Runs even on the early return, so each cursor is closed.
					if (c != null) {
						c.close();
					}
				}
			}
		}
		return null;
	}

}
