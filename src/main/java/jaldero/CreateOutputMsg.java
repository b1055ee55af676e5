/*
 * Builds reply packets for requests held in InputMessage: each reply is a 40-byte header copied
 * from the request, a payload starting at byte 40, and a 4-byte CRC32 trailer. Every create method
 * sizes the array as BASESIZE plus the payload, calls setHeader with a status and the payload
 * size, writes the payload with Tool.setValue or System.arraycopy, and calls setCRC last, because
 * the checksum covers every byte before the trailer. Payload offsets are written as expressions
 * such as 64 - 24, which equals 40, the first payload byte. The built array also stays in the rc
 * field until the next create call replaces it.
 */
package jaldero;

import autoraidclass.Device;
import autoraidclass.concurrent.ConcurrentHashMap;

import com.quadefen.Jnpc.NpcMain;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

public class CreateOutputMsg
{
    /**
     * 40 header bytes plus the 4-byte CRC trailer, so a reply with no payload is exactly this
     * long.
     */
    final int BASESIZE = 44;

    /**
     * Last reply built by any create method; each call allocates a fresh array and replaces it.
     */
    public byte[] rc;
    /**
     *
     * @param input InputMessage
     * @param rtnCode int
     * @return byte[]
     */

    public byte[] createMsg(InputMessage input, int rtnCode)
    {
        // Header-only reply with data size 0 and status rtnCode; the CRC covers bytes 0-39 and is
        // stored at 40-43.
        rc = new byte[BASESIZE];
        setHeader(input.msg, rc, rtnCode, 0);
        setCRC(rc);
        return rc;
    }

