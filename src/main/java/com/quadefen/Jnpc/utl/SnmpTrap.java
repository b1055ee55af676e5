/*
 * Formats queued device events as SNMPv1 trap messages and sends each one over UDP to every
 * configured recipient whose severity threshold the event meets. initialize() loads the host
 * address, community, trap id and the enterprise and variable OIDs from configuration, records the
 * uptime base and then starts run(). run() polls the shared event queue, filters events by each
 * recipient's threshold, and calls TrapGenerate(), which uses the Asn1Make* helpers to BER-encode
 * each piece. UpdateNotifyProc() can swap the community and agent address at runtime, and the next
 * trap built picks up the new values.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tool.Ipv6Tool;

public class SnmpTrap extends ServiceBase
{
    //generate trap
    int SNMP_VERSION_1 = 0;   //snmp v1
    /**
     * Generic trap 6 is the SNMPv1 enterpriseSpecific type, so receivers identify the trap by the
     * enterprise OID plus m_specTrapId.
     */
    int GENERIC_TRAP_TYPE = 6;   //fix for enterprise type
    
    /**
     * BER identifier octets; Asn1MakeHeader writes one of these as the first byte of each TLV it
     * builds.
     */
    int ASN_BOOLEAN        = 1;
    int ASN_INTEGER        = 2;
    int ASN_BIT_STR        = 3;
    int ASN_OCTET_STR      = 4;
    int ASN_OBJECT_ID      = 6;
    int ASN_PRINTABLE_STR  = 19;
    int ASN_T61_STR        = 20;
    int ASN_SEQUENCE       = 48;
    int ASN_SET            = 49;
    int ASN_SEQUENCE_OF    = ASN_SEQUENCE;
    int ASN_SET_OF         = ASN_SET;

    int ASN_CONTEXT         = 0x80;
    int ASN_CONTEXT_CONSTRUCT= 0xA0;
    int ASN_APPLICATION     = 0x40;
    
    /**
     * Evaluates to 0xA4 (the SNMPv1 Trap-PDU tag), 0x43 (TimeTicks) and 0x40 (IpAddress).
     */
    int ASN_TRAP_PDU_HEADER = ASN_CONTEXT_CONSTRUCT | 4;
    int ASN_TIME_TICKS = ASN_APPLICATION | 3;
    int ASN_IP_ADDR = ASN_APPLICATION | 0;
    
    /**
     * Standard UDP port on which SNMP managers listen for traps.
     */
    int SNMP_TRAP_PORT = 162;
    int PKT_BUF_SZ = 4096;
    
    //OIDs loaded from config
    int[] m_VariableOid = null;
    /**
     * Enterprise OID arcs, and above them the variable OID arcs, parsed by
     * InitEnterpriseOid()/InitVariableOid() and consumed by Asn1MakeOid().
     */
    int[] m_EnterpriseOid = null;
    /**
     * Running total of header bytes built by Asn1MakeHeader(); it only grows.
     */
    int m_offset = 0;
    /**
     * Sent as the specific-trap INTEGER of every trap.
     */
    int m_specTrapId;
    int m_maxReceiver = 0;
    /**
     * Raw agent address bytes from InetAddress.getAddress(), 4 for IPv4 or 16 for IPv6, sent as
     * the agent-addr field with its own length.
     */
    byte[] m_ipValue;
    /**
     * Epoch milliseconds at initialize(); TrapGenerate() subtracts it to get the uptime timestamp.
     */
    long m_initTime;
    String m_strHostIP;
    String m_strCommunity;
    /**
     * When true, run() passes each trap text through chgNonPrintChar() before encoding.
     */
    boolean m_chgNonPrtChar = false;
    boolean m_bUpdate = false;
    //==========================================================================
    //==========================================================================
    String m_strContent = "";
    //==========================================================================
    //==========================================================================
    public SnmpTrap(NpcMain npcMain, Integer modId, String modName)
    {
        super(npcMain, modId, modName);
    }
    
    //==========================================================================
    //==========================================================================
    protected void EvtNotifyProc(Device dev, ArrayList evtObjs){}

    /**
     * Only SNMP_COMMUNITY and SNMP_LOCAL_HOST are handled; every other key is ignored, and 0 is
     * returned in all cases.
     */
    protected int UpdateNotifyProc(String key, String newValue, String oldValue)
    {
        if(key.compareTo("SNMP_COMMUNITY") == 0)
        {
            m_strCommunity = newValue;
        }
        else if(key.compareTo("SNMP_LOCAL_HOST") == 0)
        {
            m_strHostIP = newValue;
            //update IP value
            try
            {
                // If the new host cannot be resolved the exception is swallowed, so m_strHostIP
                // changes while m_ipValue keeps the previous address.
                InetAddress inetAddr = 
                     InetAddress.getByName(m_strHostIP);
                m_ipValue = inetAddr.getAddress();
            }
            catch (UnknownHostException e)
            {
                
            }
        }
        
        return 0;
    }
    
    //==========================================================================
    //==========================================================================
    boolean InitVariableOid()
    {
        String snmpVariableOid, strVarOid; 
        // The variable OID is the enterprise OID with ".2.1.1" appended, e.g. "1.3.6.1.4.1.99"
        // becomes 1,3,6,1,4,1,99,2,1,1.
        snmpVariableOid = NpcMain.cfgHandler().getProperty(
                                "SNMP_ENTERPRISE_OID", "");
        strVarOid = snmpVariableOid + ".2.1.1";

        if(strVarOid.length() == 0)
        {
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1, true,
                   "SNMP_VARIABLE_OID is invalid");
            return false;
        }
        
        //parser
        String[] tempOid;
        // Each dot-separated part must parse as an int; one bad part logs an error and returns
        // false, leaving the array partly filled.
        tempOid = StringUtl.split(strVarOid, '.');
        
        m_VariableOid = new int[tempOid.length];
        
        try
        {
            for(int i = 0; i<tempOid.length; i++)
            {
                m_VariableOid[i] = Integer.parseInt(tempOid[i]);
            }
        }
        catch(NumberFormatException e)
        {
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2, true,
                "InitVariableOid() parse error: not a invalid number");
            return false;
        }
        
        return true;
    }
    
    //==========================================================================
    //==========================================================================
    boolean InitEnterpriseOid()
    {
        String snmpEnterpriseOid; 
        snmpEnterpriseOid = NpcMain.cfgHandler().getProperty(
                                "SNMP_ENTERPRISE_OID", "");

        // An empty enterprise OID aborts initialization, because initialize() returns false when
        // this method fails.
        if(snmpEnterpriseOid.length() == 0)
        {
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 3, true,
                   "SNMP_ENTERPRISE_OID is invalid");
            return false;
        }
        
        //parser
        String[] tempOid;
        tempOid = StringUtl.split(snmpEnterpriseOid, '.');
        
        m_EnterpriseOid = new int[tempOid.length];
        
        try
        {
            for(int i = 0; i<tempOid.length; i++)
            {
                m_EnterpriseOid[i] = Integer.parseInt(tempOid[i]);
            }
        }
        catch(NumberFormatException e)
        {
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 4, true,
                "InitEnterpriseOid() parse error: not a invalid number");
            return false;
        }
        
        return true;
    }
    
    //==========================================================================
    //==========================================================================
    public boolean initialize()
    {
        // Marked disabled here; run() enables it once the thread is actually running, and disables
        // it again on exit.
        ConfigHandler.setEnabled(ConfigHandler.SNMP, false);

        m_chgNonPrtChar = NpcMain.cfgHandler()
                                 .LoadBooleanKey("SNMP_CHANGE_NON_PRINTABLE_CHARACTER");

        // Fills the parallel recipient and severity lists that run() reads by matching index.
        getRecipAndSeverity("SNMP", "SNMP_RECIPIENT");
        
        m_strHostIP = NpcMain.cfgHandler()
                             .getProperty("SNMP_LOCAL_HOST", "");
        try
        {
            // An unresolvable host makes initialize() fail before the thread is started.
            InetAddress inetAddr = 
                 InetAddress.getByName(m_strHostIP);
            m_ipValue = inetAddr.getAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            return false;
        }
                               
        
        m_specTrapId = NpcMain.cfgHandler()
                              .LoadIntKey("SNMP_SPECIFIC_TRAP_ID"); 
        
        // Community defaults to "public"; the two OIDs are then parsed, with failure of either
        // aborting, and the uptime base is taken just before start() so the timestamp counts from
        // when sending begins.
        m_strCommunity = NpcMain.cfgHandler()
                           .getProperty("SNMP_COMMUNITY", "public");

        //load enterprise oid
        if(!InitEnterpriseOid())
            return false;
        
        //load variable oid
        if(!InitVariableOid())
            return false;
        
        //initial time
        m_initTime = (new java.util.Date()).getTime();
        //========================================================================
        start();
        return true;   
    }

    //==========================================================================
    //==========================================================================
    public void cleanup()
    {
        // Delegates resource release to the base class; run() calls this itself when its loop
        // ends.
        baseCleanUp();
    }

    //==========================================================================
    //==========================================================================
    //change non-printable character to '.'
    String chgNonPrintChar(String inStr)
    {
        // Works on the default-charset bytes, so a character that encodes to two bytes becomes two
        // dots; strings are concatenated, which is quadratic in length.
        String outStr = "", chStr;
        int chVal;
        byte[] byteArray = inStr.getBytes();
        for(int i =0; i<byteArray.length; i++)
        {
            //get an int for the byte
            chVal = byteArray[i] & 0xFF;
            // Keeps only printable ASCII 0x20–0x7E; e.g. a tab (0x09) or 0x80 becomes '.'.
            if(chVal < 0x20 || chVal >0x7E)
            {
                chStr = ".";
            }
            else
            {
                chStr = "" + (char)byteArray[i];
            }
            
            outStr += chStr;
        }
        
        return outStr;
    }
    //==========================================================================
    //==========================================================================
    byte[] Asn1MakeUint32(int lVal, int type)
    {
        int            cnt;
        int            mask;
        int            i;
        
        // A value with the top bit set is unsigned here, so a leading zero octet is added (5
        // octets) to keep BER from reading it as negative.
        if( (lVal & 0x80000000) != 0 )
            cnt = 5;
        else
        {
            mask = 0x7F800000;
            // Drops leading octets while the top nine bits of the current width are zero; e.g. 100
            // (0x64) ends at cnt 1, while 300 (0x12C) stops at cnt 2 because 0x12C & 0x7F80 is
            // nonzero.
            for( cnt = 4; cnt > 1 && (lVal & mask) == 0; cnt-- )
                mask >>= 8;
        }
        byte[] hdr = Asn1MakeHeader( type, cnt );
        byte[] tlv = new byte[hdr.length + cnt];
        System.arraycopy(hdr, 0, tlv, 0, hdr.length);
        i = hdr.length;

        while( cnt-- != 0 )
        {
            // Masking to an unsigned long makes the 32-bit shift for the fifth octet yield the
            // leading 0x00.
            tlv[i++] = (byte) ((lVal & 0xFFFFFFFFL) >> (8 * cnt)); // BER: most significant octet first
        }
        return tlv;
    }

    //==========================================================================
    //==========================================================================
    byte[] Asn1MakeInt32(int lVal, int type)
    {
        int            cnt;
        int            mask;
        int            i;
    
        // Shrinks while the top nine bits are all 0 or all 1, the redundant sign octets; the
        // signed shift widens the mask each step. E.g. 6 encodes as 06, -1 as FF, 200 as 00 C8.
        mask = 0xFF800000;
        for( cnt = 4; cnt > 1; cnt-- )
        {
            if( (lVal & mask) != 0 && (lVal & mask) != mask )
                break;
            mask >>= 8;
        }
    
        byte[] hdr = Asn1MakeHeader( type, cnt );
        byte[] tlv = new byte[hdr.length + cnt];
        System.arraycopy(hdr, 0, tlv, 0, hdr.length);
        i = hdr.length;
    
        while( cnt-- != 0 )
        {
            tlv[i++] = (byte) (lVal >> (8 * cnt)); // BER: most significant octet first
        }
        return tlv;
    }
    //==========================================================================
    //==========================================================================
    byte[] Asn1MakeStr(byte[] strVal, int type)
    {    
        // Header plus the bytes copied unchanged; used for the community string and the agent
        // address.
        int length = strVal.length;
        byte[] temp = Asn1MakeHeader(type,length);
        byte tlv[] = new byte[temp.length + length];    
        // Save the TL first
        System.arraycopy(temp, 0, tlv, 0, temp.length);
        // Put the actual V
        System.arraycopy(strVal, 0, tlv, temp.length, length);
        return (tlv);
    }
    //==========================================================================
    //==========================================================================
    byte[] Asn1MakeOid(int type,int oidVal[],int size)
    {
        int i;
        int val;
        int mask;
        int shift;
        int next;
        int bitMask;
        int bitPos;
        // The encoded arcs are first built in this fixed scratch buffer, then copied after the
        // header once the length is known.
        byte[] tlv = new byte[1024];
        
        byte[] temp;

        // Add the value part
        i = 0;
        // BER packs the first two arcs into one octet as 40*first+second, e.g. 1.3 gives 43; the
        // loop then encodes the remaining size-2 arcs.
        tlv[i++] = (byte) (40 * oidVal[0] + oidVal[1]);
        size = size - 2;
        next = 2;
        while( size-- > 0 )
        {
            val = oidVal[next++];
            // Values below 0x7F fit in a single octet with the continuation bit clear.
            if( val < 0x7F )    // one octect oid
            {
                tlv[i++] = (byte)val;
            }
            else
            {
                mask = 0x7F;
                shift = 0;
                bitMask = 0x7F;
                bitPos = 0;
                // Scans the 7-bit groups from low to high to find the highest nonzero group and
                // its shift.
                while( bitMask != 0 )
                {
                    if( (val & bitMask) != 0 )  // have bits set in this group
                    {
                        // Save the highest bit postion and mask
                        mask = bitMask;
                        shift = bitPos;
                    }
                    // 7bit for each octet
                    bitMask <<= 7;
                    bitPos += 7;
                }

                // Back up one byte and check from right to left, 7-bit for each octect
                while( mask != 0x7F )
                {
                    if( mask == 0x01E00000 )
                        mask = 0x0FE00000;
                    // Every octet but the last carries the 0x80 continuation bit; e.g. 200 encodes
                    // as 81 48.
                    tlv[i++] = ((byte)(((val & mask) >> shift ) | 0x80));
                    mask >>= 7;
                    shift -= 7;
                }
                // The lowest 7-bit group ends the arc with the continuation bit clear.
                tlv[i++] = (byte) ((val & mask ));
            }
        } 
    
        // Prepare the TL stuff
        temp = Asn1MakeHeader(type,i);
        byte tlvOid[] = new byte[ temp.length + i ];

        // Save TL first
        System.arraycopy(temp, 0, tlvOid, 0, temp.length);
        // Save TV
        System.arraycopy(tlv, 0, tlvOid, temp.length, i);
        return (tlvOid);
    }
    //==========================================================================
    //==========================================================================
    byte[] Asn1MakeLen(int length)
    {
        byte ansOctet[] = null;
    
        // Short form below 128; otherwise 0x81 or 0x82 followed by the length bytes, e.g. 300
        // becomes 82 01 2C.
        if( length < 0x80 )
        {
            ansOctet = new byte[1];
            ansOctet[0] = (byte)length;
        }
        else if( length < 0x100 )
        {
            ansOctet = new byte[2];
            ansOctet[0] = (byte) 0x81;
            ansOctet[1] = (byte) length;
        }
        else if( length < 0x10000 )
        {
            ansOctet = new byte[3];
            ansOctet[0] = (byte) 0x82;
            ansOctet[1] = (byte) (length >> 8);
            ansOctet[2] = (byte) (length & 0xFF);
        }
        else
        {
           // Lengths of 65536 or more return null, which Asn1MakeHeader passes back to its caller.
           log.error("Ans1MakeLen error" );
        }
        return ansOctet;
    }
    //==========================================================================
    //==========================================================================
    byte[] Asn1MakeHeader(int type,int length)
    {
        byte ansOctet[] = null;
        // Tag octet followed by the encoded length; returns null when the length cannot be
        // encoded.
        byte len[] = Asn1MakeLen(length);
        if(len == null)
        {
            return null;
        }
    
        ansOctet = new byte[len.length + 1];
        ansOctet[0] = (byte)type;
        for(int i=1 ; i < ansOctet.length; i++)
        {
            ansOctet[i] = len[i-1];
        }
        m_offset += ansOctet.length;
    
        return ansOctet;
    }
    //==========================================================================
    //==========================================================================
    byte[] TrapGenerate( String str )
    {        
        //==========================================================================
        byte[] strBytes = str.getBytes();
        // Lengths are computed inside-out: varBindSize holds the running content size of each
        // enclosing TLV, growing by each header and sibling as the next outer header is made.
        int varBindSize = strBytes.length;
        int i;

        // Only the OCTET STRING header is made here; the raw text bytes are appended last when the
        // message is assembled.
        byte[] bypString = Asn1MakeHeader(ASN_OCTET_STR, strBytes.length);
        byte[] bypVarOid = Asn1MakeOid(ASN_OBJECT_ID, m_VariableOid, m_VariableOid.length);

        varBindSize = varBindSize + bypString.length + bypVarOid.length; 
        // make varbind
        byte[] bypVarBind =  Asn1MakeHeader(ASN_SEQUENCE, varBindSize);

        // make varbind list
        varBindSize += bypVarBind.length; 
        byte[] bypVarBindList =  Asn1MakeHeader(ASN_SEQUENCE, varBindSize);

        //milliseconds since this service was initialized
        long tmUpTimeMSec = (new java.util.Date()).getTime() - m_initTime;
        // SNMP TimeTicks are hundredths of a second, so milliseconds divide by 10, e.g. 12345 ms
        // gives 1234; the int cast wraps past 2^32 ticks and Asn1MakeUint32 encodes the result as
        // unsigned.
        int tmUpTime = (int)(tmUpTimeMSec / 10);

        byte[] bypTimeTicks = Asn1MakeUint32(tmUpTime, ASN_TIME_TICKS);
        byte[] bypSpecTrapId = Asn1MakeInt32(m_specTrapId, ASN_INTEGER);
        byte[] bypGenericTrapType = Asn1MakeInt32(GENERIC_TRAP_TYPE, ASN_INTEGER);
        byte[] bypIpAddr = Asn1MakeStr(m_ipValue, ASN_IP_ADDR);
        // Trap-PDU fields in SNMPv1 order: enterprise, agent-addr, generic-trap, specific-trap,
        // time-stamp, then the varbind list.
        byte[] bypEnterprise = Asn1MakeOid(ASN_OBJECT_ID, m_EnterpriseOid, m_EnterpriseOid.length);

        // PDU
        varBindSize += bypVarBindList.length + bypTimeTicks.length + bypSpecTrapId.length
                  + bypGenericTrapType.length +bypIpAddr.length + bypEnterprise.length;

        // The PDU length covers the varbind list and all five fixed fields, but not its own
        // header.
        byte[] bypTrapPdu =  Asn1MakeHeader(ASN_TRAP_PDU_HEADER, varBindSize);

        // Community String
        byte[] bypCommStr = Asn1MakeStr(m_strCommunity.getBytes(),ASN_OCTET_STR);

        // snmp version
        byte[] bypSnmpVer = Asn1MakeInt32(SNMP_VERSION_1, ASN_INTEGER);

        // SNMP MSG
        varBindSize += bypTrapPdu.length + bypCommStr.length + bypSnmpVer.length;
        // Outer message SEQUENCE wraps version 0, the community and the PDU.
        byte[] bypSnmpMsg =  Asn1MakeHeader(ASN_SEQUENCE, varBindSize);
        //==========================================================================
        i = 0;
        // Headers are copied outer first, so the output reads message, version, community, PDU
        // header, PDU fields, varbind list, varbind, variable OID, string header, text.
        byte[] byteResult = new byte[varBindSize + bypSnmpMsg.length];
        System.arraycopy(bypSnmpMsg, 0, byteResult, i, bypSnmpMsg.length);
        i = i + bypSnmpMsg.length;
        System.arraycopy(bypSnmpVer, 0, byteResult, i, bypSnmpVer.length);
        i = i + bypSnmpVer.length;
        System.arraycopy(bypCommStr, 0, byteResult, i, bypCommStr.length);
        i = i + bypCommStr.length;
        System.arraycopy(bypTrapPdu, 0, byteResult, i, bypTrapPdu.length);
        i = i + bypTrapPdu.length;
        System.arraycopy(bypEnterprise, 0, byteResult, i, bypEnterprise.length);
        i = i + bypEnterprise.length;
        System.arraycopy(bypIpAddr, 0, byteResult, i, bypIpAddr.length);
        i = i + bypIpAddr.length;
        System.arraycopy(bypGenericTrapType, 0, byteResult, i, bypGenericTrapType.length);
        i = i + bypGenericTrapType.length;
        System.arraycopy(bypSpecTrapId, 0, byteResult, i, bypSpecTrapId.length);
        i = i + bypSpecTrapId.length;
        System.arraycopy(bypTimeTicks, 0, byteResult, i, bypTimeTicks.length);
        i = i + bypTimeTicks.length;
        System.arraycopy(bypVarBindList, 0, byteResult, i, bypVarBindList.length);
        i = i + bypVarBindList.length;
        System.arraycopy(bypVarBind, 0, byteResult, i, bypVarBind.length);
        i = i + bypVarBind.length;
        System.arraycopy(bypVarOid, 0, byteResult, i, bypVarOid.length);
        i = i + bypVarOid.length;
        System.arraycopy(bypString, 0, byteResult, i, bypString.length);
        i = i + bypString.length;
        // The text bytes fill exactly the last strBytes.length positions, ending the array.
        System.arraycopy(strBytes, 0, byteResult, i, strBytes.length);

        return byteResult;
    }
