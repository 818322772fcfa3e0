/*
 * Shows a store's live orders as one tab per top-level drawer category, with each tab's meals
 * grouped by sub-category. onCreateView prepares two sounds, builds the maps through initMaps,
 * wires the pager to the category fragments, and then registers this fragment as child listener on
 * the orders whose store_id equals the admin store key. Each added order is split into meals that
 * are filed in mealsByCategory by category and sub-category, after which the affected tabs reload.
 * A changed order is removed and then added again. The two static maps are replaced each time
 * initMaps runs, so removeOrderIfUnused works on the state built by the latest onCreateView.
 */
package app.ui.fragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.auth.FirebaseHelper;
import project.iobird.menutiumchef.ChefMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.DrawerItemCategory;
import project.iobird.menutiumchef.models.Meal;
import project.iobird.menutiumchef.models.Order;

public class OrdersTabsFragment extends Fragment implements ChildEventListener {

  /**
   * Set only when an admin store key exists; onDestroy needs it to detach childListener.
   */
  public Query ordersQuery;

  /**
   * Holds what addChildEventListener returns for this fragment, or null when no listener was
   * attached, which onDestroy checks before detaching.
   */
  public ChildEventListener childListener;
  /**
   * Tab fragments keyed by top-level category id; addOrder and removeOrder look up a meal's
   * category here to reload its tab.
   */
  public HashMap<String, CategoryTabFragment> categoryFragments;
  /**
   * Category id, then sub-category id, then the meals of all current orders; static, so it is
   * shared by every instance and by removeOrderIfUnused.
   */
  public static HashMap<String, HashMap<String, List<Meal>>> mealsByCategory;
  /**
   * Parsed orders by database key; addOrder treats a key already present as already filed and
   * skips it.
   */
  public static HashMap<String, Order> ordersById;
  public MediaPlayer orderSound, unexpectedSound;

  /**
   * Drops the order from ordersById only when no meal in any sub-category list still carries its
   * id. A null or empty id does nothing, and a meal whose getOrderId returns null throws on
   * equals, which is logged and counted as no match.
   */
  public static void removeOrderIfUnused(String orderId) {
    if (!TextUtils.isEmpty(orderId)) {
      boolean unused = true;
      for (HashMap<String, List<Meal>> categoryMeals : mealsByCategory.values()) {
        for (List<Meal> mealList : categoryMeals.values()) {
          if (mealList != null && mealList.size() > 0) {
            for (Meal meal : mealList) {
              try {
                if (meal.getOrderId().equals(orderId)) {
                  unused = false;
                }
              } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }
          }
        }
      }
      if (unused) {
        ordersById.remove(orderId);
      }
    }
  }

  /**
   * Keeps fragments and titles in two parallel lists where index i of one matches index i of the
   * other; addFragment appends to both, so they stay the same length.
   */
  public class TabsPagerAdapter extends FragmentPagerAdapter {
    public final List<Fragment> fragments = new ArrayList<>();
    public final List<String> titles = new ArrayList<>();


    public TabsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public int getCount() {
      return fragments.size();
    }

    @Override public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    @Override public Fragment getItem(int position) {
      return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
      fragments.add(fragment);
      titles.add(title);
    }
  }

