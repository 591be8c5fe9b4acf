/*
 * Polls the ADC channels of one device on a background thread and passes each reading to a
 * callback on the JavaFX thread. run polls once and then repeats while the public auto flag stays
 * true. Each pass walks every row of the controller's static adclistView and takes the channel
 * number from that row's getDeviceSerial. It queries the device over each connection that is open
 * under the parent key in DeviceinfoController's static maps: a serial port (text commands or
 * Modbus RTU), a Modbus client, or a socket connection using outstr and intstr. Callers must set
 * parent and deviceInfo before starting, plus outstr and intstr for the socket path. A lost
 * connection clears auto and removes that connection's map entries.
 */
package adc.configuration;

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

public class AdcPollingThread implements Runnable {

   /**
    * While this is null, poll and setValues do nothing.
    */
   private Callback ProgressCallBack;
   /**
    * This is the loop condition for pollUntilStopped. poll(int) sets it to false when a connection
    * is lost.
    */
   public Boolean auto;
   public OutputStream outstr;
   public InputStream intstr;
   /**
    * Key used to look up this device's connections and streams in DeviceinfoController's maps.
    */
   public String parent;
   DeviceInfo deviceInfo;
   /**
    * Only read when choosing the reply pattern on the serial text path.
    */
   int adccount = 0;
   ModbusRTUSB modbus;

   AdcPollingThread(Boolean auto) {
      this.auto = auto;
   }

