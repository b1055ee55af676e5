// Replacement of the RAID agent client library, written for this project.
package autoraidclass;

import autoraidclass.SAFTE.Battery;
import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.Channel;
import autoraidclass.data.DataManager;
import autoraidclass.data.Disk;
import autoraidclass.data.EIObject;
import autoraidclass.data.LogicalDrive;
import autoraidclass.data.LogicalDrive342;
import autoraidclass.data.LogicalDrive347;
import autoraidclass.data.LogicalVolume;
import autoraidclass.data.LogicalVolume347;
import autoraidclass.data.LogicalVolume349;
import autoraidclass.data.PAGE18;
import autoraidclass.data.Page;
import autoraidclass.data.filterObject;
import autoraidclass.data.lunObject;
import autoraidclass.data.wwnObject;
import autoraidclass.event.Event;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One controller served by an agent: its pages and components, read from the agent's lines
 * ("kind key=value ..."), and its events, handed to the listeners as they come.
 */
public class Device extends Observable {
	/** command, subcommand and record size of each page getPage<command><subcommand>() returns */
	public static final int[][] CFG_PAGES = { { 0, 0, 15 }, { 1, 8, 80 }, { 5, 1, 4 }, { 5, 2, 4 }, { 1, 10, 4 } };

	static final int[] PAGE_IDS = { 1, 18, 51, 7, 220 };

