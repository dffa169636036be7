/*
 * Stand-in for the NAS device's mDNS announcement on the LAN: an _http._tcp.local. service named
 * "NAME web" whose TXT property name is omniNAS2012, the mark by which the app knows a NAS.
 */
package stub;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class LanAnnouncement {
	public static JmDNS start(InetAddress address, String nasName, int port) throws IOException {
		JmDNS jmdns = JmDNS.create(address, nasName + "-nas");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("name", "omniNAS2012");
		jmdns.registerService(ServiceInfo.create("_http._tcp.local.", nasName + " web", port, 0, 0, properties));
		return jmdns;
	}
}
