/*
 * Prints an order's kitchen or cashier ticket on a receipt printer and keeps the ticket record
 * under "orders_tickets" in Firebase in step with the print. printOrderTicket stores the order and
 * ticket type and then reads the stored ticket. The read's callback picks the printer and layout,
 * may ask for a waiter or a confirmation, and then calls startTicketPrintingProcess. That path can
 * download the store logo and assign a ticket number, then writes the ticket through
 * saveOrderTicketData, and only a successful write starts PrintTask in the background. When
 * printing fails, the stored ticket is restored from the previous copy, or deleted for a first
 * print, and the completion listener is notified. All steps share instance fields and static state
 * on ProMainActivity, so one instance handles one print flow at a time.
 */
package project.iobird.menutiumchef.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import app.auth.AppHelpers;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseHelper;
import app.cart.model.OrderTicket;
import app.printer.settings.PrintOptions;
import app.printer.settings.ReceiptPrinter;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.AgentProfile;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.ResponsibleStaffMember;
import project.iobird.menutiumchef.models.StaffMemberSelectionListener;

public class OrderTicketUtils implements ReceiveListener, Serializable {

    /**
     * Order being printed, set by printOrderTicket; its order id is the database key for every
     * read and write below.
     */
    private Order myOrder;
    /**
     * Working ticket that gets numbered, stamped and written; a new object replaces it on every
     * download.
     */
    private OrderTicket myOrderTicket;
    /**
     * Ticket as read from the database, or a blank one when nothing printable was stored; a
     * reprint rolls back to it.
     */
    private OrderTicket originOrderTicket;
    /**
     * Rollback target. It holds originOrderTicket for a reprint and null for a first print, and
     * null makes a failure delete the record instead of restoring it.
     */
    private OrderTicket tempOrderTicket;
    private OrderTicketType ticketType;
    private DatabaseReference mDatabase;
    /**
     * Created lazily on the first kitchen print and reused after that, like the cashier printer
     * below.
     */
    private ReceiptPrinter kitchenPrintUtils;
    private ReceiptPrinter cashierPrintUtils;
    /**
     * Reloaded from preferences on each print for the chosen ticket type; it controls logo, waiter
     * and agent printing.
     */
    private PrintOptions mTicketLayoutSettings;
    private Activity mActivity;
    /**
     * Set by printOrderTicket before the read starts, because both read outcomes call it without a
     * null check.
     */
    private OnTicketDataDownloaded onTicketDataDownloaded;
    /**
     * Holds at most one task, because createPrintThread cancels the previous one before it starts
     * another.
     */
    private PrintTask printThread;
    /**
     * Optional; called at each point where a print attempt ends, including cancel buttons,
     * failures and printer results.
     */
    private OnTicketPrintComplete onTicketPrintCompleteListener;
    /**
     * Name printed on the ticket; saveOrderTicketData also matches it against staff and agents to
     * fill assignedTo.
     */
    private String selectedStaffMemberName;
    private StaffMemberSelectionListener staffMemberSelectionListener;

    /**
     * The activity is used for dialogs, UI-thread work and printer construction; casts elsewhere
     * require it to be a ProMainActivity.
     */
    public OrderTicketUtils(Activity mActivity) {
        this.mActivity = mActivity;
        if (mDatabase == null) {
            mDatabase = FirebaseHelper.dbRef();
        }
    }