	static final Pattern FIELD = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S*)");

	public int uid, deviceID;

	public DataManager dataManager = new DataManager();

	/** unit -> its elements */
	public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap();

	public boolean support347FW, support348FW, support349FW, supportSnapshot, assignByControllerSlot;

	public int objInterfaceIdCode, dummyKeyType;

	Agent agent;

	Map<String, String> info = new HashMap<String, String>();

	Map<String, SAFTEDevice> elements = new HashMap<String, SAFTEDevice>();

	long loaded;

	NotifyHandler notifyHandler;

	Socket watch;

	boolean lostReported;

	int lastIndex = -1;

	/** a device named in the agent's list, not connected */
	Device(Agent agent, List<String> lines) {
		this.agent = agent;
		build(lines);
	}

	/** connects to the agent at ip:port and reads the device's data */
	public Device(String ip, int port, int uid, int deviceID, byte protocolVersion, boolean ssl)
			throws AgentException, IOException {
		this.uid = uid;
		this.deviceID = deviceID;
		agent = new Agent(ip, port, protocolVersion, ssl);
		agent.login();
		refresh();
	}

	public Agent getAgent() {
		return agent;
	}

	/** kind and key=value fields of a line (the stand-in agent reads its device file with it too) */
	public static Map<String, String> fields(String line) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("", line.trim().split("\\s+")[0].toLowerCase());
		Matcher x = FIELD.matcher(line);
		while (x.find())
			m.put(x.group(1).toLowerCase(), x.group(3) != null ? x.group(3) : x.group(2));
		return m;
	}

	void refresh() throws AgentException, IOException {
		build(agent.call("GET " + uid));
	}

	/** reads the data again when it is older than a second */
	void fresh() throws AgentException, IOException {
		if (System.currentTimeMillis() - loaded > 1000)
			refresh();
	}

	synchronized void build(List<String> lines) {
		ArrayList channels = new ArrayList(), disks = new ArrayList(), lds = new ArrayList(), lvs = new ArrayList(),
				luns = new ArrayList(), filters = new ArrayList(), wwns = new ArrayList();
		List<Map<String, String>> parts = new ArrayList<Map<String, String>>();
		Map<SAFTEUnit, CopyOnWriteArrayList> units = new LinkedHashMap<SAFTEUnit, CopyOnWriteArrayList>();
		Map<String, SAFTEDevice> els = new HashMap<String, SAFTEDevice>();
		SAFTEUnit unit = null;
		for (String l : lines) {
			Map<String, String> v = fields(l);
			String k = v.get("");
			if (k.equals("device")) {
				info = v;
				uid = (int) EIObject.parseNum(v.get("uid"));
				deviceID = (int) EIObject.parseNum(v.get("id"));
				long fw = EIObject.parseNum(v.get("fw"));
				support347FW = fw >= 347;
				support348FW = fw >= 348;
				support349FW = fw >= 349;
				assignByControllerSlot = EIObject.parseNum(v.get("slotassign")) != 0;
			} else if (k.equals("channel"))
				channels.add(new Channel(v));
			else if (k.equals("disk"))
				disks.add(new Disk(v));
			else if (k.equals("ld"))
				lds.add(support347FW ? new LogicalDrive347(v) : new LogicalDrive342(v));
			else if (k.equals("lv"))
				lvs.add(support349FW ? new LogicalVolume349(v) : new LogicalVolume347(v));
			else if (k.equals("lun"))
				luns.add(new lunObject(v));
			else if (k.equals("filter"))
				filters.add(new filterObject(v));
			else if (k.equals("wwn"))
				wwns.add(new wwnObject(v));
			else if (k.equals("partition"))
				parts.add(v);
			else if (k.equals("unit"))
				units.put(unit = new SAFTEUnit(v), new CopyOnWriteArrayList());
			else if (unit != null) {
				int t = k.equals("fan") ? 1 : k.equals("power") ? 2 : k.equals("temperature") ? 3
						: k.equals("voltage") ? 5 : k.equals("battery") ? 11 : k.equals("element") ? (int) EIObject.parseNum(v.get("type")) : 0;
				if (t == 0)
					continue;
				SAFTEDevice d = t == 3 ? new TemperatureSensor(v, t) : t == 5 ? new VoltageSensor(v, t)
						: t == 11 ? new Battery(v, t) : new SAFTEDevice(v, t);
				d.key = unit.str("id") + "/" + t + "/" + d.str("id");
				units.get(unit).add(d);
				els.put(d.key, d);
			}
		}
		for (Object o : channels) {
			Channel c = (Channel) o;
			for (Object g : channels)
				if (c.values.containsKey("gemini") && ((Channel) g).str("id").equals(c.str("gemini")))
					c.gemini = (Channel) g;
		}
		for (Object o : lds)
			partitions((LogicalDrive) o, null, parts, luns);
		for (Object o : lvs)
			partitions(null, (LogicalVolume) o, parts, luns);
		dataManager.put(DataManager.CHANNEL, channels);
		dataManager.put(DataManager.DISK, disks);
		dataManager.put(DataManager.LOGICAL_DRIVE, lds);
		dataManager.put(DataManager.LOGICAL_VOLUME, lvs);
		dataManager.put(DataManager.HOST_LUN_MAP, luns);
		dataManager.put(DataManager.LUN_FILTER, filters);
		dataManager.put(DataManager.WWN, wwns);
		dataManager.put(1, new Page(info, Page.P00));
		dataManager.put(18, new PAGE18(info));
		dataManager.put(51, new Page(info, Page.P51));
		dataManager.put(7, new Page(info, Page.P52));
		dataManager.put(220, new Page(info, Page.P110));
		Map services = new HashMap();
		services.put("DataServicesSupportLevel", 0); // the stand-in agent offers no data services
		dataManager.put(24, services);
		SAFTEDevices.clear();
		SAFTEDevices.putAll(units);
		elements = els;
		loaded = System.currentTimeMillis();
	}

	/**
	 * The partitions of a logical drive or volume ("partition ld=10" or "lv=20" lines with size,
	 * name, flags): number, size, host LUN mappings, flags. Without lines, one partition of the
	 * whole size.
	 */
	void partitions(LogicalDrive ld, LogicalVolume lv, List<Map<String, String>> parts, ArrayList luns) {
		EIObject o = ld != null ? ld : lv;
		String key = ld != null ? "ld" : "lv";
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> p : parts)
			if (o.str("id").equals(p.get(key)))
				mine.add(p);
		if (mine.isEmpty()) {
			Map<String, String> whole = new HashMap<String, String>();
			whole.put("size", o.str("size"));
			mine.add(whole);
		}
		long[][] data = new long[mine.size()][4];
		String[] names = new String[mine.size()];
		int[] flags = new int[mine.size()];
		for (int i = 0; i < data.length; i++) {
			Map<String, String> p = mine.get(i);
			int maps = 0;
			for (Object m : luns)
				if (((lunObject) m).getLogicalVolumeId() == o.num("id") && ((lunObject) m).getPartitionNo() == i)
					maps++;
			flags[i] = (int) EIObject.parseNum(p.get("flags"));
			data[i] = new long[] { i, EIObject.parseNum(p.get("size")), maps, flags[i] };
			names[i] = p.get("name");
		}
		if (ld != null) {
			ld.partitionData = data;
			ld.partitionName = names;
			ld.partitionFlags = flags;
		} else {
			lv.partitionData = data;
			lv.partitionName = names;
			lv.partitionFlags = flags;
		}
	}

	public int getPageSize(int command, int subCommand) {
		for (int i = 0; i < CFG_PAGES.length; i++)
			if (CFG_PAGES[i][0] == command && CFG_PAGES[i][1] == subCommand) {
				EIObject p = dataManager.getEIObject(PAGE_IDS[i]);
				return p == null ? CFG_PAGES[i][2] : p.source.length;
			}
		return 0;
	}

	public Page getPage00() {
		return (Page) dataManager.getEIObject(1);
	}

	public PAGE18 getPage18() {
		return (PAGE18) dataManager.getEIObject(18);
	}

	public Page getPage51() {
		return (Page) dataManager.getEIObject(51);
	}

	public Page getPage52() {
		return (Page) dataManager.getEIObject(7);
	}

	public Page getPage110() {
		return (Page) dataManager.getEIObject(220);
	}

	/** peripheral device status: the redundant controller state (page 5,1) */
	public Page getPeripheralDeviceStatus() {
		return getPage51();
	}

	public String getModelName() {
		return getPage18().getModelName();
	}

	public String getControllerName() {
		return getPage18().getControllerName();
	}

	public int getSerialNum() {
		return (int) EIObject.parseNum(info.get("serial"));
	}

	public int getControllerSlot() {
		return (int) EIObject.parseNum(info.get("slot"));
	}

	public int getRedundantCfg() {
		return (int) EIObject.parseNum(info.get("redundant"));
	}

	public boolean isOperateInSingle() {
		return EIObject.parseNum(info.get("single")) != 0;
	}

	public boolean isRaidSafteUnit(SAFTEUnit unit) {
		return unit.num("raid") != 0;
	}

	/** the stand-in's network channels report the IPv4 address layout */
	public boolean supportNewIPStruc() {
		return false;
	}

	public void initControllerPagesData(int[][] pages) throws AgentException, IOException {
		refresh();
	}

	public void initControllerPagesData() throws AgentException, IOException {
		fresh();
	}

	public void initPeripheralDevice() throws AgentException, IOException {
		fresh();
	}

	public void initAllChannels() throws AgentException, IOException {
		fresh();
	}

	public void initAllDisks() throws AgentException, IOException {
		fresh();
	}

	public void initAllLogicalDrives() throws AgentException, IOException {
		fresh();
	}

	public void initAllLogicalVolumes() throws AgentException, IOException {
		fresh();
	}

	public void initAllHostLuns() throws AgentException, IOException {
		fresh();
	}

	public void initWWNs() throws AgentException, IOException {
		fresh();
	}

	public void initAllSAFTEDevices() throws AgentException, IOException {
		fresh();
	}

	/** a page or status object with the newest data */
	public void refreshEIObjectData(EIObject o) throws AgentException, IOException {
		fresh();
		for (int id : PAGE_IDS) {
			EIObject n = dataManager.getEIObject(id);
			if (n != null && n.getClass() == o.getClass() && java.util.Arrays.equals(n.layout(), o.layout()))
				o.set(n.values);
		}
	}

	/** an element of a unit with its newest status */
	public void getDeviceStatus(SAFTEDevice d) throws AgentException, IOException {
		fresh();
		SAFTEDevice n = elements.get(d.key);
		if (n != null && n != d)
			d.set(n.values);
	}

	public void updatePartitionData(EIObject ldOrLv, int id) throws EIException, AgentException {
		try {
			fresh();
		} catch (IOException e) {
			throw new AgentException(e.toString());
		}
		for (int kind = DataManager.LOGICAL_DRIVE; kind <= DataManager.LOGICAL_VOLUME; kind++)
			for (Object o : dataManager.getEIObjects(kind))
				if (o.getClass() == ldOrLv.getClass() && ((EIObject) o).num("id") == id) {
					if (o instanceof LogicalDrive) {
						((LogicalDrive) ldOrLv).partitionData = ((LogicalDrive) o).partitionData;
						((LogicalDrive) ldOrLv).partitionName = ((LogicalDrive) o).partitionName;
						((LogicalDrive) ldOrLv).partitionFlags = ((LogicalDrive) o).partitionFlags;
					} else {
						((LogicalVolume) ldOrLv).partitionData = ((LogicalVolume) o).partitionData;
						((LogicalVolume) ldOrLv).partitionName = ((LogicalVolume) o).partitionName;
						((LogicalVolume) ldOrLv).partitionFlags = ((LogicalVolume) o).partitionFlags;
					}
					return;
				}
		throw new EIException("no logical drive or volume " + id);
	}

	public int[] getPartitionAttributeFlags(int id, int count) throws EIException, AgentException {
		for (int kind = DataManager.LOGICAL_DRIVE; kind <= DataManager.LOGICAL_VOLUME; kind++)
			for (Object o : dataManager.getEIObjects(kind))
				if (((EIObject) o).num("id") == id)
					return java.util.Arrays.copyOf(o instanceof LogicalDrive ? ((LogicalDrive) o).partitionFlags
							: ((LogicalVolume) o).partitionFlags, count);
		throw new EIException("no logical drive or volume " + id);
	}

	// Snapshot, volume copy and licensed data services: the stand-in agent offers none.

	public boolean isVolCopySupported_EI() {
		return false;
	}

	public boolean isVolCopySupported_GlobalAttribute() {
		return false;
	}

	public boolean isSupportNewLicenseType() {
		return EIObject.parseNum(info.get("license")) != 0;
	}

	public boolean isESVA() {
		return EIObject.parseNum(info.get("esva")) != 0;
	}

	public void initObjInterfaceIdentifierCode() {
	}

	public void initVolCopySupport() {
	}

	public void initGlobalAttribute() {
	}

	public void initAllSASAndBASAndBAT() {
	}

	public void initAllSMSAndSMP() {
	}

	public void getAllISCSIHostAttribute() {
	}

	public void initAllMediaExtentId() {
	}

	public Collection getVirtualSnapshotsByVVUid(long uid) {
		return new ArrayList();
	}

	/** 0xFFFF: no licence */
	public int getDataServiceExpiredDayByLicenceType(String type) {
		return 0xFFFF;
	}

	public int getDataServiceSupportLevelByLicenceType(String type) {
		return 0;
	}

	/** level, expiry day, enabled */
	public int[] miscGetMPIOLicenseInfo_1() {
		return new int[] { 0, 0xFFFF, 0 };
	}

	public int[] miscGetDummyKeyLicenseInfo() {
		return new int[] { 0, 0 };
	}

	public int[] miscGetScaleOutLicenseInfo() {
		return new int[] { 0xFFFF, 0 };
	}

	// Events

	/** every event the agent keeps for this device; later listeners get only newer ones */
	public synchronized List getAllEvents() throws AgentException, IOException {
		List<Event> r = new ArrayList<Event>();
		for (String l : agent.call("EVENTS " + uid + " -1"))
			r.add(Agent.parseEvent(l));
		if (!r.isEmpty())
			lastIndex = r.get(r.size() - 1).index;
		return r;
	}

	/** asks the agent to tell this device's new events; the connection's end is the agent's end */
	public synchronized void register() throws AgentException, IOException {
		if (watch != null)
			return;
		final Socket s = agent.open(5000);
		OutputStream o = s.getOutputStream();
		o.write(("WATCH " + uid + "\n").getBytes(StandardCharsets.UTF_8));
		o.flush();
		watch = s;
		Thread t = new Thread("agent events " + agent.ip + ":" + uid) {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					while (in.readLine() != null) {
						try {
							deliver();
						} catch (AgentException e) {
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
				}
				lost();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void registerOnPrimary() throws AgentException, IOException {
		register();
	}

	/** the listener gets each new batch of events as a List of Event */
	public void addEvtListener(Observer o) throws AgentException, IOException {
		addObserver(o);
		register();
		deliver();
	}

	public void removeAllEvtListener() {
		deleteObservers();
	}

	synchronized void deliver() throws AgentException, IOException {
		if (countObservers() == 0)
			return;
		List<Event> r = new ArrayList<Event>();
		for (String l : agent.call("EVENTS " + uid + " " + lastIndex))
			r.add(Agent.parseEvent(l));
		if (r.isEmpty())
			return;
		lastIndex = r.get(r.size() - 1).index;
		setChanged();
		notifyObservers(r);
	}

	public void setNotifyHandler(NotifyHandler h) {
		notifyHandler = h;
	}

	/** false, and the notify handler told (0x72, 6), when the agent no longer answers */
	public boolean isAlive() {
		try {
			agent.call("PING");
			return true;
		} catch (Exception e) {
			lost();
			return false;
		}
	}

	void lost() {
		NotifyHandler h;
		synchronized (this) {
			if (lostReported)
				return;
			lostReported = true;
			h = notifyHandler;
		}
		if (h != null)
			h.notifyCall(0x72, 6, uid, 0);
	}

	/** closing ends the watch connection: the notify handler is told as for a lost agent */
	public void close() {
		try {
			if (watch != null)
				watch.close();
		} catch (IOException e) {
		}
		agent.close();
	}

	public void forceClose() {
		close();
	}
}
