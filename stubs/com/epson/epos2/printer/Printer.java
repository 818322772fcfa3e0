// Stand-in for the Epson ePOS2 SDK (not available here): a receipt printer reached over TCP.
// Commands are kept in a buffer; sendData lays them out as the paper would show them (80 mm paper,
// 48 columns in font A, 64 in font B, alignment taking effect at the start of a line), writes the
// lines to android.util.Log under LOG_TAG, clears the buffer and reports CODE_SUCCESS to the
// ReceiveListener on the main looper. Images, QR codes, drawer pulses and cuts show as placeholder
// lines. Extra stand-in members for tests: getLastPrintedText, getPrintedTickets, failNext, resetStandIn.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;

    public static final int MODEL_ANK = 0;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final int FONT_A = 0;
    public static final int FONT_B = 1;

    public static final int COLOR_NONE = -1;

    public static final int CUT_FEED = 1;

    public static final int DRAWER_2PIN = 0;
    public static final int DRAWER_5PIN = 1;
    public static final int PULSE_100 = 0;

    /** Tag of the printed lines on android.util.Log (stand-in). */
    public static final String LOG_TAG = "EposPrinterStandIn";

    private static final String CUT_LINE = "----- cut -----";
    private static final Pattern IPV4 =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final List<String> printedTickets = new ArrayList<>();
    private static final ArrayDeque<Integer> pendingFailures = new ArrayDeque<>();

    private final List<Command> commandBuffer = new ArrayList<>();
    private ReceiveListener receiveListener;
    private boolean connected;

    private interface Command {
        void apply(Paper paper);
    }

    public Printer(int printerSeries, int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    /** Accepts "TCP:" followed by an IPv4 address. */
    public void connect(String target, int timeout) throws Epos2Exception {
        if (connected) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        String address = target != null && target.startsWith("TCP:") ? target.substring(4) : null;
        if (address == null || !IPV4.matcher(address).matches()) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        failIfRequested();
        connected = true;
    }

    public void beginTransaction() throws Epos2Exception {
        if (!connected) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }

    public void endTransaction() throws Epos2Exception {
        if (!connected) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
    }

    public void disconnect() throws Epos2Exception {
        if (!connected) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        connected = false;
    }

    public void clearCommandBuffer() {
        commandBuffer.clear();
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(connected);
    }

    public void addText(final String data) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        commandBuffer.add(paper -> paper.text(data));
    }

    public void addTextAlign(final int align) throws Epos2Exception {
        commandBuffer.add(paper -> paper.align = align);
    }

    public void addTextFont(final int font) throws Epos2Exception {
        commandBuffer.add(paper -> paper.font = font);
    }

    public void addTextSize(final int width, final int height) throws Epos2Exception {
        commandBuffer.add(paper -> paper.widthFactor = width);
    }

    /** Reverse, underline, emphasis and colour do not show in the text rendering. */
    public void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
    }

    public void addFeedLine(final int line) throws Epos2Exception {
        commandBuffer.add(paper -> {
            for (int i = 0; i < line; i++) paper.endLine();
        });
    }

    /** Prints the pending line and feeds a few dots, too little to show as a blank line. */
    public void addFeedUnit(int unit) throws Epos2Exception {
        commandBuffer.add(Paper::endPendingLine);
    }

    public void addImage(Bitmap data, int x, int y, final int width, final int height, int color,
                         int mode, int halftone, double brightness, int compress) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        commandBuffer.add(paper -> paper.placeholder("[image " + width + "x" + height + "]"));
    }

    public void addSymbol(final String data, int type, int level, int width, int height, int size)
            throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        commandBuffer.add(paper -> paper.placeholder("[QR " + data + "]"));
    }

    /** A drawer pulse feeds no paper; it shows as its own line. */
    public void addPulse(int drawer, int time) throws Epos2Exception {
        commandBuffer.add(paper -> paper.lines.add("[pulse]"));
    }

    public void addCut(int type) throws Epos2Exception {
        commandBuffer.add(paper -> paper.placeholder(CUT_LINE));
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (!connected) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        failIfRequested();
        Paper paper = new Paper();
        for (Command command : commandBuffer) command.apply(paper);
        paper.endPendingLine();
        StringBuilder text = new StringBuilder();
        for (String line : paper.lines) {
            Log.i(LOG_TAG, line);
            if (text.length() > 0) text.append('\n');
            text.append(line);
        }
        synchronized (Printer.class) {
            printedTickets.add(text.toString());
        }
        commandBuffer.clear();
        final PrinterStatusInfo status = getStatus();
        new Handler(Looper.getMainLooper()).post(() -> {
            ReceiveListener listener = receiveListener;
            if (listener != null) listener.onPtrReceive(this, Epos2CallbackCode.CODE_SUCCESS, status, null);
        });
    }

    /** Stand-in for tests: the text of the last ticket sent, lines joined by "\n", or null. */
    public static synchronized String getLastPrintedText() {
        return printedTickets.isEmpty() ? null : printedTickets.get(printedTickets.size() - 1);
    }

    /** Stand-in for tests: every ticket sent so far, oldest first. */
    public static synchronized List<String> getPrintedTickets() {
        return Collections.unmodifiableList(new ArrayList<>(printedTickets));
    }

    /** Stand-in for tests: the next connect or sendData (of any Printer) throws an Epos2Exception
     *  with this status. Each call queues one failure. */
    public static synchronized void failNext(int errorStatus) {
        pendingFailures.add(errorStatus);
    }

    /** Stand-in for tests: forgets the printed tickets and queued failures. */
    public static synchronized void resetStandIn() {
        printedTickets.clear();
        pendingFailures.clear();
    }

    private static void failIfRequested() throws Epos2Exception {
        Integer status;
        synchronized (Printer.class) {
            status = pendingFailures.poll();
        }
        if (status != null) throw new Epos2Exception(status);
    }

    /** Lays out text on 576-dot paper: font A is 12 dots wide, font B 9, times the width factor. */
    private static final class Paper {
        static final int PAPER_DOTS = 576;

        final List<String> lines = new ArrayList<>();
        int align = ALIGN_LEFT;
        int font = FONT_A;
        int widthFactor = 1;

        private final StringBuilder line = new StringBuilder();
        private int lineDots;
        private int lineAlign;
        private int lineCharDots;

        int charDots() {
            return (font == FONT_B ? 9 : 12) * widthFactor;
        }

        void text(String data) {
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                if (c == '\n') {
                    endLine();
                    continue;
                }
                int dots = charDots();
                if (line.length() > 0 && lineDots + dots > PAPER_DOTS) endLine();
                if (line.length() == 0) {
                    lineAlign = align;
                    lineCharDots = dots;
                }
                line.append(c);
                lineDots += dots;
            }
        }

        void endLine() {
            int free = PAPER_DOTS - lineDots;
            int padDots = lineAlign == ALIGN_CENTER ? free / 2 : lineAlign == ALIGN_RIGHT ? free : 0;
            StringBuilder out = new StringBuilder();
            for (int i = 0; line.length() > 0 && i < padDots / lineCharDots; i++) out.append(' ');
            out.append(line);
            int end = out.length();
            while (end > 0 && out.charAt(end - 1) == ' ') end--;
            lines.add(out.substring(0, end));
            line.setLength(0);
            lineDots = 0;
        }

        void endPendingLine() {
            if (line.length() > 0) endLine();
        }

        void placeholder(String text) {
            endPendingLine();
            lines.add(text);
        }
    }
}
