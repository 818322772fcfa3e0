/*
 * Builds the Epson ePOS command buffer for an order ticket and for a printer test slip.
 * createReceiptData is the entry point: it checks the printer and the order, then calls the
 * section helpers in a fixed top-to-bottom order (logo, store name, phone, dates, duplicate
 * marker, ticket and table numbers, product lines, totals, staff names, order type, page link, QR
 * code, then footer or cut). When a printer call throws, most helpers record the exception, store
 * a message resource id and the Epson status in the shared exceptionStringId and exceptionCode
 * fields, and return true; the entry point then stops and returns false. Store data, the logo
 * bitmap, the current cashier and a time offset are read from static fields of ProMainActivity.
 */
package app.printer.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;
import app.auth.FirebaseHelper;
import app.cart.model.OrderTicket;

import java.util.Calendar;
import java.util.Date;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.Element;
import project.iobird.menutiumchef.models.Extra;
import project.iobird.menutiumchef.models.Ingredient;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Option;
import project.iobird.menutiumchef.models.Order;

/**
 * Relies on the base class for mPrinter, mContext, the two error fields, the layout limits and
 * helpers such as getWhiteSpaces. Each section here only appends commands to mPrinter and nothing
 * in this class transmits them, so a true result from createReceiptData means the ticket was laid
 * out, not that it was printed.
 */
public class ReceiptPrinter extends EposPrinter {

    /**
     * Widest extra text, in characters, before it is cut with an ellipsis; it is recomputed for
     * each product from the extras title length and only read inside that loop.
     */
    private int maxExtraLength;
    /**
     * Widest ingredient name before it is cut with an ellipsis; it is recomputed per product from
     * the ingredients title length, the same way as the extras limit.
     */
    private int maxIngredientLength;

    /**
     * Single bullet that starts a variant line; it takes one column, which the continuation indent
     * of multi-element options adds back as the +1.
     */
    private final String VARIANT_SEPARATOR = "\u2022";
    /**
     * Double bullet before the extras and ingredient titles; its two columns are why those limits
     * and indents add 2 instead of 1.
     */
    private final String EXTRA_SEPARATOR = "\u2022\u2022";
    /**
     * Renders one variant as the name, a spaced colon and the value, e.g. Size : Large.
     */
    private final String VARIANT_PLACEHOLDER = "%s : %s";
    /**
     * Column budget for the text after the bullet of a variant, extra or ingredient line; longer
     * text is cut to this many characters plus an ellipsis.
     */
    private final int MAX_VARIANT_LENGTH = 40;
    /**
     * Per-element limit for multi-element options, set to MAX_VARIANT_LENGTH minus the option
     * prefix length plus 1 just before the elements are printed.
     */
    private int maxElementLength;

    public ReceiptPrinter(Context context, String ipAddress) {
        super(context, ipAddress);
    }

    /**
     * Splits a product name into at most two printable lines. A name within
     * MAX_PRODUCT_NAME_LENGTH comes back whole, with element 1 left null. A longer name is split
     * near column 33: exactly at 33 when character 33 is a space, otherwise after the last space
     * inside the first 33 characters, or hard at 33 when there is no space. A second part longer
     * than MAX_PRODUCT_NAME_LENGTH is itself cut to 33 characters plus an ellipsis, so the name
     * never takes more than two lines.
     */
    private String[] checkProductNameLength(String productName) {
        String[] productNameParts = new String[2];
        if (productName.length() > MAX_PRODUCT_NAME_LENGTH) {

            // The first 33 characters; the length of the second copy is derived from this part, so
            // together the two copies cover the whole name.
            String namePart1 = String.copyValueOf(productName.toCharArray(),
                    0, 33);
            String namePart2 = String.copyValueOf(productName.toCharArray(),
                    33, productName.length() - namePart1.length());
            productNameParts[0] = namePart1;

            // A space right after the cut means the break already falls between words; the second
            // part then begins with that space.
            if (productName.charAt(33) ==  ' ') {
                if (namePart2.length() > MAX_PRODUCT_NAME_LENGTH) {
                    setTruncatedSecondPart(productNameParts, namePart2);
                } else {
                    productNameParts[1] = namePart2;
                }

            } else {
                // Reversing the first part turns the last space into the first match, which gives
                // its distance from the end: a space at index 30 is found at offset 2.
                int lastSpaceOffset = reverse(namePart1).indexOf(' ');
                if (lastSpaceOffset == -1) {
                    // cut name
                    if (namePart2.length() > MAX_PRODUCT_NAME_LENGTH) {
                        setTruncatedSecondPart(productNameParts, namePart2);
                    } else {
                        productNameParts[1] = namePart2;
                    }
                } else {
                    // split name
                    char[] productNameCharArray = productName.toCharArray();
                    // With offset 2 the first part becomes the 31 characters at indexes 0 to 30,
                    // ending in the space, and the second part starts at index 31; for a
                    // 40-character name that leaves 9 characters for the second line.
                    namePart1 = String.copyValueOf(productNameCharArray,
                            0, 33 - lastSpaceOffset);
                    namePart2 = String.copyValueOf(productName.toCharArray(),
                            33 - lastSpaceOffset, productName.length() - namePart1.length());
                    if (namePart2.length() > MAX_PRODUCT_NAME_LENGTH) {
                        setTruncatedSecondPart(productNameParts, namePart2);
                    } else {
                        productNameParts[1] = namePart2;
                    }
                    productNameParts[0] = namePart1;
                }
            }
        } else {
            productNameParts[0] = productName;
        }
        return productNameParts;
    }

