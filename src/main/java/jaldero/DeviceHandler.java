/*
 * Polls one storage controller on its own thread and reports what it finds. Each pass it builds
 * component and error counts, compares them with the previous pass, and sends binary component
 * records and device events to the server's dynamic-configuration object. The constructor builds
 * the per-device event log path, fills the CFGPAGES sizes and starts the thread. run() opens the
 * Device, registers for notifications and events, and rewrites the event log, then loops: sleep
 * pingTime and refresh device data on staggered cycles. A detected change triggers a full resend
 * of the summary and every component. Otherwise one component is sent per pass. The
 * component_data_*_index fields let makeDeviceComponentData split a long list across several
 * messages.
 */
package jaldero;

import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.NotifyHandler;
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
import autoraidclass.data.filterObject;
import autoraidclass.data.lunObject;
import autoraidclass.data.wwnObject;
import autoraidclass.dataService.BAS;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.tool.BinarySearch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import tool.PrintfFormat;
import tool.Tool;

/**
 * Runs as a Thread so each device is polled independently. It is an Observer so the device's event
 * lists arrive through update(), and a NotifyHandler so controller notifications arrive through
 * the two notifyCall overloads.
 */
public class DeviceHandler extends Thread implements Observer,NotifyHandler {

    /**
     * One logger is shared by every handler instance, so log lines carry the ip or device id to
     * tell devices apart.
     */
    static Logger log = Logger.getLogger("jnpc_log");

    /**
     * Fixed width in bytes of each component slot in the summary message, and the capacity of the
     * IP-list scratch buffers. For example, 21 components take 21 * 128 = 2688 bytes of slots.
     */
    final static int COMPONENT_SIZE = 128;

    /**
     * Each saved event record is 160 bytes: EVTSIZE bytes of event data, a 4-byte event index,
     * then a 4-byte CRC (152 + 4 + 4).
     */
    final static int EVTSAVESIZE = 160;

    /**
     * Byte offset where getSaveEventByte stores the event index, right after the copied event
     * source bytes.
     */
    final static int EVTSIZE = 152;

    /**
     * Offset 156 of the CRC field. The checksum covers bytes 0 to 155 (event data plus index) and
     * is stored in bytes 156 to 159.
     */
    final static int CHECKOFFSET = EVTSIZE + 4;

    static long CHECKCODE = 168557230L;

    /**
     * Set in the constructor to LOGPATH/<ip>/<uid>.log. initEvtLog overwrites it, update appends
     * to it and checkLogFile rewrites it in place.
     */
    String logFileName;

    /**
     * Stays null until run() opens the connection, so methods that use it must not run before
     * that.
     */
    public Device device;

    /**
     * Cleared at the end of run(), after which update() logs the condition and stops forwarding
     * events.
     */
    NpcMain mainObj;

    /**
     * Copied from noConnectDevice.uid. It is part of the thread name, the log path, the
     * server.uids entry "ip uid" and the check in notifyCall.
     */
    int uid;

    ThreadGroup parent;

    /**
     * Milliseconds slept at the start of each polling pass, so passes come roughly every 10
     * seconds plus the time spent refreshing data.
     */
    int pingTime = 10000;

    /**
     * The connection job this handler serves. Its pass flag is cleared when the handler ends and
     * by some notifications in notifyCall.
     */
    ConnectJob job;

    JaldeRo server;

    public String modelName;

    public String controllerName;

    /**
     * Shared by getSaveEventByte and isValidEvent. Both reset it first because a CRC32 accumulates
     * every byte it is fed.
     */
    CRC32 crc = new CRC32();

    /**
     * Set by setStop and by notifyCall. It is checked only at the top of the polling loop and
     * before connecting, so a stop takes effect after the current sleep and pass finish.
     */
    private boolean stop = false;

    /**
     * Each row pairs two identifying values with a size column that gatherCfgPageSize copies from
     * Device.CFG_PAGES. The array is static, so every handler fills the same rows from the same
     * source table.
     */
    public static final int[][] CFGPAGES = { { 0x01, 0x08, 0 },
            { 0x05, 1, 0 }, { 0, 0, 0 } };

    String ip;

    int port;

    boolean ssl;

    /**
     * Supplies the uid and deviceID used when run() opens the real Device.
     */
    Device noConnectDevice;

    /**
     * Event counter seen on the previous initAllDeviceErrInfo pass. Key 209 is put only when the
     * counter has grown past this value.
     */
    int lastEvtCnt = 0;

    /**
     * Event counter from the previous in-band pass. A drop from a non-zero value to 0 is one
     * trigger for reporting key 214.
     */
    int curEvtIndex = 0;

    /**
     * First event index last reported under key 214. A new value is reported only when it differs
     * (in-band) or is larger (out-of-band).
     */
    int firstEvtIndex = 0;

    /**
     * Candidate first index. In-band passes read it from the agent; notifyCall writes it when a
     * controller sends errType 8.
     */
    int newFirstEvtIndex = 0;

    /**
     * Error category to count, rebuilt every pass by initAllDeviceErrInfo. Categories with no
     * errors are absent rather than zero.
     */
    ConcurrentHashMap errDataSrc = new ConcurrentHashMap();

    /**
     * Snapshot of errDataSrc from the previous pass. Comparing against it decides whether the
     * error data changed.
     */
    ConcurrentHashMap errData = null;

    long lastCurEventIndex = 0;

    long curEventIndex = 0;

    long firstEventIndex = 0;

    long newFirstEventIndex = 0;

    /**
     * Component key to stored value: an int[] of counters, a Long, a String or a byte[] IP list,
     * depending on the key. Arrays are reused between passes: their old values are copied into
     * prevData before being zeroed and refilled.
     */
    ConcurrentHashMap componentDataSrc = new ConcurrentHashMap();

    /**
     * Snapshot taken at the end of initAllComponentInfo. makeDeviceComponentInfoData iterates it
     * to build one slot per key.
     */
    ConcurrentHashMap componentData = null;

    /**
     * ORed with each pass's result and cleared only when a full resend is performed. A change seen
     * while auto-discovery is busy therefore stays pending.
     */
    boolean isDeviceComponentModified = false;

    /**
     * Enclosure ordering in makeDeviceComponentData is computed the first time key 217 is built
     * and then reused for the life of the handler.
     */
    boolean isSAFTELoaded = false;

    /**
     * Enclosure units in the order makeDeviceComponentData sends them for key 217.
     */
    Vector<SAFTEUnit> vecSAFTEUnits = null;

    /**
     * When true, the next pass sends the summary and every component in full. Access goes through
     * the synchronized getter and setter because other threads may set it.
     */
    boolean resendComponentData = false;

    /**
     * Set whenever initAllDeviceErrInfo reports a change in the error counts.
     */
    boolean resendErrorData = false;

    long logEvtIdx = -1;

    /**
     * "<agent ip> <device uid>", with the agent ip cut at '%' to drop any IPv6 zone suffix. It
     * keys the server's record of the last event forwarded.
     */
    String key;

    /**
     * Resume positions for multi-message transfers, one per component. Zero means the next
     * makeDeviceComponentData call starts a fresh transfer (continuation bit clear). A non-zero
     * value makes sendComponentDataToClient build another message for that component.
     */
    int component_data_disk_index = 0;

    int component_data_ld_index = 0;

    int component_data_lv_index = 0;

    /**
     * The logical-drive and logical-volume partition indexes together drive key 219. Drives are
     * sent first, then volumes, and both reset to 0 only when both lists are finished.
     */
    int component_data_ld_partition_index = 0;

    int component_data_lv_partition_index = 0;

    /**
     * The LUN-map and LUN-filter indexes together drive key 211 in the same two-list way as the
     * partition pair.
     */
    int component_data_lun_index = 0;

    int component_data_filter_index = 0;

    /**
     * Number of enclosure units already sent for key 217 in the current transfer.
     */
    int component_data_enclosure_index = 0;

    int component_data_channel_index = 0;

    int component_data_channel_gemini_index = 0;

    int component_data_wwn_index = 0;

    int component_data_iqn_index = 0;

    int component_data_sc_index = 0;

    int component_data_me_index = 0;

    int component_data_ss_index = 0;

    int component_data_si_index = 0;

    /**
     * Pools (key 231) and pool attributes (key 235) read the same list but keep separate
     * positions, so the two transfers do not disturb each other.
     */
    int component_data_pool_index = 0;

    int component_data_pool_attr_index = 0;

    /**
     * Virtual volumes (key 232) and their attributes (key 236) share one list with separate
     * positions, as the pool pair does.
     */
    int component_data_vv_index = 0;

    int component_data_vv_attr_index = 0;

    int component_data_vs_index = 0;

    int component_data_media_extent_index = 0;

    /**
     * Number of type-17 SAFTE devices already sent for key 238 in the current transfer.
     */
    int component_data_saftedevice_index = 0;

    /**
     * Builds the handler and starts its polling thread at once. The thread joins the given group
     * and is named "ip:uid". Resolving the ip may throw UnknownHostException, an IOException,
     * before the thread starts. All fields are assigned before start(), because run() reads them
     * immediately.
     */
    public DeviceHandler(NpcMain mainObj, String ip, int port, boolean ssl,
            Device noConnectDevice, ThreadGroup parent, ConnectJob job,
            JaldeRo server) throws AgentException, EIException, IOException {
        super(parent, ip + ":" + noConnectDevice.uid);
        this.mainObj = mainObj;
        this.ip = ip;
        this.port = port;
        this.ssl = ssl;
        this.noConnectDevice = noConnectDevice;
        this.parent = parent;
        this.server = server;
        uid = noConnectDevice.uid;
        this.job = job;
        // An address longer than 4 bytes is IPv6. Its colons are stripped to form the folder name,
        // so "fe80::1" gives folder "fe801", while an IPv4 ip is used as it stands.
        if (InetAddress.getByName(ip).getAddress().length > 4) {
            logFileName = JaldeRo.LOGPATH + File.separator
                    + ip.replaceAll(":", "") + File.separator + uid
                    + ".log";
        } else {
            logFileName = JaldeRo.LOGPATH + File.separator
                    + ip + File.separator + uid + ".log";
        }
        // Must run before start() so CFGPAGES holds page sizes when run() passes it to
        // initControllerPagesData.
        initConnect();
        start();

    }

    /**
     * Fills the static CFGPAGES size column before the thread connects.
     */
    public void initConnect() {
        gatherCfgPageSize();
    }

    /**
     * For each CFGPAGES row, copies the third column of the first Device.CFG_PAGES row whose first
     * two columns match, then stops scanning. A row with no match keeps its current size. Returns
     * the same static array it changed.
     */
    int[][] gatherCfgPageSize() {
        for (int i = 0; i < CFGPAGES.length; i++) {
            for (int i1 = 0; i1 < Device.CFG_PAGES.length; i1++) {
                if (Device.CFG_PAGES[i1][0] == CFGPAGES[i][0]
                        && Device.CFG_PAGES[i1][1] == CFGPAGES[i][1]) {
                    CFGPAGES[i][2] = Device.CFG_PAGES[i1][2];
                    break;
                }
            }
        }
        return CFGPAGES;

    }