    /**
     * Picks the number for a ticket in this order: its own non-zero number, the order number when
     * at least 1, or the store's last ticket number plus one. For example, a last number of 41
     * gives 42, 9999 gives 10000, and 10000 wraps to 1. Without ticket settings nothing is saved,
     * the listener is notified and a warning is shown.
     */
    private void getTicketNumber() {
        if (myOrderTicket.getTicketNumber() != 0){
            // A stored negative number is made positive, so -17 becomes 17.
            myOrderTicket.setTicketNumber(Math.abs(myOrderTicket.getTicketNumber()));
            // A barcode is added only when none exists and the loyalty program is present, valid
            // and permitted; if CryptLib throws, the ticket goes ahead without one.
            if (TextUtils.isEmpty(myOrderTicket.getBarcode()) && ProMainActivity.loyaltyProgram != null &&
                    ProMainActivity.loyaltyProgram.isLoyaltyProgramCorrect() && ProMainActivity.permissions.isLoyalty()){
                try {
                    CryptLib cryptLib = new CryptLib();
                    myOrderTicket.setBarcode(cryptLib.generateQrCodeContent(Integer.toString(myOrderTicket.getTicketNumber()), myOrder));
                } catch (Exception ignored) {
                }
            }
            // Every branch that finds a number continues the chain through saveOrderTicketData.
            saveOrderTicketData();
        }
        else if (myOrder.getOrderNumber() != null && myOrder.getOrderNumber() >= 1){
            // The order number is used directly, so order 123 prints as ticket 123.
            myOrderTicket.setTicketNumber(myOrder.getOrderNumber());
            saveOrderTicketData();
        }
        else if (ProMainActivity.ticketsSettings != null) {
            // Ticket numbers wrap back to 1 after 9999
            if (Math.abs(ProMainActivity.ticketsSettings.getLastTicketNumber()) <= 9999) {
                myOrderTicket.setTicketNumber(Math.abs(ProMainActivity.ticketsSettings.getLastTicketNumber()) + 1);
            } else {
                myOrderTicket.setTicketNumber(1);
            }
            saveOrderTicketData();
        } else {
            // The listener is told first so the caller stops waiting. The popup goes through
            // runOnUiThread because this can also be reached from the Glide request callbacks.
            if (onTicketPrintCompleteListener != null)
                onTicketPrintCompleteListener.onPrintTaskCompleted();
            mActivity.runOnUiThread(() -> AppHelpers.createWarningPopup(mActivity, mActivity.getResources().getString(R.string.excep_title),
                    mActivity.getResources().getString(R.string.err_getting_last_ticket_number), null));
        }
    }

    /**
     * When the logo must be printed, the store has one and it is not cached yet, it is downloaded
     * first and the download callbacks continue the flow. Otherwise a ticket that already has
     * printable data is saved as it is, keeping its number, and a new ticket gets a number first.
     */
    private void startTicketPrintingProcess(){
        if (mTicketLayoutSettings.isPrintLogoEnabled()) {
            // storeLogoBitmap is static, so a logo downloaded once serves later tickets until a
            // failed download sets it back to null.
            if (ProMainActivity.storeLogoBitmap == null && ProMainActivity.storeProfile != null && ProMainActivity.storeProfile.getLogo() != null) {
                downloadStoreLogoAndCreateBitmap();
            } else {
                if (myOrderTicket.isPrintableDataAvailable()){
                    saveOrderTicketData();
                } else {
                    getTicketNumber();
                }
            }
        } else {
            if (myOrderTicket.isPrintableDataAvailable()){
                saveOrderTicketData();
            } else {
                getTicketNumber();
            }
        }
    }

