/*
 * Adapts a ServiceReportsUtils report-printing run to Callable, so it can be passed wherever a
 * Callable is taken; call() returns null.
 */
package app.auth;

import java.util.concurrent.Callable;

import project.iobird.menutiumchef.controls.ServiceReportsUtils;

public final class ReportPrintingTask implements Callable {
    public final ServiceReportsUtils utilsServiceReports;

    public ReportPrintingTask(ServiceReportsUtils utilsServiceReports) {
        this.utilsServiceReports = utilsServiceReports;
    }

    @Override
    public final Object call() {
        utilsServiceReports.runReportPrintingThread();
        return null;
    }
}
