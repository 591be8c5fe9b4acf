/*
 * Reads the state of each general-purpose input shown in
 * GpiConfigurationViewController.gpilistView and hands every reading to a Callback on the JavaFX
 * thread. run makes one pass over all list items and then repeats passes while auto stays true.
 * For each item, poll(int) checks three links registered under the key in parent: a serial port, a
 * Modbus TCP client and a socket. Whenever more than one is open, a later branch overwrites the
 * earlier result. Before the thread starts, the caller sets the callback and, as the chosen link
 * requires, parent, deviceInfo and the outstr/intstr streams.
 */
package gpi.configuration;

import de.re.easymodbus.exceptions.ModbusException;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceinfoController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import modbus.devices.ModbusRTUSB;

import rhea.RheaController;

public class GpiPollingThread implements Runnable {

    public interface Callback {

        /**
         * Receives the reading text and the list index it belongs to, and is always invoked
         * through Platform.runLater.
         */
        void isPolling(String values, int count);
    }
    private Callback ProgressCallBack;

    /**
     * Loop flag checked on every pass. The poller clears it itself when a serial read reaches end
     * of stream or a socket write fails.
     */
    public Boolean auto;

    public OutputStream outstr;
    public InputStream intstr;
    public String parent;

    DeviceInfo deviceInfo;

    /**
     * Stores only the flag. The links, the device and the callback are supplied afterwards through
     * the fields and setProgressCallback.
     */
    GpiPollingThread(Boolean auto) throws InterruptedException {
        this.auto = auto;

    }

    @Override
    public void run() {
        // This first pass does nothing unless auto is already true and a callback has been set.
        poll();

        pollUntilStopped();
    }

    /**
     * Loops pass after pass with no delay of its own, so any pause comes from the sleeps inside
     * the per-input reads.
     */
    private synchronized void pollUntilStopped() {
        while (auto) {
            poll();
        }
    }

    private void poll() {

        // Both conditions are tested per pass, and setValues tests them again, so clearing auto
        // also suppresses callbacks for the rest of the current pass.
        if ((ProgressCallBack != null) & auto) {

            int count = 0;
            // The size is read once per pass. If items are removed mid-pass, the index lookup in
            // poll(int) throws, and that method swallows the exception, yielding an empty reading.
            int size = GpiConfigurationViewController.gpilistView.getItems().size();
            while (count < size) {
                try {
                    String values = poll(count);
                    setValues(values, count);
                    count++;
                } catch (InterruptedException ex) {
                }
            }

        }
    }

