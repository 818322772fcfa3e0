/*
 * Builds an end-of-service report for an Epson ePOS printer by adding text, font, alignment and
 * feed commands to the inherited mPrinter. createServiceReportDataFailed calls the section methods
 * in a fixed order: title, store name, print date, work period, per-cashier cash figures, the
 * cashier table, the product table grouped by category, and finally a feed and cut. Each section
 * method returns true on failure and, for an Epos2Exception, stores the error status in the
 * inherited exceptionCode; most also set exceptionStringId. The first failing section stops the
 * whole report. The column helpers pad or truncate each cell to a fixed width so that every table
 * row is 63 characters wide. Category names, the store profile and a time offset are read from
 * static fields of ProMainActivity.
 */
package project.iobird.menutiumchef.printer;

import android.content.Context;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.TicketSummary;
import app.printer.settings.EposPrinter;

import java.text.SimpleDateFormat;
import java.util.Date;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.ProductStatistic;
import project.iobird.menutiumchef.models.ServiceReport;

public class ReportPrintUtils extends EposPrinter {

    /**
     * Joins a label to its value, as in the print-date and work-period lines.
     */
    private final String DOUBLE_POINTS = " : ";
    private final String DASH_SYMBOL = "-";
    private final String EQUAL_SYMBOL = "=";
    /**
     * A bullet character, repeated by createHorizontalLine to underline each category heading in
     * the product table.
     */
    private final String CATEGORY_SEPARATOR = "\u2022";
    /**
     * The same bullet character, repeated 20 times under each cashier heading in the cash
     * statistics.
     */
    private final String CASHIER_SEPARATOR = "\u2022";

    public ReportPrintUtils(Context context, String ipAddress) {
        super(context, ipAddress);

    }


