package modbus.devices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gpio.deviceinfo.DeviceinfoController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Frames of ModbusRTUSB on a stand-in serial line registered in DeviceinfoController's stream
 * maps. Expected CRCs are literal bytes, computed independently (CRC-16/MODBUS, whose check value
 * for "123456789" is 0x4B37).
 */
class ModbusRTUSBTest {

    /**
     * This key names the line in DeviceinfoController's static stream maps; each test removes it
     * again.
     */
    private static final String KEY = "ModbusRTUSBTest port";

    private Line line;

    @BeforeEach
    void openLine() {
        line = new Line();
        // ModbusRTUSB finds these streams through the key passed as its last argument.
        DeviceinfoController.outsList.put(KEY, new DataOutputStream(line.sent));
        DeviceinfoController.insList.put(KEY, new DataInputStream(line.received));
    }

    @AfterEach
    void closeLine() {
        DeviceinfoController.outsList.remove(KEY);
        DeviceinfoController.insList.remove(KEY);
    }

    @Test
    void readHoldingRegisterFrameAndValue() throws IOException {
        // A stale byte waiting on the line is dropped before the request goes out.
        line.stale(0x55);
        // 01 03 02 00 05 + CRC: register value 5.
        line.reply(0x01, 0x03, 0x02, 0x00, 0x05, 0x78, 0x47);
        ModbusRTUSB modbus = new ModbusRTUSB();
        // Unit identifier 1 is the first byte of the request and of every reply.
        modbus.unitIdentifier = 1;

        int[] values = modbus.ReadHoldingRegisters(8100, 1, KEY);

        // Read holding register 8100 (0x1FA4), count 1, slave 1: CRC 0x3DC2, low byte first.
        assertArrayEquals(bytes(0x01, 0x03, 0x1F, 0xA4, 0x00, 0x01, 0xC2, 0x3D), line.sent.toByteArray());
        assertArrayEquals(new int[]{5}, values);
        // A good reply leaves status null.
        assertNull(modbus.status);
    }

    @Test
    void corruptedCrcIsAnIOException() {
        // The last CRC byte is 0x48 instead of 0x47.
        line.reply(0x01, 0x03, 0x02, 0x00, 0x05, 0x78, 0x48);
        ModbusRTUSB modbus = new ModbusRTUSB();
        modbus.unitIdentifier = 1;

        assertThrows(IOException.class, () -> modbus.ReadHoldingRegisters(8100, 1, KEY));
    }

    @Test
    void exceptionReplySetsStatusAndGoodReplyClearsIt() throws IOException {
        // 01 83 02 + CRC: illegal data address.
        line.reply(0x01, 0x83, 0x02, 0xC0, 0xF1);
        // 01 03 02 12 34 + CRC: register value 0x1234.
        line.reply(0x01, 0x03, 0x02, 0x12, 0x34, 0xB5, 0x33);
        ModbusRTUSB modbus = new ModbusRTUSB();
        modbus.unitIdentifier = 1;

        int[] failed = modbus.ReadHoldingRegisters(8100, 1, KEY);
        assertNotNull(modbus.status);
        // A refused read still returns one value per requested register, here a 0.
        assertArrayEquals(new int[]{0}, failed);

        int[] values = modbus.ReadHoldingRegisters(8100, 1, KEY);
        assertNull(modbus.status);
        assertArrayEquals(new int[]{0x1234}, values);
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xC2 becomes -62.
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * A serial line whose slave answers each flushed request with the next prepared reply, the
     * way a device answers only after the request was sent.
     */
    private static class Line {

        private final Queue<byte[]> replies = new ArrayDeque<>();
        private byte[] pending = new byte[0];
        private int position;

        final ByteArrayOutputStream sent = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                // Flushing a request brings the next prepared reply; with none left the line stays
                // silent.
                pending = replies.isEmpty() ? new byte[0] : replies.remove();
                position = 0;
            }
        };

        final InputStream received = new InputStream() {
            @Override
            public int available() {
                // Only the unread bytes of the current reply count.
                return pending.length - position;
            }

            @Override
            public int read() {
                // Like the serial stream: -1 while nothing is waiting.
                return position < pending.length ? pending[position++] & 0xFF : -1;
            }
        };

        void stale(int... values) {
            // A stale byte is readable at once, before any request is flushed.
            pending = bytes(values);
            position = 0;
        }

        void reply(int... values) {
            replies.add(bytes(values));
        }
    }
}
