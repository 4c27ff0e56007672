/*
 * Talks to a processor attached to a DS2408 1-Wire switch, using the switch's channel-access write
 * (0x5A) and read (0xF5) to carry framed command bytes. The constructor claims the first
 * family-0x29 device on the default adapter and clears its reset mode. read, write and execute
 * each send an idle byte, then a command frame. Each checks the echoed bytes and the CRC16-CCITT,
 * or the status byte. On failure each calls resyncComms and resends the frame, up to MAX_RETRIES
 * times. Every adapter exchange is wrapped in beginExclusive/endExclusive.
 */
package au.com.meltefen.tools.as1;

import au.com.meltefen.util.CRC16CCITT;
import au.com.meltefen.util.DataUtil;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer29;

/**
 * 
 * Provides low level access to the DS2408 via the host processor.
 * Abstract away the communication errors by resynchronising and retrying.
 *
 */

public final class DS2408
{
    /**
     * A read reply carries length + 2 bytes, so it is at most 18 and fits in one channel-access
     * read chunk.
     */
    private static final int MAX_READ_LENGTH = 16;
    private static final int MAX_WRITE_LENGTH = 16;
    /**
     * With 2 retries each command gets at most three attempts. resyncComms also loops three times.
     */
    private static final int MAX_RETRIES = 2;
    
    private static final int CMD_READ_MEMORY = 0xf1;
    private static final int CMD_WRITE_MEMORY = 0xf2;
    private static final int CMD_EXECUTE_OP = 0xf4;
    
    private static final int CMD_IDLE = 0xff;
    /**
     * This is a mask: the first echoed byte must equal the command ANDed with 0x6F. For example
     * 0xF1 gives 0x61, 0xF2 gives 0x62 and 0xF4 gives 0x64.
     */
    private static final int RESP_START_OF_CMD = 0x6f;
    private static final int RESP_SUCCESS = 0x66;
    /**
     * resyncComms stops once the last byte of a sync burst reads back as this value.
     */
    private static final int RESP_ERROR = 0x00;
    
    private static final int BUS_IDLE = 0xff;
    
    private final DSPortAdapter adapter;
    private final OneWireContainer29 container;
    private final long address;
    
    public DS2408()
    throws OneWireException
    {
        adapter = OneWireAccessProvider.getDefaultAdapter();
        
        try
        {
            adapter.beginExclusive(true);
            // Restricts the search to family code 0x29, so getFirstDeviceContainer returns null
            // when no DS2408 is present.
            adapter.targetFamily(0x29);
            container = (OneWireContainer29)adapter.getFirstDeviceContainer();
            
            if(container == null)
            {
                throw new OneWireException("ds2408 not found");
            }
            
            address = container.getAddressAsLong();
        }
        catch(OneWireException ex)
        {
            // No DS2408 is made to free the port later, so it is freed here.
            adapter.freePort();
            throw ex;
        }
        finally
        {
            // Runs on both the success and failure paths. setupDs2408 takes its own exclusive
            // access afterwards.
            adapter.endExclusive();
        }
        
        setupDs2408();
    }
    
    public long getAddress()
    {
        return address;
    }
    
    /**
     * Frees the adapter's port; the device is not used after this.
     */
    public void close()
    throws OneWireException
    {
        adapter.freePort();
    }
    
    public byte[] read(int addr, int length)
    throws OneWireException
    {
        if(length > MAX_READ_LENGTH)
        {
            throw new IllegalArgumentException("too many bytes");
        }
        
        // the read response is the data followed by two crc bytes,
        // the crc bytes are dropped once the crc has been verified
        byte[] cmd = new byte[4];
        // Frame layout: command, address and length, each cut to one byte, then a trailing 0xff.
        // The echo of that trailing byte is never checked.
        cmd[0] = (byte)CMD_READ_MEMORY;
        cmd[1] = (byte)addr;
        cmd[2] = (byte)length;
        cmd[3] = (byte)0xff;
        
        // The idle byte is sent once only. A retry relies on resyncComms instead.
        channelAccessWrite(new byte[]{(byte)CMD_IDLE});
        
        int retry = 0;
        
        while(true)
        {
            try
            {
                byte[] resp1 = channelAccessWrite(cmd);
                byte[] resp2 = channelAccessRead(length + 2);
                
                // condition the start of command byte
                if(resp1[0] != (byte)(cmd[0] & RESP_START_OF_CMD))
                {
                    throw new OneWireException("invalid response: 0, " + DataUtil.toHexString(cmd[0] & RESP_START_OF_CMD) + ", " + DataUtil.toHexString(resp1[0]));
                }
                
                // validate the remaining bytes of the response
                for(int i = 1; i < cmd.length - 1; ++i)
                {
                    if(resp1[i] != cmd[i])
                    {
                        throw new OneWireException("invalid response: " + i + ", " + DataUtil.toHexString(cmd[i]) + ", " + DataUtil.toHexString(resp1[i]));
                    }
                }
                
                // validate CRC of response
                CRC16CCITT crc = new CRC16CCITT();
                // The CRC covers the command bytes without the trailing filler, then the data and
                // its two CRC bytes. A frame with a correct appended CRC leaves a remainder of 0.
                crc.update(cmd, 0, cmd.length - 1);
                crc.update(resp2, 0, length + 2);
                
                if(crc.getValue() != 0)
                {
                    throw new OneWireException("invalid crc");
                }
                
                byte[] response = new byte[length];
                // Drops the two CRC bytes.
                System.arraycopy(resp2, 0, response, 0, length);
                
                return response;
            }
            catch(OneWireException ex)
            {
                if(retry < MAX_RETRIES)
                {
                    resyncComms();
                    retry++;
                }
                else
                {
                    throw ex;
                }
            }
        }
    }
    