    /**
     * Repeats character size times, so ("-", 3) gives "---"; a size of zero or less gives an empty
     * string.
     */
    private String createHorizontalLine(String character, int size) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            stringBuilder.append(character);
        }
        return stringBuilder.toString();
    }

    /**
     * Ends the report with a feed line, one blank line and a feed-and-cut; exceptionStringId and
     * exceptionCode are only set for an Epos2Exception, so any other exception leaves them
     * unchanged.
     */
    private boolean printBlankLineAndCutPaperFailed() {
        try {
            mPrinter.addFeedLine(1);
            printBlankLinesFailed(1);
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            if (e instanceof Epos2Exception) {
                exceptionStringId = R.string.excep_cutting_paper;
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints one row per cashier: name, invalid ticket count, valid ticket count and valid ticket
     * income, followed by the sum of that income.
     */
    private boolean printBreakDownByCashierFailed(ServiceReport serviceReport) {

        try {

            mPrinter.addFeedLine(1);

            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(mContext.getResources().getString(R.string.report_breakdown_by_cashier));
            printBlankLinesFailed(1);
            mPrinter.addFeedUnit(1);

            //Printing : Names Header
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            // Header widths are 15 + (2+14) + (2+14) + (2+14) = 63, because printColumnTitle adds
            // two spaces before every column that is not LEFT; this matches the 63-character dash
            // line.
            printColumnTitle(R.string.report_cashier_name, 15, ColumnAlign.LEFT);
            printColumnTitle(R.string.report_invalid_tickets, 14, ColumnAlign.CENTER);
            printColumnTitle(R.string.report_valid_tickets, 14, ColumnAlign.CENTER);
            printColumnTitle(R.string.report_valid_tickets_income, 14, ColumnAlign.RIGHT);

            mPrinter.addText("\n");
            mPrinter.addFeedUnit(1);
            mPrinter.addText(createHorizontalLine(DASH_SYMBOL, 63));
            mPrinter.addText("\n");

            // Sums getValidTicketsCashAmount over all cashiers; this is the only figure in the
            // total line.
            double total = 0;

            //Printing : Data

            byte count = 1;
            // count tracks the row's position so that the last row ends with "\n" and earlier rows
            // end with addFeedUnit(1). count is a byte, so it wraps after 127 rows.
            for (TicketSummary cashierData : serviceReport.getBreakdownByCashier().values()) {

                total += cashierData.getValidTicketsCashAmount();

                // Row widths 15 + (2+14) * 3 = 63 line up with the header because withSpaceBefore
                // adds the same two spaces before each non-name column.
                printColumnValue(cashierData.getName(), 15, false, ColumnAlign.LEFT);
                printColumnValue(Integer.toString(cashierData.getInvalidTicketsCount()) , 14, true, ColumnAlign.CENTER);
                printColumnValue(Integer.toString(cashierData.getValidTicketsCount()) , 14, true, ColumnAlign.CENTER);
                printColumnValue(AppHelpers.getCurrencyFormat(cashierData.getValidTicketsCashAmount(), false), 14, true, ColumnAlign.RIGHT);

                if (count == serviceReport.getBreakdownByCashier().size()) {
                    mPrinter.addText("\n");
                } else {
                    mPrinter.addFeedUnit(1);
                }

                count++;
            }

            //Line separator
            mPrinter.addTextAlign(Printer.ALIGN_RIGHT);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            mPrinter.addText(createHorizontalLine(EQUAL_SYMBOL, 63));
            mPrinter.addText("\n");

            // The label takes 50 right-aligned characters and the amount takes 13, so the total
            // line also spans 63 characters.
            printColumnValue(mContext.getResources().getString(R.string.report_total), 50, false, ColumnAlign.RIGHT);
            printColumnValue(AppHelpers.getCurrencyFormat(total, false), 13, false, ColumnAlign.RIGHT);


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_breakdown_by_cashier;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;

    }

    /**
     * Prints the product breakdown grouped by category, then sub-total, discount, optional loyalty
     * and delivery-fee lines, and the final total.
     */
    private boolean printBreakdownByProductFailed(ServiceReport serviceReport) {

        try {

            mPrinter.addFeedLine(1);

            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(mContext.getResources().getString(R.string.report_breakdown_by_product));
            printBlankLinesFailed(1);
            mPrinter.addFeedUnit(1);

            //Printing : Names Header
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            // Header widths are 15 + 16 + 16 + 16 = 63. Data rows reach the same 63 through a
            // 2-space indent plus 15 + (2+13) + (2+13) + (2+14).
            printColumnTitle(R.string.report_product_name, 15, ColumnAlign.LEFT);
            printColumnTitle(R.string.report_invalid_products, 14, ColumnAlign.CENTER);
            printColumnTitle(R.string.report_valid_products, 14, ColumnAlign.CENTER);
            printColumnTitle(R.string.report_valid_products_income, 14, ColumnAlign.RIGHT);

            mPrinter.addText("\n");
            mPrinter.addText(createHorizontalLine(DASH_SYMBOL, 63));
            mPrinter.addText("\n");

            //Printing : Data

            double subTotal = 0;

            // Each key is a category id. If drawerCategories has no entry for it, the heading is
            // printed as "-", underlined by one bullet.
            for(String category : serviceReport.getBreakdownByProduct().keySet()){

                String categoryName = "-";
                if(ProMainActivity.drawerCategories.get(category) != null){
                    categoryName = ProMainActivity.drawerCategories.get(category).getName();
                }

                mPrinter.addText(categoryName);
                mPrinter.addFeedUnit(1);
                // The underline length follows the name, so a 7-letter category gets 7 bullets.
                mPrinter.addText(createHorizontalLine(CATEGORY_SEPARATOR, categoryName.length()));
                mPrinter.addFeedUnit(1);

                // The row position restarts for each category, so only the last product of each
                // category ends with "\n".
                byte count = 1;

                for (ProductStatistic productData : serviceReport.getBreakdownByProduct().get(category).values()) {

                    subTotal += productData.getValidProductsCashAmount();

                    mPrinter.addText(getWhiteSpaces(2));
                    printColumnValue(productData.getName(), 15, false, ColumnAlign.LEFT);
                    printColumnValue(Integer.toString(productData.getInvalidServingCount()) , 13, true, ColumnAlign.CENTER);
                    printColumnValue(Integer.toString(productData.getValidServingCount()) , 13, true, ColumnAlign.CENTER);
                    printColumnValue(AppHelpers.getCurrencyFormat(productData.getValidProductsCashAmount(), false), 14, true, ColumnAlign.RIGHT);

                    if (count == serviceReport.getBreakdownByProduct().get(category).size()) {
                        mPrinter.addText("\n");
                    } else {
                        mPrinter.addFeedUnit(1);
                    }

                    count++;
                }

            }

            //Line separator
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            mPrinter.addText(createHorizontalLine(EQUAL_SYMBOL, 63));
            mPrinter.addText("\n");

            printColumnValue(mContext.getResources().getString(R.string.report_sub_total), 50, false, ColumnAlign.RIGHT);
            printColumnValue(AppHelpers.getCurrencyFormat(subTotal, false), 13, false, ColumnAlign.RIGHT);

            mPrinter.addText("\n");

            printColumnValue(mContext.getResources().getString(R.string.report_discount), 50, false, ColumnAlign.RIGHT);
            printColumnValue(AppHelpers.getCurrencyFormat(serviceReport.getTotalOrdersDiscount(), false), 13, false, ColumnAlign.RIGHT);

            mPrinter.addText("\n");

            // The discount line is always printed, but the loyalty and delivery-fee lines only
            // appear when the amount is above zero.
            if (serviceReport.getTotalOrdersPaidWithLoyalty() > 0) {
                printColumnValue(mContext.getResources().getString(R.string.report_loyalty), 50, false, ColumnAlign.RIGHT);
                printColumnValue(AppHelpers.getCurrencyFormat(serviceReport.getTotalOrdersPaidWithLoyalty(), false), 13, false, ColumnAlign.RIGHT);
                mPrinter.addText("\n");
            }

            if (serviceReport.getTotalOrdersDeliveryFee()> 0) {
                printColumnValue(mContext.getResources().getString(R.string.report_delivery_fee), 50, false, ColumnAlign.RIGHT);
                printColumnValue(AppHelpers.getCurrencyFormat(serviceReport.getTotalOrdersDeliveryFee(), false), 13, false, ColumnAlign.RIGHT);
                mPrinter.addText("\n");
            }

            // All three adjustments enter the total whether or not their line was printed. For
            // example, a sub-total of 100, discount 10, loyalty 5 and delivery 3 gives 100 - 10 -
            // 5 + 3 = 88.
            double total = subTotal - serviceReport.getTotalOrdersDiscount() - serviceReport.getTotalOrdersPaidWithLoyalty() + serviceReport.getTotalOrdersDeliveryFee();

            printColumnValue(mContext.getResources().getString(R.string.report_total), 50, false, ColumnAlign.RIGHT);
            printColumnValue(AppHelpers.getCurrencyFormat(total, false), 13, false, ColumnAlign.RIGHT);


        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_breakdown_by_product;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * For each cashier, prints the starting cash fund, the valid-ticket cash income and their sum
     * as theoretical income.
     */
    private boolean printCashiersStatisticsFailed(ServiceReport serviceReport) {
        try {

            final double DEFAULT_DOUBLE_VALUE = 0;

            printBlankLinesFailed(1);

            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);

            StringBuilder stringBuilder = new StringBuilder();
            int cashierNumber = 1;

            double cashFundStartValue;
            double cashIncomeValue;
            double cashTheoreticalIncome;
            double totalTheoreticalIncome;

            String strStartValue = mContext.getResources().getString(R.string.report_cash_start_value);
            String strIncomeValue = mContext.getResources().getString(R.string.report_cash_income_value);
            String strTheoreticalIncome = mContext.getResources().getString(R.string.report_cash_theoretical_income);

            // Iterates over the cashiers that have a starting fund. A cashier without a breakdown
            // entry is skipped and does not use up a number, so the printed numbering stays
            // consecutive.
            for (String cashierCode : serviceReport.getStartingCashFund().keySet()) {

                if(serviceReport.getBreakdownByCashier().get(cashierCode) == null){
                    continue;
                }

                // Formats the heading from a resource string taking the running cashier number and
                // the cashier's name.
                mPrinter.addText(mContext.getResources().getString(R.string.report_cashier_number, cashierNumber, serviceReport.getBreakdownByCashier().get(cashierCode).getName()));

                mPrinter.addFeedUnit(1);
                mPrinter.addText(createHorizontalLine(CASHIER_SEPARATOR, 20));
                mPrinter.addFeedUnit(1);

                cashFundStartValue = serviceReport.getStartingCashFund().get(cashierCode);
                cashIncomeValue = 0;

                if(serviceReport.getBreakdownByCashier() != null && serviceReport.getBreakdownByCashier().get(cashierCode) != null)
                    cashIncomeValue += serviceReport.getBreakdownByCashier().get(cashierCode).getValidTicketsCashAmount();

                // the delivery fee is read but not part of the cash income
                if(serviceReport.getBreakdownByCashier() != null && serviceReport.getBreakdownByCashier().get(cashierCode) != null)
                    serviceReport.getBreakdownByCashier().get(cashierCode).getValidTicketsDeliveryFee();

                // Theoretical income is the start fund plus cash income; for example, a fund of 50
                // and income of 120 gives 170.
                cashTheoreticalIncome = DEFAULT_DOUBLE_VALUE;
                cashTheoreticalIncome += cashFundStartValue;
                cashTheoreticalIncome += cashIncomeValue;

                totalTheoreticalIncome = cashTheoreticalIncome;

                // A failure inside printTitleAndValueFailed returns at once. That helper has
                // already set exceptionStringId to the same cashier-statistics message.
                if (printTitleAndValueFailed(strStartValue, AppHelpers.getCurrencyFormat(cashFundStartValue, false))) {
                    return true;
                }

                mPrinter.addText("\n");

                if (printTitleAndValueFailed(strIncomeValue, AppHelpers.getCurrencyFormat(cashIncomeValue, false))) {
                    return true;
                }

                mPrinter.addText("\n");

                if (printTitleAndValueFailed(strTheoreticalIncome, AppHelpers.getCurrencyFormat(totalTheoreticalIncome, false))) {
                    return true;
                }

                printBlankLinesFailed(1);

                cashierNumber++;

                stringBuilder.setLength(0);
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            exceptionStringId = R.string.excep_printing_cashier_statistics;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }

            return true;
        }
        return false;
    }

    /**
     * Prints a header cell from a string resource. Non-LEFT cells get two leading spaces. A title
     * longer than the width is cut to width-1 characters plus "."; shorter titles are padded after
     * the text for LEFT and before it otherwise.
     */
    private void printColumnTitle(int titleStringId, int columnLength, ColumnAlign alignment) throws Epos2Exception {
        String columnText;

        if (!alignment.equals(ColumnAlign.LEFT)) {
            mPrinter.addText(getWhiteSpaces(2));
        }

        columnText = mContext.getResources().getString(titleStringId);

        // For example, a 20-character title in a 14-wide column becomes its first 13 characters
        // plus ".", which is 14 in total.
        if (columnText.length() > columnLength) {
            columnText = columnText.substring(0, columnLength - 1) + ".";
        } else if (alignment.equals(ColumnAlign.LEFT)) {
            columnText += getWhiteSpaces(columnLength - columnText.length());
        } else {
            columnText = getWhiteSpaces(columnLength - columnText.length()) + columnText;
        }

        mPrinter.addText(columnText);
    }

    /**
     * Same fitting as printColumnTitle but for data, with "_" marking a cut value. For example, a
     * 19-character product name in a 15 column prints 14 characters plus "_". A value exactly as
     * wide as the column is printed unchanged.
     */
    private void printColumnValue(String value, int columnLength, boolean withSpaceBefore, ColumnAlign alignment) throws Epos2Exception {

        String columnText = value;

        // This prefix is what keeps data cells aligned with header cells, which get the same two
        // spaces from printColumnTitle.
        if (withSpaceBefore) {
            mPrinter.addText(getWhiteSpaces(2));
        }

        if (columnText.length() < columnLength) {
            if (alignment.equals(ColumnAlign.LEFT)) {
                columnText += getWhiteSpaces(columnLength - columnText.length());
            } else {
                columnText = getWhiteSpaces(columnLength - columnText.length()) + columnText;
            }
        } else if (columnText.length() > columnLength) {
            columnText = columnText.substring(0, columnLength - 1) + "_";
        }

        mPrinter.addText(columnText);
    }

    /**
     * Prints the print date using FirebaseHelper.DATE_FORMAT. The date is taken from the device
     * clock when this method runs.
     */
    private boolean printCurrentDateFailed() {

        try {

            printBlankLinesFailed(1);
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);

            Date printDate = new Date();
            StringBuilder stringBuilder = new StringBuilder(mContext.getResources().getString(R.string.report_print_date));

            stringBuilder.append(DOUBLE_POINTS);
            stringBuilder.append(FirebaseHelper.DATE_FORMAT.format(printDate));

            // No newline is added, so the line is padded with spaces up to MAX_CHAR_NUMBER_FONTA
            // characters, the Font A line length.
            stringBuilder.append(getWhiteSpaces(MAX_CHAR_NUMBER_FONTA - stringBuilder.length()));

            mPrinter.addText(stringBuilder.toString());

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            exceptionStringId = R.string.excep_printing_date;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }

            return true;
        }

        return false;
    }

    /**
     * Prints the report title centred at double size with emphasis turned on, then turns emphasis
     * off again so later sections print plainly.
     */
    private boolean printReportTitleFailed(ServiceReport serviceReport) {
        try {
            mPrinter.addFeedLine(1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(2, 2);
            mPrinter.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.TRUE, Printer.COLOR_NONE);
            // The caller only reaches this method for a non-empty title, so the "unknown" fallback
            // only applies if the title changes between the two reads.
            mPrinter.addText(serviceReport.getReportTitle() != null ? serviceReport.getReportTitle() : "unknown");
            mPrinter.addText("\n");
            mPrinter.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_NONE);
            mPrinter.addFeedUnit(1);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            exceptionStringId = R.string.excep_printing_report_title;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }

        return false;
    }

    /**
     * Prints the work period as "start → closure" using the short date format from resources.
     */
    private boolean printServiceTimePeriodFailed(ServiceReport serviceReport) {

        try {

            mPrinter.addFeedUnit(1);

            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);

            String strPrintDate = mContext.getResources().getString(R.string.report_print_date);
            String strWorkPeriod = mContext.getResources().getString(R.string.report_work_period);
            // Pads the work-period label to the length of the print-date label so that both " : "
            // separators line up. A 10-character and a 6-character label get 4 spaces.
            strWorkPeriod = strWorkPeriod + getWhiteSpaces(strPrintDate.length() - strWorkPeriod.length());

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(mContext.getResources().getString(R.string.date_format_short));
            Date serviceDate = new Date();

            // Each timestamp is cast to long and ProMainActivity.lastUpdateTime is added before
            // formatting. The same Date object is reused for the closure date after the start has
            // been appended.
            serviceDate.setTime(((long)serviceReport.getStartDate()) + ProMainActivity.lastUpdateTime);

            StringBuilder stringBuilder = new StringBuilder(strWorkPeriod);
            stringBuilder.append(DOUBLE_POINTS);
            stringBuilder.append(simpleDateFormat.format(serviceDate));
            stringBuilder.append(" \u2192 ");

            serviceDate.setTime(((long)serviceReport.getClosureDate()) + ProMainActivity.lastUpdateTime);
            stringBuilder.append(simpleDateFormat.format(serviceDate));

            mPrinter.addText(stringBuilder.toString());

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            // A failure here reports the same date message as printCurrentDateFailed.
            exceptionStringId = R.string.excep_printing_date;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }

            return true;
        }

        return false;
    }

    /**
     * Prints the store name at double size, left-aligned. The caller only calls this method when
     * storeProfile and its name are non-null.
     */
    private boolean printStoreNameFailed() {

        try {

            mPrinter.addFeedLine(1);
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(ProMainActivity.storeProfile.getName() != null ? ProMainActivity.storeProfile.getName() : "unknown");
            mPrinter.addText("\n");

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            exceptionStringId = R.string.excep_printing_store_name;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }

            return true;
        }

        return false;
    }

    /**
     * Prints a title on the left and a value pushed to the right edge of a Font A line. For
     * example, a 10-character title and a 6-character value are separated by MAX_CHAR_NUMBER_FONTA
     * - 16 spaces.
     */
    private boolean printTitleAndValueFailed(String strTitle, String strValue) {
        int charCount = MAX_CHAR_NUMBER_FONTA; // characters per printed line

        try {
            mPrinter.addText(strTitle);

            if (strValue != null) {
                mPrinter.addText(getWhiteSpaces(charCount - strTitle.length() - strValue.length()));
                mPrinter.addText(strValue);
            } else {
                mPrinter.addText(getWhiteSpaces(charCount - strTitle.length() - 3));
                mPrinter.addText(" - ");
            }

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            exceptionStringId = R.string.excep_printing_cashier_statistics;

            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }

            return true;
        }

        return false;
    }

    /**
     * Entry point. It returns false only when every section has been added to mPrinter. If
     * mPrinter is null it returns true without setting exceptionStringId or exceptionCode.
     */
    public boolean createServiceReportDataFailed(ServiceReport report) {

        try{
            if (mPrinter == null) {
                return true;
            }

            // The title and store name sections are optional and are skipped silently when their
            // data is empty or absent. All later sections always run, in this order, until one
            // fails.
            if (!TextUtils.isEmpty(report.getReportTitle())) {
                if (printReportTitleFailed(report)) {
                    return true;
                }
            }

            if ((ProMainActivity.storeProfile != null) && (ProMainActivity.storeProfile.getName() != null)) {
                if (printStoreNameFailed()) {
                    return true;
                }
            }

            if (printCurrentDateFailed()) {
                return true;
            }

            if (printServiceTimePeriodFailed(report)) {
                return true;
            }

            if (printCashiersStatisticsFailed(report)) {
                return true;
            }

            if (printBreakDownByCashierFailed(report)) {
                return true;
            }

            if (printBreakdownByProductFailed(report)) {
                return true;
            }

            if (printBlankLineAndCutPaperFailed()) {
                return true;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
        return false;
    }
    /**
     * The column helpers only test for LEFT. CENTER and RIGHT therefore produce the same text,
     * padded on the left, and also get the same two-space prefix.
     */
    public enum ColumnAlign {

        LEFT,
        CENTER,
        RIGHT
    }

}