//==========================================================================
//==========================================================================
    void clearBuffer(byte[] bbuf)
    {
        // Zero-fills the given array in place.
        for(int i = 0; i< bbuf.length; i++)
            bbuf[i] = 0;
    }
	/**
	 * Returns 0 for every key, whatever the new and old values are.
	 */
	public int configCheck(String key, String newValue, String oldValue) {
		
		return 0;
	}
//==========================================================================
//==========================================================================
    public void run()
    {
        // Passed with the OFFLINED notification after the loop; it stays empty unless startup
        // stops the service.
        String strServiceStopMsg = "";
        boolean isAlive = true;
        
        log.debug("SNMP trap module start...");  
        //============================================
        //update config handler
        ConfigHandler.setEnabled(ConfigHandler.SNMP, true);
        //============================================
        //update dynamic config
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(
                   m_modId, ONLINED, null);
        //============================================
        //check if IP is invalid
        if(m_strHostIP.length() == 0)
        {
            // With no local host the loop is skipped entirely, and the service goes straight to
            // offline with this message.
            isAlive = false;
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 5, true,
                             "Please set the SNMP IP first to run");
            strServiceStopMsg = "SVRMSG:svrMsg2_1";
        }
        
        // The queue is read at index 0 and an entry is removed only after every recipient has been
        // handled.
        List queueObj = getQueueObj();
        try
        {
            while(isAlive)
            {
                if(Thread.currentThread().isInterrupted())
                {
                    break;
                }
                
                if(queueObj.size() > 0)
                {
                    EventBase evObj = (EventBase)queueObj.get(0);
                    ArrayList evtObjs = evObj.evtObjs;
                    for(int k =0; k<m_vRecipient.size(); k++)
                    {
                        // m_vRecipient and m_vSeverity share indexes; an empty address is skipped.
                        String userAddr = (String)m_vRecipient.get(k);
                        if(userAddr.length() == 0)
                            continue;
                        
                        int sev = ((Integer)m_vSeverity.get(k)).intValue();
                        for(int j =0;j <evtObjs.size(); j++)
                        {
                            m_strContent = "";
                            // An event is sent only if its severity is at or above this
                            // recipient's threshold; otherwise the next event is tried.
                            EventObj tempEventObj =(EventObj) evtObjs.get(j);
                            
                            //==========================================================
                            //check threshold first
                            if(tempEventObj.severity >= sev)
                                m_strContent += tempEventObj.fullEvtString;
                            else
                                continue;
                            //==========================================================
                            if(m_strContent.length() != 0)
                            {
                                if(m_chgNonPrtChar)
                                     m_strContent = chgNonPrintChar(m_strContent);
                                
                                byte[] byteArray = TrapGenerate(m_strContent);
                                // A fresh socket per trap, closed in finally even if the send
                                // throws.
                                DatagramSocket dataSk = new DatagramSocket();
                                try {
                                    Ipv6Tool.sendDatagramPacket(dataSk, byteArray, userAddr, SNMP_TRAP_PORT);
                                } finally {
                                    dataSk.close();
                                }
                            }
                        }   
                    }
                    
                    // Removing the head only after all sends means an exception mid-loop leaves
                    // the event in the queue.
                    queueObj.remove(0);
                }
                
                // Polls every 500 ms; an interrupt during sleep throws InterruptedException and
                // ends the loop.
                sleep(500);
            }//While
        }
        catch (InterruptedException e)
        {
        }
        catch (Exception e)
        {
            // Any other exception, such as a socket failure, also ends the loop, and the service
            // then shuts down and reports offline.
            e.printStackTrace();
        }

        //============================================
        //========cleanup this module=================
        this.cleanup();
        //============================================
        //update the log messsage
        log.debug("SNMP module stop...");  
        //============================================
        //update config handler
        ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
        //============================================
        //service stop notify
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(
                   m_modId, OFFLINED, strServiceStopMsg);

    } //Run
} //SnmpTrap
