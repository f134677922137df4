/*
 * Holds static host and API-version settings. getApiVersion returns "201" because that literal
 * does not start with "$". getHost likewise returns its own literal and only reassigns currentHost
 * from the flags.
 */
package unnamed;

/**
 * НЕ ИЗМЕНЯТЬ
 */
public final class ServerConfig {
	
	public static boolean useTestHost = false;
	public static boolean useProduction = true;	
	
	public static String productionHost = "http://api.mobile.maps.yandex.net/mapkit";
	public static String currentHost = "http://api.mobile.maps.yandex.net/mapkit";
		
	public static String getApiVersion() {
		
		return "201".startsWith("$")
				? "300"				
				: "201";
	}

	public static String getHost() {

		if (useTestHost) {
			currentHost = "$test_host";
		} else if (useProduction) {
			currentHost = productionHost;
		} else {
			currentHost = "http://api.mobile.maps.yandex.net/mapkit";
		}

		return "http://api.mobile.maps.yandex.net/mapkit".startsWith("$")
				? currentHost
				: "http://api.mobile.maps.yandex.net/mapkit";
	}
	
	private static int cachedApiFlag = -1;
	
	public static boolean isMobileApi() {
		// -1 marks the flag as not yet computed; after the first call the answer is cached, so
		// later host changes do not affect it.
		if (cachedApiFlag == -1) {
			cachedApiFlag = getHost().contains("api.mobile") ? 1 : 0; 
		}
		return (cachedApiFlag == 1) ? true : false;
	}
}