    public void write(int addr, byte[] data)
    throws OneWireException
    {
        if(data.length > MAX_WRITE_LENGTH)
        {
            throw new IllegalArgumentException("too many bytes");
        }
        
        // 1 command byte + address and length + data + 2 CRC bytes + 1 status slot. For example, 4
        // data bytes make a 10-byte frame.
        byte[] cmd = new byte[1 + 2 + data.length + 3];
        cmd[0] = (byte)CMD_WRITE_MEMORY;
        cmd[1] = (byte)addr;
        cmd[2] = (byte)data.length;
        System.arraycopy(data, 0, cmd, 3, data.length);
        CRC16CCITT crc = new CRC16CCITT();
        // The CRC covers the command, address, length and data, and is stored high byte first.
        crc.update(cmd, 0, cmd.length - 3);
        cmd[3 + data.length] = (byte)(crc.getValue() >> 8);
        cmd[3 + data.length + 1] = (byte)(crc.getValue() & 0xff);
        cmd[3 + data.length + 2] = (byte)0xff;
        
        channelAccessWrite(new byte[]{(byte)CMD_IDLE});
        
        int retry = 0;
        
        while(true)
        {
            try
            {
                byte[] resp = channelAccessWrite(cmd);
                
                // condition the start of command byte
                if(resp[0] != (byte)(cmd[0] & RESP_START_OF_CMD))
                {
                    throw new OneWireException("invalid response: 0, " + DataUtil.toHexString(cmd[0] & RESP_START_OF_CMD) + ", " + DataUtil.toHexString(resp[0]));
                }
                
                // validate the remaining bytes of the response
                for(int i = 1; i < cmd.length - 1; ++i)
                {
                    if(resp[i] != cmd[i])
                    {
                        throw new OneWireException("invalid response: " + i + ", " + DataUtil.toHexString(cmd[i]) + ", " + DataUtil.toHexString(resp[i]));
                    }
                }
                
                // wait for confirmation of write
                for(int i = 0; i < 40 && resp[cmd.length - 1] == (byte)0xff; ++i)
                {
                    byte[] resp2 = channelAccessRead(1);
                    resp[cmd.length - 1] = resp2[0];
                    
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch(InterruptedException ex)
                    {
                    }
                }
                
                // validate write success
                if(resp[cmd.length - 1] != (byte)RESP_SUCCESS)
                {
                    throw new OneWireException("invalid response: " + (cmd.length - 1) + ", " + DataUtil.toHexString(RESP_SUCCESS) + ", " + DataUtil.toHexString(resp[cmd.length - 1]));
                }
                
                // idle bus
                idleBus();
                
                return;
            }
            catch(OneWireException ex)
            {
                if(retry < MAX_RETRIES)
                {
                    resyncComms();
                    retry++;
                }
                else
                {
                    throw ex;
                }
            }
        }
    }
    
    public void execute(int op)
    throws OneWireException
    {
        // Frame: command, op, CRC high and low over those two bytes, then a status slot.
        byte[] cmd = new byte[5];
        cmd[0] = (byte)CMD_EXECUTE_OP;
        cmd[1] = (byte)op;
        CRC16CCITT crc = new CRC16CCITT();
        crc.update(cmd, 0, 2);
        cmd[2] = (byte)(crc.getValue() >> 8);
        cmd[3] = (byte)(crc.getValue() & 0xff);
        cmd[4] = (byte)0xff;
        
        channelAccessWrite(new byte[]{(byte)CMD_IDLE});
        
        int retry = 0;
        
        while(true)
        {
            try
            {
                byte[] resp = channelAccessWrite(cmd);
                
                // condition the start of command byte
                if(resp[0] != (byte)(cmd[0] & RESP_START_OF_CMD))
                {
                    throw new OneWireException("invalid response: 0, " + DataUtil.toHexString(cmd[0] & RESP_START_OF_CMD) + ", " + DataUtil.toHexString(resp[0]));
                }
                
                // validate the remaining bytes of the response
                for(int i = 1; i < 4; ++i)
                {
                    if(resp[i] != cmd[i])
                    {
                        throw new OneWireException("invalid response: " + i + ", " + DataUtil.toHexString(cmd[i]) + ", " + DataUtil.toHexString(resp[i]));
                    }
                }
                
                // wait for confirmation of execution
                for(int i = 0; i < 40 && resp[4] == (byte)0xff; ++i)
                {
                    byte[] resp2 = channelAccessRead(1);
                    resp[4] = resp2[0];
                    
                    try
                    {
                        Thread.sleep(5);
                    }
                    catch(InterruptedException ex)
                    {
                    }
                }
                
                // validate execution success
                if(resp[4] != (byte)RESP_SUCCESS)
                {
                    throw new OneWireException("invalid response: 4, " + DataUtil.toHexString(RESP_SUCCESS) + ", " + DataUtil.toHexString(resp[4]));
                }
                
                // idle bus
                idleBus();
                
                return;
            }
            catch(OneWireException ex)
            {
                if(retry < MAX_RETRIES)
                {
                    resyncComms();
                    retry++;
                }
                else
                {
                    throw ex;
                }
            }
        }
    }
    
