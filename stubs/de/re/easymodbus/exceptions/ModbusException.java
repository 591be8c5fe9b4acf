/*
 * Stand-in for the ModbusException of the EasyModbus library, which no registry here serves:
 * only what this program uses, a checked exception with a message.
 */
package de.re.easymodbus.exceptions;

public class ModbusException extends Exception {

    public ModbusException(String message) {
        super(message);
    }
}
