/*
 * Callback for a categories download: it gets the downloaded list on success, or a call on
 * failure.
 */
package project.iobird.menutiumchef.controls;

import java.util.List;

import project.iobird.menutiumchef.models.DrawerItemCategory;

public interface CategoriesDownloadListener {
    void onDownloadComplete(List<DrawerItemCategory> list);
    void onDownloadFailed();
}
