// Stand-in for the Epson ePOS2 SDK (not available here): a printer's status as Printer.getStatus
// reports it. Only a connected printer is online; cover, paper, feed, switch and error states are
// those of a healthy printer with paper.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    /** No value to report (no auto-recover error; a mains-powered printer has no battery level). */
    private static final int NONE = -1;

    private final int connection;
    private final int online;

    PrinterStatusInfo(boolean connected) {
        connection = connected ? Printer.TRUE : Printer.FALSE;
        online = connected ? Printer.TRUE : Printer.FALSE;
    }

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    /** Cover closed. */
    public int getCoverOpen() {
        return Printer.FALSE;
    }

    /** 0: paper OK (1 is near end, 2 is empty). */
    public int getPaper() {
        return 0;
    }

    /** Not feeding. */
    public int getPaperFeed() {
        return Printer.FALSE;
    }

    /** 0: feed button not pressed. */
    public int getPanelSwitch() {
        return 0;
    }

    /** 0: no error (1 mechanical, 2 autocutter, 3 unrecoverable, 4 auto-recoverable). */
    public int getErrorStatus() {
        return 0;
    }

    public int getAutoRecoverError() {
        return NONE;
    }

    public int getBatteryLevel() {
        return NONE;
    }
}
