package modbus.devices;

import gpio.deviceinfo.DeviceinfoController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Modbus RTU master on a serial port that DeviceinfoController has opened: the last argument of
 * every call is that port's key in DeviceinfoController.outsList and insList. A frame is the slave
 * address, the PDU and a CRC-16 (polynomial 0xA001, low byte first). A Modbus exception reply sets
 * status to a readable message, and reads then give zeros; a good reply sets status back to null.
 * No reply in time, or a bad CRC, is an IOException.
 */
public class ModbusRTUSB {

    /**
     * The reply's first byte must match this value, so it must be set before a call.
     */
    public byte unitIdentifier = 1;
    public String status;

    public boolean[] ReadCoils(int startingAddress, int quantity, String key) throws IOException {
        return ModbusClient.bits(transact(ModbusClient.request(0x01, startingAddress, quantity), key), quantity);
    }

    public boolean[] ReadDiscreteInputs(int startingAddress, int quantity, String key) throws IOException {
        return ModbusClient.bits(transact(ModbusClient.request(0x02, startingAddress, quantity), key), quantity);
    }

    public int[] ReadHoldingRegisters(int startingAddress, int quantity, String key) throws IOException {
        return ModbusClient.registers(transact(ModbusClient.request(0x03, startingAddress, quantity), key), quantity);
    }

    public int[] ReadInputRegisters(int startingAddress, int quantity, String key) throws IOException {
        return ModbusClient.registers(transact(ModbusClient.request(0x04, startingAddress, quantity), key), quantity);
    }

    public void WriteSingleCoil(int startingAddress, boolean value, String key) throws IOException {
        transact(ModbusClient.request(0x05, startingAddress, value ? 0xFF00 : 0x0000), key);
    }

    public void WriteSingleRegister(int startingAddress, int value, String key) throws IOException {
        transact(ModbusClient.request(0x06, startingAddress, value), key);
    }

    public void WriteMultipleCoils(int startingAddress, boolean[] values, String key) throws IOException {
        transact(ModbusClient.coilsRequest(startingAddress, values), key);
    }

    public void WriteMultipleRegisters(int startingAddress, int[] values, String key) throws IOException {
        transact(ModbusClient.registersRequest(startingAddress, values), key);
    }

    /** Switches the relay on that coil address. */
    public void relayONANDOFF(int address, boolean on, String key) throws IOException {
        WriteSingleCoil(address, on, key);
    }

    /**
     * Sends one frame on the port of key and returns the reply PDU, or null with status set on a
     * Modbus exception reply. The serial stream gives nothing until bytes arrive, so it is polled
     * until the reply is complete for its function or the time is up.
     */
    private byte[] transact(byte[] pdu, String key) throws IOException {
        DataOutputStream out = DeviceinfoController.outsList.get(key);
        DataInputStream in = DeviceinfoController.insList.get(key);
        // copyOf pads with zeros, leaving room for the PDU and 2 CRC bytes: a 5-byte PDU makes an
        // 8-byte frame.
        byte[] frame = Arrays.copyOf(new byte[]{unitIdentifier}, pdu.length + 3);
        System.arraycopy(pdu, 0, frame, 1, pdu.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);

        // The polling threads and the views share the port: one request at a time.
        synchronized (out) {
            // Bytes still waiting answer no request of this one.
            in.skip(in.available());
            out.write(frame, 0, frame.length);
            out.flush();

            // The largest reply is 5 bytes plus a byte count of at most 255, which is 260.
            byte[] reply = new byte[260];
            int count = 0;
            // Start with the shortest reply, an exception, until the function and byte count are
            // known.
            int needed = 5;
            long deadline = System.currentTimeMillis() + 1500;
            while (count < needed) {
                if (in.available() > 0) {
                    // Reading no more than is needed leaves bytes of a later frame unread, and
                    // reading no more than is available keeps read from blocking past the
                    // deadline.
                    count += in.read(reply, count, Math.min(in.available(), needed - count));
                } else if (System.currentTimeMillis() > deadline) {
                    throw new IOException("No reply from slave " + unitIdentifier + " on " + key);
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        throw new IOException(ex);
                    }
                }
                // Once 3 bytes are in, the function and byte count are known: a read of 2
                // registers has byte count 4, so 9 bytes.
                if (count >= 3) {
                    // An exception reply is 5 bytes, a read reply 5 and its byte count, a write
                    // reply 8.
                    needed = (reply[1] & 0x80) != 0 ? 5 : pdu[0] <= 0x04 ? 5 + (reply[2] & 0xFF) : 8;
                }
            }
            // The CRC is checked first, so a garbled frame is never taken for an exception reply.
            if (crc16(reply, needed - 2) != ((reply[needed - 2] & 0xFF) | (reply[needed - 1] & 0xFF) << 8)) {
                throw new IOException("CRC error in the reply from slave " + unitIdentifier);
            }
            // The slave address leads the RTU frame, so the exception code sits at reply[2], not
            // at reply[1] as over TCP.
            if (reply[1] == (byte) (pdu[0] | 0x80)) {
                status = ModbusClient.exceptionMessage(reply[2]);
                return null;
            }
            if (reply[0] != unitIdentifier || reply[1] != pdu[0]) {
                throw new IOException("The reply does not answer the request");
            }
            status = null;
            // The function, byte count and data are kept, the layout ModbusClient.bits and
            // registers read.
            return Arrays.copyOfRange(reply, 1, needed - 2);
        }
    }

    /**
     * Starts at 0xFFFF with the reflected polynomial 0xA001; the caller sends the low byte first.
     */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