    public byte[] createGetAllDevice(InputMessage input, ThreadGroup deviceThreads)
    {
        // activeCount is an estimate, so both loops walk the array enumerated once.
        Thread[] group = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(group);

        // The first pass only counts handlers whose device has a non-zero uid, so the array can be
        // sized before any record is written.
        int count = 0;
        for (int i = 0; i < group.length; i++)
        {
            if (group[i] instanceof DeviceHandler)
            {
                DeviceHandler devH = (DeviceHandler)group[i];
                if (devH.device != null)
                {
                    System.out.println("devH.device " + devH.device);
                    if (devH.device.uid != 0)
                    {
                        count++;
                    }
                }
            }
        }
        // 16 bytes per counted device: with 3 devices the reply is 44 + 48 = 92 bytes, data size
        // 48, CRC at 88. Status 350 is also the code checkHeaderCRC returns for a valid request.
        rc = new byte[BASESIZE + count * 16];
        setHeader(input.msg, rc, 350, count * 16);
        int devIndex = 0;
        for (int j = 0; j < group.length; j++)
        {
            try
            {
                if (group[j] instanceof DeviceHandler)
                {
                    DeviceHandler devH = (DeviceHandler)group[j];
                    if (devH.device != null)
                    {
                        if (devH.device.uid != 0)
                        {
                            // Record k starts at 40 + 16k: device ID (4), uid (4) at +4, agent
                            // IPv4 bytes (4) at +8, port (2) at +12, SSL flag (1) at +14; byte +15
                            // stays zero.
                            Tool.setValue(rc, devH.device.deviceID, 64 - 24 + devIndex * 16, 4);
                            Tool.setValue(rc, devH.device.uid, 68 - 24 + devIndex * 16, 4);
                            Tool.setValue(rc, toIPByte(NpcMain.convert2StandardIp(devH.device.getAgent().ip)), 72 - 24 + devIndex * 16, 4);
                            Tool.setValue(rc, devH.device.getAgent().port, 72 - 20 + devIndex * 16, 2);
                            Tool.setValue(rc, (devH.device.getAgent().useSSL) ? 1 : 0, 72 - 18 + devIndex * 16,  1);
                            devIndex++;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // devIndex is not advanced for a failed device, so the next qualifying device
                // writes over its slot.
                ex.printStackTrace();
            }
        }
        setCRC(rc);
        return rc;
    }

    public byte[] createGetDevicePage(InputMessage input, DeviceHandler devH, byte[] pageByte)
    {
        // Payload is the device ID at 40, the uid at 44, then the page bytes from 48, so the data
        // size is the page length plus 8.
        rc = new byte[BASESIZE + pageByte.length + 8];
        setHeader(input.msg, rc, 350, pageByte.length + 8);
        Tool.setValue(rc, devH.device.deviceID, 64 - 24, 4);
        Tool.setValue(rc, devH.device.uid, 68 - 24, 4);
        System.arraycopy(pageByte, 0, rc, 72 - 24, pageByte.length);
        setCRC(rc);
        return rc;
    }

    public byte[] createGetAllDevice(InputMessage input, List logNamelist)
    {
        int logSize = logNamelist.size();
        // One 16-byte slot per log name; only the uid is written, at slot offset 4 (byte 44 +
        // 16i), and the other 12 bytes stay zero.
        rc = new byte[BASESIZE + logSize * 16];
        setHeader(input.msg, rc, 350, logSize * 16);
        for (int i = 0; i < logSize; i++)
        {
            LogName name = (LogName)logNamelist.get(i);
            Tool.setValue(rc, name.uid, 64 - 20 + i * 16, 4);
        }
        setCRC(rc);
        return rc;
    }

    /**
     * Payload: the key length in 4 bytes at 40, then the key; the header's data size counts both.
     */
    public byte[] createGetAuthenticateKey(InputMessage input, byte[] authKey)
    {
        rc = new byte[BASESIZE + 4 + authKey.length];
        setHeader(input.msg, rc, 350, 4 + authKey.length);
        Tool.setValue(rc, authKey.length, 64 - 24, 4);
        System.arraycopy(authKey, 0, rc, 64 - 24 + 4, authKey.length);
        setCRC(rc);
        return rc;
    }

    public byte[] createGetEvtLogSize(InputMessage input, int uid, int logSize)
    {
        // Payload is the uid at 40 and the log size in records at 44, 8 bytes in all.
        rc = new byte[ BASESIZE + 8];
        setHeader(input.msg, rc, 350, 8);
        Tool.setValue(rc, uid, 40, 4);
        Tool.setValue(rc, logSize, 44, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] createGetEventLog(InputMessage input, byte[] eventByte, int total, int uid)
    {
        rc = new byte[ BASESIZE + eventByte.length + 8];
        setHeader(input.msg, rc, 350, eventByte.length + 8);
        // Payload is the uid at 40, total at 44, then the event bytes from 48.
        Tool.setValue(rc, uid, 64 - 24, 4);
        Tool.setValue(rc, total, 72 - 28, 4);
        System.arraycopy(eventByte, 0, rc, 72 - 24, eventByte.length);
        setCRC(rc);
        return rc;
    }

    public byte[] createGetEvent(InputMessage input, byte[] eventByte, int total, int uid)
    {
        // Same layout as createGetEventLog: uid at 40, total at 44, event bytes from 48.
        rc = new byte[ BASESIZE + eventByte.length + 8];
        setHeader(input.msg, rc, 350, eventByte.length + 8);
        Tool.setValue(rc, uid, 64 - 24, 4);
        Tool.setValue(rc, total, 72 - 28, 4);
        System.arraycopy(eventByte, 0, rc, 72 - 24, eventByte.length);
        setCRC(rc);
        return rc;
    }

    public byte[] createGetDeviceErrInfo(InputMessage input, HashMap map, int size)
    {
        // size comes from the caller and must already cover the index table and every device
        // record built below; nothing here computes or checks it.
        rc = new byte[ BASESIZE + size];
        setHeader(input.msg, rc, 350, size);
        // The return type, error type and error-info type are read from the request payload at 40,
        // 41 and 44 and echoed back at the same offsets; the device count goes at 46.
        int returnType = input.getValue(64 - 24, 1);
        int errType = input.getValue(65 - 24, 1);
        int errInfoType = input.getValue(68 - 24, 1);

        int deviceCount = map.size();

        Tool.setValue(rc, returnType, 64 - 24, 1);
        Tool.setValue(rc, errType, 65 - 24, 1);
        Tool.setValue(rc, errInfoType, 68 - 24, 1);
        Tool.setValue(rc, deviceCount, 70 - 24, 2);
        // offset counts from the payload start at byte 40. Eight fixed bytes come first, then an
        // 8-byte index entry per device, so the first record begins at 8 + 8n; with 2 devices that
        // is 24, which is byte 64.
        int offset = 8;
        int rtnCount = 0;

        offset += map.size() * 8;

        for (Iterator itr = map.keySet().iterator(); itr.hasNext(); )
        {
            try
            {
                Device device = (Device)itr.next();
                ConcurrentHashMap errMap = (ConcurrentHashMap)map.get(device);
                int errCount = errMap.size();
                String modelStr = device.getPage18().getModelName();
                String ctrlName = device.getPage18().getControllerName();

                // Record size is 24 fixed bytes, plus 4 per error entry, plus the model and
                // controller name bytes. Example: 2 errors, model "AB" and controller "C" give 24
                // + 8 + 2 + 1 = 35.
                int errorSize = 24 + errCount * 4 + modelStr.getBytes().length + ctrlName.getBytes().length;

                // Index entry for device k at 48 + 8k: uid (4), record size (2), record offset
                // (2).
                Tool.setValue(rc, device.uid, 72 - 24 + rtnCount * 8, 4);
                Tool.setValue(rc, errorSize, 76 - 24 + rtnCount * 8, 2);
                Tool.setValue(rc, offset, 78 - 24 + rtnCount * 8, 2);

                int entryIndex = 0;

                // Record fields relative to its start: device ID at +0, IP at +4, port (4) at +8,
                // connect type at +12, model length and offset at +14 and +16, controller length
                // and offset at +18 and +20, error count at +22, error entries from +24.
                Tool.setValue(rc, device.deviceID, 64 - 24 + offset, 4);
                Tool.setValue(rc, Tool.getIpByte(device.getAgent().ip), 68 - 24 + offset, 4);
                Tool.setValue(rc, device.getAgent().port, 72 - 24 + offset, 4);
                int connectType = 0;
                // Bit 0 marks SSL and bit 1 an in-band connection, so a device with both set gives
                // 3.
                connectType |= device.getAgent().useSSL ? 0x01 : 0x00;
                connectType |= device.getAgent().inband ? 0x02 : 0x00;

                Tool.setValue(rc, connectType, 76 - 24 + offset, 1);
                Tool.setValue(rc, modelStr.length(), 78 - 24 + offset, 2);
                // The model name sits right after the error entries, so its offset is record
                // offset + 24 + 4 per error; for a record at 24 with 2 errors that is 56.
                Tool.setValue(rc, offset + 24 + errCount * 4, 80 - 24 + offset, 2);

                if (modelStr.length() > 0)
                {
                    try
                    {
                        Tool.setValue(rc, modelStr.getBytes(), 88 - 24 + offset + errCount * 4, modelStr.length());
                    }
                    catch (ArrayIndexOutOfBoundsException ex)
                    {
                        // A name that overruns the buffer is only logged; the remaining fields of
                        // the record are still written.
                        ex.printStackTrace();
                    }
                }
                Tool.setValue(rc, ctrlName.length(), 82 - 24 + offset, 2);
                Tool.setValue(rc, offset + 24 + errCount * 4 + modelStr.length(), 84 - 24 + offset, 2);

                if (ctrlName.length() > 0)
                {
                    Tool.setValue(rc, ctrlName.getBytes(), 88 - 24 + offset + errCount * 4 + modelStr.length(), ctrlName.length());
                }

                Tool.setValue(rc, errCount, 86 - 24 + offset, 1);

                // Each error entry is 4 bytes at record+24: error id(1), a gap byte, its count(2).
                for (Iterator errItr = errMap.keySet().iterator(); errItr.hasNext(); )
                {
                    Integer errId = (Integer)errItr.next();
                    int errIdCount = ( (Integer) (errMap.get(errId))).intValue();
                    Tool.setValue(rc, errId.intValue(), 88 - 24 + offset + entryIndex * 4, 1);
                    Tool.setValue(rc, errIdCount, 90 - 24 + offset + entryIndex * 4, 2);
                    entryIndex++;
                }

                // The next record starts right after this one; this line runs only when the whole
                // record was written.
                offset += errorSize;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // On failure this device's 8-byte index entry is zeroed and offset is not
                // advanced, so the next device's record overwrites the partial bytes; rtnCount
                // still moves on, keeping index entries in map order.
                Tool.setValue(rc, 0, 72 - 24 + rtnCount * 8, 8);
            }
            rtnCount++;
        }
        setCRC(rc);
        return rc;
    }

    public byte[] createGetDeviceComponentInfo(InputMessage input, DeviceHandler devH, int size)
    {
       rc = new byte[ BASESIZE + size];
       setHeader(input.msg, rc, 350, size);
       // The handler fills the payload from byte 40, and size must match what it writes.
       devH.makeDeviceComponentInfoData(rc, 64 - 24, 0);
       setCRC(rc);
       return rc;
    }

    /**
     * set header field of output byte
     * @param inputMsg byte[]
     * @param outputMsg byte[]
     * @param status int
     * @param datasize int
     * @throws ArrayIndexOutOfBoundsException
     */

    public void setHeader(byte[] inputMsg, byte[] outputMsg, int status, int datasize)
    {
        // Copies the request's 40-byte header so that its request ID and other fields are echoed
        // back. It then sets byte 8 to 1, writes the status at 16 (2 bytes), zeroes bytes 18-19
        // and writes the data size at 20 (4 bytes), which are the slots InputMessage reads as
        // output and input size. Both arrays need at least 40 bytes.
        System.arraycopy(inputMsg, 0, outputMsg, 0, 40);
        outputMsg[8] = 0x01; //version
        outputMsg[18] = 0;
        outputMsg[19] = 0;
        Tool.setValue(outputMsg, status, 16, 2);
        Tool.setValue(outputMsg, datasize, 20, 4);
    }

    /**
     * set head of message;
     * @param datasize int
     * @throws ArrayIndexOutOfBoundsException
     */

    private void setHeader(byte[] inputMsg, int version, int status, int datasize)
    {
        // Builds a header from nothing instead of copying one: the magic that checkHeaderCRC
        // expects as bytes 0xFA then 0xAE, header size 40, and version/ID at 4, then the same
        // status and data size fields as the public overload.
        Tool.setValue(inputMsg, 0xAEFA, 0, 2);
        Tool.setValue(inputMsg, 40, 2, 2); //header size
        Tool.setValue(inputMsg, version, 4, 2); //version,ID
        inputMsg[8] = 0x01; //version
        Tool.setValue(inputMsg, status, 16, 2);
        Tool.setValue(inputMsg, datasize, 20, 4);
    }

    /**
     * set crc value of output msg
     * @throws java.lang.ArrayIndexOutOfBoundsException
     */

    private static void setCRC(byte[] data)
    {
        // The CRC32 covers everything but the last 4 bytes and is stored in them low byte first.
        // For a 44-byte reply it covers bytes 0-39 and fills 40-43, which is 40 + data size, where
        // checkHeaderCRC looks.
        int offset = data.length - 4;
        CRC32 c = new CRC32();
        c.update(data, 0, offset);
        long val = c.getValue();
        for (int i = 0; i < 4; i++)
        {
            data[offset + i] = (byte) (val & 0x00ff);
            val >>= 8;
        }
    }

    /**
     * get ip byte
     * @param ip String
     * @return byte[]
     */
    private static byte[] toIPByte(String ip)
    {
        // The result stays four zero bytes if the address cannot be resolved, so the record then
        // carries IP 0.0.0.0.
        byte[] ipByte = new byte[4];
        try
        {
            InetAddress inetAddr = InetAddress.getByName(ip);
            ipByte = inetAddr.getAddress();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }
        return ipByte;
    }

}