    private void setValues(String values, int count) throws InterruptedException {
        if ((ProgressCallBack != null) & auto) {
            // The Runnable captures the effectively final values and count, so each callback
            // reports the right index even though it runs later on the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ProgressCallBack.isPolling(values, count);
                }
            });
        }
    }

    public void setProgressCallback(Callback ProgressCallBack) {
        this.ProgressCallBack = ProgressCallBack;
    }

    /**
     * Returns the reading for the list item at index. The result is an empty string when no link
     * is open or when an exception escapes a branch, because the outer catch absorbs everything.
     */
    private String poll(int index) {
        String result = "";
        try {
            if (DeviceinfoController.serialPortConnectionsList.get(parent) != null && DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
                // The item's getDeviceSerial value is parsed as the channel number, and a
                // non-numeric value ends in an empty result through the outer catch.
                int serialNumber = Integer.parseInt(GpiConfigurationViewController.gpilistView.getItems().get(index).getDeviceSerial());
                int decimalSerialNumber = serialNumber;
                byte[] data = new byte[0x100];

                // Pids 2001 and 2002 always use Modbus RTU discrete inputs. The 2504–2506 and
                // 2604–2606 Pids use them only when the port name contains COM; on other ports
                // they go through the Modbus TCP branch below.
                if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM"))) {
                    ModbusRTUSB modbus = new ModbusRTUSB();
                    // The slave ID string is parsed and cast to a byte, so for example 200 is
                    // stored as -56 with the same bit pattern.
                    modbus.unitIdentifier = (byte) Integer.parseInt(deviceInfo.getSlaveID());

                    // Reads one discrete input at the channel's address, and the first element
                    // becomes "1" or "0".
                    boolean[] readcol = modbus.ReadDiscreteInputs(serialNumber, 1, parent);
                    result = (readcol[0] ? "1" : "0") + "";
                } else {
                    if (serialNumber > 9) {
                        // Channels above 9 are addressed by letters starting at 'A'
                        serialNumber = 55 + serialNumber;
                        // For example, channel 10 gives 65, which is 'A', and 15 gives 70, 'F'.
                        // serialNumber is overwritten, which is why decimalSerialNumber kept the
                        // original number.
                        char serialChar = (char) serialNumber;
                        // Pid 0804 is sent the decimal number, such as "gpio read 12\r", and below
                        // it gets single digits zero-padded, such as "gpio read 05\r".
                        if (deviceInfo.getPid().equals("0804")) {
                            data = new String("gpio read " + decimalSerialNumber + "\r").getBytes("UTF-8");
                        } else {
                            data = new String("gpio read " + serialChar + "\r").getBytes("UTF-8");
                        }
                    } else {
                        if (deviceInfo.getPid().equals("0804")) {
                            data = new String("gpio read 0" + serialNumber + "\r").getBytes("UTF-8");
                        } else {
                            data = new String("gpio read " + serialNumber + "\r").getBytes("UTF-8");
                        }
                    }

                    // Commands on this link end in a bare carriage return, whereas the socket
                    // branch sends \r\n.
                    DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                    try {
                        try {
                            // The pause gives the device time to answer before a single read of up
                            // to 256 bytes, with no loop to collect more.
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        data = new byte[0x100];
                        int bytes;
                        try {
                            bytes = DeviceinfoController.insList.get(parent).read(data, 0, data.length);
                        } catch (IOException ex) {
                            // A port that has gone may fail the read instead of ending the stream.
                            bytes = -1;
                        }
                        // End of stream (-1) means the port has gone: no reply, and the branch
                        // below stops polling.
                        String reply = bytes < 0 ? null : new String(data, 0, bytes);
                        result = reply;

                        if (result != null) {
                            result = result.trim();
                        } else {
                            // A lost port is torn down here: polling stops, the port is
                            // disconnected if still connected, its entries are dropped, the device
                            // tree is refreshed on the FX thread and the shared img flag is
                            // cleared.
                            auto = false;
                            if ((DeviceinfoController.serialPortConnectionsList.get(parent) != null) && (DeviceinfoController.serialPortConnectionsList.get(parent).isConnected())) {
                                DeviceinfoController.serialPortConnectionsList.get(parent).disconnect();
                            }
                            // This entry is looked up with the connection object, so it must be
                            // removed before the connection leaves serialPortConnectionsList.
                            DeviceinfoController.serialPortImgList.remove(DeviceinfoController.serialPortConnectionsList.get(parent));
                            DeviceinfoController.serialPortConnectionsList.remove(parent);
                            Platform.runLater(() -> RheaController.treeViewDevices.refresh());
                            DeviceinfoController.img = false;
                        }
                        Pattern rx = Pattern.compile("\r([0-9]*)");

                        if (result != null) {
                            result = result.trim();
                        } else {
                            result = "";
                        }
                        Matcher m = rx.matcher(result);
                        // find() succeeds whenever a \r is present, even with no digits after it,
                        // which leaves an empty result. With no \r at all, the whole trimmed reply
                        // is kept as the reading.
                        if (m.find()) {
                            result = m.group(0).trim();
                        }

                        // Example: the reply "gpio read 3\r\n1\r\n" is trimmed to "gpio read
                        // 3\r\n1". The \r pattern matches with no digits and gives "", so this \n
                        // pattern runs and yields "1".
                        if (result.isEmpty()) {
                            rx = Pattern.compile("\n([0-9]*)");
                            m = rx.matcher(reply != null ? reply.trim() : "");
                            if (m.find()) {
                                result = m.group(0).trim();
                            }
                        }

                        if (DeviceinfoController.outsList.size() > 0) {
                            DeviceinfoController.outsList.get(parent).flush();
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(GpiConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
            // Runs regardless of the serial branch. For the listed Pids on a non-COM port, it
            // reads one discrete input through the open Modbus TCP client and overwrites result.
            if (DeviceinfoController.modbusClientconnectionsList.get(parent) != null && DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()) {
                int serialNumber = Integer.parseInt(GpiConfigurationViewController.gpilistView.getItems().get(index).getDeviceSerial());
                if ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && !deviceInfo.getPort().contains("COM")) {

                    try {
                        Thread.sleep(10);
                        boolean[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadDiscreteInputs(serialNumber, 1);
                        result = (readcol[0] ? "1" : "0") + "";
                    } catch (ModbusException ex) {
                        Logger.getLogger(GpiConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (SocketException ex) {
                        Logger.getLogger(GpiConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(GpiConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // The connection lookup only decides whether to try. The command actually goes out on
            // outstr, and the reply comes back on intstr, both of which the caller set.
            if (DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {

                byte[] data = new byte[0x100];

                int serialNumber = Integer.parseInt(GpiConfigurationViewController.gpilistView.getItems().get(index).getDeviceSerial());
                try {

                    // Uses the same letter mapping as the serial branch, but it has no 0804 case
                    // and ends commands with \r\n.
                    if (serialNumber > 9) {
                        serialNumber = 55 + serialNumber;
                        char serialChar = (char) serialNumber;
                        data = new String("gpio read " + serialChar + "\r\n").getBytes("UTF-8");
                    } else {
                        data = new String("gpio read " + serialNumber + "\r\n").getBytes("UTF-8");
                    }
                } catch (UnsupportedEncodingException ex) {
                }

                try {
                    outstr.write(data, 0, data.length);
                    outstr.flush();
                } catch (IOException ex) {
                    // A failed write or flush is taken as a lost link: the socket is closed, its
                    // entries are dropped and polling stops.
                    if ((DeviceinfoController.connectionsList.get(parent) != null) && (DeviceinfoController.connectionsList.get(parent).isConnected())) {
                        try {
                            DeviceinfoController.connectionsList.get(parent).disconnect();
                        } catch (IOException ex1) {
                        }
                    }
                    auto = false;
                    // The img entry is found through the connection object, so it is removed while
                    // the connection is still in connectionsList.
                    DeviceinfoController.imgList.remove(DeviceinfoController.connectionsList.get(parent));
                    DeviceinfoController.connectionsList.remove(parent);
                    DeviceinfoController.outstrList.remove(parent);
                    DeviceinfoController.intstrList.remove(parent);
                    Platform.runLater(() -> RheaController.treeViewDevices.refresh());
                    DeviceinfoController.img = false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }

                byte[] inputdata = new byte[0x100];
                int bytes = 0;
                try {
                    // The read runs even after a failed write. An IOException leaves bytes at 0
                    // and an empty response. End of stream returns -1, which makes the String
                    // constructor below throw, so the outer catch returns whatever result earlier
                    // branches set.
                    bytes = intstr.read(inputdata, 0, inputdata.length);
                } catch (IOException e) {

                }
                String responseData = new String(inputdata, 0, bytes);

                // A 0 anywhere in the reply takes precedence over a 1, so "gpio read 1\r\n0" gives
                // "0". A reply containing neither digit is passed on unchanged.
                if (responseData.contains("0")) {
                    responseData = "0";
                } else if (responseData.contains("1")) {
                    responseData = "1";
                }
                result = responseData;
            }

        } catch (Exception ex) {

        }

        return result;
    }

}
