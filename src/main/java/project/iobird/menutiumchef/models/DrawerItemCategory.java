/*
 * Category tree node read from the Firebase Realtime Database, with sub-categories arriving as a
 * map keyed by id. fillList turns that map into a sorted children list: it recurses into each
 * sub-category, uses each map key as the child's id, and adds an All entry that sorts first.
 * getChildren and getSubsList only hold a list after fillList or setChildren has run.
 */
package project.iobird.menutiumchef.models;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DrawerItemCategory implements Comparable<DrawerItemCategory>, Serializable {
    private List<DrawerItemCategory> children;
    private Image icon;
    private String id;
    private String name;
    private String parent;
    private int productCount;
    private Map<String, DrawerItemCategory> subListMap;

    public DrawerItemCategory() {
    }

    /**
     * Builds the synthetic All entry that fillList adds to each filled list, with both id and name
     * set to All.
     */
    private DrawerItemCategory(String parent, Image icon) {
        this.id = "All";
        this.name = "All";
        this.parent = parent;
        this.icon = icon;
    }

    private String getParent() {
        return parent;
    }

    /**
     * Null names sort after non-null ones. All sorts before every other name.
     */
    @Override
    public int compareTo(@NonNull DrawerItemCategory o) {
        if (name == null && o.name == null) {
            return 0;
        }
        if (name == null) {
            return 1;
        }
        if (o.name == null) {
            return -1;
        }
        if (o.getName().equals("All"))
            return name.equals("All") ? 0 : 1;
        if (name.equals("All"))
            return -1;
        return name.compareTo(o.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DrawerItemCategory.class != o.getClass()) return false;

        DrawerItemCategory that = (DrawerItemCategory) o;
        // Children lists are compared by reference, not by content.
        return id.equals(that.getId()) &&
                name.equals(that.getName()) &&
                children == that.children;
    }

    /**
     * Requires at least one child to survive, because the All entry copies the parent of
     * children.get(0), which throws on an empty list. A child that throws while filling, such as a
     * null map value, is reported to Crashlytics and left out. For example, keys b named Soup and
     * a named Bread yield All, Bread, Soup.
     */
    public void fillList() {
        if (subListMap != null) {
            children = new ArrayList<>();
            for (String key : subListMap.keySet()) {
                try {
                    subListMap.get(key).fillList();
                    DrawerItemCategory item = subListMap.get(key);
                    item.setId(key);
                    children.add(item);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            children.add(new DrawerItemCategory(children.get(0).getParent(), icon));
            Collections.sort(children);
        }
    }

    @Exclude
    public List<DrawerItemCategory> getChildren() {
        return children;
    }

    @PropertyName("icon")
    public Image getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @PropertyName("products_count")
    public int getProductCount() {
        return productCount;
    }

    @PropertyName("sub_categories")
    public Map<String, DrawerItemCategory> getSubListMap() {
        return subListMap;
    }

    /**
     * Returns a copy, so callers can change it without touching children. children must already be
     * set, or the copy throws.
     */
    @Exclude
    public List<DrawerItemCategory> getSubsList() {
        return new ArrayList<>(children);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        return result;
    }

    public void setChildren(List<DrawerItemCategory> children) {
        this.children = children;
    }

    @PropertyName("icon")
    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @PropertyName("products_count")
    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    @PropertyName("sub_categories")
    public void setSubListMap(Map<String, DrawerItemCategory> subListMap) {
        this.subListMap = subListMap;
    }

    @Override
    public String toString() {
        return "DrawerItemCategory{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", children=" + children +
                '}';
    }
}
