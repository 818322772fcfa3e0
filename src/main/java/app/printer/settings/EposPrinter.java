/*
 * Drives one network receipt printer through the ePOS2 Printer class, addressed as "TCP:" followed
 * by the address given to the constructor. A caller first builds the device with
 * initializeObjectFailed, then opens a connection and transaction with connectPrinter, queues
 * commands such as blank lines or drawer pulses, hands the queue to the printer with printData,
 * and ends with disconnectPrinter, which also releases the device. Failures are not thrown: each
 * is sent to Crashlytics and kept in exceptionStringId and exceptionCode, which
 * displayPrinterErrorMessage turns into a popup, or, for a bad printer status, into warning or
 * error text built from PrinterStatusInfo. The other methods are helpers for receipt layout and
 * for naming numeric codes.
 */
package app.printer.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;

import project.iobird.menutiumchef.R;

public class EposPrinter {
    /**
     * Needs to be an Activity whenever displayPrinterErrorMessage is reached from printData,
     * because it is cast there.
     */
    public Context mContext;
    /**
     * Null until initializeObjectFailed succeeds and again after finalizeObject; connectPrinter,
     * printData and disconnectPrinter return early while it is null.
     */
    public Printer mPrinter;
    /**
     * String resource id of the last failure message, read by displayPrinterErrorMessage when no
     * status is given; connectPrinter sets it to -1 when only beginTransaction failed, and later
     * failures overwrite it.
     */
    public int exceptionStringId;
    /**
     * Error status of the last Epos2Exception; a failure of any other exception type leaves it
     * unchanged, so it can still hold an earlier failure's code.
     */
    public int exceptionCode;
    /**
     * The constructor appends the address once, so each instance holds a single target string
     * passed to connect.
     */
    public String connectTarget = "TCP:";
    /**
     * Bounds used by scaleBitmap for the longer side of a logo.
     */
    public final int MAX_LOGO_WIDTH = 200;
    public final int MAX_LOGO_HEIGHT = 200;
    public final int MAX_CHAR_NUMBER_FONTA = 48;
    public final int MAX_CHAR_NUMBER_FONTB = 64;
    public final int MAX_CHAR_NUMBER_FONTB_BOLD = 32;
    public final int MAX_PRODUCT_NAME_LENGTH = 34;
    public final char WHITE_SPACE_CHAR = ' ';
    public final String SKIP_LINE = "\n";
    public final int QR_CODE_SIZE = 8;

    /**
     * Only stores the context and target; no printer object exists until initializeObjectFailed is
     * called.
     */
    public EposPrinter(Context context, String ipAddress) {
        this.mContext = context;
        this.connectTarget += ipAddress;
    }

    /**
     * Initialize Object
     *
     * @param listener   - the listener for the Object
     * @param printModel - printer model passed to the Printer
     * @return true if initialization failed
     */
    public boolean initializeObjectFailed(ReceiveListener listener, int printModel) {
        try {
            // If construction throws, mPrinter keeps whatever value it had before this call.
            mPrinter = new Printer(printModel,
                    Printer.MODEL_ANK,
                    mContext);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_initialize_printer;
            // Only an Epos2Exception carries an error status; other exceptions leave exceptionCode
            // as it was.
            if (e instanceof Epos2Exception) {
                Epos2Exception ex = (Epos2Exception) e;
                exceptionCode = ex.getErrorStatus();
            }
            // The result is inverted: true means the printer could not be built.
            return true;
        }
        // The listener is attached only to a successfully built printer, so it receives results
        // for data sent later by printData.
        mPrinter.setReceiveEventListener(listener);
        return false;
    }

    /**
     * Finalize the Object
     */
    public void finalizeObject() {
        if (mPrinter == null) return;

        // Drops any commands still queued, so a later printer object never inherits them.
        mPrinter.clearCommandBuffer();

        // Detached before the reference is cleared so no further results reach the caller's
        // listener.
        mPrinter.setReceiveEventListener(null);

        // After this, connectPrinter and printData return false until initializeObjectFailed is
        // called again.
        mPrinter = null;
    }

