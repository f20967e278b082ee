package jp.evnedor.netradio.common;

public class RadiruConfigDependency {
	/**
	 * System property "netradio.server" (scheme://host:port), when set, takes the place of the hosts below.
	 */
	private static String host(String url){
		String server = System.getProperty("netradio.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	// release
	private static final String URL_CONFIG = host("https://www.broadcaster.example/radio/config/config_v5.8.1_radiru_and.xml");

	// release
	public static final String URL_SERVICE_XML = host("https://www5.broadcaster.example/netradio/app/service.xml");
	
	
	/**
	 * All three names resolve to the same config URL.
	 */
	public static final String URL_CONFIG_RC1 = URL_CONFIG;
	public static final String URL_CONFIG_RC2 = URL_CONFIG;
	public static final String URL_CONFIG_DEV = URL_CONFIG;
	
}