    /**
     * Keeps the first 33 characters of the overflow and marks the cut with a horizontal ellipsis;
     * callers reach it only when the part is longer than MAX_PRODUCT_NAME_LENGTH.
     */
    private void setTruncatedSecondPart(String[] productNameParts, String namePart2) {
        productNameParts[1] = String.copyValueOf(namePart2.toCharArray(),
                0, 33) + "\u2026";
    }

    /**
     * Ends a ticket when the footer is turned off: a gap, a star rule, another gap and a
     * feed-then-cut, so the paper is still cut.
     */
    private boolean printBlankLineAndCutPaperFailed() {
        try {
            mPrinter.addFeedLine(1);
            mPrinter.addText("******************************"); // 30 *'s to match the rest of the ticket
            mPrinter.addFeedLine(1);
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_cutting_paper;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints the creation and print times as two lines whose colons line up. The creation time is
     * the order's stored timestamp shifted by ProMainActivity.lastUpdateTime milliseconds; the
     * print time is the device clock at layout time.
     */
    private boolean printDateTimeFailed(Order orderToPrint, PrintOptions printOptions) {
        try {
            // When a header block is enabled above (the logo with a bitmap held in
            // ProMainActivity, the store name or the phone), a small unit feed is enough; with no
            // header the ticket starts with a full blank line instead.
            if ((printOptions.isPrintLogoEnabled() && ProMainActivity.storeLogoBitmap != null) || printOptions.isPrintStoreNameEnabled() || printOptions.isPrintStorePhoneEnabled()) {
                mPrinter.addFeedUnit(1);
            } else {
                mPrinter.addFeedLine(1);
            }
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);

            Date orderCreatedAt = new Date();
            orderCreatedAt.setTime(orderToPrint.getCreatedAt().getTime() + ProMainActivity.lastUpdateTime);
            String dateTimeCreatedAt = mContext.getResources().getString(R.string.created_at);
            String dateTimePrintedAt = mContext.getResources().getString(R.string.printed_at);
            // The shorter label is padded by this difference so both colons fall in the same
            // column: with labels of 8 and 10 characters the difference is -2 and the first line
            // gets 2 extra spaces, while a positive difference pads the second line.
            int stringLengthDiff = dateTimeCreatedAt.length() - dateTimePrintedAt.length();

            mPrinter.addFeedUnit(1);
            mPrinter.addText(getWhiteSpaces(4));
            mPrinter.addText(dateTimeCreatedAt);
            if (stringLengthDiff < 0) {
                mPrinter.addText(getWhiteSpaces(stringLengthDiff * -1) + " : ");
            } else {
                mPrinter.addText(" : ");
            }

            mPrinter.addText(FirebaseHelper.DATE_FORMAT.format(orderCreatedAt));

            Date currentDate = Calendar.getInstance().getTime();
            mPrinter.addFeedUnit(1);
            mPrinter.addText(getWhiteSpaces(4));
            mPrinter.addText(dateTimePrintedAt);
            if (stringLengthDiff > 0) {
                mPrinter.addText(getWhiteSpaces(stringLengthDiff) + " : ");
            } else {
                mPrinter.addText(" : ");
            }
            mPrinter.addText(FirebaseHelper.DATE_FORMAT.format(currentDate));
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
     * Marks a reprinted ticket with DUPLICATA in centred double-size font B; createReceiptData
     * calls it only when the matching ticket value for the current layout is above 1.
     */
    private boolean printDuplicataFailed() {
        try {
            mPrinter.addFeedLine(1);
            printBlankLinesFailed(1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText("DUPLICATA");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_duplicata;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints the store's page link in small centred font B, below the staff or order-type line.
     */
    private boolean printFacebookPageUrlFailed(String facebookPageUrl) {
        try {
            mPrinter.addFeedUnit(1);

            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addText(facebookPageUrl);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_facebook;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the ticket. When the QR option is on, the QR section has already drawn the star rule,
     * so only spacing is added here; otherwise this method draws its own rule. A custom footer is
     * printed line by line with a unit feed after each line, an empty or null footer falls back to
     * two default greeting strings, and the ticket is then fed and cut.
     */
    private boolean printFooterFailed(String customFooter, boolean isQRCodePrinted) {
        try {
            if (isQRCodePrinted) {
                mPrinter.addFeedUnit(1);

                mPrinter.addTextFont(Printer.FONT_B);
                mPrinter.addTextSize(1, 1);
                mPrinter.addText("\n");
                mPrinter.addFeedUnit(1);

                mPrinter.addTextAlign(Printer.ALIGN_CENTER);
                mPrinter.addTextFont(Printer.FONT_A);
                mPrinter.addTextSize(1, 1);
            } else {
                mPrinter.addFeedLine(1);

                mPrinter.addTextAlign(Printer.ALIGN_CENTER);
                mPrinter.addTextFont(Printer.FONT_A);
                mPrinter.addTextSize(1, 1);
                mPrinter.addText("******************************");
                mPrinter.addText("\n");
            }

            if (!TextUtils.isEmpty(customFooter)) {
                // Splitting on newlines lets each footer line be followed by its own feed unit
                // instead of a raw line break.
                String[] footerTemplate = customFooter.split("\n");
                for (String templateLine : footerTemplate) {
                    mPrinter.addText(templateLine.replaceAll("\n", ""));
                    mPrinter.addFeedUnit(1);
                }
            } else {
                mPrinter.addText(mContext.getResources().getString(R.string.print_thanks_for_visit));
                mPrinter.addFeedUnit(1);
                mPrinter.addText(mContext.getResources().getString(R.string.print_see_you_soon));
            }

            mPrinter.addFeedLine(1);
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_footer;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the takeaway label; when the cashier name was just printed it joins that line after a
     * dash, otherwise it starts after a unit feed.
     */
    private boolean printOrderToTakeAwayFailed(boolean isStaffNamePrinted) {
        try {
            if (!isStaffNamePrinted) {
                mPrinter.addFeedUnit(1);
            } else {
                mPrinter.addText(" - ");
            }
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addText(mContext.getResources().getString(R.string.order_to_takeaway));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_order_type;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Lays out one block per meal: the quantity column, the name, a right-aligned price, a
     * possible second name line, then the variant, extras and ingredient lines; a dashed rule
     * follows when totals are enabled. An exception anywhere in the loop abandons the rest of the
     * list and reports the products-list message.
     */
    private boolean printProductsListFailed(Order orderToPrint, PrintOptions printOptions) {
        // The meal list is derived from the order; it is built here when missing so the loop below
        // has something to iterate.
        if (orderToPrint.getMyMealsList() == null) {
            orderToPrint.generateMealsList();
        }
        try {
            mPrinter.addFeedLine(1);
            printBlankLinesFailed(1);
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);
            for (Meal orderProduct : orderToPrint.getMyMealsList()) {

                mPrinter.addFeedUnit(1);
                mPrinter.addTextAlign(Printer.ALIGN_LEFT);
                mPrinter.addTextFont(Printer.FONT_A);
                mPrinter.addTextSize(1, 1);
                mPrinter.addFeedUnit(1);

                int productQuantity = orderProduct.getQuantity();
                mPrinter.addText(Integer.toString(productQuantity));

                // The quantity column is 4 wide for 1 to 99: 5 prints as 5 plus 3 spaces and 12 as
                // 12 plus 2 spaces; three-digit quantities push the row one column to the right.
                String spaceAfterQuantity;
                if (productQuantity <= 9) {
                    spaceAfterQuantity = getWhiteSpaces(3);
                } else {
                    spaceAfterQuantity = getWhiteSpaces(2);
                }
                mPrinter.addText(spaceAfterQuantity);

                String[] productNameParts = checkProductNameLength(orderProduct.getName());

                mPrinter.addText(productNameParts[0]);

                // Pads the first name line to MAX_PRODUCT_NAME_LENGTH so the price column starts
                // at the same place on every row.
                String spaceBetweenNameAndPrice = getWhiteSpaces(MAX_PRODUCT_NAME_LENGTH - productNameParts[0].length());
                mPrinter.addText(spaceBetweenNameAndPrice);
                if (printOptions.isPrintProductsPricesEnabled()) {
                    // A zero or negative stored price is treated as not yet computed and is
                    // recalculated before formatting.
                    if (orderProduct.totalItemPrice <= 0) {
                        orderProduct.calculateMealPrice();
                    }
                    String productPrice = AppHelpers.getCurrencyFormat(orderProduct.totalItemPrice, false);
                    // Right-aligns the price in a 10-column field: a 6-character price gets 4
                    // leading spaces. Without prices, the same 10 columns are filled with blanks.
                    mPrinter.addText(getWhiteSpaces(10 - productPrice.length()));
                    mPrinter.addText(productPrice);
                } else {
                    mPrinter.addText(getWhiteSpaces(10));
                }

                // The overflow of a long name goes on its own line, indented 4 columns so it sits
                // under the start of the name, past the quantity column.
                if (productNameParts[1] != null) {
                    mPrinter.addText("\n");
                    mPrinter.addText(getWhiteSpaces(4));
                    mPrinter.addText(productNameParts[1]);
                    mPrinter.addText("\n");
                }

                if (!AppHelpers.isMapEmpty(orderProduct.getOptions())) {
                    for (Option productOption : orderProduct.getOptions().values()) {
                        String variant = productOption.getName() + " : ";

                        // A single selected element, or a map holding exactly one element, prints
                        // as one name : value line; an option with neither prints nothing.
                        if (productOption.getElement() != null) {
                            printVariant(productOption.getName(), productOption.getElement().getName());
                        } else if (productOption.getElements() != null){
                            if (productOption.getElements().size() == 1) {
                                printVariant(productOption.getName(), productOption.getElements().values().iterator().next().getName());
                                continue;
                            }
                            mPrinter.addFeedUnit(1);
                            mPrinter.addText(getWhiteSpaces(4));
                            mPrinter.addText(VARIANT_SEPARATOR);
                            mPrinter.addText(variant);
                            // Budget for each element after the prefix: for an option named Sauce
                            // the prefix Sauce plus space, colon, space is 8 characters, so 40 - 8
                            // + 1 leaves 33 characters per element before the cut.
                            maxElementLength = MAX_VARIANT_LENGTH - variant.length() + 1;
                            int totalElements = productOption.getElements().size();
                            for (Element element : productOption.getElements().values()) {
                                // Counting down tells the loop when it reaches the last element,
                                // so no trailing feed or indent is emitted after it.
                                totalElements--;
                                String elementText;
                                // A missing element quantity is printed as 1.
                                if (element.getQuantity() == null) {
                                    elementText = "1x" + element.getName();
                                } else {
                                    elementText = element.getQuantity() + "x" + element.getName();
                                }
                                if (elementText.length() > maxElementLength) {
                                    String elementTextToPrint = elementText.substring(0, maxElementLength) + "\u2026";
                                    mPrinter.addText(elementTextToPrint);
                                } else {
                                    mPrinter.addText(elementText);
                                }
                                if (totalElements > 0) {
                                    mPrinter.addFeedUnit(1);
                                    // Continuation lines are indented by 4, plus 1 for the bullet,
                                    // plus the prefix length, so with an 8-character prefix each
                                    // further element starts at column 13, under the first
                                    // element.
                                    mPrinter.addText(getWhiteSpaces(4 + variant.length() + 1));
                                }
                            }
                        }
                    }
                }

                if (!AppHelpers.isMapEmpty((orderProduct.getExtras()))) {
                    String extrasTitle;
                    // Without a custom title, the default extras label is used with only a
                    // trailing space; a custom title gets a spaced colon appended.
                    if (TextUtils.isEmpty(orderProduct.getExtrasTitle())) {
                        extrasTitle = mContext.getResources().getString(R.string.with_extras) + " ";
                    } else {
                        extrasTitle = orderProduct.getExtrasTitle() + " : ";
                    }
                    mPrinter.addFeedUnit(1);
                    mPrinter.addText(getWhiteSpaces(4));
                    mPrinter.addText(EXTRA_SEPARATOR);
                    mPrinter.addText(extrasTitle);
                    // Same budget rule as for variants, except that the double bullet adds 2: a
                    // 10-character title leaves 32 characters per extra.
                    maxExtraLength = MAX_VARIANT_LENGTH - extrasTitle.length() + 2;
                    int totalExtrasCount = orderProduct.getExtras().size();
                    for (Extra extra : orderProduct.getExtras().values()) {
                        --totalExtrasCount;
                        String extraToPrint;
                        // Zero or negative extra quantities are printed as 1.
                        if (extra.getQuantity() <= 0) {
                            extraToPrint = "1x" + extra.getName();
                        } else {
                            extraToPrint = extra.getQuantity() + "x" + extra.getName();
                        }
                        if (extraToPrint.length() > maxExtraLength) {
                            extraToPrint = extraToPrint.substring(0, maxExtraLength) + "\u2026";
                            mPrinter.addText(extraToPrint);
                        } else {
                            mPrinter.addText(extraToPrint);
                        }
                        if (totalExtrasCount > 0) {
                            mPrinter.addFeedUnit(1);
                            mPrinter.addText(getWhiteSpaces(4 + extrasTitle.length() + 2));
                        }
                    }
                }

                if (!AppHelpers.isMapEmpty(orderProduct.getIngredients())) {
                    String ingredientsTitle;
                    // A custom ingredients title is used only when it contains a colon, and only
                    // the text before the first colon is kept, so Without: onions prints as
                    // Without followed by a spaced colon; otherwise the default
                    // without-ingredients label is used.
                    if (TextUtils.isEmpty(orderProduct.getIngredientsTitle())
                        || !orderProduct.getIngredientsTitle().contains(":")) {
                        ingredientsTitle = mContext.getResources().getString(R.string.without_ingredients) + " : ";
                    } else {
                        String originalIngredientsTitle = orderProduct.getIngredientsTitle();
                        String filteredIngredientsTitle = originalIngredientsTitle.substring(0, originalIngredientsTitle.indexOf(":"));
                        ingredientsTitle = filteredIngredientsTitle + " : ";
                    }
                    mPrinter.addFeedUnit(1);
                    mPrinter.addText(getWhiteSpaces(4));
                    mPrinter.addText(EXTRA_SEPARATOR);
                    mPrinter.addText(ingredientsTitle);
                    maxIngredientLength = MAX_VARIANT_LENGTH - ingredientsTitle.length() + 2;
                    int totalIngredientsCount = orderProduct.getIngredients().size();
                    for (Ingredient ingredient : orderProduct.getIngredients().values()) {
                        --totalIngredientsCount;
                        // Each ingredient name is switched to reverse (inverted) printing and back
                        // right after it, so only the name stands out; the extra reset after the
                        // loop leaves plain style for whatever follows.
                        mPrinter.addTextStyle(Printer.TRUE, Printer.FALSE, Printer.FALSE, Printer.COLOR_NONE);
                        if (ingredient.getName().length() > maxIngredientLength) {
                            String ingredientName = ingredient.getName().substring(0, maxIngredientLength) + "\u2026";
                            mPrinter.addText(ingredientName);
                        } else {
                            mPrinter.addText(ingredient.getName());
                        }
                        mPrinter.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_NONE);
                        if (totalIngredientsCount > 0) {
                            mPrinter.addFeedUnit(1);
                            mPrinter.addText(getWhiteSpaces(4 + ingredientsTitle.length() + 2));
                        }
                    }
                    mPrinter.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.COLOR_NONE);
                }

                mPrinter.addFeedUnit(1);
            }

            // The dashed rule separates the products from the totals block, which
            // createReceiptData prints next under the same option.
            if (printOptions.isPrintTotalPriceEnabled()) {
                mPrinter.addFeedUnit(1);
                mPrinter.addTextAlign(Printer.ALIGN_RIGHT);
                mPrinter.addTextFont(Printer.FONT_B);
                mPrinter.addTextSize(1, 1);
                mPrinter.addText("--------------------");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_products_list;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Draws a star rule, a two-line invitation and a QR code of QR_CODE_SIZE that holds the
     * ticket's barcode text. The invitation string is split on any run of line breaks, and its
     * first two pieces are printed on separate lines.
     */
    private boolean printQRCodeFailed(String qrCodeBarcode) {
        try {
            mPrinter.addFeedUnit(1);

            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);
            mPrinter.addText("******************************");
            mPrinter.addFeedUnit(1);

            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            String[] stringsTemplate = mContext.getResources().getString(R.string.scan_qr_and_win).split("[\\r\\n]+");
            if (stringsTemplate != null) {
                mPrinter.addText(stringsTemplate[0]);
                mPrinter.addFeedUnit(1);
                mPrinter.addText(stringsTemplate[1]);
                mPrinter.addText("\n");
            }

            mPrinter.addFeedUnit(1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);

            mPrinter.addSymbol(qrCodeBarcode, 3, 9, QR_CODE_SIZE, QR_CODE_SIZE, 0);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_qr_code;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints a staff role label and name, joined with a dash to the previous staff line when one
     * was printed. Unlike the other sections it returns nothing: a failure is recorded in the
     * error fields, but the ticket layout carries on.
     */
    private void printStaffMemberName(int resourceId, String staffMemberName, boolean isStaffNamePrinted) {
        try {
            if (!isStaffNamePrinted) {
                mPrinter.addFeedUnit(1);
            } else {
                mPrinter.addText(" - ");
            }
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(1, 1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addText(mContext.getResources().getString(resourceId) + " : " + staffMemberName);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_staff_names;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
        }
    }

    /**
     * Prints the logo centred, scaling it down first when either side exceeds the allowed maximum.
     * A null bitmap is skipped and counts as success. exceptionStringId is set before each stage
     * rather than in the catch block, so the message names the stage that threw: scaling or
     * printing.
     */
    private boolean printStoreLogoFailed(Bitmap storeLogo) {
        if (storeLogo != null) {
            try {
                if (storeLogo.getWidth() > MAX_LOGO_WIDTH || storeLogo.getHeight() > MAX_LOGO_HEIGHT) {
                    exceptionStringId = R.string.excep_scaling_store_logo;
                    storeLogo = scaleBitmap(storeLogo);
                }
                mPrinter.addTextAlign(Printer.ALIGN_CENTER);

                exceptionStringId = R.string.excep_printing_store_logo;
                mPrinter.addImage(storeLogo, 0, 0,
                        storeLogo.getWidth(), storeLogo.getHeight(),
                        1,
                        0,
                        0,
                        Printer.PARAM_DEFAULT,
                        2);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (e instanceof Epos2Exception) {
                    exceptionCode = ((Epos2Exception) e).getErrorStatus();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the store name in triple size with a star rule under it; a null name is replaced by a
     * single space. A full blank line separates the name from the logo when ProMainActivity holds
     * a logo bitmap, otherwise only a unit feed does.
     */
    private boolean printStoreNameFailed() {
        try {
            if (ProMainActivity.storeLogoBitmap != null) {
                mPrinter.addFeedLine(1);
            } else {
                mPrinter.addFeedUnit(1);
            }
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(3, 3);
            mPrinter.addText(ProMainActivity.storeProfile.getName() != null ? ProMainActivity.storeProfile.getName() : " ");
            mPrinter.addFeedUnit(1);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);
            mPrinter.addText("******************************");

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
     * Prints the formatted phone string in double size, followed by a star rule; createReceiptData
     * calls it only when the store has a non-empty phone number.
     */
    private boolean printStorePhoneNumberFailed(String phoneNumber) {
        try {
            mPrinter.addFeedUnit(1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(mContext.getResources().getString(R.string.phone_number, phoneNumber));
            mPrinter.addFeedUnit(1);
            mPrinter.addTextFont(Printer.FONT_A);
            mPrinter.addTextSize(1, 1);
            mPrinter.addText("******************************");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_phone;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints the totals block. The breakdown of subtotal, discount, loyalty points and delivery
     * fee appears only when at least one of them applies, and is followed by a double rule; the
     * final total line is always printed in double-size font B. The message id is switched before
     * each stage, so a failure reports either the subtotal or the total.
     */
    private boolean printSubTotalAndTotalPriceFailed(Order orderToPrint) {
        try {
            mPrinter.addFeedLine(1);
            if (orderToPrint.getPaidWithLoyalty() > 0 || orderToPrint.getTotalDiscount() > 0 || orderToPrint.getOrderType().equals("delivery")) {
                exceptionStringId = R.string.excep_printing_subtotal;
                mPrinter.addTextAlign(Printer.ALIGN_LEFT);
                mPrinter.addTextFont(Printer.FONT_A);
                mPrinter.addTextSize(1, 1);

                // The subtotal rebuilds the amount before deductions: with a total of 20, a
                // delivery fee of 3, 2 paid by points and a discount of 5, it is 20 - 3 + 2 + 5 =
                // 24. A null delivery fee counts as 0.
                double subTotal = orderToPrint.getTotalPrice()
                                        - (orderToPrint.getDeliveryFee() != null ? orderToPrint.getDeliveryFee() : 0)
                                            + orderToPrint.getPaidWithLoyalty() + orderToPrint.getTotalDiscount();

                String subTotalTitle = mContext.getResources().getString(R.string.subtotal);
                mPrinter.addText(subTotalTitle);
                String subTotalText = AppHelpers.getCurrencyFormat(subTotal, false);
                // Each breakdown line fills the font A line width: the padding is that width minus
                // the title and amount lengths, which pushes the amount to the right edge.
                mPrinter.addText(getWhiteSpaces(MAX_CHAR_NUMBER_FONTA - subTotalTitle.length() - subTotalText.length()));
                mPrinter.addText(subTotalText);

                if (orderToPrint.getTotalDiscount() > 0) {
                    mPrinter.addText("\n");
                    String orderDiscountTitle = mContext.getResources().getString(R.string.discount);
                    mPrinter.addText(orderDiscountTitle);
                    // Discounts and loyalty payments are shown as negative amounts because they
                    // are taken off the subtotal.
                    String orderDiscountText = AppHelpers.getCurrencyFormat(orderToPrint.getTotalDiscount() * -1, false);
                    mPrinter.addText(getWhiteSpaces(MAX_CHAR_NUMBER_FONTA - orderDiscountTitle.length() - orderDiscountText.length()));
                    mPrinter.addText(orderDiscountText);
                }

                if (orderToPrint.getPaidWithLoyalty() > 0) {
                    mPrinter.addText("\n");
                    String orderPaidWithPointsTitle = mContext.getResources().getString(R.string.paid_by_points);
                    mPrinter.addText(orderPaidWithPointsTitle);
                    String orderPaidWithPointsText = AppHelpers.getCurrencyFormat(orderToPrint.getPaidWithLoyalty() * -1, false);
                    mPrinter.addText(getWhiteSpaces(MAX_CHAR_NUMBER_FONTA - orderPaidWithPointsTitle.length() - orderPaidWithPointsText.length()));
                    mPrinter.addText(orderPaidWithPointsText);
                }

                if (orderToPrint.getOrderType().equals("delivery") && orderToPrint.getDeliveryFee() != null) {
                    mPrinter.addText("\n");
                    String orderDeliveryFeeTitle = mContext.getResources().getString(R.string.delivery_fee);
                    mPrinter.addText(orderDeliveryFeeTitle);
                    String orderDeliveryFeeText;
                    // A delivery fee of exactly 0 prints the free label instead of an amount; a
                    // null fee skips the line entirely.
                    if (orderToPrint.getDeliveryFee() == 0) {
                        orderDeliveryFeeText = mContext.getResources().getString(R.string.free);
                    } else {
                        orderDeliveryFeeText = AppHelpers.getCurrencyFormat(orderToPrint.getDeliveryFee(), false);
                    }
                    mPrinter.addText(getWhiteSpaces(MAX_CHAR_NUMBER_FONTA - orderDeliveryFeeTitle.length() - orderDeliveryFeeText.length()));
                    mPrinter.addText(orderDeliveryFeeText);
                }

                mPrinter.addFeedUnit(1);
                mPrinter.addTextAlign(Printer.ALIGN_RIGHT);
                mPrinter.addTextFont(Printer.FONT_B);
                mPrinter.addTextSize(1, 1);
                mPrinter.addText("====================");
                mPrinter.addText("\n");
            }
            exceptionStringId = R.string.excep_printing_total_price;
            mPrinter.addText("\n");
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            String totalPriceTitle = mContext.getResources().getString(R.string.total_price);
            mPrinter.addText(totalPriceTitle);
            String totalPriceText = AppHelpers.getCurrencyFormat(orderToPrint.getTotalPrice(), true);
            // The total uses the width constant for double-size text, so its amount also ends at
            // the right edge.
            mPrinter.addText(getWhiteSpaces(MAX_CHAR_NUMBER_FONTB_BOLD - totalPriceTitle.length() - totalPriceText.length()));
            mPrinter.addText(totalPriceText);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints the table number, centred and double size; createReceiptData calls it only for
     * in-store orders.
     */
    private boolean printTableNumberFailed(Order orderToPrint) {
        try {
            mPrinter.addFeedUnit(1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(mContext.getResources().getString(R.string.table_num, orderToPrint.getTableNumber()));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_table_number;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Lays out the test slip: spacing, the success message in double size, more spacing and a
     * feed-then-cut.
     */
    private boolean printTestReceiptFailed() {
        try {
            mPrinter.addFeedLine(1);
            printBlankLinesFailed(2);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(mContext.getResources().getString(R.string.printer_test_succeed));
            printBlankLinesFailed(2);
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_add_test_text;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints the ticket number, centred and double size, after a blank line.
     */
    private boolean printTicketNumberFailed(int ticketNumber, OrderTicket orderTicket) {
        try {
            mPrinter.addFeedLine(1);
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);
            mPrinter.addTextFont(Printer.FONT_B);
            mPrinter.addTextSize(2, 2);
            mPrinter.addText(
                    mContext.getResources().getString(R.string.ticket_num, ticketNumber));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionStringId = R.string.excep_printing_ticket_number;
            if (e instanceof Epos2Exception) {
                exceptionCode = ((Epos2Exception) e).getErrorStatus();
            }
            return true;
        }
        return false;
    }

    /**
     * Prints one variant line: an indent, a bullet, then name : value, cut to MAX_VARIANT_LENGTH
     * characters plus an ellipsis when longer, so a 45-character text prints its first 40
     * characters and the ellipsis. A null name or value prints nothing. Printer exceptions
     * propagate to printProductsListFailed, which records them.
     */
    private void printVariant(String variantName, String variantValue) throws Epos2Exception {
        if (variantName == null || variantValue == null) {
            return;
        }
        mPrinter.addFeedUnit(1);
        mPrinter.addText(getWhiteSpaces(4));
        mPrinter.addText(VARIANT_SEPARATOR);
        String preparedVariantText = String.format(VARIANT_PLACEHOLDER, variantName, variantValue);

        if (preparedVariantText.length() <= MAX_VARIANT_LENGTH) {
            mPrinter.addText(preparedVariantText);
            return;
        }

        String variantTextToPrint = preparedVariantText.substring(0, MAX_VARIANT_LENGTH) + "\u2026";
        mPrinter.addText(variantTextToPrint);
    }

    /**
     * Used by checkProductNameLength to find the last space by searching the reversed text from
     * its start.
     */
    private String reverse(String source) {
        return new StringBuilder(source).reverse().toString();
    }

    /**
     * Builds the full receipt and returns true only when every checked section was appended. It
     * returns false before appending anything when mPrinter is null or the order is null or has no
     * meals; otherwise it stops at the first section that reports a failure, leaving that
     * section's message id and Epson status in the shared fields. The printer outputs commands in
     * the order they are added, so this call order is the ticket layout.
     */
    public boolean createReceiptData(Bitmap storeLogo, Order orderToPrint, OrderTicket orderTicket,
                                     PrintOptions printOptions, String waiterFullName) {
        // Set first so that a failure before any section runs still has a generic message id.
        exceptionStringId = R.string.excep_creating_ticket;
        if (mPrinter == null) {
            return false;
        }
        if (orderToPrint != null) {
            // generateMealsList runs on every call, before the emptiness check, so the check below
            // sees the freshly built list.
            orderToPrint.generateMealsList();
        }
        if (orderToPrint != null && orderToPrint.getMyMealsList() != null && orderToPrint.getMyMealsList().size() > 0) {

            if (printOptions.isPrintLogoEnabled() && storeLogo != null) {
                if (printStoreLogoFailed(storeLogo)) {
                    return false;
                }
            }

            if (printOptions.isPrintStoreNameEnabled()) {
                if (printStoreNameFailed()) {
                    return false;
                }
            }

            if (printOptions.isPrintStorePhoneEnabled() && !TextUtils.isEmpty(ProMainActivity.storeProfile.getPhone())) {
                if (printStorePhoneNumberFailed(ProMainActivity.storeProfile.getPhone())) {
                    return false;
                }
            }

            if (printDateTimeFailed(orderToPrint, printOptions)) {
                return false;
            }

            // The duplicate marker depends on which layout is printing: a value above 1 from the
            // matching ticket getter prints DUPLICATA, otherwise one blank line. Any other layout
            // id gets neither.
            if (printOptions.getPrinterId().equals("cashier_ticket_layout_settings")) {
                // Cashier ticket
                if (orderTicket.isCashierTicketPrinted() > 1) {
                    if (printDuplicataFailed()) {
                        return false;
                    }
                } else {
                    printBlankLinesFailed(1);
                }
            } else if (printOptions.getPrinterId().equals("kitchen_ticket_layout_settings")) {
                // Kitchen ticket
                if (orderTicket.isKitchenTicketPrinted() > 1) {
                    if (printDuplicataFailed()) {
                        return false;
                    }
                } else {
                    printBlankLinesFailed(1);
                }
            }

            if (printTicketNumberFailed(orderTicket.getTicketNumber(), orderTicket)) {
                return false;
            }

            // Only in-store orders carry a table number.
            if (orderToPrint.getOrderType().equals("in_store")) {
                if (printTableNumberFailed(orderToPrint)) {
                    return false;
                }
            }

            if (printProductsListFailed(orderToPrint, printOptions)) {
                return false;
            }

            if (printOptions.isPrintTotalPriceEnabled()) {
                if (printSubTotalAndTotalPriceFailed(orderToPrint)) {
                    return false;
                }
            }

            if (printBlankLinesFailed(2)) {
                return false;
            }

            // Tracks whether the cashier line was printed, so the next staff or takeaway line
            // joins it with a dash instead of starting a new line.
            boolean isCashierNamePrinted = false;
            // The user recorded on the ticket takes precedence over the cashier currently logged
            // in; either one enables the cashier line when that option is on.
            if (orderTicket.getPrintedBy() != null ||
                    (ProMainActivity.currentCashier != null && !TextUtils.isEmpty(ProMainActivity.currentCashier.getName()))) {
                if (printOptions.isPrintCashierName()) {
                    printStaffMemberName(R.string.cashier, orderTicket.getPrintedBy() != null ?
                                            orderTicket.getPrintedBy().getName() : ProMainActivity.currentCashier.getName(), false);
                    isCashierNamePrinted = true;
                }
            }

            // The same waiterFullName fills the waiter role for in-store orders and the delivery
            // agent role for deliveries; takeaway orders get a fixed label instead, and any other
            // order type adds nothing here.
            switch (orderToPrint.getOrderType()) {
                case "in_store":
                    if (!TextUtils.isEmpty(waiterFullName) && printOptions.isPrintWaiterName()) {
                        printStaffMemberName(R.string.waiter, waiterFullName, isCashierNamePrinted);
                    }
                    break;
                case "delivery":
                    if (!TextUtils.isEmpty(waiterFullName) && printOptions.isPrintDeliveryAgentName()) {
                        printStaffMemberName(R.string.delivery_agent, waiterFullName, isCashierNamePrinted);
                    }
                    break;
                case "togo":
                    if (printOrderToTakeAwayFailed(isCashierNamePrinted)) {
                        return false;
                    }
                    break;
            }

            if (printOptions.isPrintFacebookPageUrlEnabled() && !TextUtils.isEmpty(ProMainActivity.storeProfile.getFacebook())) {
                if (printFacebookPageUrlFailed(ProMainActivity.storeProfile.getFacebook())) {
                    return false;
                }
            }

            // The QR section runs only when the ticket has a barcode to encode.
            if (printOptions.isPrintQRCodeEnabled()) {
                if (orderTicket.getBarcode() != null) {
                    if (printQRCodeFailed(orderTicket.getBarcode())) {
                        return false;
                    }
                }
            }

            // Both branches end with a paper cut, so every receipt that is fully laid out ends
            // with a cut.
            if (printOptions.isPrintFooterEnabled()) {
                if (printFooterFailed(printOptions.getCustomFooterText(), printOptions.isPrintQRCodeEnabled())) {
                    return false;
                }
            } else {
                if (printBlankLineAndCutPaperFailed()) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Builds the test slip: the optional logo, then the success message and a cut. Returns false
     * when mPrinter is null or a section fails, and true once the commands are appended.
     */
    public boolean createTestReceipt(Bitmap printerTestLogo) {
        if (mPrinter == null) {
            return false;
        }
        if (printerTestLogo != null) {
            if (printStoreLogoFailed(printerTestLogo)) {
                return false;
            }
        }
        if (printTestReceiptFailed()) {
            return false;
        }
        return true;
    }
}