    /**
     * Connects, registers, rewrites the event log, then polls until stopped, interrupted, the job
     * disappears, or sleep, isAlive or a setup step throws. Those exceptions reach the outer catch
     * because they sit outside the per-pass try. The catch path and the finally block both
     * force-close the device, clear job.pass and remove "ip uid" from server.uids, so a normal end
     * performs that cleanup twice.
     */
    @Override
    public void run() {
        try {
            System.out.println("Start create DeviceHandler:" + ip);
            // Cycle counters: a refresh runs when its counter mod its period is 0, then the
            // counter resets to 0. All start at 0, so every refresh runs on the first pass. Disks,
            // with period 5, are then refreshed on passes 0, 5, 10 and so on, about every 50
            // seconds at the default pingTime.
            int page_cycle = 0;
            int channel_cycle = 0;
            int peripheral_cycle = 0;
            int saft_cycle = 0;
            int disk_cycle = 0;
            int ld_cycle = 0;
            int lv_cycle = 0;
            int lun_cycle = 0;
            int snapshot_cycle = 0;
            int media_cycle = 0;
            // Guards the disconnected notification so value 2 is sent only after value 1 was sent
            // on connecting.
            boolean connected = false;
            // Round-robin position into componentIdList, used on passes without a full resend.
            int component_send_index = 0;

            HashMap<Integer, Boolean[]> map = new HashMap<Integer, Boolean[]>();

            // component ids sent to the client, in sending order
            Vector componentIdList = new Vector();
            // The 22 ids in this list are both the full-resend order and the round-robin cycle, so
            // in round-robin mode a given component is sent once every 22 passes.
            componentIdList.add(new Integer(224));
            componentIdList.add(new Integer(201));
            componentIdList.add(new Integer(237));
            componentIdList.add(new Integer(202));
            componentIdList.add(new Integer(203));
            componentIdList.add(new Integer(222));
            componentIdList.add(new Integer(219));
            componentIdList.add(new Integer(211));
            componentIdList.add(new Integer(217));
            componentIdList.add(new Integer(238));
            componentIdList.add(new Integer(225));
            componentIdList.add(new Integer(226));
            componentIdList.add(new Integer(227));
            componentIdList.add(new Integer(228));
            componentIdList.add(new Integer(229));
            componentIdList.add(new Integer(230));
            componentIdList.add(new Integer(231));
            componentIdList.add(new Integer(235));
            componentIdList.add(new Integer(232));
            componentIdList.add(new Integer(236));
            componentIdList.add(new Integer(233));
            componentIdList.add(new Integer(234));

            // setStop may already have been called before the thread ran. Returning here still
            // runs the finally block, where device is still null; the forceClose call there throws
            // and the exception is swallowed.
            if (stop) {
                System.out.println("device handle stop on:" + ip + ":"
                        + uid);
                return;
            }

            try {
                // From here to the polling loop, any exception skips the loop and goes to the
                // outer catch, which logs it and refreshes the job table.
                device = new Device(ip, port, noConnectDevice.uid,
                        noConnectDevice.deviceID, (byte) 4, ssl);
                // Built after the Device opens because it needs device.uid.
                key = job.agent.ip.split("%")[0] + " " + device.uid;

                // Uses the sizes filled by gatherCfgPageSize in the constructor.
                device.initControllerPagesData(CFGPAGES);
                device.initPeripheralDevice();

                // Volume-copy setup failures are only logged, so a device without that feature
                // still connects.
                try {
                    if (device.isVolCopySupported_EI()) {
                        device.initObjInterfaceIdentifierCode();
                        device.initVolCopySupport();
                    }

                } catch (Exception e1) {
                    log.debug("Init snapshot failed(2), " + ip, e1);
                }

                // Read once here and again at the end of every pass.
                modelName = device.getPage18().getModelName();
                controllerName = device.getPage18().getControllerName();

                // Must be set before polling so controller notifications reach notifyCall, which
                // can stop this handler.
                device.setNotifyHandler(this);
                if (mainObj.getDynCfgObj() != null) {
                    // Value 1 reports the connection. Value 2 is sent when the handler ends,
                    // guarded by the connected flag.
                    mainObj.getDynCfgObj().connectedNotify(ip, device.uid, 1);
                }
                connected = true;
                // A failure to register on the primary is ignored, but register() below must
                // succeed or the handler ends.
                try {
                    device.registerOnPrimary();
                } catch (Exception e) {

                }
                device.register();

                // Up to three attempts: after each failure ++initEvtCnt gives 1, then 2 (retry),
                // then 3 (give up). Polling continues even when all three fail.
                int initEvtCnt = 0;
                while (true) {

                    try {
                        initEvtLog();
                        break;
                    } catch (Exception pe) {
                        log.debug("initEvtLog() failed! " + (initEvtCnt + 1)
                                + " times " + ip, pe);
                        if (++initEvtCnt < 3) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }

                // Registered only after initEvtLog has rewritten the log file, so update() appends
                // to the new file rather than one about to be overwritten.
                device.addEvtListener(this);

                // sleep and isAlive sit outside the per-pass try, so an interrupt or a dead
                // connection ends the handler instead of only logging.
                while (!currentThread().isInterrupted()) {
                    if (stop)
                        break;

                    sleep(pingTime);
                    device.isAlive();

                    // A false result, meaning the server no longer lists a job for this agent ip,
                    // ends polling.
                    if (!isJobExist())
                        break;

                    try {

                        try {
                            // A code of 0 or less means snapshot support is not yet known.
                            // Re-reading it and zeroing snapshot_cycle makes the snapshot load
                            // below run on this same pass.
                            if (device.objInterfaceIdCode <= 0) {
                                device.initObjInterfaceIdentifierCode();
                                snapshot_cycle = 0;
                                System.out.println("objInterfaceIdCode="
                                        + device.objInterfaceIdCode);
                            }

                            // Snapshot data is reloaded every 11 passes once the code is known.
                            // Its failures are only logged so the other refreshes still run.
                            if (device.objInterfaceIdCode > 0
                                    && snapshot_cycle % 11 == 0) {
                                device.initGlobalAttribute();
                                device.initVolCopySupport();

                                if (device.supportSnapshot) {
                                    device.initAllSASAndBASAndBAT(); /*
                                                                      * First, get
                                                                      * all SAS, BAS
                                                                      * and BAT
                                                                      */
                                    if (device.isVolCopySupported_EI()) {
                                        device.initAllSMSAndSMP(); /*
                                                                    * Second, get
                                                                    * all snapshot
                                                                    * members and
                                                                    * mappings
                                                                    */
                                    }
                                }
                            }

                            snapshot_cycle++;

                        } catch (Exception e) {
                            log.debug("Init snapshot failed(1), " + ip, e);
                        }

                        // Refresh periods in passes: pages 7, channels 11, peripheral 3, SAFTE 13,
                        // disks 5, logical drives 3, logical volumes 3, LUNs 7, media extents 3.
                        // Differing periods spread the controller queries over time.
                        if (page_cycle % 7 == 0) {
                            page_cycle = 0;
                            device.initControllerPagesData();
                        }

                        page_cycle++;

                        if (channel_cycle % 11 == 0) {
                            channel_cycle = 0;
                            device.initAllChannels();
                        }

                        channel_cycle++;

                        if (peripheral_cycle % 3 == 0) {
                            peripheral_cycle = 0;
                            device.initPeripheralDevice();
                        }

                        peripheral_cycle++;

                        if (saft_cycle % 13 == 0) {
                            saft_cycle = 0;
                            device.initAllSAFTEDevices();
                        }

                        saft_cycle++;

                        if (disk_cycle % 5 == 0) {
                            disk_cycle = 0;
                            device.initAllDisks();
                        }

                        disk_cycle++;

                        if (ld_cycle % 3 == 0) {
                            ld_cycle = 0;
                            device.initAllLogicalDrives();
                        }

                        ld_cycle++;

                        if (lv_cycle % 3 == 0) {
                            lv_cycle = 0;
                            device.initAllLogicalVolumes();
                        }

                        lv_cycle++;

                        if (lun_cycle % 7 == 0) {
                            lun_cycle = 0;
                            device.initAllHostLuns();
                            // WWN and iSCSI attribute failures are ignored so the host LUN refresh
                            // above still counts.
                            try {
                                device.initWWNs();
                                device.getAllISCSIHostAttribute();
                            } catch (Exception e) {

                            }
                        }
                        lun_cycle++;

                        if (media_cycle % 3 == 0) {
                            media_cycle = 0;
                            // Media extent failures are ignored, so devices without that data keep
                            // polling.
                            try {
                                device.initAllMediaExtentId();
                            } catch (Exception e) {
                            }
                        }

                        media_cycle++;

                        // ORing keeps a change pending across passes until a resend clears it.
                        isDeviceComponentModified |= initAllComponentInfo();
                        if (isDeviceComponentModified) {
                            setResendComponentDataFlag(true); // set resend
                            // component data flag
                        }

                        // A full resend happens only while auto-discovery is idle. Otherwise the
                        // flag is set again and the resend is retried on the next pass.
                        if (getResendComponentDataFlag()) { // resend all component
                            // data
                            if (NpcMain.getAutoDiscoveryStatus() == NpcMain.AUTODISCOVERY_IDLE) {
                                log.debug("DeviceHandler "
                                        + job.ip
                                        + ":"
                                        + device.deviceID
                                        + " detect resend data flag, prepair to send...");
                                // Both flags are cleared before the data is built. A change
                                // detected on a later pass then triggers another resend.
                                isDeviceComponentModified = false;
                                setResendComponentDataFlag(false);

                                // The summary needs 40 header bytes, 128 bytes per component slot
                                // and the model and controller names. For 21 components that is 40
                                // + 2688 bytes plus the names.
                                byte[] buffer = new byte[8192];
                                // The IPv6 layout is used when the device ip is IPv6 or the stored
                                // network list holds a 16-byte address.
                                boolean supportIpV6 = checkCompdataNetworkIpv6();
                                int dataSize = makeDeviceComponentInfoData(buffer,
                                        0,
                                        (supportIpV6 ? 1 : 0));
                                log.debug("DeviceHandler "
                                        + job.ip
                                        + ":"
                                        + device.deviceID
                                        + " data collected, ready to send "
                                        + (supportIpV6 ? "IPv6 format" : ""));
                                // The summary is sent with arguments 2 and 2, while per-component
                                // messages in sendComponentDataToClient use 2 and 3. Only the
                                // bytes actually filled are copied.
                                mainObj.getDynCfgObj()
                                        .sendServerCustomNotifyMsg(null,
                                                2,
                                                2,
                                                Arrays.copyOf(buffer, dataSize),
                                                (supportIpV6 ? 1 : 0));
                                log.debug("DeviceHandler sendServerCustomNotifyMsg completed");
                                // After the summary, every component is sent in list order, and
                                // each may take several messages.
                                for (int idx = 0; idx < componentIdList.size(); idx++) {
                                    sendComponentDataToClient((Integer) componentIdList
                                            .get(idx));
                                }

                                // A return value of 0 is logged as success, and anything else as
                                // failure.
                                if (mainObj.getDynCfgObj().makeDeviceImproperStatusData(device.deviceID) == 0) {
                                    log.debug("Send device ID " + device.deviceID
                                            + " improper status config file completed");
                                } else {
                                    log.debug("Send device ID " + device.deviceID
                                            + " improper status config file failed");
                                }
                            } else {
                                // will resend data because AutoDiscovery is scanning
                                log.debug("DeviceHandler "
                                                + job.ip
                                                + ":"
                                                + device.deviceID
                                                + " detect resend data flag, but will resend data because AutoDiscovery is scanning now...");
                                setResendComponentDataFlag(true);
                            }
                        } else {
                            // Wraps the round-robin position. With 22 ids, pass k sends the id at
                            // position k mod 22.
                            if (component_send_index >= componentIdList.size()) {
                                component_send_index = 0;
                            }
                            // only resend increase data of this component
                            sendComponentDataToClient((Integer) componentIdList
                                    .get(component_send_index));
                            component_send_index++;
                        }

                        // Returns true when any error category appeared, disappeared or changed
                        // count since the previous pass.
                        if (initAllDeviceErrInfo()) {
                            setResendErrorDataFlag(true); // set resend error data
                            // flag
                        }

                        modelName = device.getPage18().getModelName();
                        controllerName = device.getPage18().getControllerName();
                    } catch (Exception e) {
                        log.debug("agent get data fail(1)! " + ip, e);
                    }
                }

            } catch (Exception e) {

                // Refreshes the job table so its view reflects the failed connection.
                log.debug("agent get data fail!(2) " + ip, e);
                server.jobModel.fireTableDataChanged();
            }

            // Removes the "ip uid" entry so the same device can be handled again. The finally
            // block repeats this in case this path was skipped.
            server.uids.remove(ip + " " + uid);
            job.pass = false;

            log.debug("device handle stop on:" + ip + ":" + uid);

            if (connected && mainObj.getDynCfgObj() != null)
                mainObj.getDynCfgObj().connectedNotify(ip, uid, 2);

            try {
                device.forceClose();
            } catch (Exception ex) {

            }

            // After this, update() logs the null mainObj and stops forwarding events.
            mainObj = null;
        } finally {
            // Runs on every exit, including the early return before connecting, when device is
            // still null and forceClose throws into the empty catch.
            try {
                device.forceClose();
            } catch (Exception ex) {

            }
            job.pass = false;
            try {
                server.uids.remove(ip + " " + uid);
            } catch (Exception ex) {

            }
            System.err.println("DeviceHandler finally stop:" + ip + ":" + uid);
        }

    }

    /**
     * Reports only the stop flag, not whether the thread has finished.
     */
    public boolean isStopped() {
        return stop;
    }

    /**
     * Builds and sends messages for one component until its resume index returns to 0, that is,
     * until makeDeviceComponentData has written the whole list. A result of 0, meaning no list,
     * sends nothing. Key 224 and unknown ids have no index, so they get exactly one message. The
     * buffer is 10240 bytes, larger than the summary buffer.
     */
    private void sendComponentDataToClient(Integer component_id) {
        byte[] buffer = new byte[10240];
        boolean supportIpV6 = checkCompdataNetworkIpv6();
        boolean hasMoreData;
        int dataSize;

        do {
            hasMoreData = false;
            dataSize = makeDeviceComponentData(buffer, 0,
                    (supportIpV6 ? 1 : 0),
                    component_id.intValue());
            if (dataSize > 0) {
                byte[] data = Arrays.copyOf(buffer, dataSize);

                // Debug hex dump printed only for key 232.
                if (component_id.intValue() == 232) {
                    System.out.println("makeDeviceComponentData " + dataSize);
                    Tool.printHexBytes(data);
                }

                mainObj.getDynCfgObj().sendServerCustomNotifyMsg(null,
                        2, 3,
                        data, (supportIpV6 ? 1 : 0));
            }

            // A non-zero index means the previous call stopped early for lack of room, so another
            // message is needed.
            switch (component_id.intValue()) {
            case 201:
                if (component_data_channel_index > 0)
                    hasMoreData = true;
                break;
            case 202:
                if (component_data_disk_index > 0)
                    hasMoreData = true;
                break;
            case 203:
                if (component_data_ld_index > 0)
                    hasMoreData = true;
                break;
            case 211:
                if (component_data_lun_index + component_data_filter_index > 0)
                    hasMoreData = true;
                break;
            case 217:
                if (component_data_enclosure_index > 0)
                    hasMoreData = true;
                break;
            case 219:
                if (component_data_ld_partition_index + component_data_lv_partition_index > 0)
                    hasMoreData = true;
                break;
            case 222:
                if (component_data_lv_index > 0)
                    hasMoreData = true;
                break;
            case 225:
                if (component_data_wwn_index > 0)
                    hasMoreData = true;
                break;
            case 226:
                if (component_data_iqn_index > 0)
                    hasMoreData = true;
                break;
            case 227:
                if (component_data_sc_index > 0)
                    hasMoreData = true;
                break;
            case 228:
                if (component_data_me_index > 0)
                    hasMoreData = true;
                break;
            case 229:
                if (component_data_ss_index > 0)
                    hasMoreData = true;
                break;
            case 230:
                if (component_data_si_index > 0)
                    hasMoreData = true;
                break;

            // 231 and 235 share a case but check their own index, matching the separate positions
            // kept in makeDeviceComponentData.
            case 231:
            case 235:
                if (component_id.intValue() == 231
                        && component_data_pool_index > 0)
                    hasMoreData = true;
                else if (component_id.intValue() == 235
                        && component_data_pool_attr_index > 0)
                    hasMoreData = true;
                break;

            case 232:
            case 236:
                if (component_id.intValue() == 232
                        && component_data_vv_index > 0)
                    hasMoreData = true;
                else if (component_id.intValue() == 236
                        && component_data_vv_attr_index > 0)
                    hasMoreData = true;

                break;

            case 233:
                if (component_data_vs_index > 0)
                    hasMoreData = true;
                break;

            case 234:
                if (component_data_media_extent_index > 0)
                    hasMoreData = true;
                break;
            case 237:
                if (component_data_channel_gemini_index > 0)
                    hasMoreData = true;
                break;
            case 238:
                if (component_data_saftedevice_index > 0)
                    hasMoreData = true;
                break;

            default:
                break;
            }
        } while (hasMoreData);
    }

    /**
     * Rebuilds errDataSrc from current device data and compares it with the errData snapshot from
     * the previous pass. The result is true when the two maps differ in size, in keys or in any
     * count. On the first pass, when errData is still null, it is true if anything is present.
     */
    boolean initAllDeviceErrInfo() {
        // Every category is removed first, so a category that cannot be evaluated this pass, such
        // as when SAFTEDevices is null, drops out instead of keeping a stale count. Key 209 is
        // re-added only on passes where the event counter grew, so its appearance and
        // disappearance alone count as changes.
        errDataSrc.remove(202);
        errDataSrc.remove(203);
        errDataSrc.remove(208);
        errDataSrc.remove(205);
        errDataSrc.remove(204);
        errDataSrc.remove(206);
        errDataSrc.remove(210);
        errDataSrc.remove(207);
        errDataSrc.remove(213);
        errDataSrc.remove(214);
        errDataSrc.remove(212);
        errDataSrc.remove(209);

        boolean isRedundantFail = false;

        int drvStatus;

        // 1. DISK error
        int diskError = 0;
        ArrayList disks = device.dataManager.getEIObjects(DataManager.DISK);
        for (int i = 0; disks != null && i < disks.size(); i++) {
            Disk disk = (Disk) disks.get(i);
            drvStatus = disk.getDriveStatus();
            // A disk counts as an error when its status is 0x40 or higher and outside 0x80 to
            // 0x8E. For example, 0x41 counts, while 0x85 and 0x3F do not.
            if (!(drvStatus >= 0x0080 && drvStatus <= 0x008E)
                    && drvStatus >= 0x0040) {
                diskError++;
            }
        }

        if (diskError > 0) {
            errDataSrc.put(202, diskError);
        } else {
            errDataSrc.remove(202);
        }

        // 2. logical drive error
        int ldError = 0;
        ArrayList lds = device.dataManager.getEIObjects(DataManager.LOGICAL_DRIVE);
        // The logical drive class and status test depend on firmware. Without 347 support, the low
        // 3 bits must be 3 or more. With it, the whole low byte must be 3 or more. Status 0x08
        // counts only in the second case (0 versus 8), while 0x0B counts in both.
        if (!device.support347FW) {
            for (int i = 0; lds != null && i < lds.size(); i++) {
                LogicalDrive ld = (LogicalDrive) lds.get(i);
                if ((ld.getStatus() & 0x07) >= 0x03) {
                    ldError++;
                }
            }

            if (ldError > 0) {
                errDataSrc.put(203, ldError);
            } else {
                errDataSrc.remove(203);
            }
        } else {
            for (int i = 0; lds != null && i < lds.size(); i++) {
                LogicalDrive347 ld = (LogicalDrive347) lds.get(i);
                if ((ld.getStatus() & 0xFF) >= 3) {
                    ldError++;
                }
            }
            if (ldError > 0) {
                errDataSrc.put(203, ldError);
            } else {
                errDataSrc.remove(203);
            }
        }

        // 3. redundant controller error
        int redundantFail = 0;
        // Redundancy is checked only when the low 3 bits of the redundant configuration are
        // neither 0 nor 7 and the controller is not operating single. A redundant status other
        // than 17 or 18 records one failure and sets isRedundantFail, which suppresses the sensor
        // and battery counts below.
        if ((device.getRedundantCfg() & 0x07) != 0
                && (device.getRedundantCfg() & 0x07) != 0x07
                && !device.isOperateInSingle()) {

            int s = device.getPeripheralDeviceStatus().getRedundantStatus();
            if (s != 17 && s != 18) {
                redundantFail++;
                errDataSrc.put(208, redundantFail);
                isRedundantFail = true;
            }
        } else {
            errDataSrc.remove(208);
        }

        // 4. fan error
        int fanError = 0;
        // Each unit's device list is copied into a fresh CopyOnWriteArrayList and the copy is
        // iterated, so the walk sees a fixed set of devices. getDeviceStatus refreshes each device
        // before isFail is read. Any exception leaves the category absent for this pass.
        if (device.SAFTEDevices != null) {
            try {
                for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                    CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                    safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                    for (Iterator iter = safts.iterator(); iter.hasNext();) {
                        SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                        if (saftDev.typeCode == 1) {
                            device.getDeviceStatus(saftDev);
                            if (saftDev.isFail()) {
                                fanError++;
                            }
                        }
                    }
                }
                if (fanError > 0) {
                    errDataSrc.put(205, fanError);
                } else {
                    errDataSrc.remove(205);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 5. power error
            int powerError = 0;
            try {
                for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                    CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                    safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                    for (Iterator iter = safts.iterator(); iter.hasNext();) {
                        SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                        if (saftDev.typeCode == 2) {
                            device.getDeviceStatus(saftDev);
                            if (saftDev.isFail()) {
                                powerError++;
                            }
                        }
                    }
                }
                if (powerError > 0) {
                    errDataSrc.put(204, powerError);
                } else {
                    errDataSrc.remove(204);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 6. sensor error
            int sensorError = 0;
            try {
                for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                    CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                    safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                    for (Iterator iter = safts.iterator(); iter.hasNext();) {
                        SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                        // Temperature sensors (type 3) count only when no redundancy failure was
                        // found, the unit has type 2, and either the controller is not single or
                        // the sensor belongs to the primary.
                        if (saftDev.typeCode == 3
                                && isRedundantFail == false
                                && (!device.isOperateInSingle()
                                        || saftDev.isPrimary)
                                && key.typeCode == 2) {
                            device.getDeviceStatus(saftDev);
                            if (!((TemperatureSensor) saftDev)
                                    .isWithinSafeRange())
                                sensorError++;
                        }
                    }
                }
                if (sensorError > 0) {
                    errDataSrc.put(206, sensorError);
                } else {
                    errDataSrc.remove(206);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 7. voltage error
            int voltageError = 0;
            try {
                for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                    CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                    safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                    for (Iterator iter = safts.iterator(); iter.hasNext();) {
                        SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                        // Voltage sensors (type 5) use the same unit and primary conditions as
                        // temperature but are counted even during a redundancy failure.
                        if (saftDev.typeCode == 5
                                && (!device.isOperateInSingle()
                                        || saftDev.isPrimary)
                                && key.typeCode == 2) {
                            device.getDeviceStatus(saftDev);
                            if (!((VoltageSensor) saftDev).isWithinSafeRange()) {
                                voltageError++;
                            }
                        }
                    }
                }
                if (voltageError > 0) {
                    errDataSrc.put(207, voltageError);
                } else {
                    errDataSrc.remove(207);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 8. battery error
            int batteryError = 0;
            try {
                for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                    CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                    safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                    for (Iterator iter = safts.iterator(); iter.hasNext();) {
                        SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                        if (saftDev.typeCode == 11
                                && isRedundantFail == false
                                && (!device.isOperateInSingle()
                                        || saftDev.isPrimary)
                                && key.typeCode == 2) {
                            device.getDeviceStatus(saftDev);
                            // A battery with status bit 0x40 set is never counted, even if
                            // isFail() is true.
                            if ((((Battery) saftDev).status & 0x40) != 0x40
                                    && ((Battery) saftDev).isFail()) {
                                batteryError++;
                            }
                        }
                    }
                }
                if (batteryError > 0) {
                    errDataSrc.put(210, batteryError);
                } else {
                    errDataSrc.remove(210);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 9. new event
        long evtId[] = new long[4];
        try {
            evtId = device.getAgent().getEventIndex(device.deviceID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In-band, a counter and first index both 0 reset lastEvtCnt; otherwise key 209 is put
        // when the counter grew, for example from 10 to 12. Out-of-band, the counter minus 1 is
        // compared and lastEvtCnt moves only when it grows, so a counter of 0 gives -1 and is not
        // reported.
        if (device.getAgent().inband) {
            int curCnt = (int) evtId[0];

            if (evtId[0] == 0 && evtId[3] == 0) {
                lastEvtCnt = 0;
            } else {
                if (lastEvtCnt < curCnt) {
                    errDataSrc.put(209, curCnt);
                }
                lastEvtCnt = curCnt;
            }
        } else { // out band
            Integer newEvtCnt = new Integer(((int) evtId[0]) - 1);
            if (lastEvtCnt < newEvtCnt) {
                errDataSrc.put(209, newEvtCnt);
                lastEvtCnt = newEvtCnt;
            }
        }

        // 10. latest event
        errDataSrc.put(212, (int) evtId[0]);

        // 11. first event
        errDataSrc.put(213, (int) evtId[3]);

        // 12. new event index
        if (device.getAgent().inband) {
            int curCnt = (int) evtId[0];
            newFirstEvtIndex = (int) evtId[3];

            if ((curEvtIndex > curCnt && curCnt == 0)
                    || newFirstEvtIndex != firstEvtIndex) {
                errDataSrc.put(214, newFirstEvtIndex);
                firstEvtIndex = newFirstEvtIndex;
            }

            curEvtIndex = curCnt;

        } else {
            if (newFirstEvtIndex > firstEvtIndex) {
                errDataSrc.put(214, newFirstEvtIndex);
                firstEvtIndex = newFirstEvtIndex;
            }
        }

        boolean diff = false;
        // A size mismatch is a change. With equal sizes, each old key must still exist with the
        // same count. The loop stops at the first difference.
        if (errData != null) {
            if (errData.size() == errDataSrc.size()) {
                for (Iterator it = errData.keySet().iterator(); it.hasNext();) {
                    Integer exceptionType = (Integer) it.next();
                    Integer exceptionCount, exceptionCountTemp;
                    exceptionCount = (Integer) errData.get(exceptionType);

                    // if error category not exist in current error hashmap
                    if (errDataSrc.get(exceptionType) == null) {
                        diff = true;
                        break;
                    } else {
                        exceptionCountTemp = (Integer) errDataSrc
                                .get(exceptionType);
                        if (exceptionCount.intValue() != exceptionCountTemp.intValue()) {
                            diff = true;
                            break;
                        }
                    }
                }

            } else {
                diff = true;
            }
            errData = null;
        } else {
            if (errDataSrc.size() > 0) {
                diff = true;
            }
        }
        // Keeps a snapshot of this pass for the next comparison, taken after all puts and removes.
        errData = (ConcurrentHashMap) errDataSrc.clone();

        return diff;
    }

    /**
     * Passes mechanism codes 1, 2 and 3 through unchanged and maps any other value, for example 4,
     * to 0.
     */
    byte getMechanism(int type) {
        byte chType = 0;
        if (type == 1) {
            chType = 1;
        } else if (type == 2) {
            chType = 2;
        } else if (type == 3) {
            chType = 3;
        }

        return chType;
    }

    /**
     * Recomputes every component summary value, stores it in componentDataSrc under its key, and
     * ORs in a change whenever a value differs from last pass. It ends by cloning the map into
     * componentData for makeDeviceComponentInfoData. Besides counting, it refreshes partition
     * data, reads license details and stores dummyKeyType on the device.
     */
    boolean initAllComponentInfo() {

        int drvStatus;

        boolean isComponentModified = false;

        // values stored on the previous pass, used to detect changes
        int prevData[] = new int[6];

        // Computed in earlier sections and reused later: redundantFail gates the temperature and
        // battery counts; diskDriveError and ldError feed key 220.
        int redundantFail = 0, diskDriveError = 0, ldError = 0;

        // controller component data
        int[] ctrlData = (int[]) componentDataSrc.get(208);
        if (ctrlData == null) {
            ctrlData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = ctrlData[0];
            prevData[1] = ctrlData[1];
        }

        ctrlData[0] = 0;
        ctrlData[1] = 0;
        int redundantCfg = 0, peripheralDevStatus = 0;
        redundantCfg = device.getPage52().getIntValue("RedundantControllerConfiguration");
        // Page 52 values 0xFF and 0 both mean not redundant, leaving both flags 0.
        if (redundantCfg != 0xFF && redundantCfg != 0x0
        ) { // redundant mode and operate as redundant mode
            if (!device.isOperateInSingle()) {
                ctrlData[0] = 1;
                peripheralDevStatus = device.getPeripheralDeviceStatus()
                        .getRedundantStatus();
                if (peripheralDevStatus != 0x11
                        && peripheralDevStatus != 0x12) {
                    ctrlData[1] = 1;
                    redundantFail = 1;
                }
            }
        }

        if (ctrlData[0] != prevData[0]
                || ctrlData[1] != prevData[1]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(208, ctrlData);

        // channel component data
        int[] channelData = (int[]) componentDataSrc.get(201);
        if (channelData == null) {
            channelData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = channelData[0];
            prevData[1] = channelData[1];
        }

        channelData[0] = 0;
        channelData[1] = 0;

        ArrayList channels = device.dataManager.getEIObjects(DataManager.CHANNEL);
        for (int i = 0; channels != null && i < channels.size(); i++) {
            Channel channel = (Channel) channels.get(i);
            if (channel.isHost()) {
                channelData[0]++;
            }
        }
        if (channelData[0] != prevData[0]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(201, channelData);

        // disk component data
        int[] diskData = (int[]) componentDataSrc.get(202);
        if (diskData == null) {
            diskData = new int[5];
            prevData[0] = 0;
            prevData[1] = 0;
            prevData[2] = 0;
            prevData[3] = 0;
            prevData[4] = 0;
        } else {
            prevData[0] = diskData[0];
            prevData[1] = diskData[1];
            prevData[2] = diskData[2];
            prevData[3] = diskData[3];
            prevData[4] = diskData[4];
        }

        diskData[0] = 0;
        diskData[1] = 0;
        diskData[2] = 0;
        diskData[3] = 0;
        diskData[4] = 0;

        // Sizes are summed as longs for keys 215 (all counted disks) and 216 (counted disks with a
        // non-zero logical drive id).
        long statisticsTotalDisk = 0;
        long statisticsTotalDiskUsed = 0;

        ArrayList disks = device.dataManager.getEIObjects(DataManager.DISK);
        for (int i = 0; disks != null && i < disks.size(); i++) {
            Disk disk = (Disk) disks.get(i);
            drvStatus = disk.getDriveStatus();
            int state = disk.getDriveState();

            if (!(drvStatus >= 0x0080 && drvStatus <= 0x008E)) {
                diskData[0]++;
                statisticsTotalDisk += disk.getDiskSize();

                if (drvStatus >= 0x0040) {
                    diskData[1]++;
                } else {
                    if (drvStatus == 0x003F) {
                        diskData[4]++;
                    } else {
                        // These statuses, or drive state bit 0, count toward the key 220 disk
                        // figure.
                        if (drvStatus == 0x0004 || drvStatus == 0x0005
                                || drvStatus == 0x0006 || drvStatus == 0x0007
                                || drvStatus == 0x0011 || drvStatus == 0x0013
                                || drvStatus == 0x0019
                                || (state & 0x01) == 0x01) {
                            diskDriveError++;
                        }

                        if (drvStatus == 0x0009) {
                            diskData[2]++;
                        } else {
                            if (drvStatus == 0x0003) {
                                if (disk.getLogicalDriveID() != 0) {
                                    diskData[3]++;
                                } else {
                                    diskData[2]++;
                                }
                            }
                        }
                    }
                }

                if (disk.getLogicalDriveID() != 0) {
                    statisticsTotalDiskUsed += disk.getDiskSize();
                }
            }
        }
        if (diskData[0] != prevData[0] || diskData[1] != prevData[1]
                || diskData[2] != prevData[2]
                || diskData[3] != prevData[3]
                || diskData[4] != prevData[4]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(202, diskData);

        // total disk size
        Long lastTotalDisk = (Long) componentDataSrc.get(215);
        // A missing value compares as 0, so a first pass with any disk capacity reports a change.
        if (lastTotalDisk == null)
            lastTotalDisk = new Long(0L);
        if (lastTotalDisk.longValue() != statisticsTotalDisk) {
            isComponentModified |= true;
        }
        componentDataSrc.put(215, new Long(statisticsTotalDisk));

        // used disk size
        Long lastTotalDiskUsed = (Long) componentDataSrc.get(216);
        if (lastTotalDiskUsed == null)
            lastTotalDiskUsed = new Long(0L);
        if (lastTotalDiskUsed.longValue() != statisticsTotalDiskUsed) {
            isComponentModified |= true;
        }
        componentDataSrc.put(216, new Long(statisticsTotalDiskUsed));

        // lun component data
        int[] lunData = (int[]) componentDataSrc.get(211);
        if (lunData == null) {
            lunData = new int[2];
            lunData[0] = 0;
            lunData[1] = 0;
        } else {
            prevData[0] = lunData[0];
            prevData[1] = lunData[1];
        }

        ArrayList hostLuns = device.dataManager
                .getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = device.dataManager
                .getEIObjects(DataManager.LUN_FILTER);
        if (hostLuns != null)
            lunData[0] = hostLuns.size();
        if (lunFilters != null)
            lunData[1] = lunFilters.size();
        if (lunData[0] != prevData[0] || lunData[1] != prevData[1]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(211, lunData);

        // partition component data
        int[] pData = (int[]) componentDataSrc.get(219);
        if (pData == null) {
            pData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = pData[0];
            prevData[1] = pData[1];
        }
        pData[0] = 0;
        pData[1] = 0;

        // LV partitions
        ArrayList lvsTemp = device.dataManager.getEIObjects(DataManager.LOGICAL_VOLUME);
        if (lvsTemp != null && lvsTemp.size() > 0) {
            LogicalVolume lv = null;
            for (Iterator iterator = lvsTemp.iterator(); iterator.hasNext();) {
                lv = null;
                // The logical volume class depends on 349 firmware support, as in
                // makeDeviceComponentData.
                if (!device.support349FW) {
                    lv = (LogicalVolume347) iterator.next();
                } else {
                    lv = (LogicalVolume349) iterator.next();
                }

                try {
                    // Refreshes the partition table before counting. EIException and
                    // AgentException are swallowed, so one failing volume does not stop the count.
                    device.updatePartitionData(lv, lv.getId());
                    int numOfPartition = lv.partitionData.length;
                    pData[0] += numOfPartition;

                    int partition[] = device.getPartitionAttributeFlags(
                            lv.getId(), numOfPartition);
                    for (int p = 0; p < partition.length; p++) {
                        if ((partition[p] & 0x70) > 0) {
                            pData[1]++;
                        }
                    }
                } catch (EIException e) {
                } catch (AgentException e) {
                }
            }
        }

        // LD partitions, skipping drives that belong to a logical volume
        ArrayList ldsTemp = device.dataManager.getEIObjects(DataManager.LOGICAL_DRIVE);
        if (ldsTemp != null && ldsTemp.size() > 0) {
            LogicalDrive ld = null;
            for (Iterator iterator = ldsTemp.iterator(); iterator.hasNext();) {
                ld = null;
                if (!device.support347FW) {
                    ld = (LogicalDrive) iterator.next();
                } else {
                    ld = (LogicalDrive347) iterator.next();
                }

                try {
                    // A drive listed in any volume's drive ids is skipped, because its partitions
                    // were already counted with the volume.
                    boolean inVolume = false;
                    if (lvsTemp != null && lvsTemp.size() > 0) {
                        Iterator lvIterator = lvsTemp.iterator();
                        while (lvIterator.hasNext() && !inVolume) {
                            LogicalVolume lv;
                            if (!device.support349FW) {
                                lv = (LogicalVolume347) lvIterator.next();
                            } else {
                                lv = (LogicalVolume349) lvIterator.next();
                            }
                            int[] ldsId = lv.getLdsId();
                            for (int j = 0; j < ldsId.length; j++) {
                                if (ldsId[j] == ld.getLogicalDriveID()) {
                                    inVolume = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (inVolume) {
                        continue;
                    }

                    device.updatePartitionData(ld, ld.getId());
                    int numOfPartition = ld.partitionData.length;
                    pData[0] += numOfPartition;

                    int partition[] = device.getPartitionAttributeFlags(
                            ld.getId(), numOfPartition);
                    for (int p = 0; p < partition.length; p++) {
                        if ((partition[p] & 0x70) > 0) {
                            pData[1]++;
                        }
                    }
                } catch (EIException e) {
                } catch (AgentException e) {
                }
            }
        }

        if (pData[0] != prevData[0] || pData[1] != prevData[1]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(219, pData);

        // ld component data
        int[] ldData = (int[]) componentDataSrc.get(203);
        if (ldData == null) {
            ldData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = ldData[0];
            prevData[1] = ldData[1];
        }
        ldData[0] = 0;
        ldData[1] = 0;

        if (ldsTemp != null)
            for (int i = 0; i < ldsTemp.size(); i++) {
                int ldStatus = 0;
                int ldState = 0;
                if (!device.support347FW) {
                    LogicalDrive342 ld = (LogicalDrive342) ldsTemp.get(i);
                    ldStatus = ld.getLogicalDriveStatus();
                    ldState = ld.getLogicalDriveState();
                    if (ldStatus == 0x01 || ldStatus == 0x02
                            || (ldState & 0x07) > 0) {
                        ldError++;
                    }
                } else {
                    LogicalDrive347 ld = (LogicalDrive347) ldsTemp.get(i);
                    ldStatus = ld.getLogicalDriveStatus();
                    ldState = ld.getLogicalDriveState();
                    if (ldStatus == 0x02 || (ldState & 0x3D) > 0) {
                        ldError++;
                    }

                }

                ldData[0]++;
                if ((ldStatus & 0x07) >= 0x03) {
                    ldData[1]++;
                }
            }
        if (ldData[0] != prevData[0] || ldData[1] != prevData[1]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(203, ldData);

        // lv component data
        int[] lvData = (int[]) componentDataSrc.get(222);
        if (lvData == null) {
            lvData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = lvData[0];
            prevData[1] = lvData[1];
        }
        lvData[0] = 0;
        lvData[1] = 0;

        if (lvsTemp != null)
            for (int i = 0; i < lvsTemp.size(); i++) {
                lvData[0]++;
                if (device.support349FW
                        && (((LogicalVolume349) lvsTemp.get(i)).getStatus() & 0x07) >= 0x03) {
                    lvData[1]++;
                }
            }

        if (lvData[0] != prevData[0] || lvData[1] != prevData[1]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(222, lvData);

        // power supply component data
        int[] powerData = (int[]) componentDataSrc.get(204);
        if (powerData == null) {
            powerData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = powerData[0];
            prevData[1] = powerData[1];
        }
        powerData[0] = 0;
        powerData[1] = 0;
        try {
            for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                for (Iterator iter = safts.iterator(); iter.hasNext();) {
                    SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                    if (saftDev.typeCode == 2) {
                        powerData[0]++;
                        device.getDeviceStatus(saftDev);
                        if (saftDev.isFail()) {
                            powerData[1]++;
                        }
                    }
                }
            }
            if (powerData[0] != prevData[0]
                    || powerData[1] != prevData[1]) {
                isComponentModified |= true;
            }
            componentDataSrc.put(204, powerData);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // fan component data
        int[] fanData = (int[]) componentDataSrc.get(205);
        if (fanData == null) {
            fanData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = fanData[0];
            prevData[1] = fanData[1];
        }
        fanData[0] = 0;
        fanData[1] = 0;
        try {
            for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                for (Iterator iter = safts.iterator(); iter.hasNext();) {
                    SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                    if (saftDev.typeCode == 1) {
                        fanData[0]++;
                        device.getDeviceStatus(saftDev);
                        if (saftDev.isFail()) {
                            fanData[1]++;
                        }
                    }
                }
            }
            if (fanData[0] != prevData[0] || fanData[1] != prevData[1]) {
                isComponentModified |= true;
            }
            componentDataSrc.put(205, fanData);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // temperature component data
        int[] temperatureData = (int[]) componentDataSrc.get(206);
        if (temperatureData == null) {
            temperatureData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = temperatureData[0];
            prevData[1] = temperatureData[1];
        }
        temperatureData[0] = 0;
        temperatureData[1] = 0;
        try {
            for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                for (Iterator iter = safts.iterator(); iter.hasNext();) {
                    SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                    if (saftDev.typeCode == 3 && redundantFail == 0
                            && key.typeCode == 2
                            && (!device.isOperateInSingle() || saftDev.isPrimary)) {
                        temperatureData[0]++;
                        device.getDeviceStatus(saftDev);
                        if (!((TemperatureSensor) saftDev).isWithinSafeRange()) {
                            temperatureData[1]++;
                        }
                    }
                }
            }
            if (temperatureData[0] != prevData[0]
                    || temperatureData[1] != prevData[1]) {
                isComponentModified |= true;
            }
            componentDataSrc.put(206, temperatureData);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // voltage component data
        int[] voltageData = (int[]) componentDataSrc.get(207);
        if (voltageData == null) {
            voltageData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = voltageData[0];
            prevData[1] = voltageData[1];
        }
        voltageData[0] = 0;
        voltageData[1] = 0;
        try {
            for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                for (Iterator iter = safts.iterator(); iter.hasNext();) {
                    SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                    if (saftDev.typeCode == 5 && key.typeCode == 2
                            && (!device.isOperateInSingle() || saftDev.isPrimary)) {
                        voltageData[0]++;
                        device.getDeviceStatus(saftDev);
                        if (!((VoltageSensor) saftDev).isWithinSafeRange()) {
                            voltageData[1]++;
                        }
                    }
                }
            }
            if (voltageData[0] != prevData[0]
                    || voltageData[1] != prevData[1]) {
                isComponentModified |= true;
            }
            componentDataSrc.put(207, voltageData);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // battery component data
        int[] batteryData = (int[]) componentDataSrc.get(210);
        if (batteryData == null) {
            batteryData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = batteryData[0];
            prevData[1] = batteryData[1];
        }
        batteryData[0] = 0;
        batteryData[1] = 0;
        try {
            for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                CopyOnWriteArrayList safts = new CopyOnWriteArrayList();
                safts.addAll((CopyOnWriteArrayList) device.SAFTEDevices.get(key));
                for (Iterator iter = safts.iterator(); iter.hasNext();) {
                    SAFTEDevice saftDev = (SAFTEDevice) iter.next();
                    if (saftDev.typeCode == 11 && redundantFail == 0
                            && key.typeCode == 2
                            && (!device.isOperateInSingle() || saftDev.isPrimary)) {
                        batteryData[0]++;
                        device.getDeviceStatus(saftDev);
                        if ((((Battery) saftDev).status & 0x40) != 0x40
                                && ((Battery) saftDev).isFail()) {
                            batteryData[1]++;
                        }
                    }
                }
            }
            if (batteryData[0] != prevData[0]
                    || batteryData[1] != prevData[1]) {
                isComponentModified |= true;
            }
            componentDataSrc.put(210, batteryData);
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // event log indexes
        long evtIndexes[] = new long[4];
        try {
            evtIndexes = device.getAgent().getEventIndex(device.deviceID);
        } catch (Exception e) {
            evtIndexes[0] = 0;
            evtIndexes[1] = 0;
            evtIndexes[2] = 0;
            evtIndexes[3] = 0;
        }
        Long lastEventCounter = (Long) componentDataSrc.get(209);
        if (lastEventCounter == null)
            lastEventCounter = new Long(0L);
        if (lastEventCounter.longValue() != evtIndexes[0]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(209, new Long(evtIndexes[0]));

        Long lastFirstEventIndex = (Long) componentDataSrc.get(213);
        if (lastFirstEventIndex == null)
            lastFirstEventIndex = new Long(0L);
        if (lastFirstEventIndex.longValue() != evtIndexes[3]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(213, new Long(evtIndexes[3]));

        // enclosure component data
        Long numOfEnclosure = (Long) componentDataSrc.get(217);
        if (numOfEnclosure == null)
            numOfEnclosure = new Long(0L);
        long numEnclosure = 0;
        try {
            for (SAFTEUnit key : (Set<SAFTEUnit>) device.SAFTEDevices.keySet()) {
                if (key.typeCode == 3 || key.typeCode == 4) {
                    numEnclosure++;
                }
            }
            if (numEnclosure != numOfEnclosure.longValue()) {
                isComponentModified |= true;
            }
            componentDataSrc.put(217, new Long(numEnclosure));
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // feature activation component data
        int[] featureData = (int[]) componentDataSrc.get(218);
        if (featureData == null) {
            featureData = new int[2];
            prevData[0] = 0; // license features
            prevData[1] = 0;
        } else {
            prevData[0] = featureData[0];
            prevData[1] = featureData[1];
        }
        featureData[0] = 0;
        featureData[1] = 0;
        try {
            int expiryDay = 0, level = 0;
            int supportLevel = 0;

            // A missing entry makes the Integer unboxing throw, and the support level then falls
            // back to 0.
            try {
                supportLevel = (Integer) device.dataManager
                        .getEIObjectsInMap(24).get("DataServicesSupportLevel");
            } catch (Exception e) {
                supportLevel = 0;
                e.printStackTrace();
            }

            if (device.supportSnapshot && supportLevel > 0) {
                expiryDay = device
                        .getDataServiceExpiredDayByLicenceType("DataServicesSupportLevel");
                if (expiryDay != 0xFFFE && expiryDay != 0xFFFF) {
                    featureData[0] |= 0x0001; // 1st bit
                }
            }

            if (device.isVolCopySupported_EI()
                    && device.isVolCopySupported_GlobalAttribute()) {
                expiryDay = device
                        .getDataServiceExpiredDayByLicenceType("VolumeCopySplitMirrorSupportLevel");
                if (expiryDay != 0xFFFE && expiryDay != 0xFFFF) {
                    featureData[0] |= 0x0004; // 3rd bit
                }
            }

            int[] mpio = device.miscGetMPIOLicenseInfo_1();
            expiryDay = mpio[1];
            if (mpio[2] == 1
                    && expiryDay != 0xFFFE && expiryDay != 0xFFFF) {
                featureData[0] |= 0x0002; // 2nd bit
            }

            if (device.isSupportNewLicenseType()) {
                level = device
                        .getDataServiceSupportLevelByLicenceType("RemoteReplicationSupport");
                if (level == 1) {
                    featureData[0] |= 0x0008;
                }

                level = device
                        .getDataServiceSupportLevelByLicenceType("VirtualVolumeSupportLevel");
                if (level == 1) {
                    featureData[0] |= 0x0010;
                } else if (level == 2) {
                    featureData[0] |= 0x0020;
                }
            }

            // Also stores the dummy key type on the device as a side effect.
            device.dummyKeyType = device.miscGetDummyKeyLicenseInfo()[1];
            if (device.dummyKeyType == 1) {
                featureData[0] |= 0x0040;
            }
            if (device.dummyKeyType == 2) {
                featureData[0] |= 0x0080;
            }
            if (numEnclosure != numOfEnclosure.longValue()) {
                isComponentModified |= true;
            }

            // -1 written as 2 bytes in the summary appears as 0xFFFF. It is kept when the
            // scale-out read fails or its first value is 0xFFFF.
            featureData[1] = -1; // 0xFFFF
            try {
                int[] scaleoutData = device.miscGetScaleOutLicenseInfo();
                if ((scaleoutData)[0] != 0xFFFF) {
                    featureData[1] = (scaleoutData)[1];
                }
            } catch (Exception e) {
                featureData[1] = -1; // 0xFFFF
            }

            if (featureData[0] != prevData[0]
                    || featureData[1] != prevData[1]) {
                isComponentModified |= true;
            }
            componentDataSrc.put(218, featureData);

        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // surveillance component data
        int[] surveillanceData = (int[]) componentDataSrc.get(220);
        if (surveillanceData == null) {
            surveillanceData = new int[2];
            prevData[0] = 0;
            prevData[1] = 0;
        } else {
            prevData[0] = surveillanceData[0];
            prevData[1] = surveillanceData[1];
        }

        surveillanceData[0] = diskDriveError;
        surveillanceData[1] = ldError;

        if (surveillanceData[0] != prevData[0]
                || surveillanceData[1] != prevData[1]) {
            isComponentModified |= true;
        }
        componentDataSrc.put(220, surveillanceData);

        // Append File info
        String appendFile = "";
        PAGE18 page18 = device.getPage18();
        int appendLen = page18.getIntValue("BinaryAppendFileIDLength");
        int appendOffset = page18.getIntValue("BinaryAppendFileIDStartingOffset");
        if (appendLen > 0 && appendOffset > 0) {
            appendFile = new String(page18.getByteValue(appendOffset, appendLen));
            int index = appendFile.indexOf(",");
            if (index >= 0)
                appendFile = appendFile.substring(index + 1);
        }

        componentDataSrc.put(221, appendFile);

        // check network/IPv6 configuration changed
        byte[] curBuffer = (byte[]) componentDataSrc.get(223);

        byte channelNumber;
        byte mechanismType;
        byte[] ipv4 = new byte[4];
        byte[] ipv6 = new byte[16];

        ByteBuffer bufChannel = ByteBuffer.allocate(COMPONENT_SIZE);

        bufChannel.order(ByteOrder.LITTLE_ENDIAN);

        short copySize = 0;

        ArrayList channelList = device.dataManager.getEIObjects(DataManager.CHANNEL);
        for (int i = 0; channelList != null && i < channelList.size(); i++) {
            Channel channel = (Channel) channelList.get(i);
            if (channel.getChannelType() != Channel.Network
                    || channel.getLogicalChannelNumber() != 255) {
                continue;
            }

            ArrayList<Integer> listMechanism = new ArrayList<Integer>();
            byte[] ipV6 = channel.getV6IPEntry(listMechanism)[0];
            byte[] manualIpV6 = channel.getV6IPEntry(listMechanism)[1];

            // fall back to the manual entry when the first one is empty or unreadable
            boolean usedManual = false;
            if (ipV6 == null || ipV6.length < 4) {
                ipV6 = manualIpV6;
                usedManual = true;
            }

            // The inner loop ends only by an exception, such as running out of input, an index
            // past listMechanism or a full 128-byte output buffer. The first exception switches to
            // the manual entry table and the second ends this channel.
            while (ipV6 != null && ipV6.length >= 4) {
                ByteBuffer ipv6Buffer = ByteBuffer.wrap(ipV6);
                ipv6Buffer.order(ByteOrder.LITTLE_ENDIAN);
                try {
                    while (true) {
                        if (device.supportNewIPStruc()) {
                            channelNumber = ipv6Buffer.get();
                            mechanismType = ipv6Buffer.get();
                            // Only records with channel 0 and mechanism 1 are emitted. Flag 0x0100
                            // selects a 16-byte first address, and flags 0x0200 and 0x0400 size
                            // the two addresses skipped after it.
                            if (channelNumber == 0x00 && mechanismType == 0x01) {
                                short addrFlags = ipv6Buffer.getShort();
                                if (listMechanism.size() > 0) {
                                    bufChannel.put(getMechanism(listMechanism
                                            .get(copySize)));
                                } else {
                                    bufChannel.put((byte) 0x00);
                                }

                                if ((addrFlags & 0x0100) > 0) {
                                    ipv6Buffer.get(ipv6);
                                    bufChannel.put((byte) 0x10);
                                    bufChannel.put(ipv6); // 16bytes
                                } else {
                                    ipv6Buffer.get(ipv4);
                                    bufChannel.put((byte) 0x04);
                                    bufChannel.put(ipv4); // 4bytes
                                }

                                if ((addrFlags & 0x0200) > 0) {
                                    ipv6Buffer.get(ipv6);
                                } else {
                                    ipv6Buffer.get(ipv4);
                                }

                                if ((addrFlags & 0x0400) > 0) {
                                    ipv6Buffer.get(ipv6);
                                } else {
                                    ipv6Buffer.get(ipv4);
                                }

                                copySize++;
                            }
                        } else {
                            // The older layout holds three 4-byte addresses per record, and only
                            // the first is kept.
                            ipv6Buffer.get(ipv4);
                            if (listMechanism.size() > 0) {
                                bufChannel.put(getMechanism(listMechanism
                                        .get(copySize)));
                            } else {
                                bufChannel.put((byte) 0x00);
                            }
                            bufChannel.put(ipv4);

                            ipv6Buffer.get(ipv4);
                            ipv6Buffer.get(ipv4);
                            copySize++;
                        }
                    }
                } catch (Exception e) {
                    if (!usedManual) {
                        usedManual = true;
                        ipV6 = manualIpV6;
                    } else {
                        ipV6 = null;
                    }
                }
            }
        }
        // A 2-byte entry count comes first, then the entries. One IPv4 entry in the newer layout
        // gives 2 + 1 + 1 + 4 = 8 bytes.
        byte[] curBufTmp = new byte[2 + bufChannel.position()];
        Tool.setValue(curBufTmp, copySize, 0, 2); // Source IP List
                                                  // Entry Counter
        System.arraycopy(bufChannel.array(), 0, curBufTmp, 2,
                bufChannel.position()); // Source IP List Entries
        // Arrays.equals treats a missing previous list as different from any new one, so the first
        // pass reports a change.
        if (!Arrays.equals(curBuffer, curBufTmp)) {
            isComponentModified |= true;
        }
        componentDataSrc.put(223, curBufTmp);

        // keep a copy of the component data for the next comparison
        if (componentData != null) {
            componentData = null;
        }
        componentData = (ConcurrentHashMap) componentDataSrc.clone();

        return isComponentModified;
    }

    /**
     * True when the device ip resolves to more than 4 bytes, or when the stored key 223 list holds
     * an entry whose length byte is 0x10. An unresolvable ip or a missing list falls through to
     * false. In the older layout it reads one entry and stops, so it returns false.
     */
    boolean checkCompdataNetworkIpv6() {
        try{
            if (InetAddress.getByName(ip).getAddress().length > 4){
                return true;
            }
        }catch (UnknownHostException e) {
        }
        byte[] curBuffer = (byte[]) componentDataSrc.get(223);
        if (curBuffer == null)
            return false;

        ByteBuffer curBufTmp = ByteBuffer.wrap(curBuffer);
        curBufTmp.order(ByteOrder.LITTLE_ENDIAN);
        boolean supportIPv6 = false;
        int validSize = curBufTmp.getShort();

        byte channelNumber;
        byte mechanismType;
        byte[] ipv4 = new byte[4];
        byte[] ipv6 = new byte[16];
        byte[] temp;
        while (true) {
            try {
                channelNumber = curBufTmp.get();
                if (device.supportNewIPStruc()) {
                    mechanismType = curBufTmp.get();
                } else {
                    curBufTmp.get(ipv4);
                    break;
                }

                // The byte read into mechanismType is the length byte initAllComponentInfo wrote,
                // 0x10 for a 16-byte address.
                if (mechanismType == 0x10) {
                    temp = ipv6;
                    supportIPv6 = true;
                } else {
                    temp = ipv4;
                }

                curBufTmp.get(temp);
            } catch (Exception e) {
                break;
            }
        }
        return supportIPv6;
    }

    // summary of all component counters for the client
    public int makeDeviceComponentInfoData(byte[] src, int pos, int tag) {
        boolean DYNCFG_IPV6 = ((tag & 1) != 0);
        long subSystemType = device.deviceID;
        int msgVersion = 0, entityType = 0, componentId = 0;
        int component_amount = componentData.size();
        int oneComponentLen = COMPONENT_SIZE;

        Tool.setValue(src, msgVersion, pos, 1);
        Tool.setValue(src, entityType, pos + 1, 1);
        Tool.setValue(src, componentId, pos + 4, 1);
        Tool.setValue(src, subSystemType, pos + 8, 4);

        // device info
        int ipOffset = pos + 16;
        // Offsets stored in the message are absolute buffer positions, including pos.
        Tool.setValue(src, ipOffset, pos + 14, 2);
        Tool.setValue(src, subSystemType, ipOffset, 4);
        // ip address
        if (ip.indexOf('.') != -1) {
            // IPv4 bytes are written only when the ip contains a dot, and stay zero for IPv6.
            Tool.setValue(src, Tool.getIpByte(ip), ipOffset + 4, 4);
        }
        Tool.setValue(src, port, ipOffset + 8, 4);
        // Flag bit 0 means SSL, bit 1 in-band, and bit 2 that the peripheral status reports
        // controller slot 0.
        Tool.setValue(src,
                (device.getAgent().useSSL ? 1 : 0)
                        | (device.getAgent().inband ? 2 : 0)
                        | (device.getPeripheralDeviceStatus().getControllerSlot() == 0 ? 4
                                : 0), ipOffset + 12, 1);
        String model_name = device.getPage18().getModelName();
        Tool.setValue(src, model_name.length(), ipOffset + 14, 2);
        // Names follow the slots. With pos 0, 21 slots and model "ABC", the model starts at 16 +
        // 24 + 2688 = 2728 and the controller name at 2731.
        Tool.setValue(src, ipOffset + 24 + component_amount
                * oneComponentLen, ipOffset + 16, 2);
        if (model_name.length() > 0) {
            try {
                Tool.setValue(src, model_name.getBytes(), ipOffset + 24
                        + component_amount * oneComponentLen,
                        model_name.length());
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        String controller_name = device.getPage18().getControllerName();
        Tool.setValue(src, controller_name.length(), ipOffset + 18, 2);
        Tool.setValue(src, ipOffset + 24 + component_amount
                * oneComponentLen + model_name.length(), ipOffset + 20, 2);
        if (controller_name.length() > 0) {
            Tool.setValue(src, controller_name.getBytes(), ipOffset + 24
                    + component_amount * oneComponentLen + model_name.length(),
                    controller_name.length());
        }
        // Body size excludes the 16-byte header. In the example above with controller name "XY",
        // it is 24 + 2688 + 3 + 2 = 2717, and the method returns 2733.
        Tool.setValue(src, 24 + component_amount * oneComponentLen
                + model_name.length() + controller_name.length(), pos + 12, 2); // Message
                                                                                // Body
                                                                                // Size
        Tool.setValue(src, component_amount, ipOffset + 22, 1); // Component
                                                                // Amount
        Tool.setValue(src, oneComponentLen, ipOffset + 23, 1); // Component Info
                                                               // Total Size
        int componentIndex = 0;
        // Slots follow the map's iteration order, and each starts with its key byte at +0 with
        // values from +2.
        for (Iterator iter = componentData.keySet().iterator(); iter.hasNext();) {
            int componentOffset = ipOffset + 24 + componentIndex * oneComponentLen;
            try {
                Object keyObj = iter.next();
                int key = (Integer) keyObj;
                Object value = componentData.get(keyObj);
                Tool.setValue(src, key, componentOffset, 1);
                switch (key) {
                case 201:
                    Tool.setValue(src, ((int[]) value)[0], componentOffset + 2, 1);
                    break;
                case 202:
                    int[] diskData = (int[]) value;
                    Tool.setValue(src, diskData[0], componentOffset + 2, 2);
                    Tool.setValue(src, diskData[1], componentOffset + 4, 2);
                    Tool.setValue(src, diskData[2], componentOffset + 6, 2);
                    Tool.setValue(src, diskData[3], componentOffset + 8, 2);
                    Tool.setValue(src, diskData[4], componentOffset + 10, 2);
                    break;
                case 203:
                case 204:
                case 205:
                case 206:
                case 207:
                case 210:
                case 211:
                case 219:
                case 220:
                case 222:
                    int[] pairData = (int[]) value;
                    Tool.setValue(src, pairData[0], componentOffset + 2, 2);
                    Tool.setValue(src, pairData[1], componentOffset + 4, 2);
                    break;
                case 208:
                    int[] redundancyData = (int[]) value;
                    // Packs the two controller flags into one byte, for example [1, 0] gives 1 and
                    // [1, 1] gives 3.
                    Tool.setValue(src, (redundancyData[0] | (redundancyData[1] << 1)), componentOffset + 2, 1);
                    break;
                case 209:
                case 213:
                case 215:
                case 216:
                case 217:
                    long tmpData = ((Long) value).longValue();
                    Tool.setValue(src, tmpData, componentOffset + 2, 4);
                    break;
                case 218:
                    int[] featureData = (int[]) value;
                    Tool.setValue(src, featureData[0], componentOffset + 2, 4);
                    // The feature bitmask takes 4 bytes at +2, and the scale-out value takes 2
                    // bytes at +64 of the same slot.
                    Tool.setValue(src, featureData[1], componentOffset + 64, 2);
                    break;
                case 221:
                    String tmpStr = (String) value;
                    int size = tmpStr.length();
                    // Text is cut to 127 bytes so the length byte and text stay within the
                    // 128-byte slot.
                    if (size > oneComponentLen - 1) {
                        size = oneComponentLen - 1;
                    }

                    Tool.setValue(src, size, componentOffset + 2, 1);
                    Tool.setValue(src, tmpStr.getBytes(), componentOffset + 3, size);
                    break;

                case 223:
                    byte[] compData = (byte[]) value;

                    ByteBuffer compDataBuf = null;
                    byte ipLen = 0;
                    byte[] ipv4 = new byte[4], ipv6 = new byte[16];

                    ByteBuffer compDataBufTmp = ByteBuffer.wrap(compData);
                    compDataBufTmp.order(ByteOrder.LITTLE_ENDIAN);
                    short copySize = compDataBufTmp.getShort();
                    // Slot byte +2 is 0 and byte +3 is 1 only for the newer IP layout with IPv6
                    // output.
                    Tool.setValue(src, 0, componentOffset + 2, 1); // Source
                                                                   // IP List
                                                                   // Version
                    if (device.supportNewIPStruc() && DYNCFG_IPV6) {
                        Tool.setValue(src, 1, componentOffset + 3, 1);
                        // IPv6 format: the entry count, a zero short, the host address length,
                        // then the host address padded to 16 bytes, followed by each entry as
                        // mechanism, length, a zero short and the address. The header is 22 bytes,
                        // so one IPv4 and one IPv6 entry make 22 + 8 + 20 = 50 bytes.
                        compDataBuf = ByteBuffer.allocate(COMPONENT_SIZE);
                        compDataBuf.order(ByteOrder.LITTLE_ENDIAN);
                        compDataBuf.putShort(copySize);// num of entry
                        compDataBuf.putShort((short) 0);

                        InetAddress inet = InetAddress.getByName(ip);
                        byte[] ipHost = new byte[16];
                        byte[] ipinet = inet.getAddress();
                        System.arraycopy(ipinet, 0, ipHost, 0, ipinet.length);
                        compDataBuf.putShort((short) ipinet.length);
                        compDataBuf.put(ipHost);
                    } else {
                        Tool.setValue(src, 0, componentOffset + 3, 1);
                    }

                    try {
                        byte mechanismType;
                        // In IPv6 mode this loop runs until the input is exhausted, and the
                        // resulting exception skips the legacy write below. Otherwise it reads
                        // only the first entry's mechanism (and length byte) before breaking.
                        while (true) {
                            mechanismType = compDataBufTmp.get();
                            if (device.supportNewIPStruc()) {
                                ipLen = compDataBufTmp.get();
                            }
                            if (!(device.supportNewIPStruc() && DYNCFG_IPV6)) {
                                break;
                            }
                            byte[] ipbyte = (ipLen == 16 ? ipv6 : ipv4);
                            compDataBufTmp.get(ipbyte);
                            compDataBuf.put(mechanismType);
                            compDataBuf.put(ipLen);
                            compDataBuf.putShort((short) 0);
                            compDataBuf.put(ipbyte);
                        }
                        // first IPv4 entry
                        compDataBufTmp.get(ipv4);
                        Tool.setValue(src, mechanismType, componentOffset + 4, 1);
                        Tool.setValue(src, 0, componentOffset + 5, 1);
                        System.arraycopy(ipv4, 0, src, componentOffset + 6, ipv4.length);
                    } catch (Exception e) {
                    }
                    // ipv6
                    if (device.supportNewIPStruc() && DYNCFG_IPV6 && compDataBuf != null) {
                        System.arraycopy(compDataBuf.array(), 0, src,
                                componentOffset + 4,
                                compDataBuf.position());
                    }
                    break;

                default:
                    break;
                }// end switch
            } catch (Exception e) {
                Tool.setValue(src, 0, componentOffset + 2, 128);
            }
            componentIndex++;
        }

        return pos + 16 + 24 + component_amount * oneComponentLen
                + model_name.length() + controller_name.length(); // Total
                                                                  // Protocol
                                                                  // Size
    }

    // detailed data of one component type, sent in parts when the buffer is full
    public int makeDeviceComponentData(byte[] src, int pos, int tag, int component_id) {
        long subSystemType = device.deviceID;
        int msgVersion = 0, entityType = 0;

        Tool.setValue(src, msgVersion, pos, 1);
        Tool.setValue(src, entityType, pos + 1, 1);
        Tool.setValue(src, component_id, pos + 4, 1);
        Tool.setValue(src, subSystemType, pos + 8, 4);

        int offset = pos + 16;
        Tool.setValue(src, offset, pos + 14, 2);
        Tool.setValue(src, subSystemType, offset, 4);
        // ip address
        if (ip.indexOf('.') != -1) {
            Tool.setValue(src, Tool.getIpByte(ip), offset + 4, 4);
        }
        Tool.setValue(src, port, offset + 8, 4);

        // 0 when this call continues a previously started transfer
        int firstPart = 1;
        ArrayList list = null;
        ArrayList list1 = null;
        Set<SAFTEUnit> set = null;
        Vector<SAFTEUnit> units = null;
        int count = 0;

        switch (component_id) {
        case 201:
            list = device.dataManager.getEIObjects(DataManager.CHANNEL);
            if (component_data_channel_index > 0)
                firstPart = 0;
            break;
        case 202:
            list = device.dataManager.getEIObjects(DataManager.DISK);
            if (component_data_disk_index > 0)
                firstPart = 0;
            break;
        case 203:
            list = device.dataManager.getEIObjects(DataManager.LOGICAL_DRIVE);
            if (component_data_ld_index > 0)
                firstPart = 0;
            break;
        case 211:
            list = device.dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
            list1 = device.dataManager.getEIObjects(DataManager.LUN_FILTER);
            if (component_data_lun_index + component_data_filter_index > 0)
                firstPart = 0;
            break;
        case 217:
            // The enclosure order is built once. t_index and g_index mark the first type-3 unit
            // and the first named type-4 unit; the direct indexes mark the last type-3 unit with
            // I2CIndex 0 and the last named type-4 unit with SESIndex 0.
            if (!isSAFTELoaded) {
                vecSAFTEUnits = new Vector<SAFTEUnit>(
                        device.SAFTEDevices.keySet());

                int t_index = -1, t_direct_index = -1, g_index = -1, g_direct_index = -1;
                for (int iq = 0; iq < vecSAFTEUnits.size(); iq++) {
                    SAFTEUnit unit = vecSAFTEUnits.get(iq);
                    if (unit.typeCode == 3 && t_index == -1) {
                        t_index = iq;
                    } else if (unit.typeCode == 4
                            && unit.logicalUnitIDString != null
                            && unit.logicalUnitIDString.length() > 0
                            && g_index == -1) {
                        g_index = iq;
                    }

                    // get the logical unit 0
                    if (unit.typeCode == 3 && unit.I2CIndex == 0) {
                        t_direct_index = iq;
                    } else if (unit.typeCode == 4
                            && unit.logicalUnitIDString != null
                            && unit.logicalUnitIDString.length() > 0
                            && unit.SESIndex == 0) {
                        g_direct_index = iq;
                    }
                }

                // Moves each index-0 unit to the front of its kind, then ahead of an earlier named
                // type-4 unit. For [G (type 4), T (type 3, I2C 1), T0 (type 3, I2C 0)], the first
                // swap gives [G, T0, T] and the second gives [T0, G, T].
                if (t_index != -1 && t_direct_index != -1 && t_index < t_direct_index) {
                    Collections.swap(vecSAFTEUnits, t_index, t_direct_index);
                    t_direct_index = t_index;
                } else if (t_index == -1 && g_index != -1 && g_direct_index != -1
                        && g_index < g_direct_index) {
                    Collections.swap(vecSAFTEUnits, g_index, g_direct_index);
                }

                if (t_direct_index != -1 && g_index != -1 && g_index < t_direct_index) {
                    Collections.swap(vecSAFTEUnits, g_index, t_direct_index);
                }

                isSAFTELoaded = true;
            }

            units = vecSAFTEUnits;
            if (component_data_enclosure_index > 0)
                firstPart = 0;
            break;
        case 219:
            list = device.dataManager.getEIObjects(DataManager.LOGICAL_DRIVE);
            list1 = device.dataManager.getEIObjects(DataManager.LOGICAL_VOLUME);
            if (component_data_ld_partition_index
                    + component_data_lv_partition_index > 0)
                firstPart = 0;
            break;
        case 222:
            list = device.dataManager.getEIObjects(DataManager.LOGICAL_VOLUME);
            if (component_data_lv_index > 0)
                firstPart = 0;
            break;
        case 225:
            list = device.dataManager.getEIObjects(DataManager.WWN);
            if (component_data_wwn_index > 0)
                firstPart = 0;
            break;
        case 226:
            list = device.dataManager.getEIObjects(30);
            if (component_data_iqn_index > 0)
                firstPart = 0;
            break;
        case 227:
            list = device.dataManager.getEIObjects(20);
            if (component_data_sc_index > 0)
                firstPart = 0;
            break;
        case 228:
            list = device.dataManager.getEIObjects(21);
            if (component_data_me_index > 0)
                firstPart = 0;
            break;
        case 229:
            list = device.dataManager.getEIObjects(22);
            if (component_data_ss_index > 0)
                firstPart = 0;
            break;
        case 230:
            list = device.dataManager.getEIObjects(23);
            if (component_data_si_index > 0)
                firstPart = 0;
            break;
        case 231:
        case 235:
            // Pools are list 33 plus offline SAS objects from list 20 that are not already
            // present. The loop iterates a copy of list 20.
            list = device.dataManager.getEIObjects(33);

            // add offline snapshot spaces
            for (Object obj : new ArrayList(device.dataManager.getEIObjects(20))) {
                SAS sas = (SAS) obj;
                if (!sas.isOnline() && !list.contains(sas)) {
                    list.add(sas);
                }
            }

            // This break leaves only the switch, skipping the key-235 check because the id is 231.
            if (component_id == 231 && component_data_pool_index > 0) {
                firstPart = 0;
                break;
            }
            if (component_id == 235 && component_data_pool_attr_index > 0)
                firstPart = 0;
            break;
        case 232:
        case 236:
            list = device.dataManager.getEIObjects(35);
            System.out.println("VirVol count " + list.size() + ", " + component_data_vv_index);
            if (component_id == 232 && component_data_vv_index > 0) {
                firstPart = 0;
                break;
            }
            if (component_id == 236 && component_data_vv_attr_index > 0)
                firstPart = 0;
            break;
        case 233:
            list = device.dataManager.getEIObjects(36);
            if (component_data_vs_index > 0)
                firstPart = 0;
            break;
        case 234:
            list = device.dataManager.getEIObjects(43);
            if (component_data_media_extent_index > 0)
                firstPart = 0;
            break;
        case 237:
            // Gemini channels are derived afresh on every call, so resume positions assume the
            // same channel order from one call to the next.
            list1 = new ArrayList(device.dataManager.getEIObjects(DataManager.CHANNEL));
            list = new ArrayList();
            for (int iq = 0; iq < list1.size(); iq++) {
                Channel gemini = ((Channel) list1.get(iq)).getGeminiChannel();
                if (gemini != null)
                    list.add(gemini);
            }
            if (component_data_channel_gemini_index > 0)
                firstPart = 0;
            break;
        case 238:
            set = device.SAFTEDevices.keySet();
            if (component_data_saftedevice_index > 0)
                firstPart = 0;
            break;
        default:
            break;
        }

        // Bit 0 is SSL, bit 1 in-band and bit 2 continuation. A continued SSL in-band transfer
        // gives 7.
        int vflag = (device.getAgent().useSSL ? 1 : 0)
                | (device.getAgent().inband ? 2 : 0);
        if (firstPart == 0)
            vflag |= 4;
        Tool.setValue(src, vflag, offset + 12, 1);
        // Records begin 28 bytes after the body start, leaving room for the body header and the
        // record count at pos + 30.
        offset += 28;

        // Key 219 sends logical drives not inside any volume, then logical volumes. A record that
        // does not fit makes fillPartitionBuffer return 0, and the loop stops without advancing
        // the index, so that drive or volume starts the next message.
        if (component_id == 219) {
            if (list == null && list1 == null)
                return 0;
            while (list != null && component_data_ld_partition_index < list.size()) {
                LogicalDrive ld;
                if (!device.support347FW) {
                    ld = (LogicalDrive) list.get(component_data_ld_partition_index);
                } else {
                    ld = (LogicalDrive347) list.get(component_data_ld_partition_index);
                }
                if (ld != null && ld.partitionData != null) {
                    // partitions of drives inside a logical volume are sent with the volume
                    boolean inVolume = false;
                    if (list1 != null && list1.size() > 0) {
                        Iterator iterator = list1.iterator();
                        while (iterator.hasNext() && !inVolume) {
                            LogicalVolume lv;
                            if (!device.support349FW) {
                                lv = (LogicalVolume347) iterator.next();
                            } else {
                                lv = (LogicalVolume349) iterator.next();
                            }
                            int[] ldsId = lv.getLdsId();
                            for (int j = 0; j < ldsId.length; j++) {
                                if (ldsId[j] == ld.getLogicalDriveID()) {
                                    inVolume = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!inVolume) {
                        int numOfPartition = ld.partitionData.length;
                        int size = fillPartitionBuffer(ld.getLogicalDriveID(), numOfPartition,
                                ld.partitionData, ld.partitionName, src, offset);
                        // 0: no room left; the next message resumes with this drive
                        if (size == 0)
                            break;
                        Tool.setValue(src, size, offset, 2);
                        offset += size + 2;
                        count++;
                    }
                }
                component_data_ld_partition_index++;
            }
            while (list1 != null && component_data_lv_partition_index < list1.size()) {
                LogicalVolume lv;
                if (!device.support349FW) {
                    lv = (LogicalVolume347) list1.get(component_data_lv_partition_index);
                } else {
                    lv = (LogicalVolume349) list1.get(component_data_lv_partition_index);
                }
                if (lv != null && lv.partitionData != null) {
                    int numOfPartition = lv.partitionName.length;
                    int size = fillPartitionBuffer(lv.getId(), numOfPartition, lv.partitionData,
                            lv.partitionName, src, offset);
                    if (size == 0)
                        break;
                    Tool.setValue(src, size, offset, 2);
                    offset += size + 2;
                    count++;
                }
                component_data_lv_partition_index++;
            }
            // Both indexes reset only when both lists are finished, which ends the message loop in
            // sendComponentDataToClient.
            if ((list == null || component_data_ld_partition_index >= list.size())
                    && (list1 == null || component_data_lv_partition_index >= list1.size())) {
                component_data_ld_partition_index = 0;
                component_data_lv_partition_index = 0;
            }
        } else if (component_id == 211) {
            // A LUN map record takes 54 bytes with stored length 52. It holds the channel (2
            // bytes) at +2, SCSI id at +4, LUN at +5, volume id (4 bytes) at +8 and partition (2
            // bytes) at +16.
            while (list != null && component_data_lun_index < list.size()) {
                lunObject lun = (lunObject) list.get(component_data_lun_index);
                if (offset + 54 > src.length)
                    break;
                Tool.setValue(src, lun.getChannelNum(), offset + 2, 2);
                Tool.setValue(src, lun.getScsiID(), offset + 4, 1);
                Tool.setValue(src, lun.getLunNum(), offset + 5, 1);
                Tool.setValue(src, lun.getLogicalVolumeId(), offset + 8, 4);
                Tool.setValue(src, lun.getPartitionNo(), offset + 16, 2);
                Tool.setValue(src, 52, offset, 2);
                offset += 54;
                count++;
                component_data_lun_index++;
            }
            // A filter record stores length 54 + name length, and the next record starts 56 + name
            // length bytes later. It holds the mode at +6, the actual LUN at +7 when positive, the
            // id at +8, the partition at +16, host id bytes at +20, the mask at +36, the name
            // length at +52 and the name at +54.
            while (list1 != null && component_data_filter_index < list1.size()) {
                filterObject filter = (filterObject) list1.get(component_data_filter_index);
                int nameLength = 0;
                if (filter.getName() != null)
                    nameLength = filter.getName().length();
                if (offset + 54 + nameLength > src.length)
                    break;
                Tool.setValue(src, filter.getChannelNum(), offset + 2, 2);
                Tool.setValue(src, filter.getScsiID(), offset + 4, 1);
                Tool.setValue(src, filter.getLunNum(), offset + 5, 1);
                if (filter.getActualLun() > 0)
                    Tool.setValue(src, filter.getActualLun(), offset + 7, 1);
                if (filter.isDataServiceAlloc()) {
                    Tool.setValue(src, filter.getSnapshotLVolId(), offset + 8, 8);
                } else {
                    Tool.setValue(src, filter.getLogicalVolumeId(), offset + 8, 4);
                }
                Tool.setValue(src, filter.getPartitionNo(), offset + 16, 2);
                Tool.setValue(src, filter.getHostId().getBytes(), offset + 20,
                        filter.getHostId().getBytes().length);
                Tool.setValue(src, filter.getIdMask().getBytes(), offset + 36,
                        filter.getIdMask().getBytes().length);
                if (filter.getName() != null) {
                    nameLength = filter.getName().length();
                    Tool.setValue(src, filter.getName().getBytes(), offset + 54,
                            filter.getName().getBytes().length);
                }
                Tool.setValue(src, nameLength, offset + 52, 2);
                // Mode bit 0 is always set, bit 1 is include mode, bit 2 protect mode and bit 3
                // data-service allocation. Include 1, protect 0 and allocated gives 1 | 2 | 8 =
                // 11.
                int mode = 1 | filter.getIncludeMode() << 1 | filter.getProtectMode() << 2;
                if (filter.isDataServiceAlloc())
                    mode |= 8;
                Tool.setValue(src, mode, offset + 6, 1);
                Tool.setValue(src, 54 + nameLength, offset, 2);
                offset += 56 + nameLength;
                count++;
                component_data_filter_index++;
            }
            if ((list == null || component_data_lun_index >= list.size())
                    && (list1 == null || component_data_filter_index >= list1.size())) {
                component_data_lun_index = 0;
                component_data_filter_index = 0;
            }
        } else if (component_id == 217) {
            if (units == null)
                return 0;
            int encCount = 0;
            for (SAFTEUnit key : units) {
                // && binds tighter than ||, so every type-3 unit matches, while a type-4 unit
                // needs a non-empty logical unit id.
                if (key.typeCode == 3 || key.typeCode == 4
                        && key.logicalUnitIDString != null
                        && key.logicalUnitIDString.length() > 0) {
                    encCount++;
                    // encCount numbers the matching units 1, 2, 3 and so on, and a unit is written
                    // only once its number exceeds the count already sent. With index 2, the third
                    // matching unit is next.
                    if (encCount > component_data_enclosure_index
                            && offset + 2 + key.rawData.length <= src.length) {
                        System.arraycopy(key.rawData, 0, src, offset + 2, key.rawData.length);
                        Tool.setValue(src, key.rawData.length, offset, 2);
                        offset += 2 + key.rawData.length;
                        count++;
                        component_data_enclosure_index++;
                    }
                }
            }
            if (component_data_enclosure_index >= encCount)
                component_data_enclosure_index = 0;
        } else if (component_id == 238) {
            if (set == null)
                return 0;
            int encCount = 0;
            // Key 238 sends type-17 devices from matching units. Each record is the unit
            // descriptor (2 bytes) at +2 and the device raw data at +4. Raw data of 20 bytes gives
            // a record size of 24 and a stored length of 22.
            for (SAFTEUnit key : set) {
                if (key.typeCode == 3 || key.typeCode == 4
                        && key.logicalUnitIDString != null
                        && key.logicalUnitIDString.length() > 0) {
                    CopyOnWriteArrayList safts = (CopyOnWriteArrayList) device.SAFTEDevices.get(key);
                    for (int i = 0; i < safts.size(); i++) {
                        SAFTEDevice saft = (SAFTEDevice) safts.get(i);
                        if (saft.typeCode == 17) {
                            encCount++;
                            if (encCount > component_data_saftedevice_index) {
                                int recordSize = 4 + saft.rawData.length;
                                if (offset + recordSize <= src.length) {
                                    Tool.setValue(src, key.descriptor, offset + 2, 2);
                                    System.arraycopy(saft.rawData, 0, src, offset + 4, saft.rawData.length);
                                    Tool.setValue(src, recordSize - 2, offset, 2);
                                    offset += recordSize;
                                    count++;
                                    component_data_saftedevice_index++;
                                }
                            }
                        }
                    }
                }
            }
            if (component_data_saftedevice_index >= encCount)
                component_data_saftedevice_index = 0;
        } else if (component_id == 224) {
            // Key 224 always fits in one message of three page records with fixed code and length
            // pairs, and keeps no resume index.
            offset += fillPageBuffer(0, 0, device.dataManager.getEIObject(1), src, offset);
            count++;
            offset += fillPageBuffer(1, 10, device.dataManager.getEIObject(220), src, offset);
            count++;
            offset += fillPageBuffer(5, 2, device.dataManager.getEIObject(7), src, offset);
            count++;
        } else if (component_id == 225) {
            // WWN records are built by fillWWNComponentBuffer. A 0 result stops the loop with the
            // index unchanged, so that entry leads the next message.
            while (list != null && component_data_wwn_index < list.size()) {
                int size = fillWWNComponentBuffer(0, 0,
                        (wwnObject) list.get(component_data_wwn_index), src, offset);
                if (size == 0)
                    break;
                Tool.setValue(src, size, offset, 2);
                offset += 2 + size;
                count++;
                component_data_wwn_index++;
            }
            if (component_data_wwn_index >= list.size())
                component_data_wwn_index = 0;
        } else if (component_id == 231) {
            // Pool record: stored length, then the source, name, comment and virtual attribute,
            // each as a 2-byte length plus bytes. A 16-byte source, name "P1" and empty comment
            // and attribute give a stored length of 28, and the next record starts 30 bytes later.
            while (component_data_pool_index < list.size()) {
                SAS sasObj = (SAS) list.get(component_data_pool_index);
                int nameLength = sasObj.getName().length();
                int commentLength = sasObj.getComment().length();
                int attrLength = sasObj.getVirtualAttribute().length();
                if (offset + 10 + sasObj.source.length + nameLength + commentLength
                        + attrLength > src.length)
                    break;
                int offsetTemp = 2;
                Tool.setValue(src, sasObj.source.length, offset + offsetTemp, 2);
                System.arraycopy(sasObj.source, 0, src, offset + offsetTemp + 2, sasObj.source.length);
                offsetTemp += 2 + sasObj.source.length;
                Tool.setValue(src, nameLength, offset + offsetTemp, 2);
                if (nameLength > 0)
                    System.arraycopy(sasObj.getName().getBytes(), 0, src, offset + offsetTemp + 2, nameLength);
                offsetTemp += 2 + nameLength;
                Tool.setValue(src, commentLength, offset + offsetTemp, 2);
                if (commentLength > 0)
                    System.arraycopy(sasObj.getComment().getBytes(), 0, src, offset + offsetTemp + 2, commentLength);
                offsetTemp += 2 + commentLength;
                Tool.setValue(src, attrLength, offset + offsetTemp, 2);
                if (attrLength > 0)
                    System.arraycopy(sasObj.getVirtualAttribute().getBytes(), 0, src, offset + offsetTemp + 2,
                            attrLength);
                offsetTemp += 2 + attrLength;
                Tool.setValue(src, offsetTemp, offset, 2);
                offset += 2 + offsetTemp;
                count++;
                component_data_pool_index++;
            }
            if (component_data_pool_index >= list.size())
                component_data_pool_index = 0;
        } else if (component_id == 235) {
            while (component_data_pool_attr_index < list.size()) {
                SAS sasObj = (SAS) list.get(component_data_pool_attr_index);
                long sasUid = sasObj.getSASUid();
                // Each pool yields two 22-byte records, so 44 bytes must be free before either is
                // written.
                if (offset + 44 > src.length) {
                    System.out.println("POOL_ATTR no more buffer !!");
                    break;
                }

                { // pool size
                    long num = sasObj.getPoolSize();
                    int offsetTemp = 2;
                    Tool.setValue(src, 1, offset + offsetTemp, 1);
                    offsetTemp += 2;
                    Tool.setValue(src, sasUid, offset + offsetTemp, 8);
                    offsetTemp += 8;
                    Tool.setValue(src, 8, offset + offsetTemp, 2);
                    offsetTemp += 2;
                    Tool.setValue(src, num, offset + offsetTemp, 8);
                    offsetTemp += 8;
                    // Each attribute record is 2-byte length, 1-byte attribute code plus 1 pad
                    // byte, 8-byte uid, 2-byte value length and 8-byte value: 22 bytes, with 20
                    // stored as the length.
                    Tool.setValue(src, offsetTemp - 2, offset, 2);
                    offset += offsetTemp;
                    count++;
                }

                { // pool available size
                    long num = sasObj.getPoolAvailableSize();
                    int offsetTemp = 2;
                    Tool.setValue(src, 2, offset + offsetTemp, 1);
                    offsetTemp += 2;
                    Tool.setValue(src, sasUid, offset + offsetTemp, 8);
                    offsetTemp += 8;
                    Tool.setValue(src, 8, offset + offsetTemp, 2);
                    offsetTemp += 2;
                    Tool.setValue(src, num, offset + offsetTemp, 8);
                    offsetTemp += 8;
                    Tool.setValue(src, offsetTemp - 2, offset, 2);
                    offset += offsetTemp;
                    count++;
                }
                // The index advances only after both attribute records are written, so a pool's
                // pair is never split across messages.
                component_data_pool_attr_index++;
            }
            if (component_data_pool_attr_index >= list.size())
                component_data_pool_attr_index = 0;
        } else if (component_id == 232 || component_id == 233) {
            // Keys 232 (list 35) and 233 (list 36) share the pool record layout plus a fifth,
            // always-empty field. Each resumes from its own index.
            int index;
            for (index = component_id == 232 ? component_data_vv_index : component_data_vs_index; index < list
                    .size(); index++) {
                BAT bat = (BAT) list.get(index);
                int nameLength = bat.getName().length();
                int commentLength = bat.getComment().length();
                int attrLength = bat.getVirtualVolumeAttribute().length();
                int extraLength = 0;
                if (offset + 10 + bat.source.length + nameLength + commentLength + attrLength
                        + extraLength > src.length)
                    break;
                int offsetTemp = 2;
                Tool.setValue(src, bat.source.length, offset + offsetTemp, 2);
                System.arraycopy(bat.source, 0, src, offset + offsetTemp + 2, bat.source.length);
                offsetTemp += 2 + bat.source.length;
                Tool.setValue(src, nameLength, offset + offsetTemp, 2);
                if (nameLength > 0)
                    System.arraycopy(bat.getName().getBytes(), 0, src, offset + offsetTemp + 2, nameLength);
                offsetTemp += 2 + nameLength;
                Tool.setValue(src, commentLength, offset + offsetTemp, 2);
                if (commentLength > 0)
                    System.arraycopy(bat.getComment().getBytes(), 0, src, offset + offsetTemp + 2, commentLength);
                offsetTemp += 2 + commentLength;
                Tool.setValue(src, attrLength, offset + offsetTemp, 2);
                if (attrLength > 0)
                    System.arraycopy(bat.getVirtualVolumeAttribute().getBytes(), 0, src, offset + offsetTemp + 2,
                            attrLength);
                offsetTemp += 2 + attrLength;
                Tool.setValue(src, extraLength, offset + offsetTemp, 2);
                offsetTemp += 2 + extraLength;
                Tool.setValue(src, offsetTemp, offset, 2);
                offset += 2 + offsetTemp;
                count++;
            }
            if (component_id == 232) {
                component_data_vv_index = index >= list.size() ? 0 : index;
            } else {
                component_data_vs_index = index >= list.size() ? 0 : index;
            }
        } else if (component_id == 236) {
            // Per volume: code 1 size, code 2 used size, code 3 name, code 4 comment (only when
            // non-empty), code 5 minimum size (only with an owning BAS) and code 6 virtual
            // snapshot count. That is four to six records, all sharing the uid field.
            int index;
            for (index = this.component_data_vv_attr_index; index < list.size(); index++) {
                BAT bat = (BAT) list.get(index);
                long batUid = bat.getBATUid();
                long num = bat.getSize();
                String nameStr = bat.getName();
                String commentStr = bat.getComment();
                // The 116-byte reserve covers four fixed 22-byte records and the name and comment
                // records' 14 fixed bytes each; the name and comment add their lengths.
                if (offset + 116 + nameStr.length() + commentStr.length() > src.length) {
                    System.out.println("VIRTUAL_VOLUME_ATTR no more buffer !!");
                    break;
                }

                { // size
                    int offset2 = 2;
                    Tool.setValue(src, 1, offset + offset2, 1);
                    offset2 += 2;
                    Tool.setValue(src, batUid, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, 8, offset + offset2, 2);
                    offset2 += 2;
                    Tool.setValue(src, num, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, offset2 - 2, offset, 2);
                    offset += offset2;
                    count++;
                }

                { // used size
                    long usedSize = bat.getVVUsedSize();
                    int offset2 = 2;
                    Tool.setValue(src, 2, offset + offset2, 1);
                    offset2 += 2;
                    Tool.setValue(src, batUid, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, 8, offset + offset2, 2);
                    offset2 += 2;
                    Tool.setValue(src, usedSize, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, offset2 - 2, offset, 2);
                    offset += offset2;
                    count++;
                }

                { // name
                    int offset2 = 2;
                    Tool.setValue(src, 3, offset + offset2, 1);
                    offset2 += 2;
                    Tool.setValue(src, batUid, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, nameStr.length(), offset + offset2, 2);
                    offset2 += 2;
                    Tool.setValue(src, nameStr.getBytes(), offset + offset2, nameStr.length());
                    offset2 += nameStr.length();
                    Tool.setValue(src, offset2 - 2, offset, 2);
                    offset += offset2;
                    count++;
                }

                if (commentStr.length() > 0) { // comment
                    int offset2 = 2;
                    Tool.setValue(src, 4, offset + offset2, 1);
                    offset2 += 2;
                    Tool.setValue(src, batUid, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, commentStr.length(), offset + offset2, 2);
                    offset2 += 2;
                    Tool.setValue(src, commentStr.getBytes(), offset + offset2, commentStr.length());
                    offset2 += commentStr.length();
                    Tool.setValue(src, offset2 - 2, offset, 2);
                    offset += offset2;
                    count++;
                }

                BAS ownBAS = bat.getOwnBAS();
                if (ownBAS != null) { // minimum virtual volume size
                    long minSize = ownBAS.getMinVirtualVolSize();
                    int offset2 = 2;
                    Tool.setValue(src, 5, offset + offset2, 1);
                    offset2 += 2;
                    Tool.setValue(src, batUid, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, 8, offset + offset2, 2);
                    offset2 += 2;
                    Tool.setValue(src, minSize, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, offset2 - 2, offset, 2);
                    offset += offset2;
                    count++;
                }

                { // virtual snapshot count
                    // Only entries that report themselves as virtual snapshots are counted in the
                    // code-6 record.
                    ArrayList vsList = new ArrayList(bat.device.getVirtualSnapshotsByVVUid(bat.getBATUid()));
                    int vsCount = 0;
                    for (Iterator iter = vsList.iterator(); iter.hasNext();) {
                        BAT obj = (BAT) iter.next();
                        if (obj.isVirtualSnapshot())
                            vsCount++;
                    }
                    int offset2 = 2;
                    Tool.setValue(src, 6, offset + offset2, 1);
                    offset2 += 2;
                    Tool.setValue(src, batUid, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, 8, offset + offset2, 2);
                    offset2 += 2;
                    Tool.setValue(src, vsCount, offset + offset2, 8);
                    offset2 += 8;
                    Tool.setValue(src, offset2 - 2, offset, 2);
                    offset += offset2;
                    count++;
                }
            }
            this.component_data_vv_attr_index = index >= list.size() ? 0 : index;
        } else if (component_id == 234) {
            if (list == null)
                return 0;
            // Each host info yields two records, its media extent id source and then its own
            // source. Both are size-checked before either is written, so the pair stays together.
            while (component_data_media_extent_index < list.size()) {
                EIObject hostInfo = (EIObject) list.get(component_data_media_extent_index);
                if (offset + 2 + hostInfo.source.length > src.length)
                    break;
                MediaExtentId mediaExtentId = ((ExtendedHostInfo) hostInfo).getMediaExtentId();
                if (offset + 2 + hostInfo.source.length + 2 + mediaExtentId.source.length > src.length)
                    break;
                System.arraycopy(mediaExtentId.source, 0, src, offset + 2, mediaExtentId.source.length);
                Tool.setValue(src, mediaExtentId.source.length, offset, 2);
                offset += 2 + mediaExtentId.source.length;
                count++;
                System.arraycopy(hostInfo.source, 0, src, offset + 2, hostInfo.source.length);
                Tool.setValue(src, hostInfo.source.length, offset, 2);
                offset += 2 + hostInfo.source.length;
                count++;
                System.out.println("PROXY_MEDIA_EXTENT_ID_AND_HOST_INFO " + count);
                component_data_media_extent_index++;
            }
            if (component_data_media_extent_index >= list.size())
                component_data_media_extent_index = 0;
        } else {
            if (list == null)
                return 0;
            int index = 0;
            switch (component_id) {
            case 201:
                index = component_data_channel_index;
                break;
            case 202:
                index = component_data_disk_index;
                break;
            case 203:
                index = component_data_ld_index;
                break;
            case 222:
                index = component_data_lv_index;
                break;
            case 226:
                index = component_data_iqn_index;
                break;
            case 227:
                index = component_data_sc_index;
                break;
            case 228:
                index = component_data_me_index;
                break;
            case 229:
                index = component_data_ss_index;
                break;
            case 230:
                index = component_data_si_index;
                break;
            case 237:
                index = component_data_channel_gemini_index;
                break;
            default:
                break;
            }
            // Generic records copy the object's source bytes after a 2-byte length. A record that
            // does not fit stops the loop, and that index is saved for the next message.
            for (; index < list.size(); index++) {
                EIObject eiObj = (EIObject) list.get(index);
                if (offset + 2 + eiObj.source.length > src.length)
                    break;
                System.arraycopy(eiObj.source, 0, src, offset + 2, eiObj.source.length);
                // Disk records are changed in the copy: the slot number goes at record offset 20,
                // and the last active alternate physical channel goes at the alternate path list
                // offset within the source.
                if (component_id == 202) {
                    Disk disk = (Disk) eiObj;
                    Tool.setValue(src, disk.getSlotNumber(), offset + 20, 2);
                    int altOffset = disk.getIntValue("AlternatePathListOffset");
                    int altLength = disk.getIntValue("AlternatePathListLength");
                    int activeSession[] = disk.getActiveAltPhysicalChl();
                    if (activeSession != null && activeSession.length > 0 && altOffset > 0
                            && altLength > 0) {
                        Tool.setValue(src, activeSession[activeSession.length - 1],
                                offset + 2 + altOffset, 2);
                    }
                }
                Tool.setValue(src, eiObj.source.length, offset, 2);
                offset += 2 + eiObj.source.length;
                count++;
            }
            if (index >= list.size())
                index = 0;
            switch (component_id) {
            case 201:
                component_data_channel_index = index;
                break;
            case 202:
                component_data_disk_index = index;
                break;
            case 203:
                component_data_ld_index = index;
                break;
            case 222:
                component_data_lv_index = index;
                break;
            case 226:
                component_data_iqn_index = index;
                break;
            case 227:
                component_data_sc_index = index;
                break;
            case 228:
                component_data_me_index = index;
                break;
            case 229:
                component_data_ss_index = index;
                break;
            case 230:
                component_data_si_index = index;
                break;
            case 237:
                component_data_channel_gemini_index = index;
                break;
            default:
                break;
            }
        }

        // Body size is everything after the 16-byte header. The count is the number of records
        // this message holds.
        Tool.setValue(src, offset - pos - 16, pos + 12, 2); // Message Body Size
        Tool.setValue(src, count, pos + 30, 2); // number of entries

        return offset;
    }

    /**
     * Writes one WWN record body and returns its size without the 2-byte length field, or 0 when
     * it does not fit or the indexes are not both 0. Host id bytes go at +2, the name length at
     * +18, the name at +20 and the source after it. Name "h1" with a 32-byte source returns 52,
     * and the caller advances 54.
     */
    private int fillWWNComponentBuffer(int physicalIndex, int logicalIndex,
            wwnObject wwnObj, byte[] payload, int componentOffset) {
        if (physicalIndex == 0 && logicalIndex == 0) {
            String hostid = wwnObj.getHostId();
            if (componentOffset + 16 > payload.length) {
                return 0;
            }
            System.arraycopy(hostid.getBytes(), 0, payload, componentOffset + 2,
                    hostid.getBytes().length); // Host id

            String name = wwnObj.getName();
            int nameLength = name.length();
            if (componentOffset + 18 + nameLength > payload.length) {
                return 0;
            }
            Tool.setValue(payload, nameLength, componentOffset + 18, 2);
            if (nameLength > 0) {
                System.arraycopy(name.getBytes(), 0, payload, componentOffset + 20,
                        nameLength); // Name
            }
            if (componentOffset + 20 + nameLength + wwnObj.source.length > payload.length) {
                return 0;
            }
            System.arraycopy(wwnObj.source, 0, payload, componentOffset + 20
                    + nameLength, wwnObj.source.length);

            return 18 + nameLength + wwnObj.source.length;
        }
        return 0;
    }

    /**
     * Writes one partition record: id (4 bytes) at +2, partition count at +10, then 10-byte
     * entries from +12, each followed by its name. An entry holds column 1 as 4 bytes, columns 2
     * and 3 as single bytes and the name length at +8. Returns the size without the 2-byte length
     * field. Two partitions named "a" and "" return 12 + 11 + 10 - 2 = 31.
     */
    private int fillPartitionBuffer(int id, int partitionCount,
            long partitions[][], String[] partitionNames, byte[] payload,
            int componentOffset) {

        int entryOffset = componentOffset + 12;

        // Returns 0, writing nothing, when even 10 bytes per partition cannot fit. Per-entry
        // names are checked in the loop below.
        if (entryOffset + partitionCount * 10 > payload.length) {
            return 0;
        }
        Tool.setValue(payload, id, componentOffset + 2, 4);
        Tool.setValue(payload, partitionCount, componentOffset + 10, 2);

        for (int p = 0; p < partitionCount; p++) {
            int nameLength = 0;
            if (partitionNames != null && partitionNames[p] != null) {
                nameLength = partitionNames[p].length();
            }

            // An entry that does not fit leaves the whole record for the next message.
            if (entryOffset + 10 + nameLength > payload.length) {
                return 0;
            } // prevent more then buffer size

            Tool.setValue(payload, partitions[p][1], entryOffset, 4);
            Tool.setValue(payload, partitions[p][2], entryOffset + 4, 1);
            Tool.setValue(payload, partitions[p][3], entryOffset + 5, 1);
            if (nameLength > 0) {
                System.arraycopy(partitionNames[p].getBytes(), 0, payload,
                        entryOffset + 10, nameLength);
            }
            Tool.setValue(payload, nameLength, entryOffset + 8, 2);

            entryOffset = entryOffset + 10 + nameLength;
        }

        return entryOffset - componentOffset - 2;
    }

    /**
     * Writes a page record with its code, length byte and the page source bytes, storing len + 2
     * as the length and returning len + 4. A 64-byte page stores 66 and advances 68.
     */
    private int fillPageBuffer(int pageCode, int pageLength, EIObject p,
            byte[] payload, int componentOffset) {
        Tool.setValue(payload, pageCode, componentOffset + 2, 1);
        Tool.setValue(payload, pageLength, componentOffset + 3, 1);
        int len = p.source.length;
        System.arraycopy(p.source, 0, payload, componentOffset + 4, len);
        Tool.setValue(payload, len + 2, componentOffset, 2);

        return len + 4;
    }

    /**
     * True when any server job's ip equals the agent ip after convert2StandardIp. The scan holds
     * the allJobs lock so other code synchronizing on that list cannot change it mid-scan.
     */
    public boolean isJobExist() {
        boolean rc = false;

        synchronized (server.allJobs) {
            for (Iterator it = server.allJobs.iterator(); it.hasNext();) {
                ConnectJob connectJob = (ConnectJob) it.next();
                // The job counts as existing when a job's ip matches the agent ip converted by
                // convert2StandardIp.
                if (connectJob.ip.equals(NpcMain.convert2StandardIp(device.getAgent().ip))) {
                    rc = true;
                    break;
                }

            }
            return rc;
        }
    }

    /**
     * Recovers events missed since the last one the server recorded for key, passing them to
     * update(), then truncates the log and writes every current event. Event times are placed into
     * Calendars (months shifted to 0-based, milliseconds cleared) for the binary search. If the
     * saved time matches index 2 of 5 events, events 3 and 4 are forwarded and "lost 2" is logged.
     */
    public void initEvtLog() throws AgentException, EIException, IOException {

        // Creates the <LOGPATH>/<ip> folder on first use so the FileOutputStream below can open
        // the file.
        if (!new File(this.logFileName).exists()) {
            File parentFile = new File(new File(logFileName).getParent());
            parentFile.mkdirs();
        }

        BufferedOutputStream bo = new BufferedOutputStream(
                new FileOutputStream(logFileName));

        List events = device.getAllEvents();

        boolean isRedundance = (device.getRedundantCfg() & 0x07) == 0x07 || (device.getRedundantCfg() & 0x07) == 0 ? false
                : true;

        if (events.size() > 0) {
            JaldeRo.DevLogEvent evt = server.getDevLogEvent(key);
            if (evt != null) {

                Calendar[] cals = new Calendar[events.size()];

                for (int i = 0; i < events.size(); i++) {
                    Event event = (Event) events.get(i);
                    cals[i] = Calendar.getInstance();
                    cals[i].clear();
                    cals[i].set(event.evtTime.year, event.evtTime.month - 1,
                            event.evtTime.day, event.evtTime.hour,
                            event.evtTime.minute, event.evtTime.second);
                }

                ArrayList<Object> lostArray = new ArrayList<Object>();

                int index;
                // Not found and older than the first event means all events are forwarded. Not
                // found and newer than the last, or anywhere else, forwards nothing.
                if ((index = BinarySearch.binarySearch(cals, evt.cal)) == BinarySearch.NOT_FOUND) {
                    if (cals[0].getTimeInMillis() > evt.cal.getTimeInMillis()) {
                        log.debug("Recover device ID:" + device.uid + " lost "
                                + cals.length);
                        lostArray.addAll(events);

                    } else if (cals[cals.length - 1].getTimeInMillis() < evt.cal
                            .getTimeInMillis()) {

                    }
                } else {
                    if (index + 1 != cals.length) {
                        log.debug("Recover device ID:"
                                + device.uid
                                + " lost "
                                + (cals.length - (index + 1)));
                        lostArray.addAll(events.subList(index + 1, cals.length));
                    }
                }

                if (lostArray.size() > 0) {
                    update(new Observable(), lostArray);
                }

            }

        }

        for (Iterator it = events.iterator(); it.hasNext();) {
            Event event = (Event) it.next();
            bo.write(getSaveEventByte(event));
        }
        bo.close();
    }

    /**
     * Packs an event into a 160-byte record: source bytes from 0, index at 152 and the CRC of
     * bytes 0 to 155 at 156.
     */
    private byte[] getSaveEventByte(Event event) {
        byte[] temp = new byte[EVTSAVESIZE];
        System.arraycopy(event.getSourceByte(), 0, temp, 0, event.getSourceByte().length);
        Tool.setValue(temp, event.index, EVTSIZE, 4);

        crc.reset();
        crc.update(temp, 0, CHECKOFFSET);
        Tool.setValue(temp, crc.getValue(), CHECKOFFSET, 4);

        return temp;
    }

    /**
     * Recomputes the CRC over the first 156 bytes and compares it with the 4-byte value stored at
     * CHECKOFFSET.
     */
    private boolean isValidEvent(byte[] event) {
        long checkcode = Tool.getLong(event, CHECKOFFSET, 4);
        boolean result = true;
        crc.reset();
        crc.update(event, 0, CHECKOFFSET);
        if (crc.getValue() != checkcode)
            result = false;
        return result;
    }

    /**
     * Rewrites the log keeping only records whose CRC matches. Reading stops at the first read
     * shorter than 160 bytes, so a trailing partial record is dropped. An empty or missing file is
     * left alone.
     */
    private void checkLogFile() {
        if (new File(logFileName).length() > 0) {
            try {
                BufferedInputStream bis = new BufferedInputStream(
                        new FileInputStream(logFileName));
                byte[] b = new byte[EVTSAVESIZE];
                int readSize;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                while ((readSize = bis.read(b)) == EVTSAVESIZE) {
                    if (isValidEvent(b))
                        bos.write(b);
                }
                bis.close();

                bos.flush();
                FileOutputStream fos = new FileOutputStream(logFileName);

                fos.write(bos.toByteArray());
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Controller 0x72 with errType 6 for this uid clears job.pass, refreshes the job table and
     * sets stop, which ends polling after the current sleep. Controller 0x71 clears job.pass for
     * any error type.
     */
    @Override
    public void notifyCall(int controllerId, int errType, int deviceUid,
            int ex_info) {
        if (controllerId == 0x72) {
            if (errType == 6) {
                if (uid == deviceUid) {
                    job.pass = false;
                    server.jobModel.fireTableDataChanged();
                    stop = true;
                    System.err.println("Controller down.......");
                }
            }
        } else if (controllerId == 0x71) {
            job.pass = false;
            server.jobModel.fireTableDataChanged();
        }
    }

    /**
     * Only controller 0x72 with errType 8 is handled. It stores ex_info0 as the candidate first
     * event index, which the out-of-band branch of initAllDeviceErrInfo reports under key 214 when
     * it is larger.
     */
    @Override
    public void notifyCall(int controllerId, int errType, int deviceUid,
            int ex_info0, int ex_info1, long fw_version, int ex_info3,
            int ex_info4) {

        switch (controllerId) {
        case 0x72:
            switch (errType) {
            case 8:
                newFirstEvtIndex = ex_info0;
                break;
            default:
                break;
            }

            break;

        default:
            break;
        }
    }

    /**
     * Appends each event in mod, which must be a non-empty List of Event, to the log file, adding
     * slot text when the controller is redundant. It then forwards the list to mainObj and records
     * the last event for the next initEvtLog. Synchronized so event deliveries and initEvtLog's
     * recovery call append one at a time.
     */
    @Override
    public synchronized void update(Observable arg0, Object mod) {
        boolean isRedundance = false;
        try {
            // Page 51 and peripheral status are refreshed first so the redundancy test uses
            // current values. Any failure leaves isRedundance false and events are saved without
            // slot text.
            device.refreshEIObjectData(device.getPage51());
            device.refreshEIObjectData(device.getPeripheralDeviceStatus());

            isRedundance = (device.getRedundantCfg() & 0x07) == 0x07
                    || (device.getRedundantCfg() & 0x07) == 0 ? false : true;
        } catch (Exception e) {
            ;
        }

        List evts = (List) mod;
        try {
            RandomAccessFile raf = new RandomAccessFile(logFileName, "rw");
            raf.seek(raf.length());

            for (Iterator it = evts.iterator(); it.hasNext();) {
                Event event = (Event) it.next();
                // Byte 3 of the event data after its first 24 bytes holds the flags: bit 0x80
                // selects the other controller and bit 0x40 a fixed slot.
                byte[] eventByte = new byte[event.getEventSource().length - 24];
                System.arraycopy(event.getEventSource(), 24, eventByte, 0,
                        eventByte.length);
                String evtStr = "";

                if (isRedundance) {
                    String slotName = "";
                    // With slot-based resource assignment not tied to controller role, the slot is
                    // fixed by bit 0x80 when assignByControllerSlot is set or bit 0x40 is set.
                    // Otherwise it is relative to this controller's slot.
                    if (device.support348FW
                            && device.getPage110() != null
                            && device.getPage110()
                                    .isSupportSlotBasesResourceAssignment()
                            && !device.getPage52().isAssignByCtlrRole()) {
                        if (!device.assignByControllerSlot
                                && (eventByte[3] & 0x40) <= 0) {
                            if ((eventByte[3] & 0x80) > 0) {
                                evtStr += " (slot ";
                                if (device.getControllerSlot() == 0) {
                                    slotName += "B)";
                                } else {
                                    slotName += "A)";
                                }
                            } else {
                                evtStr += " (slot ";
                                if (device.getControllerSlot() == 0) {
                                    slotName += "A)";
                                } else {
                                    slotName += "B)";
                                }
                            }
                        } else {
                            if ((eventByte[3] & 0x80) > 0)
                                evtStr += " (slot B)";
                            else
                                evtStr += " (slot A)";
                        }
                    } else {
                        // Without slot-based assignment the text names the controller's role. With
                        // bit 0x80 set and this controller in slot 0, the event gets " (Secondary
                        // in slot B)".
                        if ((eventByte[3] & 0x80) > 0) {
                            evtStr += " (Secondary in slot ";
                            if (device.getControllerSlot() == 0) {
                                slotName += "B)";
                            } else {
                                slotName += "A)";
                            }
                        } else {
                            evtStr += " (Primary in slot ";
                            if (device.getControllerSlot() == 0) {
                                slotName += "A)";
                            } else {
                                slotName += "B)";
                            }
                        }
                    }
                    evtStr += slotName;
                    event.appendEvtString(evtStr);
                }

                // Saved after the slot text is added, so the log and the forwarded events carry
                // the same string.
                raf.write(getSaveEventByte(event));
            }
            raf.close();
            if (mainObj == null)
                log.debug("NpcMain object is null, exception in event update!!!");

            if (mainObj != null) {

                // send event to client
                log.debug("DeviceHandler update() <<< Event(s) >>>");
                List events = (List) mod;
                for (int i = 0; i < events.size(); i++) {
                    Event event = (Event) events.get(i);
                    EventTime eventTime = event.evtTime;
                    String eventDate = eventTime.year + "/"
                            + new PrintfFormat("%02d").sprintf(eventTime.month)
                            + "/"
                            + new PrintfFormat("%02d").sprintf(eventTime.day)
                            + " "
                            + new PrintfFormat("%02d").sprintf(eventTime.hour)
                            + ":"
                            + new PrintfFormat("%02d")
                                    .sprintf(eventTime.minute)
                            + ":"
                            + new PrintfFormat("%02d")
                                    .sprintf(eventTime.second);
                    String eventStr = device.getAgent().ip
                            + ","
                            + Integer.toString(uid)
                            + ","
                            + eventDate
                            + ","
                            + event.index
                            + ","
                            + event.evtTime.severity
                            + ","
                            + event.evtType
                            + ","
                            + event.getTimeInMillSecs()
                            + ","
                            + event.evtString;
                    log.debug(eventStr);
                }

                mainObj.update(device, mod);

                // The last event in the list becomes the recovery point that initEvtLog searches
                // for on the next connection.
                server.setDevLogEvent(key,
                        (Event) (((List) mod).get(((List) mod).size() - 1)));
                log.debug("mainObj events update() finished!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the device connection without stopping the thread. A failure only prints a message.
     */
    public void close() {
        try {
            device.forceClose();

        } catch (Exception e) {
            System.out.println("Device Handler close");
        }
    }

    /**
     * @param resendComponentData
     *            the resendComponentData to set
     */
    public synchronized void setResendComponentDataFlag(
            boolean resendComponentData) {
        this.resendComponentData = resendComponentData;
    }

    /**
     * @return the resendComponentData
     */
    public synchronized boolean getResendComponentDataFlag() {
        return resendComponentData;
    }

    /**
     * @param resendErrorData
     *            the resendErrorData to set
     */
    public synchronized void setResendErrorDataFlag(boolean resendErrorData) {
        this.resendErrorData = resendErrorData;
    }

    /**
     * @return the resendErrorData
     */
    public synchronized boolean getResendErrorDataFlag() {
        return resendErrorData;
    }

    /**
     * Takes effect only at the next loop check, after up to pingTime of sleep and the pass that
     * follows.
     */
    public void setStop() {
        this.stop = true;
    }

}
