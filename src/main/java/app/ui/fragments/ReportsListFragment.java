/*
 * Lists a store's service reports. On the first resume it starts a one-shot read of the last 32
 * entries under stores_service_reports for ProMainActivity.storeId, then creates the adapter and
 * attaches it to the recycler view that onViewCreated found. When data arrives, a one-second
 * delayed task parses it into a map keyed by report id. The task drops reports not ready for
 * calculations, sorts the rest, passes them to the adapter, and shows the error text when none
 * remain. The activity's progress bar is switched on for the load and off on each exit path, and
 * each switch is guarded so a missing or different activity is ignored.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.FirebaseHelper;
import app.menu.adapters.ServiceReportAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.ServiceReport;

public class ReportsListFragment extends Fragment {

    /**
     * Reused across loads: cleared and refilled before each adapter update.
     */
    public List<ServiceReport> reports = new ArrayList<> ();
    public ServiceReportAdapter adapter;
    public RecyclerView recyclerView;
    public TextView errorMessage;


    /**
     * With no explicit ordering, limitToLast(32) keeps the 32 children with the highest keys. The
     * listener fires once and is not kept.
     */
    public final void loadReports()
    {
        try { ( (ProMainActivity) getActivity () ).showProgressBar ( true );}
        catch (Exception ignored){}

        try
        {
            FirebaseHelper.dbRef ()
                    .child ( "stores_service_reports" )
                    .child ( ProMainActivity.storeId )
                    .limitToLast( 32 )
                    .addListenerForSingleValueEvent ( new ValueEventListener () {

                @Override
                public void onDataChange(@NonNull final DataSnapshot snapshot) {

                    if(snapshot.exists ()) {
                        // short delay before the reports are parsed and shown
                        new Handler ().postDelayed ( new Runnable () {
                            @Override
                            public void run() {
                                // The anonymous subclass keeps the generic Map<String,
                                // ServiceReport> type available at runtime so the database can
                                // convert the snapshot into it.
                                GenericTypeIndicator<Map<String, ServiceReport>> reportsType = new GenericTypeIndicator<Map<String, ServiceReport>> () {
                                };
                                Map<String, ServiceReport> reportsMap = snapshot.getValue ( reportsType );

                                if (reportsMap != null) {
                                    reports.clear ();
                                    // Each map key is the report's database key and becomes its
                                    // id. Iteration order does not matter because the list is
                                    // sorted afterwards by ServiceReport's own ordering.
                                    for (String key : reportsMap.keySet ()) {
                                        ServiceReport report = reportsMap.get ( key );
                                        if (report != null && report.isReportReadyForCalculations ()) {
                                            report.setId ( key );
                                            reports.add ( report );
                                        }
                                    }

                                    Collections.sort ( reports );

                                    adapter.updateReports( reports );
                                    // Example: 32 reports read but none ready for calculations
                                    // gives an empty list, so the error text is shown instead of
                                    // rows.
                                    if(reports!=null && !reports.isEmpty ()) {
                                        errorMessage.setVisibility ( View.GONE);
                                    }
                                    else {
                                        errorMessage.setVisibility(View.VISIBLE);
                                    }
                                }
                                try {((ProMainActivity) getActivity()).showProgressBar(false);}
                                catch (Exception ignored){}
                            }
                        } , 1000);

                    }

                    else {
                        // No data at the path means there are no reports to show.
                        errorMessage.setVisibility(View.VISIBLE);
                        try {((ProMainActivity) getActivity()).showProgressBar(false);}
                        catch (Exception ignored){}
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    errorMessage.setVisibility(View.VISIBLE);
                    try { ( (ProMainActivity) getActivity () ).showProgressBar ( false );}
                    catch (Exception ignored){}
                }
            } );

        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance ().recordException ( e );
            try { ( (ProMainActivity) getActivity () ).showProgressBar ( false );}
            catch (Exception ignored){}
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate ( R.layout.fragment_reports_list,container,false );
    }

    /**
     * adapter is null only on the first resume of this instance, so reports load once. The
     * callback runs later on the main thread after a delay, by which time adapter is set. Later
     * resumes only reattach the adapter when the view was recreated without one.
     */
    @Override
    public void onResume() {
        super.onResume ();
        if(adapter == null){
            loadReports();
            adapter = new ServiceReportAdapter( getActivity () , null );
        }

        if(recyclerView.getAdapter ()==null)
        {
            recyclerView.setAdapter( adapter );
        }
    }

    /**
     * Runs before onResume, so recyclerView and errorMessage are set by the time loadReports
     * results are shown. The back button is enabled because this screen is reached from the
     * reports menu through the back stack.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (getActivity()!=null)
        {
            ((ProMainActivity)getActivity() ).setBackButtonEnabled ( true );
            ((ProMainActivity)getActivity()).showProgressBar ( false );
            getActivity().setTitle(R.string.reports_list);
        }
        recyclerView  = view.findViewById(R.id.reports_recyclerView);
        errorMessage = view.findViewById(R.id.error_message);
    }


}