   @Override
   public void run() {
      try {
         modbus = new ModbusRTUSB();
         poll();
         pollUntilStopped();
      } catch (InterruptedException e) {
         e.printStackTrace();
      } catch (IOException ex) {
         Logger.getLogger(AdcPollingThread.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   /**
    * An InterruptedException from one pass is printed and the loop goes on, so only clearing auto
    * ends it.
    */
   private synchronized void pollUntilStopped() throws IOException {
      while (auto) {
         try {
            poll();
         } catch (InterruptedException e) {
            e.printStackTrace();

         }
      }
   }

   private synchronized void poll() throws InterruptedException, IOException {
      // The row count is read once per pass, so rows added during a pass are polled on the next
      // one.
      if (ProgressCallBack != null & auto) {
         int size = AdcConfigurationViewController.adclistView.getItems().size();
         for (int count = 0; count < size; count++) {
            String values = poll(count);
            setValues(values, count);

         }
      }
   }

   /**
    * The callback is posted with Platform.runLater because it runs on the JavaFX thread. The final
    * parameters carry this row's reading into the Runnable.
    */
   private void setValues(final String values, final int count) throws InterruptedException {
      if (ProgressCallBack != null & auto) {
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
    * Returns the reading as text, or "" when no connection is open. The three connection checks
    * run in sequence, so a later open connection overwrites the result of an earlier one.
    */
   private String poll(int index) {
      String result = "";
      try {
         if (DeviceinfoController.serialPortConnectionsList.get(parent) != null && DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
            final int serialNumber = Integer.parseInt(AdcConfigurationViewController.adclistView.getItems().get(index).getDeviceSerial());
            // The text-command path is used unless the PID is 2001 or 2002, or it is one of
            // 2504–2506 or 2604–2606 on a port whose name contains "COM". Those cases go to Modbus
            // RTU instead.
            if (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && (!deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504") && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604") || !deviceInfo.getPort().contains("COM"))) {
               byte[] data = new byte[256];
               // channels above 9 are sent as letters (10 -> 'A')
               if (serialNumber > 9) {
                  // For example, channel 12 gives 12 + 55 = 67, the letter 'C'. PID 0804 instead
                  // sends the plain number, as "adc read 12\r".
                  char serialChar = (char) (serialNumber + 55);
                  if (deviceInfo.getPid().equals("0804")) {
                     data = new String("adc read" + " " + serialNumber + '\r').getBytes("UTF-8");
                  } else {
                     data = new String("adc read" + " " + serialChar + '\r').getBytes("UTF-8");
                  }
               } else {
                  if (deviceInfo.getPid().equals("0804")) {
                     // For PID 0804 single-digit channels are zero-padded, so channel 5 sends "adc
                     // read 05\r" where other devices get "adc read 5\r".
                     data = new String("adc read" + " " + "0" + serialNumber + '\r').getBytes("UTF-8");
                  } else {
                     data = new String("adc read" + " " + serialNumber + '\r').getBytes("UTF-8");
                  }
               }

               try {
                  // Short pauses come before the write and before the read. The read then takes
                  // whatever has arrived, up to 256 bytes, in a single call.
                  Thread.sleep(10);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }

               DeviceinfoController.outsList.get(parent).write(data, 0, data.length);

               try {
                  Thread.sleep(10);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }

               data = new byte[256];
               int bytes;
               try {
                  bytes = DeviceinfoController.insList.get(parent).read(data, 0, data.length);
               } catch (IOException e) {
                  // A port that has gone may fail the read instead of ending the stream.
                  bytes = -1;
               }
               // End of stream (-1) means the port has gone: no reply, and polling stops below.
               String reply = bytes < 0 ? null : new String(data, 0, bytes);

               result = reply;
               Pattern rx;
               // The number is taken after a newline when adccount is 7, and otherwise after a
               // carriage return. PIDs 0801 and 0802 always use the carriage return.
               if (adccount == 7) {
                  rx = Pattern.compile("\n([0-9]*)");
               } else {
                  rx = Pattern.compile("\r([0-9]*)");
               }
               if (deviceInfo.getPid().equals("0802") || deviceInfo.getPid().equals("0801")) {
                  rx = Pattern.compile("\r([0-9]*)");
               }
               if (result != null) {
                  result = result.trim();
               } else {
                  result = "";
                  auto = false;
                  DeviceinfoController.serialPortConnectionsList.get(parent).disconnect();
                  DeviceinfoController.serialPortImgList.remove(DeviceinfoController.serialPortConnectionsList.get(parent));
                  DeviceinfoController.serialPortConnectionsList.remove(parent);
                  Platform.runLater(() -> RheaController.treeViewDevices.refresh());
                  DeviceinfoController.selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                  DeviceinfoController.img = false;
               }
               // group(0) includes the leading separator, which trim removes. For example, "adc
               // read 3\r512\r\n>" matches "\r512", giving "512".
               Matcher m = rx.matcher(result);
               if (m.find()) {
                  result = m.group(0).trim();
               }
               // This runs when the first pattern matched a separator with no digits after it, or
               // the reply was empty. It then retries on the trimmed reply using the number after
               // a newline.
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
            } else {
               // The RTU path addresses the device by its slave ID, which must parse as a number.
               modbus.unitIdentifier = (byte) Integer.parseInt(deviceInfo.getSlaveID());
               try {
                  Thread.sleep(20);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }

               // Reads one input register at the channel number as its address. The result is that
               // register's value as decimal text.
               int[] readcol = modbus.ReadInputRegisters(serialNumber, 1,parent);
               result = readcol[0] + "";
            }
         }
         // On this connection only the 2504–2506 and 2604–2606 PIDs on a non-COM port are read.
         // Other devices, and logged Modbus or I/O errors, leave the result as it was.
         if (DeviceinfoController.modbusClientconnectionsList.get(parent) != null && DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()) {
            final int serialNumber = Integer.parseInt(AdcConfigurationViewController.adclistView.getItems().get(index).getDeviceSerial());

            if ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505")
               || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606")
               || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && !deviceInfo.getPort().contains(
                  "COM")) {
               try {
                  try {
                     Thread.sleep(20);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
                  int[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadInputRegisters(
                     serialNumber, 1);
                  result = readcol[0] + "";
               } catch (ModbusException ex) {
                  Logger.getLogger(AdcConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
               } catch (SocketException ex) {
                  Logger.getLogger(AdcConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
               } catch (IOException ex) {
                  Logger.getLogger(AdcConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
               }
            }
         }

         // Commands on this path end in "\r\n" and have no PID 0804 variant.
         if (DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {
            byte[] data = new byte[256];
            final int serialNumber = Integer.parseInt(AdcConfigurationViewController.adclistView.getItems().get(index).getDeviceSerial());

            try {
               if (serialNumber > 9) {
                  char serialChar = (char) (serialNumber + 55);
                  data = new String("adc read" + " " + serialChar + '\r' + '\n').getBytes("UTF-8");
               } else {
                  data = new String("adc read" + " " + serialNumber + '\r' + '\n').getBytes("UTF-8");
               }
            } catch (UnsupportedEncodingException e) {
            }

            try {
               outstr.write(data, 0, data.length);
               outstr.flush();

            } catch (IOException ex) {
               // A failed write or flush is taken as a lost connection: polling stops and the
               // entries for the polled device are removed from the connection, stream and image
               // lists.
               auto = false;

               if (DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {
                  try {
                     DeviceinfoController.connectionsList.get(parent).disconnect();
                  } catch (IOException e) {
                  }
               }
               auto = false;
               DeviceinfoController.imgList.remove(DeviceinfoController.connectionsList.get(parent));
               DeviceinfoController.connectionsList.remove(parent);
               DeviceinfoController.outstrList.remove(parent);
               DeviceinfoController.intstrList.remove(parent);
               Platform.runLater(() -> {
                  RheaController.treeViewDevices.refresh();
                  AdcConfigurationViewController.adclistView.refresh();
               });
               DeviceinfoController.img = false;

            }

            try {
               Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            byte[] inputdata = new byte[256];
            int bytes = 0;
            try {
               // A failed read is ignored and leaves bytes at 0, which yields an empty response.
               bytes = intstr.read(inputdata, 0, inputdata.length);

            } catch (IOException e) {
            }

            String responseData = new String(inputdata, 0, bytes);
            String reply = responseData;
            // This pattern can match zero digits, so a reply starting with a non-digit gives an
            // empty match. For example, ">1023" first gives "". The fallback then strips every '>'
            // and retries, giving "1023".
            Pattern rx = Pattern.compile("([0-9]*)");
            if (responseData != null) {
               responseData = responseData.trim();
            } else {
               responseData = "";
            }
            Matcher m = rx.matcher(responseData);
            if (m.find()) {
               responseData = m.group(0).trim();
            }
            if (responseData.isEmpty()) {
               reply = reply.replaceAll(">", "");
               rx = Pattern.compile("([0-9]*)");
               m = rx.matcher(reply.trim());
               if (m.find()) {
                  responseData = m.group(0).trim();
               }
            }
            result = responseData;
         }

      } catch (Exception ex) {
         Logger.getLogger(RheaController.class
            .getName()).log(Level.SEVERE, null, ex);
      }
      return result;
   }

   /**
    * Receives the reading and the row index it belongs to. setValues always invokes it on the
    * JavaFX thread.
    */
   public interface Callback {

      void isPolling(String values, int count);
   }
}