    /**
     * Connects to the printer and begins a transaction.
     * If the transaction cannot be started the printer is disconnected again.
     *
     * @return false if connecting, or disconnecting after a failed transaction start, failed
     */
    public boolean connectPrinter() {
        // Requires initializeObjectFailed to have succeeded first.
        if (mPrinter == null) return false;
        try {
            mPrinter.connect(connectTarget, Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_connecting_printer;
            if (e instanceof Epos2Exception) {
                Epos2Exception ex = (Epos2Exception) e;
                exceptionCode = ex.getErrorStatus();
            }
            return false;
        }
        // Set only after beginTransaction returns, so it tells the step below whether a
        // transaction is open.
        boolean isBeginTransaction = false;
        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // No message resource is set for this case; -1 marks that the connection worked but
            // the transaction did not start.
            exceptionStringId = -1;
            if (e instanceof Epos2Exception) {
                Epos2Exception ex = (Epos2Exception) e;
                exceptionCode = ex.getErrorStatus();
            }
        }
        // A connection without a transaction is closed again; if that disconnect succeeds, the
        // method still reaches true, as its contract states, with exceptionStringId left at -1.
        if (!isBeginTransaction) {
            try {
                mPrinter.disconnect();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                exceptionStringId = R.string.excep_disconnect_after_sending_data;
                if (e instanceof Epos2Exception) {
                    Epos2Exception ex = (Epos2Exception) e;
                    exceptionCode = ex.getErrorStatus();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the transaction, disconnects and releases the printer.
     * Errors are recorded, not thrown.
     */
    public void disconnectPrinter() {
        // Nothing to release when the printer was never built or was already finalized.
        if (mPrinter == null) return;

        // A failed endTransaction is recorded but does not stop the disconnect below.
        try {
            mPrinter.endTransaction();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e instanceof Epos2Exception) {
                Epos2Exception ex = (Epos2Exception) e;
                exceptionCode = ex.getErrorStatus();
            }
        }
        // Attempted whether or not the transaction ended; exceptionStringId is not touched here,
        // only exceptionCode.
        try {
            mPrinter.disconnect();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e instanceof Epos2Exception) {
                Epos2Exception ex = (Epos2Exception) e;
                exceptionCode = ex.getErrorStatus();
            }
        }
        // Always runs, so the queue is cleared and mPrinter becomes null even when both steps
        // above failed.
        finalizeObject();
    }

    /**
     * Responsible for opening the cash drawer
     */
    public void openCashDrawer() {
        try {
            // Pulses are queued for both drawer connector types, so nothing reaches the drawer
            // until printData sends the queue.
            mPrinter.addPulse(Printer.DRAWER_2PIN, Printer.PULSE_100);
            mPrinter.addPulse(Printer.DRAWER_5PIN, Printer.PULSE_100);
        } catch (Exception e) {

        }
    }

    /**
     * @return true if the data was sent
     */
    public boolean printData() {
        if (mPrinter == null) return false;
        // The status is read before sending so that a disconnected or offline printer is reported
        // instead of attempting the send.
        PrinterStatusInfo status = mPrinter.getStatus();

        if (!isPrintable(status)) {
            // A status that fails isPrintable is shown here with its own error code, not
            // exceptionCode. With no status at all, only exceptionStringId is set, and the caller
            // shows it on the false result. The printer is only disconnected; mPrinter stays set,
            // so disconnectPrinter can still release it.
            if (status == null) exceptionStringId = R.string.excep_sending_data_to_print;
            else displayPrinterErrorMessage(((Activity)mContext), status.getErrorStatus(), status);
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // A failed disconnect replaces the message id set just above with a disconnect
                // message.
                exceptionStringId = R.string.excep_disconnect;
                if (ex instanceof Epos2Exception) {
                    exceptionCode = ((Epos2Exception)ex).getErrorStatus();
                }
            }
            return false;
        }

        try {
            // True only means the queue was handed to the printer; the print result arrives later
            // at the ReceiveListener set in initializeObjectFailed.
            mPrinter.sendData(Printer.PARAM_DEFAULT);
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_sending_data_to_print;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception)e).getErrorStatus();
            }
            // After a failed send the connection is closed; if that also fails, its message id and
            // error status replace those of the send failure.
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                exceptionStringId = R.string.excep_disconnect_after_sending_data;
                if (ex instanceof Epos2Exception) {
                    exceptionCode = ((Epos2Exception)ex).getErrorStatus();
                }
            }
            return false;
        }
    }

    /**
     * @param numberOfLines - number of lines to print
     * @return true if printing failed
     */
    public boolean printBlankLinesFailed(int numberOfLines) {
        try {
            // Feeds one unit before the blank lines are added.
            mPrinter.addFeedUnit(1);

            // Font and size are reset to font A at 1x1 so each newline has normal height; these
            // settings stay in effect for text queued afterwards.
            mPrinter.addTextFont(Printer.FONT_A);

            mPrinter.addTextSize(1, 1);

            // Zero or a negative count queues no newlines, but the feed and font commands above
            // are still queued.
            for (int i = 0; i < numberOfLines; i++) {
                mPrinter.addText(SKIP_LINE);
            }
            return false;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            // Returns true on failure; only exceptionCode is updated, exceptionStringId keeps its
            // earlier value.
            return true;
        }
    }

    /**
     * @param numberOfWhiteSpaces - number of white spaces to return
     * @return String containing numberOfWhiteSpaces number
     * of white spaces
     */
    public String getWhiteSpaces(int numberOfWhiteSpaces) {
        // Zero or a negative count yields an empty string; for example 3 yields three spaces.
        if (numberOfWhiteSpaces > 0) {
            StringBuilder spacesBuilder = new StringBuilder();
            for (int i = 1; i <= numberOfWhiteSpaces; i++) {
                spacesBuilder.append(WHITE_SPACE_CHAR);
            }
            return spacesBuilder.toString();
        }
        return "";
    }

    /**
     * @param bitmap - the bitmap to scale
     * @return the bitmap scaled so that its longer side is the maximum logo size
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        int scaledWidth;
        int scaledHeight;
        // The longer side is set to 200 and the other side keeps the aspect ratio with integer
        // division, so 400x100 becomes 200x50 and 300x100 becomes 200x66.
        if (bmpWidth > bmpHeight) {
            scaledWidth = MAX_LOGO_WIDTH;
            scaledHeight = bmpHeight * MAX_LOGO_WIDTH / bmpWidth;
        }
        else if (bmpHeight > bmpWidth) {
            scaledWidth = bmpWidth * MAX_LOGO_HEIGHT / bmpHeight;
            scaledHeight = MAX_LOGO_HEIGHT;
        } else {
            // A square image becomes 200x200; smaller images are enlarged the same way, so 50x25
            // becomes 200x100.
            scaledWidth = MAX_LOGO_WIDTH;
            scaledHeight = MAX_LOGO_HEIGHT;
        }
        // The final true asks for filtering while resampling, which smooths the scaled logo.
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * Converts a print result code to its name.
     *
     * @param code - result code
     * @return name of the code
     */
    public static String getCodeText(int code) {
        String codeText = null;

        // Any code not listed, such as 34, returns null, which string concatenation in
        // displayPrinterErrorMessage shows as "null".
        switch (code) {
            case 0:
                codeText = "PRINT_SUCCESS";
                break;
            case 1:
                codeText = "ERR_TIMEOUT";
                break;
            case 2:
                codeText = "ERR_NOT_FOUND";
                break;
            case 3:
                codeText = "ERR_AUTORECOVER";
                break;
            case 4:
                codeText = "ERR_COVER_OPEN";
                break;
            case 5:
                codeText = "ERR_CUTTER";
                break;
            case 6:
                codeText = "ERR_MECHANICAL";
                break;
            case 7:
                codeText = "ERR_EMPTY";
                break;
            case 8:
                codeText = "ERR_UNRECOVERABLE";
                break;
            case 9:
                codeText = "ERR_SYSTEM";
                break;
            case 10:
                codeText = "ERR_PORT";
                break;
            case 11:
                codeText = "ERR_INVALID_WINDOW";
                break;
            case 12:
                codeText = "ERR_JOB_NOT_FOUND";
                break;
            case 13:
                codeText = "PRINTING";
                break;
            case 14:
                codeText = "ERR_SPOOLER";
                break;
            case 15:
                codeText = "ERR_BATTERY_LOW";
                break;
            case 16:
                codeText = "ERR_TOO_MANY_REQUESTS";
                break;
            case 17:
                codeText = "ERR_REQUEST_ENTITY_TOO_LARGE";
                break;
            case 18:
                codeText = "CANCELED";
                break;
            case 19:
                codeText = "ERR_NO_MICR_DATA";
                break;
            case 20:
                codeText = "ERR_ILLEGAL_LENGTH";
                break;
            case 21:
                codeText = "ERR_NO_MAGNETIC_DATA";
                break;
            case 22:
                codeText = "ERR_RECOGNITION";
                break;
            case 23:
                codeText = "ERR_READ";
                break;
            case 24:
                codeText = "ERR_NOISE_DETECTED";
                break;
            case 25:
                codeText = "ERR_PAPER_JAM";
                break;
            case 26:
                codeText = "ERR_PAPER_PULLED_OUT";
                break;
            case 27:
                codeText = "ERR_CANCEL_FAILED";
                break;
            case 28:
                codeText = "ERR_PAPER_TYPE";
                break;
            case 29:
                codeText = "ERR_WAIT_INSERTION";
                break;
            case 30:
                codeText = "ERR_ILLEGAL";
                break;
            case 31:
                codeText = "ERR_INSERTED";
                break;
            case 32:
                codeText = "ERR_WAIT_REMOVAL";
                break;
            case 33:
                codeText = "ERR_DEVICE_BUSY";
                break;
            case 255:
                codeText = "ERR_FAILURE";
                break;
        }
        return codeText;
    }

    /**
     * Picks one of three popups: with no status it uses the stored exception message and exception
     * code name; with one of the paper or battery values tested it shows a warning; otherwise an
     * error. Both status branches show errorStatus named through getCodeText.
     */
    public void displayPrinterErrorMessage(final Activity activity, int errorStatus,
                                           PrinterStatusInfo printerStatusInfo) {
        final String buttonText;
        final String titleText;
        final String messageText;
        if (printerStatusInfo == null) {
            titleText = activity.getResources().getString(R.string.excep_title);
            messageText = activity.getResources().getString(exceptionStringId);
            buttonText = activity.getResources().getString(R.string.error_code) + " " + getEposExceptionText(exceptionCode);
        }
        else if (printerStatusInfo.getPaper() == 1 || printerStatusInfo.getPaper() == 6 || printerStatusInfo.getPaper() == 2 || printerStatusInfo.getBatteryLevel() == 1) {
            titleText = activity.getResources().getString(R.string.handlingmsg_warn_title);
            messageText = makeWarningMsg(activity, printerStatusInfo);
            buttonText = activity.getResources().getString(R.string.error_code) + " " + getCodeText(errorStatus);
        } else {
            titleText = activity.getResources().getString(R.string.handlingmsg_error_title);
            messageText = makeErrorMessage(activity, printerStatusInfo);
            buttonText = activity.getResources().getString(R.string.error_code) + " " + getCodeText(errorStatus);
        }
        // Strings are built first and the popup is posted to the UI thread, so this method can be
        // called from a thread other than the UI thread.
        activity.runOnUiThread(() -> AppHelpers.createWarningPopup(activity, titleText, messageText, buttonText));
    }

    public String makeWarningMsg(Context context, PrinterStatusInfo printerStatusInfo){
        // Messages are appended in order with no separator; it returns an empty string if no value
        // matches.
        String message = "";

        if (printerStatusInfo.getPaper() == 1  ||
                printerStatusInfo.getPaper() == 6 ||
                printerStatusInfo.getPaper() == 2) {
            message += context.getString(R.string.handlingmsg_warn_receipt_near_end);
        }

        if(printerStatusInfo.getBatteryLevel() == 1){
            message += context.getString(R.string.handlingmsg_warn_battery_near_end);
        }
        return message;
    }

    public String makeErrorMessage(Context context, PrinterStatusInfo printerStatusInfo) {
        // Each matching condition appends its message with no separator, so several problems can
        // appear together; it returns an empty string if none match.
        String message = "";

        if (printerStatusInfo.getOnline() == Printer.FALSE) {
            message += context.getString(R.string.handlingmsg_err_offline);
        }
        if (printerStatusInfo.getConnection() == Printer.FALSE) {
            message += context.getString(R.string.handlingmsg_err_no_response);
        }
        if (printerStatusInfo.getCoverOpen() == 1 || printerStatusInfo.getCoverOpen() == 4) {
            message += context.getString(R.string.handlingmsg_err_cover_open);
        }
        if (printerStatusInfo.getPaper() == 2) {
            message += context.getString(R.string.handlingmsg_err_receipt_end);
        }
        if (printerStatusInfo.getPaperFeed() == 1 || printerStatusInfo.getPanelSwitch() == 1) {
            message += context.getString(R.string.handlingmsg_err_paper_feed);
        }
        // Both of these error values produce the same two messages.
        if (printerStatusInfo.getErrorStatus() == 1 || printerStatusInfo.getErrorStatus() == 2) {
            message += context.getString(R.string.handlingmsg_err_autocutter);
            message += context.getString(R.string.handlingmsg_err_need_recover);
        }
        if (printerStatusInfo.getErrorStatus() == 3) {
            message += context.getString(R.string.handlingmsg_err_unrecover);
        }

        // The auto-recover value is checked only when the error status is 4; an unmatched value
        // adds nothing.
        if (printerStatusInfo.getErrorStatus() == 4) {
            if (printerStatusInfo.getAutoRecoverError() == 0) {
                message += context.getString(R.string.handlingmsg_err_overheat);
                message += context.getString(R.string.handlingmsg_err_head);
            }
            if (printerStatusInfo.getAutoRecoverError() == 1) {
                message += context.getString(R.string.handlingmsg_err_overheat);
                message += context.getString(R.string.handlingmsg_err_motor);
            }
            if (printerStatusInfo.getAutoRecoverError() == 2) {
                message += context.getString(R.string.handlingmsg_err_overheat);
                message += context.getString(R.string.handlingmsg_err_battery);
            }
            if (printerStatusInfo.getAutoRecoverError() == 3) {
                message += context.getString(R.string.handlingmsg_err_wrong_paper);
            }
        }
        // Either battery value adds the same message.
        if (printerStatusInfo.getBatteryLevel() == 0 || printerStatusInfo.getBatteryLevel() == 11) {
            message += context.getString(R.string.handlingmsg_err_battery_real_end);
        }

        return message;
    }

    /**
     * Converts an Epos2Exception status to its name.
     *
     * @param code - exception code
     * @return name of the code
     */
    public static String getEposExceptionText(int code) {
        String codeText = null;

        // Codes not listed return null, shown as "null" in the popup text.
        switch (code) {
            case Epos2Exception.ERR_PARAM:
                codeText = "ERR_PARAM";
                break;
            case Epos2Exception.ERR_CONNECT:
                codeText = "ERR_CONNECT";
                break;
            case Epos2Exception.ERR_TIMEOUT:
                codeText = "ERR_TIMEOUT";
                break;
            case Epos2Exception.ERR_MEMORY:
                codeText = "ERR_MEMORY";
                break;
            case Epos2Exception.ERR_ILLEGAL:
                codeText = "ERR_ILLEGAL";
                break;
            case Epos2Exception.ERR_PROCESSING:
                codeText = "ERR_PROCESSING";
                break;
            case Epos2Exception.ERR_NOT_FOUND:
                codeText = "ERR_NOT_FOUND";
                break;
            case Epos2Exception.ERR_IN_USE:
                codeText = "ERR_IN_USE";
                break;
            case Epos2Exception.ERR_TYPE_INVALID:
                codeText = "ERR_TYPE_INVALID";
                break;
            case Epos2Exception.ERR_DISCONNECT:
                codeText = "ERR_DISCONNECT";
                break;
            case Epos2Exception.ERR_ALREADY_OPENED:
                codeText = "ERR_ALREADY_OPENED";
                break;
            case Epos2Exception.ERR_ALREADY_USED:
                codeText = "ERR_ALREADY_USED";
                break;
            case Epos2Exception.ERR_BOX_COUNT_OVER:
                codeText = "ERR_BOX_COUNT_OVER";
                break;
            case Epos2Exception.ERR_BOX_CLIENT_OVER:
                codeText = "ERR_BOX_CLIENT_OVER";
                break;
            case Epos2Exception.ERR_UNSUPPORTED:
                codeText = "ERR_UNSUPPORTED";
                break;
            case Epos2Exception.ERR_FAILURE:
                codeText = "ERR_FAILURE";
                break;
        }
        return codeText;
    }

    /**
     * Checks all the necessary statuses
     * for the printer to be viable
     *
     * @param printerStatusInfo - object with all printer info
     * @return true if printer is viable to used
     */
    public boolean isPrintable(PrinterStatusInfo printerStatusInfo) {
        // A missing status counts as not printable, which printData reports through
        // exceptionStringId.
        if (printerStatusInfo == null) {
            return false;
        }

        // Only connection and online state block printing; paper, cover and battery states do not
        // make this return false.
        if (printerStatusInfo.getConnection() == Printer.FALSE || printerStatusInfo.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }
}
