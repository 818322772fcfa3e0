// Stand-in for the Epson ePOS2 SDK (not available here): receives the result of Printer.sendData.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
