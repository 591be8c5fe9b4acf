/*
 * A checked exception for GPIO operations that carries a numeric code and sub-code alongside its
 * message. Its static helper appends an exception's stack trace to a log file and also prints it
 * to standard error.
 */
package exception;

import basedonostypehomepath.OSPath;

import java.io.FileWriter;
import java.io.PrintWriter;

public class GpioException extends Exception{
    private int ExceptionCode;

    public int getExceptionCode() {
        return ExceptionCode;
    }

    private int ExceptionSubCode;

    public int getExceptionSubCode() {
        return ExceptionSubCode;
    }

    public GpioException(String message, int ExceptionCode, int ExceptionSubCode) {
        super(message);
        this.ExceptionCode = ExceptionCode;
        this.ExceptionSubCode = ExceptionSubCode;
    }

    public static void LogStackTrace(Exception ex)
    {
        try {
            // Append mode keeps earlier traces. The name is joined straight onto the OSPath
            // result, with no separator added. Any failure is caught and printed, so LogStackTrace
            // never throws.
            FileWriter logWriter = new FileWriter(OSPath.basedOSTypeHomePath()+"Exception.log", true);
            PrintWriter printWriter = new PrintWriter( logWriter );
            ex.printStackTrace( printWriter );
            printWriter.close();
            ex.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