    private byte[] channelAccessRead(int length)
    throws OneWireException
    {
        try
        {
            adapter.beginExclusive(true);
            // Selects this device by its address, then issues the channel-access read command.
            adapter.assertSelect(address);
            adapter.putByte(0xf5);
            
            // read in chunks of at most 32 bytes
            byte[] response = new byte[length];
            for(int i = 0; i < length; i += 32)
            {
                if(length - i >= 32)
                {
                    // A full chunk fetches 34 bytes but keeps only the first 32. Callers here ask
                    // for at most 18 bytes, so only the else branch runs.
                    byte[] block = adapter.getBlock(32 + 2);
                    System.arraycopy(block, 0, response, i, 32);
                }
                else
                {
                    byte[] block = adapter.getBlock(length - i);
                    System.arraycopy(block, 0, response, i, block.length);
                }
            }
            
            // The reset ends channel-access mode before exclusive access is released.
            adapter.reset();
            return response;
        }
        finally
        {
            adapter.endExclusive();
        }
    }
    
    private byte[] channelAccessWrite(byte[] data)
    throws OneWireException
    {
        try
        {
            adapter.beginExclusive(true);
            
            adapter.assertSelect(address);
            adapter.putByte(0x5a);
            
            byte[] response = new byte[data.length];
            
            for(int i = 0; i < data.length; ++i)
            {
                // Each byte goes out followed by its complement, then two 0xff slots that read
                // back the device's confirmation and a reply byte.
                byte[] buf = new byte[]{data[i], (byte)~data[i], (byte)0xff, (byte)0xff};
                
                adapter.dataBlock(buf, 0, 4);
                
                // One missing 0xAA confirmation aborts the whole transfer, and the exception
                // reaches the caller's retry loop.
                if(buf[2] != (byte)0xaa)
                {
                    throw new OneWireException("invalid channel access write confirmation: 0xAA, " + DataUtil.toHexString(buf[2]));
                }
                
                // The fourth slot becomes the reply byte for this position, which read, write and
                // execute compare against the command.
                response[i] = buf[3];
            }
            
            adapter.reset();
            
            return response;
        }
        finally
        {
            adapter.endExclusive();
        }
    }
    
    /**
     * Set up the DS2408 by clearing the reset mode bit in its control
     * register before channel access is used.
     */
    private void setupDs2408()
    throws OneWireException
    {
        try
        {
            adapter.beginExclusive(true);
            byte[] register = container.readRegister();
            // Changes the local copy of the register, which the next line writes back to the
            // device.
            container.setResetMode(register, false);
            container.writeRegister(register);
        }
        finally
        {
            adapter.endExclusive();
        }
    }
    
    private void idleBus()
    throws OneWireException
    {
        byte[] resp = channelAccessWrite(new byte[]{(byte)CMD_IDLE});
        
        // A bus that has gone idle echoes 0xff for the idle byte.
        if(resp[0] != (byte)BUS_IDLE)
        {
            throw new OneWireException("bus not idle: " + DataUtil.toHexString(resp[0]));
        }
    }
    
    private void resyncComms()
    {
        // Each of up to three rounds reruns setup and then sends up to five bursts of four 0xaa
        // bytes. Exceptions only end the round, and if a 0x00 never appears the method returns
        // silently, leaving the caller to retry.
        for(int retry = 0; retry <= MAX_RETRIES; ++retry)
        {
            try
            {
                setupDs2408();
                
                for(int i = 0; i < 5; ++i)
                {
                    byte[] resp = channelAccessWrite(new byte[]{(byte)0xaa, (byte)0xaa, (byte)0xaa, (byte)0xaa});
                    
                    if(resp[resp.length - 1] == RESP_ERROR)
                    {
                        return;
                    }
                }
            }
            catch(OneWireException ex)
            {
            }
        }
    }
}
