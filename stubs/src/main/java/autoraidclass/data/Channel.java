// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.ArrayList;
import java.util.Map;

/**
 * A channel ("channel" line): type host, drive or network, its logical number and, for a network
 * channel, its addresses (ip, mask, gateway; manualip, manualmask, manualgateway) and how each was
 * set (mechanism: 1 static, 2 DHCP, 3 BOOTP).
 */
public class Channel extends EIObject {
	public static final int Host = 1, Drive = 2, Network = 4;

	public static final String[] LAYOUT = { "id:ChannelID:0:1", "-:ChannelType:1:1", "logical:LogicalChannelNumber:2:1",
			"mode:Mode:3:1", "speed:Speed:4:2", "-:Reserved:6:2" };

	public Channel gemini;

	public Channel(Map<String, String> v) {
		super(v, LAYOUT);
		source[1] = (byte) getChannelType();
	}

	public int getChannelType() {
		String t = str("type").toLowerCase();
		return t.equals("host") ? Host : t.equals("drive") ? Drive : t.equals("network") ? Network : (int) num("type");
	}

	public boolean isHost() {
		return getChannelType() == Host;
	}

	public int getLogicalChannelNumber() {
		return (int) num("logical");
	}

	public Channel getGeminiChannel() {
		return gemini;
	}

	/** the current and the manual address entries, 12 bytes each (address, mask, gateway) */
	public byte[][] getV6IPEntry(ArrayList<Integer> listMechanism) {
		listMechanism.clear();
		if (values.containsKey("ip"))
			listMechanism.add((int) num("mechanism"));
		return new byte[][] { entry(""), entry("manual") };
	}

	byte[] entry(String pre) {
		if (!values.containsKey(pre + "ip"))
			return null;
		byte[] b = new byte[12];
		String[] k = { "ip", "mask", "gateway" };
		for (int i = 0; i < 3; i++) {
			String[] p = str(pre + k[i]).split("\\.");
			for (int j = 0; j < 4 && p.length == 4; j++)
				b[4 * i + j] = (byte) Integer.parseInt(p[j]);
		}
		return b;
	}
}
