/*
 * Lists loyalty-point transactions as rows that alternate colour, each showing a ticket number,
 * date, hour, amount and points, plus a type label that a tap expands or collapses. The
 * constructor sorts the given list in place by LoyaltyTransaction's natural order and copies it
 * into both transactions and displayedTransactions. updateTransactions later replaces both lists
 * with the new contents unsorted and redraws. While binding, each field is filled inside its own
 * try, so a failure shows " - " in that field only and is reported to Crashlytics.
 */
package app.menu.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;
import app.cart.model.LoyaltyTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import project.iobird.menutiumchef.R;

public class LoyaltyTransactionAdapter extends RecyclerView.Adapter<LoyaltyTransactionAdapter.TransactionViewHolder> {
    public final Activity activity;
    public List<LoyaltyTransaction> transactions = new ArrayList<>();
    /**
     * Rows are bound from this list; transactions holds the same contents.
     */
    public final List<LoyaltyTransaction> displayedTransactions;

    /**
     * Both formatters and the calendar are single instances reused on every bind, so binding must
     * stay on one thread.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.FRANCE);
    public final SimpleDateFormat hourFormatter = new SimpleDateFormat("HH:mm", Locale.FRANCE);
    public final Calendar calendar = Calendar.getInstance();

    public LoyaltyTransactionAdapter(Activity activity, List<LoyaltyTransaction> transactions) {
        this.activity = activity;
        if (transactions != null) {
            Collections.sort(transactions);
            this.transactions.addAll(transactions);
        }

        this.displayedTransactions = new ArrayList<>();
        if (transactions != null) {
            Collections.sort(this.transactions);
            this.displayedTransactions.addAll(this.transactions);
        }
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(activity).inflate(R.layout.loyalty_points_transaction_item, parent, false);
        return new TransactionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, final int position) {
        holder.transaction = displayedTransactions.get(position);

        // Visibility follows the holder's expanded flag, which the tap listener below sets, so a
        // rebind keeps the label's state.
        if (holder.expanded) {
            holder.transactionType.setVisibility(View.VISIBLE);
        } else {
            holder.transactionType.setVisibility(View.GONE);
        }

        // Even positions get a grey background with black text, and odd positions get
        // manager_color2 with white text.
        if (position % 2 == 0) {
            // Even line
            holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_grey));
            holder.ticketNumber.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.date.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.hour.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.price.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.points.setTextColor(ContextCompat.getColor(activity, R.color.black));
            holder.transactionType.setTextColor(ContextCompat.getColor(activity, R.color.black));
        } else {
            // Odd line
            holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.manager_color2));
            holder.ticketNumber.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.date.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.hour.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.price.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.points.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.transactionType.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }

        try {
            // The ticket number is the barcode's characters at indices 5 to 7; "ABCDE123XY" gives
            // "123". A barcode shorter than 8 characters throws and shows " - ".
            holder.ticketNumber.setText(holder.transaction.getBarcode().subSequence(5, 8));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holder.ticketNumber.setText(" - ");
        }

        // If reading the creation time fails, createdDate stays null. The date and hour formats then
        // throw and show " - ".
        Date createdDate = null;
        try {
            // The creation time is treated as milliseconds since the epoch.
            calendar.setTimeInMillis(holder.transaction.getCreatedAt());
            createdDate = calendar.getTime();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            holder.date.setText(dateFormat.format(createdDate));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holder.date.setText(" - ");
        }

        try {
            holder.hour.setText(hourFormatter.format(createdDate));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holder.hour.setText(" - ");
        }

        try {
            holder.price.setText(AppHelpers.getCurrencyFormat(holder.transaction.getMoneyAmount(), true));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holder.price.setText(" - ");
        }

        try {
            // The points value is cast to int for the format string, so any fraction is dropped;
            // 12.7 shows as 12.
            holder.points.setText(activity.getString(R.string.points_format, (int) holder.transaction.getNumberOfPoints()));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holder.points.setText(" - ");
        }

        try {
            // The four known type codes map to string resources and any other code shows " - ". An
            // empty or null type leaves the label text unchanged.
            if (!TextUtils.isEmpty(holder.transaction.getType())) {
                switch(holder.transaction.getType()) {
                    case "points_gained":
                        holder.transactionType.setText(activity.getString(R.string.points_gained));
                        break;
                    case "points_converted":
                        holder.transactionType.setText(activity.getString(R.string.points_converted));
                        break;
                    case "money_spent":
                        holder.transactionType.setText(activity.getString(R.string.money_spent));
                        break;
                    case "money_retributed":
                        holder.transactionType.setText(activity.getString(R.string.money_retributed));
                        break;
                    default:
                        holder.transactionType.setText(" - ");
                }
            }

            // The listener is replaced on every bind and toggles the type label, recording the new
            // state in expanded.
            holder.containerView.setOnClickListener(v -> {
                if (holder.transactionType.getVisibility() == View.GONE) {
                    holder.transactionType.setVisibility(View.VISIBLE);
                    holder.expanded = true;
                } else {
                    holder.transactionType.setVisibility(View.GONE);
                    holder.expanded = false;
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            holder.transactionType.setText(" - ");
        }
    }

    @Override
    public long getItemId(int position) {
        return displayedTransactions.hashCode();
    }

    @Override
    public int getItemCount() {
        return displayedTransactions.size();
    }

    /**
     * A null argument throws in addAll and is reported after transactions has already been
     * cleared; displayedTransactions then stays as it was.
     */
    public void updateTransactions(List<LoyaltyTransaction> loyaltyTransactions) {
        try {
            if (this.transactions != null) {
                this.transactions.clear();
            } else {
                this.transactions = new ArrayList<>();
            }
            this.transactions.addAll(loyaltyTransactions);

            displayedTransactions.clear();
            displayedTransactions.addAll(loyaltyTransactions);
            notifyDataSetChanged();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public LoyaltyTransaction transaction;
        public boolean expanded = false;

        public final View itemView;
        /**
         * The container is the whole row, so a tap anywhere on it toggles the type label.
         */
        public final View containerView;
        public final TextView ticketNumber;
        public final TextView date;
        public final TextView hour;
        public final TextView price;
        public final TextView points;
        public final TextView transactionType;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            containerView = itemView;
            ticketNumber = itemView.findViewById(R.id.ticket_number);
            date = itemView.findViewById(R.id.date);
            hour = itemView.findViewById(R.id.hour);
            price = itemView.findViewById(R.id.price);
            points = itemView.findViewById(R.id.points);
            transactionType = itemView.findViewById(R.id.transaction_type);
        }
    }
}