    /**
     * Applies the changes for the ticket type, then writes the whole ticket object to
     * orders_tickets/<orderId>. Printing starts only after that write succeeds.
     */
    private void saveOrderTicketData(){
        if (ticketType == OrderTicketType.CASHIER){
            // printedBy is set on the first cashier print or when it is missing: from the current
            // cashier, or through the boolean constructor when there is none.
            if (myOrderTicket.isCashierTicketPrinted() == 0  || myOrderTicket.getPrintedBy() == null) {
                if (ProMainActivity.currentCashier != null)
                    myOrderTicket.setPrintedBy(new ResponsibleStaffMember(ProMainActivity.currentCashier.getId(), ProMainActivity.currentCashier.getName()));
                else myOrderTicket.setPrintedBy(new ResponsibleStaffMember(true));
            }
            myOrderTicket.increaseCashierPrintCount();
            // Assignment happens only for a ticket without printable data and with a chosen name.
            // Matching is by name, so if two members share a name, the last one visited in the map
            // wins.
            if (!myOrderTicket.isPrintableDataAvailable() && selectedStaffMemberName != null){
                switch (myOrder.getOrderType()){
                    case "in_store":
                        // Uses the same role filter, 0, that printOrderTicket uses to build the
                        // waiter list.
                        if (ProMainActivity.staffMembers != null && AppHelpers.getListOfStaffMembersByRole(ProMainActivity.staffMembers, 0).size() > 0){
                            for (String waiterId : ProMainActivity.staffMembers.keySet()){
                                try {
                                    // A missing map entry throws here, and the catch below skips
                                    // it so the loop goes on.
                                    Objects.requireNonNull(ProMainActivity.staffMembers.get(waiterId));
                                    if (!TextUtils.isEmpty(ProMainActivity.staffMembers.get(waiterId).getName()) &&
                                            ProMainActivity.staffMembers.get(waiterId).getName().equals(selectedStaffMemberName))
                                        myOrderTicket.setAssignedTo(new ResponsibleStaffMember(ProMainActivity.staffMembers.get(waiterId).getId(), ProMainActivity.staffMembers.get(waiterId).getName()));
                                }
                                catch (Exception ignored){
                                }
                            }
                        }
                        break;
                    case "delivery":
                        // Delivery agents are matched by name in agentProfilesList. Order types
                        // other than in_store and delivery leave assignedTo unset.
                        for (AgentProfile profile : ProMainActivity.agentProfilesList){
                            if (profile.getName() != null && profile.getName().equals(selectedStaffMemberName)){
                                myOrderTicket.setAssignedTo(new ResponsibleStaffMember(profile.getId(), profile.getName()));
                            }
                        }
                        break;
                }
            }
            // getTicketNumber adds a barcode only in its first branch. Cashier tickets numbered
            // from the order or the settings, and reprints that skip numbering, get one here.
            if (TextUtils.isEmpty(myOrderTicket.getBarcode()) && ProMainActivity.loyaltyProgram != null &&
                    ProMainActivity.loyaltyProgram.isLoyaltyProgramCorrect() && ProMainActivity.permissions.isLoyalty()){
                try {
                    CryptLib cryptLib = new CryptLib();
                    myOrderTicket.setBarcode(cryptLib.generateQrCodeContent(Integer.toString(myOrderTicket.getTicketNumber()), myOrder));
                } catch (Exception ignored) {
                }
            }
        } else if (ticketType == OrderTicketType.KITCHEN) {
            // Kitchen tickets only count the print; they get no printedBy, assignment or barcode
            // here.
            myOrderTicket.increaseKitchenPrintCount();
        }
        // Set last, so the first-print checks above still see a ticket without data.
        if (!myOrderTicket.isPrintableDataAvailable())
            myOrderTicket.setCreatedAt(ServerValue.TIMESTAMP);
        // The write replaces the stored object as a whole. On failure a red message shows for 2000
        // ms and the flow ends through the listener.
        FirebaseHelper.dbRef().child("orders_tickets").child(myOrder.getOrderId()).setValue(myOrderTicket).addOnCompleteListener(task -> {
            if (task.isSuccessful()) createPrintThread();
            else {
                ((ProMainActivity) mActivity).showTopMessage(R.string.communication_error, R.color.red_message, 2000);
                if (onTicketPrintCompleteListener != null)
                    onTicketPrintCompleteListener.onPrintTaskCompleted();
            }
        });
    }

    /**
     * Writes back the ticket captured before this print. Its completion is not observed.
     */
    private void resetOrderTicketState(){
        FirebaseHelper.dbRef().child("orders_tickets").child(myOrder.getOrderId()).setValue(tempOrderTicket);
    }

