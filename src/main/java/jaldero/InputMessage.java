/*
 * Wraps a copy of a received request and reads its header fields. Each pattern row maps a field
 * flag to a byte offset and length. getValue and getValueL find that row and read the bytes
 * through Tool, and checkHeaderCRC checks the magic, the data size and the CRC32 trailer before
 * the other fields are relied on.
 */
package jaldero;

import java.util.zip.CRC32;

import tool.Tool;

public class InputMessage
{
    final int FD_MAGIC        = 0x00000001;
    final int FD_OPCODE       = 0x00000002;
    final int FD_PACKTYPE     = 0x00000004;
    final int FD_REQUESTID    = 0x00000008;
    final int FD_OUTPUTSIZE   = 0x00000010;
    final int FD_INPUTSIZE    = 0x00000020;
    final int FD_PROMAJOR     = 0x00000040;
    final int FD_PROMINOR     = 0x00000080;
    final int FD_REQUESTIP    = 0x00000100;
    final int FD_DEVICEID     = 0x00000200;
    final int FD_SINDEX       = 0x00000400;
    final int FD_PWDLEN       = 0x00000800;
    final int FD_FILEPOS      = 0x00001000;
    final int FD_DATALEN      = 0x00002000;
    final int FD_ACKINDEX     = 0x00004000;

    byte[] msg;

    /**
     * Rows are {flag, offset, length}. REQUESTIP, SINDEX and ACKINDEX all read the same 4 bytes at
     * 44.
     */
    int[][] pattern = {
    /*FD_MAGIC*/       {FD_MAGIC, 0,2},
    /*FD_OPCODE*/      {FD_OPCODE, 4,2},
    /*FD_PACKTYPE*/    {FD_PACKTYPE, 8,1},
    /*FD_REQUESTID*/   {FD_REQUESTID, 12,4},
    /*FD_OUTPUTSIZE*/  {FD_OUTPUTSIZE, 16,4},
    /*FD_INPUTSIZE*/   {FD_INPUTSIZE, 20,4},
    /*FD_PROMAJOR*/    {FD_PROMAJOR, 42,1},
    /*FD_PROMINOR*/    {FD_PROMINOR, 43,1},
    /*FD_REQUESTIP*/   {FD_REQUESTIP, 44,4},
    /*FD_DEVICEID*/    {FD_DEVICEID, 40,4},
    /*FD_SINDEX*/      {FD_SINDEX, 44,4},
    /*FD_PWDLEN*/      {FD_PWDLEN, 48,1},
    /*FD_FILEPOS*/     {FD_FILEPOS, 52,4},
    /*FD_DATALEN*/     {FD_DATALEN, 56,4},
    /*FD_ACKINDEX*/    {FD_ACKINDEX, 44,4}};

    public InputMessage(byte[] d, int size)
    {
        // size must not exceed d.length, and only the first size bytes are kept.
        msg = new byte[size];
        System.arraycopy(d, 0,msg,0, size);
    }

    public int getValue(int field)
    {
        // Returns -1 when no row has this flag; otherwise the first matching row wins.
        int rc = -1;
        for(int i=0;i<pattern.length;i++)
        {
            if( pattern[i][0] == field )
            {
                rc = Tool.getInt(msg, pattern[i][1], pattern[i][2]);
                return rc;
            }
        }
        return rc;
    }

    public long getValueL(int field)
    {
        long rc = -1;
        for(int i=0;i<pattern.length;i++)
        {
            if( pattern[i][0] == field )
            {
                rc = Tool.getLong(msg, pattern[i][1], pattern[i][2]);
                return rc;
            }
        }
        return rc;
    }
    /**
     * Reads an arbitrary offset, which is how payload fields outside the pattern table are
     * fetched.
     */
    public int getValue(int offset, int size)
    {
        return Tool.getInt(msg, offset, size);
    }

    public int checkHeaderCRC()
    {
        // 350 means valid; 351 marks a bad magic, a bad data size or a CRC mismatch.
        int rc = 350;
        long checksum=0;
        int inputsize = getValue(FD_INPUTSIZE);
        if( (msg[0]&0x00ff) != 0xFA || (msg[1]&0x00ff) != 0xAE )
        {
            rc = 351;
        }
        // The header (40), the data and the CRC (4) must all fit: a 100-byte message allows
        // inputsize up to 56, with the CRC at 96-99.
        if(rc==350 && (inputsize < 0 || inputsize > msg.length - 44))
        {
            rc = 351;
        }
        if(rc==350)
        {
            CRC32 c = new CRC32();
            // The CRC covers the header and the data, and is stored right after them, at
            // 40+inputsize; any bytes after it are not part of the message.
            c.update(msg,0,inputsize+40);
            checksum = c.getValue();
            System.out.println("CRC:"+checksum+" "+Tool.getLong(msg, inputsize+40, 4));

            if(checksum != Tool.getLong(msg, inputsize+40, 4))
            {
                rc = 351;
            }
        }
        return rc;
    }
}
