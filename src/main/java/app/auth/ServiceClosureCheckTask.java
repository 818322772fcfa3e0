/*
 * Adapts a ServiceReportsUtils service-closure check to Callable, so it can be passed wherever a
 * Callable is taken; call() returns null.
 */
package app.auth;

import java.util.concurrent.Callable;

import project.iobird.menutiumchef.controls.ServiceReportsUtils;

public final class ServiceClosureCheckTask implements Callable {
    public final ServiceReportsUtils utilsServiceReports;

    public ServiceClosureCheckTask(ServiceReportsUtils utilsServiceReports) {
        this.utilsServiceReports = utilsServiceReports;
    }

    @Override
    public final Object call() {
        utilsServiceReports.runServiceClosureCheck();
        return null;
    }
}
