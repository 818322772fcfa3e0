/*
 * Lists service reports as striped rows showing start and closure dates, and offers to print a
 * report when its row is tapped. The constructor copies and sorts the given reports into
 * serviceReports and fills filteredReports, the list actually displayed, from it; updateReports
 * later replaces both. Dates are formatted through one shared Calendar and a SimpleDateFormat
 * whose pattern comes from a string resource. A tap asks for confirmation through AppHelpers and
 * then prints the row's report with ServiceReportsUtils.
 */
package app.menu.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.DebouncedClickListener;
import app.auth.AppHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.ServiceReportsUtils;
import project.iobird.menutiumchef.models.ServiceReport;

public class ServiceReportAdapter extends RecyclerView.Adapter<ServiceReportAdapter.ServiceReportViewHolder> {

    private final Activity activity;
    private List<ServiceReport> serviceReports;
    private List<ServiceReport> filteredReports;
    private ServiceReportsUtils reportsUtils;
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat dateFormat;

    public ServiceReportAdapter(@NonNull Activity activity, List<ServiceReport> serviceReports) {
        this.activity = activity;
        // The adapter keeps its own copy, so sorting it doesn't reorder the caller's list.
        this.serviceReports = new ArrayList<>();
        if (serviceReports != null) {
            this.serviceReports.addAll(serviceReports);
        }
        filteredReports = new ArrayList<>();
        if (serviceReports != null) {
            try {
                Collections.sort(this.serviceReports);
                filteredReports.addAll(this.serviceReports);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        reportsUtils = new ServiceReportsUtils(this.activity);
        // The pattern is read from resources, and the default locale applies to month and day
        // names.
        dateFormat = new SimpleDateFormat(this.activity.getResources().getString(R.string.date_format_two_lines));
    }

    @NonNull
    @Override
    public ServiceReportAdapter.ServiceReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View reportView = LayoutInflater.from(activity).inflate(R.layout.service_report_item, parent, false);
        return new ServiceReportViewHolder(reportView);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceReportAdapter.ServiceReportViewHolder holder, int position) {
        holder.report = filteredReports.get(position);

        // Even positions get the primary background with white text, odd positions gray with dark
        // text.
        if (position % 2 == 0) {
            holder.mainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            holder.startDateView.setTextColor(ContextCompat.getColor(activity, R.color.white));
            holder.closureDateView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        } else {
            holder.mainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
            holder.startDateView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            holder.closureDateView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }

        if (holder.report.getStartDate() != null) {
            // Dates are stored as epoch milliseconds and must be Long values for this cast; one
            // Calendar is reused for both dates because each is formatted immediately after being
            // set.
            calendar.setTimeInMillis((Long)holder.report.getStartDate());
            holder.startDateView.setText(dateFormat.format(calendar.getTime()));
        } else {
            holder.startDateView.setText(" - ");
        }
        if (holder.report.getClosureDate() != null) {
            calendar.setTimeInMillis((Long) holder.report.getClosureDate());
            holder.closureDateView.setText(dateFormat.format(calendar.getTime()));
        } else {
            holder.closureDateView.setText(" - ");
        }
    }

    public void updateReports(List<ServiceReport> reports) {
        try {
            // A null or empty list leaves the current rows in place, though the refresh below
            // still runs.
            if (reports != null && !reports.isEmpty()) {
                if (this.serviceReports == null) {
                    this.serviceReports = new ArrayList<>();
                }
                this.serviceReports.clear();
                this.serviceReports.addAll(reports);
                filteredReports.clear();
                // Unlike the constructor, the new reports are not sorted here, so they are shown
                // in the order the caller supplied.
                filteredReports.addAll(this.serviceReports);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return filteredReports.size();
    }

    @Override
    public long getItemId(int position) {
        return filteredReports.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are not shared between positions.
        return position;
    }

    public class ServiceReportViewHolder extends RecyclerView.ViewHolder {

        private final View mainLayout;
        private final TextView startDateView;
        private final TextView closureDateView;
        private final TextView ordersCountView;
        private ServiceReport report;

        public ServiceReportViewHolder(@NonNull View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.item_main_layout);
            startDateView = itemView.findViewById(R.id.report_start_date);
            closureDateView = itemView.findViewById(R.id.report_closure_date);
            ordersCountView = itemView.findViewById(R.id.orders_count);
            itemView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // A tap is ignored until the holder has been bound to a report; printing only
                    // happens after the user confirms the dialog.
                    if (report != null && reportsUtils != null) {
                        AppHelpers.createConfirmationDialog(activity, R.string.print_created_report, this::callPrint, 0, 0);
                    }
                }

                // Returns Void so it can be passed as the dialog's confirm action; the null result
                // carries no meaning.
                private Void callPrint() {
                    reportsUtils.printServiceReport(report);
                    return null;
                }
            });
        }
    }
}