    /**
     * Deletes the ticket of a failed first print, and after a successful delete sets the store's
     * last_ticket_number to this order's number.
     */
    private void removeOrderTicketData(){
        FirebaseHelper.dbRef().child("orders_tickets").child(myOrder.getOrderId()).setValue(null).addOnCompleteListener(task -> {
            if (task.isSuccessful() && myOrder != null)
                FirebaseHelper.dbRef().child("stores_tickets_settings").child(ProMainActivity.storeId).child("last_ticket_number").setValue(myOrder.getOrderNumber());
        });
    }

    /**
     * Cancels any earlier task so one instance never runs two print jobs; execute() runs the task
     * on AsyncTask's serial executor.
     */
    private void createPrintThread(){
        if (printThread != null)
            AppHelpers.cancelAsyncTask(printThread);
        printThread = new PrintTask(this, myOrder, myOrderTicket);
        printThread.execute();
    }

    private void downloadStoreLogoAndCreateBitmap() {
        if (ProMainActivity.storeProfile != null && ProMainActivity.storeProfile.getLogo() != null) {
            try {
                // ARGB_8888 without a hardware config gives a software bitmap whose pixels can be
                // read when the receipt is built. The URL signature keys the cache on the logo
                // URL, and no disk cache is used.
                RequestOptions options = new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig()
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(new ObjectKey(ProMainActivity.storeProfile.getLogo().getUrl()))
                        .placeholder(R.drawable.user_photo);
                // submit() loads without a view target, so the flow continues only inside the
                // listener methods below.
                Glide.with(Objects.requireNonNull(mActivity))
                        .asBitmap()
                        .apply(options)
                        .load(ProMainActivity.storeProfile.getLogo().getUrl())
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // On failure the cached logo is cleared. A ticket that already has
                                // a positive number goes straight to printing without saving, and
                                // any other ticket is numbered first.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                ProMainActivity.storeLogoBitmap = null;
                                if (myOrderTicket != null && myOrderTicket.getTicketNumber() > 0){
                                    createPrintThread();
                                } else {
                                    getTicketNumber();
                                }
                                // Returning false lets Glide go on with its usual failure
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // The bitmap is cached statically for later tickets; returning
                                // true tells Glide the result was handled here.
                                ProMainActivity.storeLogoBitmap = resource;
                                getTicketNumber();
                                return true;
                            }
                        }).submit();
            } catch (Exception e) {
                // If building the request throws, the same fallback as onLoadFailed applies.
                e.printStackTrace();
                if (myOrderTicket != null && myOrderTicket.getTicketNumber() > 0){
                    createPrintThread();
                } else {
                    getTicketNumber();
                }
            }
        }
    }

    /**
     * Reads the ticket once. A stored ticket with printable data is kept as originOrderTicket, and
     * myOrderTicket becomes a separate object filled through copy. A missing ticket, one without
     * printable data, or a cancelled read leaves both as blank tickets for the store, so printing
     * goes ahead as a first print.
     */
    private void downloadOrderTicketData(){
        FirebaseHelper.dbRef().child("orders_tickets").child(myOrder.getOrderId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    originOrderTicket = snapshot.getValue(OrderTicket.class);
                    if (originOrderTicket != null && originOrderTicket.isPrintableDataAvailable()) {
                        myOrderTicket = new OrderTicket(ProMainActivity.storeId);
                        myOrderTicket.copy(originOrderTicket);
                    } else {
                        originOrderTicket = new OrderTicket(ProMainActivity.storeId);
                        myOrderTicket = new OrderTicket(ProMainActivity.storeId);
                        myOrderTicket.copy(originOrderTicket);
                    }
                } else {
                    originOrderTicket = new OrderTicket(ProMainActivity.storeId);
                    myOrderTicket = new OrderTicket(ProMainActivity.storeId);
                    myOrderTicket.copy(originOrderTicket);
                }
                onTicketDataDownloaded.onDownloadComplete();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                originOrderTicket = new OrderTicket(ProMainActivity.storeId);
                myOrderTicket = new OrderTicket(ProMainActivity.storeId);
                myOrderTicket.copy(originOrderTicket);
                onTicketDataDownloaded.onDownloadComplete();
            }
        });
    }

    /**
     * Receives the job result from the printer SDK. Handling runs on the UI thread because it
     * shows messages. A code of 0 counts as success. A non-zero code rolls the ticket data back as
     * onPostExecute does and shows the printer error, unless the paper or battery status equals 1.
     * In every case the printer is disconnected and the listener is notified.
     */
    @Override
    public void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId) {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        // A non-zero code means the print job failed
                        if (code != 0 && status.getPaper() != 1 && status.getBatteryLevel() != 1) {
                            if (status.getPaper() != 1 && status.getBatteryLevel() != 1) {
                                if (tempOrderTicket == null) {
                                    removeOrderTicketData();
                                } else {
                                    resetOrderTicketState();
                                }
                                if (ticketType == OrderTicketType.KITCHEN){
                                    kitchenPrintUtils.displayPrinterErrorMessage(mActivity, code, status);
                                } else {
                                    cashierPrintUtils.displayPrinterErrorMessage(mActivity, code, status);
                                }
                            } else {
                                if (ticketType == OrderTicketType.KITCHEN){
                                    kitchenPrintUtils.displayPrinterErrorMessage(mActivity, code, status);
                                } else {
                                    cashierPrintUtils.displayPrinterErrorMessage(mActivity, code, status);
                                }
                                ((ProMainActivity) mActivity).showTopMessage(R.string.printing_success, R.color.green_message, 3000);
                            }
                        } else {
                            ((ProMainActivity) mActivity).showTopMessage(R.string.printing_success, R.color.green_message, 3000);
                        }
                    } catch (Exception e){
                        // Errors in the handling above are only recorded, so the printer still
                        // disconnects and the listener still runs.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (ticketType == OrderTicketType.KITCHEN){
                        kitchenPrintUtils.disconnectPrinter();
                    } else {
                        cashierPrintUtils.disconnectPrinter();
                    }

                    if (ticketType == OrderTicketType.KITCHEN){
                        kitchenPrintUtils.disconnectPrinter();
                    } else {
                        cashierPrintUtils.disconnectPrinter();
                    }

                    // The listener is notified last, after the printer has been disconnected.
                    if (onTicketPrintCompleteListener != null)
                        onTicketPrintCompleteListener.onPrintTaskCompleted();

                }
            });
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Runs the printer job off the UI thread. The outer instance is passed as receiveListener, so
     * a job that is sent reports its result to onPtrReceive. Failures before sending end in
     * onPostExecute.
     */
    public class PrintTask extends AsyncTask<String, Void, Boolean> {

        public ReceiveListener receiveListener;
        public Order mOrder;
        public OrderTicket mOrderTicket;
        public ReceiptPrinter mOrderPrintUtils;

        public PrintTask(ReceiveListener receiveListener, Order mOrder, OrderTicket mOrderTicket) {
            this.receiveListener = receiveListener;
            this.mOrder = mOrder;
            this.mOrderTicket = mOrderTicket;
        }

        @Override
        public void onPreExecute() {
            // The progress bar is hidden again in onPostExecute; a failed cast is ignored.
            try {
                ((ProMainActivity) mActivity).showProgressBar(true);
            } catch (Exception ignored){}
        }

        @Override
        public Boolean doInBackground(String... strings) {
            try {
                // The default 6 applies when no series preference is stored for the type.
                int printSeries = 6;
                if (ticketType == OrderTicketType.CASHIER){
                    printSeries = ProMainActivity.preferences.getInt("cashier_printer_series", 6);
                    mOrderPrintUtils = cashierPrintUtils;
                }
                else if (ticketType == OrderTicketType.KITCHEN){
                    printSeries = ProMainActivity.preferences.getInt("kitchen_printer_series", 6);
                    mOrderPrintUtils = kitchenPrintUtils;
                }

                // Both fields are set to -1 before each attempt, so values from an earlier job do
                // not carry over.
                mOrderPrintUtils.exceptionCode = -1;
                mOrderPrintUtils.exceptionStringId = -1;

                // receiveListener is handed to the printer object here, and that is how printer
                // results reach onPtrReceive.
                if (mOrderPrintUtils.initializeObjectFailed(receiveListener, printSeries)) {
                    return false;
                }

                // One retry after a short pause if the first connection attempt fails
                if (!mOrderPrintUtils.connectPrinter()) {
                    Thread.sleep(100);
                    if (!mOrderPrintUtils.connectPrinter()) {
                        return false;
                    }
                }

                // The receipt uses the outer order, ticket and layout; the logo is null when it
                // was never downloaded or failed to load.
                if (!mOrderPrintUtils.createReceiptData(ProMainActivity.storeLogoBitmap, myOrder, myOrderTicket, mTicketLayoutSettings, selectedStaffMemberName)) {
                    return false;
                }

                // The cash drawer opens only for cashier tickets; its pulse is queued with the
                // ticket, so printData sends both.
                if (ticketType == OrderTicketType.CASHIER)
                    mOrderPrintUtils.openCashDrawer();

                // A true result only means the data was sent. The outcome arrives later in
                // onPtrReceive, and onPostExecute does nothing more for true.
                if (!mOrderPrintUtils.printData()) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                // Any exception is recorded and handled like any other failed step, through
                // onPostExecute.
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {

            try {
                ((ProMainActivity) mActivity).showProgressBar(false);
            } catch (Exception ignored){}

            // Failure restores the prior ticket or deletes a first ticket, shows a generic printer
            // error with code -1 and no status, and ends the flow through the listener.
            if (!result) {
                if (tempOrderTicket == null) {
                    removeOrderTicketData();
                } else {
                    resetOrderTicketState();
                }
                try {
                    if (ticketType == OrderTicketType.KITCHEN){
                        kitchenPrintUtils.displayPrinterErrorMessage(mActivity, -1, null);
                    } else {
                        cashierPrintUtils.displayPrinterErrorMessage(mActivity, -1, null);
                    }
                } catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (onTicketPrintCompleteListener != null)
                    onTicketPrintCompleteListener.onPrintTaskCompleted();
            }
        }

    }

    /**
     * Entry point. It stores type and order, defines the callback, and starts the read; the rest
     * continues asynchronously. A second call on the same instance overwrites the shared fields
     * while the first flow is still running.
     */
    public void printOrderTicket(Order order, OrderTicketType orderTicketType) {

        ticketType = orderTicketType;
        myOrder = order;

        onTicketDataDownloaded = () -> {
            try {
                if (ticketType == OrderTicketType.KITCHEN){
                    if (kitchenPrintUtils == null){
                        // " - " is used when no IP is stored. The printer is built once per
                        // instance, so an IP changed later is not picked up here.
                        kitchenPrintUtils = new ReceiptPrinter(mActivity, ProMainActivity.preferences.getString("kitchen_printer_ip", " - "));
                    }
                    mTicketLayoutSettings = AppHelpers.getTicketLayoutSettingsFromSharedPrefsFile(ProMainActivity.preferences, "kitchen_ticket_layout_settings");
                } else {
                    if (cashierPrintUtils == null){
                        cashierPrintUtils = new ReceiptPrinter(mActivity, ProMainActivity.preferences.getString("cashier_printer_ip", " - "));
                    }
                    mTicketLayoutSettings = AppHelpers.getTicketLayoutSettingsFromSharedPrefsFile(ProMainActivity.preferences, "cashier_ticket_layout_settings");
                }

                // A ticket that was already printed is reprinted with its stored data
                if (myOrderTicket != null && myOrderTicket.isPrintableDataAvailable()){
                    // Failure restores the stored ticket, and the name already assigned is reused,
                    // so a reprint asks for neither a waiter nor a confirmation.
                    tempOrderTicket = originOrderTicket;
                    if (myOrderTicket.getAssignedTo() != null){
                        selectedStaffMemberName = myOrderTicket.getAssignedTo().getName();
                    }
                    startTicketPrintingProcess();
                } else {
                    // Null marks a first print, so a failure deletes the record.
                    tempOrderTicket = null;
                    // When waiter names are printed, several waiters open a selection dialog whose
                    // listener continues the flow. Exactly one waiter is chosen automatically, and
                    // with none the name stays null; the last two cases show the confirmation
                    // dialog. For example, waiters [A, B] open the spinner and [A] prints A.
                    if (myOrder.getOrderType().equals("in_store") && mTicketLayoutSettings.isPrintWaiterName()) {
                        staffMemberSelectionListener = name -> {
                            selectedStaffMemberName = name;
                            startTicketPrintingProcess();
                        };
                        if (myOrder.getOrderType().equals("in_store") && !AppHelpers.isMapEmpty(ProMainActivity.staffMembers) &&
                                AppHelpers.getListOfStaffMembersByRole(ProMainActivity.staffMembers, 0).size() > 0) {
                            List<String> waiters = AppHelpers.getListOfStaffMembersByRole(ProMainActivity.staffMembers, 0);
                            if (waiters.size() > 1)
                                createStaffMemberSelectionWindow(mActivity, waiters, true, staffMemberSelectionListener);
                            else {
                                selectedStaffMemberName = waiters.get(0);
                                createPrintConfirmationDialog(Objects.requireNonNull(mActivity));
                            }
                        } else {
                            selectedStaffMemberName = null;
                            createPrintConfirmationDialog(Objects.requireNonNull(mActivity));
                        }

                    } else if (myOrder.getOrderType().equals("delivery") && mTicketLayoutSettings.isPrintDeliveryAgentName()) {
                        try {
                            // The agent name is looked up by the order's agent id; a missing id, a
                            // missing entry or any exception gives null.
                            selectedStaffMemberName = (order != null && order.getDeliveryAgentId() != null &&
                                    ProMainActivity.agentProfiles.containsKey(order.getDeliveryAgentId()))
                                    ? ProMainActivity.agentProfiles.get(order.getDeliveryAgentId()).getName() : null;
                        } catch (Exception ignored) {
                            selectedStaffMemberName = null;
                        }
                        createPrintConfirmationDialog(Objects.requireNonNull(mActivity));
                    } else {
                        selectedStaffMemberName = null;
                        createPrintConfirmationDialog(Objects.requireNonNull(mActivity));
                    }
                }
            } catch (Exception e){
                // Any setup exception ends the flow through the listener without printing.
                if (onTicketPrintCompleteListener != null)
                    onTicketPrintCompleteListener.onPrintTaskCompleted();
            }
        };
        downloadOrderTicketData();
    }

    /**
     * Confirm starts the printing process and cancel ends the flow through the listener. Because
     * the dialog is not cancelable, one of the two buttons must be used.
     */
    private void createPrintConfirmationDialog(Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View viewAlert = View.inflate(activity, R.layout.alert_dialog_layout, null);

        TextView header = viewAlert.findViewById(R.id.title);
        header.setText(activity.getString(R.string.confirm_printing));

        TextView closeButton = viewAlert.findViewById(R.id.negative_message);
        closeButton.setText(R.string.cancel);
        TextView confirmButton = viewAlert.findViewById(R.id.positive_message);
        confirmButton.setText(R.string.confirm);

        alertDialog.setView(viewAlert);
        AlertDialog confirmPopup = alertDialog.create();

        confirmButton.setOnClickListener(clickedView -> {
            startTicketPrintingProcess();
            confirmPopup.dismiss();
        });

        closeButton.setOnClickListener(clickedView -> {
            if (onTicketPrintCompleteListener != null)
                onTicketPrintCompleteListener.onPrintTaskCompleted();
            confirmPopup.dismiss();
        });

        confirmPopup.setCancelable(false);
        confirmPopup.show();

        try {
            DisplayMetrics metrics = FirebaseHelper.getScreenSize(activity);
            // The dialog takes 60% of the screen width, for example 768 px on a 1280 px screen;
            // the window is sized after show().
            int width = (Double.valueOf(metrics.widthPixels * 0.6)).intValue();
            confirmPopup.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a spinner of names with the first one preselected. Confirm passes the selected text to
     * the listener, which continues printing, and cancel notifies the completion listener.
     * isWaiterSelection only chooses the title.
     */
    private void createStaffMemberSelectionWindow(Activity activity, List<String> staffMemberNames, boolean isWaiterSelection, StaffMemberSelectionListener staffMemberSelectionListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View popupView = layoutInflater.inflate(R.layout.staff_selection_dialog, null);

        TextView textView = popupView.findViewById(R.id.title);
        if (isWaiterSelection)
            textView.setText(activity.getString(R.string.select_waiter_name));
        else
            textView.setText(activity.getString(R.string.select_delivery_agent_name));

        Spinner namesSpinner = popupView.findViewById(R.id.dialogSpinner);
        ArrayAdapter<String> adapterNamesSpinner = new ArrayAdapter<>(activity, R.layout.spinner_item);
        adapterNamesSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String staffMember : staffMemberNames) {
            adapterNamesSpinner.add(staffMember);
        }
        namesSpinner.setAdapter(adapterNamesSpinner);
        namesSpinner.setSelection(0);

        TextView closeButton = popupView.findViewById(R.id.negative_message);
        closeButton.setText(R.string.cancel);
        TextView confirmButton = popupView.findViewById(R.id.positive_message);
        confirmButton.setText(R.string.confirm);

        alertDialog.setView(popupView);
        AlertDialog staffMemberSelectionPopup = alertDialog.create();

        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                try {
                    // If the listener throws, the error is recorded and the dialog still closes.
                    staffMemberSelectionListener.onStaffMemberSelected(namesSpinner.getSelectedItem().toString());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                staffMemberSelectionPopup.dismiss();
            }
        });

        closeButton.setOnClickListener(clickedView -> {
            if (onTicketPrintCompleteListener != null)
                onTicketPrintCompleteListener.onPrintTaskCompleted();
            staffMemberSelectionPopup.dismiss();
        });

        staffMemberSelectionPopup.setCancelable(false);
        staffMemberSelectionPopup.show();

        try {
            DisplayMetrics metrics = FirebaseHelper.getScreenSize(activity);
            int width = (Double.valueOf(metrics.widthPixels * 0.6)).intValue();
            staffMemberSelectionPopup.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from both outcomes of downloadOrderTicketData.
     */
    public interface OnTicketDataDownloaded {
        void onDownloadComplete();
    }

    /**
     * Tells the caller that a print attempt has ended, whether it was printed, failed or
     * cancelled.
     */
    public interface OnTicketPrintComplete {
        void onPrintTaskCompleted();
    }

    public void setOnTicketPrintCompleteListener(OnTicketPrintComplete listener) {
        this.onTicketPrintCompleteListener = listener;
    }

    public void stopBackgroundThreads() {
        // Passes only the current print task to cancelAsyncTask; open dialogs, the logo download
        // and database writes are not touched.
        AppHelpers.cancelAsyncTask(printThread);
    }

    /**
     * Picks the printer, the preference keys, the layout settings and which print counter
     * saveOrderTicketData increases.
     */
    public enum OrderTicketType {
        KITCHEN, CASHIER
    }

}
