/*
 * Callback with no data, called when agent profiles have been updated.
 */
package project.iobird.menutiumchef.models;

public interface AgentsProfilesUpdateListener {
    void onAgentsUpdated();
}