  /**
   * A null-valued snapshot is ignored. Any exception, including one from the player, is logged and
   * the order is not filed.
   */
  @Override public void onChildAdded(@NonNull DataSnapshot snapshot, String previousKey) {
    if (snapshot.getValue() != null) {
      try {
        if (!orderSound.isPlaying()) orderSound.start();
        addOrder(snapshot);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
  }

  /**
   * The old copy must be removed first, because addOrder skips keys already in ordersById and
   * would otherwise ignore the new content.
   */
  @Override public void onChildChanged(@NonNull DataSnapshot snapshot, String previousKey) {
    if (snapshot.getValue() != null) {
      try {
        if (!orderSound.isPlaying()) orderSound.start();
        removeOrder(snapshot.getKey());
        addOrder(snapshot);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
  }

  /**
   * Reloads every tab afterwards, not only the ones removeOrder touched.
   */
  @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {
    unexpectedSound.start();
    removeOrder(snapshot.getKey());
    refreshCategories();
  }

  /**
   * Moves are ignored, and a cancelled query leaves the last known orders on screen.
   */
  @Override public void onChildMoved(@NonNull DataSnapshot snapshot, String previousKey) {}

  @Override public void onCancelled(@NonNull DatabaseError databaseError) {}

  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_tabs_container, container, false);

    // MediaPlayer.create loads the raw sound into a player that is ready to start. Looping is off,
    // so each callback that starts it plays the sound once.
    orderSound = new MediaPlayer();
    orderSound.release();
    orderSound = MediaPlayer.create(getContext(), R.raw.order_sound);
    orderSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
    orderSound.setLooping(false);

    unexpectedSound = new MediaPlayer();
    unexpectedSound.release();
    unexpectedSound = MediaPlayer.create(getContext(), R.raw.unexpected);
    unexpectedSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
    unexpectedSound.setLooping(false);

    // Must run before setupPager and before the listener is attached, because both read
    // categoryFragments and mealsByCategory.
    initMaps();

    // With an empty category map the pager gets no adapter and no tabs, but orders are still
    // listened for below.
    if (ChefMainActivity.drawerCategories != null && ChefMainActivity.drawerCategories.size() > 0) {
      try {
        ViewPager viewPager = rootView.findViewById(R.id.viewpager);
        setupPager(viewPager);
        TabLayout rootCategoryTabs = rootView.findViewById(R.id.tabs);
        rootCategoryTabs.setupWithViewPager(viewPager);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    // Without a store key the tabs are shown but no order callbacks arrive.
    if (ChefMainActivity.adminStoreKey != null) {
      try {
        // The store's orders. A failure is logged and leaves the screen without live orders.
        ordersQuery = FirebaseHelper.dbRef().child("orders").orderByChild("store_id").equalTo(ChefMainActivity.adminStoreKey);
        childListener = ordersQuery.addChildEventListener(this);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
    return rootView;
  }

  /**
   * Replaces all three maps, so meals and orders from an earlier view are forgotten. Each category
   * gets one tab fragment and an empty list per sub-category; for example, category A with subs A1
   * and A2 gives {A: {A1: [], A2: []}}. An exception for one category is logged and the loop
   * continues.
   */
  public final void initMaps() {
    ordersById = new HashMap<>();
    mealsByCategory = new HashMap<>();
    categoryFragments = new HashMap<>();

    for (DrawerItemCategory itemCategory : ChefMainActivity.drawerCategories.values()) {
      try {
        categoryFragments.put(itemCategory.getId(), CategoryTabFragment.newInstance(itemCategory.getId(), itemCategory.getSubsList()));
        HashMap<String, List<Meal>> subCategories = new HashMap<>();
        for (DrawerItemCategory subCategory : itemCategory.getSubsList()) {
          try {
            subCategories.put(subCategory.getId(), new ArrayList<>());
          } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
          }
        }
        mealsByCategory.put(itemCategory.getId(), subCategories);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
  }

  /**
   * Uses the child fragment manager because the tab fragments are nested inside this fragment.
   */
  public final void setupPager(ViewPager viewPager) {
    TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
    try {
      for (DrawerItemCategory itemCategory : ChefMainActivity.drawerCategories.values()) {
        try {
          // Tabs follow drawerCategories.values() iteration order and use the fragments created in
          // initMaps. A category initMaps skipped (one without sub-categories) has none and no tab.
          if (categoryFragments.get(itemCategory.getId()) != null)
            adapter.addFragment(categoryFragments.get(itemCategory.getId()), itemCategory.getName());
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    viewPager.setAdapter(adapter);
  }

  /**
   * Parses the order, sets its id, builds its meal list and stamps each meal with the order key. A
   * meal with category C and sub-category S is appended to mealsByCategory[C][S], which is created
   * if missing, and C is marked for reload. Meals without a sub-category id are not filed. If a
   * meal's category is not in the map, categoryMeals is null, so that meal's exception is logged
   * and only that meal is skipped.
   */
  public final void addOrder(DataSnapshot snapshot) {
    if (ordersById.get(snapshot.getKey()) == null) {
      Order order = snapshot.getValue(Order.class);
      if (order != null) {
        try {
          order.setOrderId(snapshot.getKey());
          order.generateMealsList();

          ordersById.put(snapshot.getKey(), order);

          // Reloads run after every meal is filed, so each tab sees the whole order at once; a
          // category is listed once per filed meal.
          ArrayList<String> reset = new ArrayList<>();

          for (Meal meal : order.getMyMealsList()) try {
            meal.setOrderId(snapshot.getKey());
            HashMap<String, List<Meal>> categoryMeals = mealsByCategory.get(meal.getCategoryID());

            if (meal.getSub_category_id() != null) {
              List<Meal> subCategoryMeals = categoryMeals.get(meal.getSub_category_id());
              if (subCategoryMeals == null) subCategoryMeals = new ArrayList<>();

              subCategoryMeals.add(meal);
              categoryMeals.put(meal.getSub_category_id(), subCategoryMeals);

              mealsByCategory.put(meal.getCategoryID(), categoryMeals);
              reset.add(meal.getCategoryID());
            }
          } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
          }

          for (String one : reset) {
            categoryFragments.get(one).reloadMeals();
          }
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    }
  }

  /**
   * For a known order, walks every sub-category list, removes the meals that carry orderId, and
   * reloads that list's tab and then each category seen while scanning. The id is removed from
   * ordersById in every case, so an unknown id only falls through to that remove.
   */
  public final void removeOrder(String orderId) {
    // remove every meal with same order id
    if (ordersById.get(orderId) != null) {
      for (HashMap<String, List<Meal>> categoryMeals : mealsByCategory.values()) {
        ArrayList<String> reset = new ArrayList<>();
        for (List<Meal> mealList : categoryMeals.values()) {
          if (mealList != null && mealList.size() > 0) {
            // Matches are collected and removed after the loop, because removing from mealList
            // while iterating it would throw ConcurrentModificationException.
            List<Meal> toDelete = new ArrayList<>();
            // Read before the removal, since the list may be empty afterwards.
            String categoryId = mealList.get(0).getCategoryID();
            for (Meal meal : mealList) {
              try {
                reset.add(meal.getCategoryID());
                if (meal.getOrderId().equals(orderId)) toDelete.add(meal);
              } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }
            mealList.removeAll(toDelete);
            categoryFragments.get(categoryId).reloadMeals();
          }
        }
        for (String one : reset) {
          categoryFragments.get(one).reloadMeals();
        }
      }
    }
    ordersById.remove(orderId);
  }

  /**
   * Reloads every tab, whichever orders changed.
   */
  public final void refreshCategories() {
    for (CategoryTabFragment categoryFragment : categoryFragments.values()) {
      categoryFragment.reloadMeals();
    }
  }

  @Override public void onDestroy() {
    // Detaches the listener attached in onCreateView, if any, so no order callbacks reach a
    // destroyed fragment, then releases the sounds.
    if (childListener != null) ordersQuery.removeEventListener(childListener);
    if (orderSound != null) orderSound.release();
    if (unexpectedSound != null) unexpectedSound.release();
    super.onDestroy();
  }
}
