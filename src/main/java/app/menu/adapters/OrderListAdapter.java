/*
 * Feeds a RecyclerView with order rows. Every known order lives in orders, and while a status
 * filter other than "All" is set, the shown subset lives in filteredOrders. Each position-based
 * method reads filteredOrders when it is non-null and orders otherwise. The add, insert, update,
 * append and remove methods edit both lists and then notify the position the RecyclerView actually
 * shows. Binding fills the row, styles it by status and order type, loads the agent photo with
 * Glide, and starts a per-order runnable on the shared handler that refreshes the elapsed time
 * every 30 seconds. Row buttons either write a new status through AppHelpers or open a screen in
 * drawer_container, and every such screen change stops the time runnables first.
 */
package app.menu.adapters;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikhaellopez.circularimageview.CircularImageView;

import org.apache.commons.lang3.time.DateUtils;

import app.auth.AppHelpers;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseHelper;
import app.ui.fragments.AcceptOrderDialog;
import app.ui.fragments.DeliveryAgentsFragment;
import app.ui.fragments.OrderDetailsFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.OrderTicketUtils;
import project.iobird.menutiumchef.models.AgentProfile;
import project.iobird.menutiumchef.models.Order;

/**
 * Row views come in two kinds chosen by viewMode: PointsOrderViewHolder, with an expandable body
 * and action buttons, and the plain OrderViewHolder. Holders are recycled, so onBindViewHolder
 * resets button visibilities before the style methods show what the current order needs.
 */
public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Both values double as RecyclerView view types. onCreateViewHolder maps anything other than
	 * CLASSIC_MODE to the simple layout.
	 */
	public static final byte CLASSIC_MODE = -27;
	public static final byte SIMPLE_MODE = 27;
	/**
	 * Used with String.matches, which needs the whole status to match, so only the four exact
	 * words pass. "picked" passes and "picked_up" does not. It defines the "Relevant" filter and
	 * the assign-button rule in applyOrderTypeStyle.
	 */
	public final String relevantStatusPattern = "\\b(received|in_progress|validated|picked)\\b";
	public final ProMainActivity activity;
	public final LayoutInflater inflater;
	public final RequestOptions photoOptions;
	/**
	 * Every order the adapter knows, in the order left by setOrders, sortOrders or the insert
	 * methods. The constructor and setOrders copy elements into this list rather than keeping the
	 * caller's list.
	 */
	public List<Order> orders;
	/**
	 * null means no filter is active, and rows come from orders. A non-null list, even an empty
	 * one, is what the RecyclerView shows. setFilter rebuilds it from orders and keeps their
	 * relative order.
	 */
	public List<Order> filteredOrders;
	public final HashMap<String, AgentProfile> agentProfiles;
	public final OrderTicketUtils ticketUtils;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the adapter, so the
	 * time runnables run on that thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Maps each order id to its time runnable. stopTimeUpdaters cancels the queued runs but keeps
	 * the entries. A runnable removes its own entry once its order has left orders.
	 */
	public final Map<String, Runnable> timeUpdaters = new HashMap<>();
	/**
	 * The body of the most recently expanded row, paired with its order id, so that expanding a
	 * row for another order first collapses that body. Collapsing a row leaves this value in
	 * place.
	 */
	public Pair<LinearLayout,String> expandedPanel;
	/**
	 * Id of the last order whose details or agent screen was opened. On a later bind in classic
	 * mode, the row holding this id is clicked in code, which expands it.
	 */
	public String selectedOrderId;
	/**
	 * Holds "All", "Relevant" or an exact status string. setOrders and sortOrders apply it again,
	 * and updateOrder and the add methods test incoming orders against it.
	 */
	public String statusFilter = "All"; // Default filter
	/**
	 * viewMode is also the value getItemViewType returns for every row. CLASSIC_MODE selects
	 * PointsOrderViewHolder with its expandable body, and any other value selects the simple
	 * layout. Changing it therefore needs a full rebind.
	 */
	public byte viewMode = CLASSIC_MODE;

	/**
	 * A null list starts the adapter empty. agentProfiles is kept as given and is read by
	 * applyStatusStyle to decide whether a status drawable is loaded into the agent photo.
	 */
	public OrderListAdapter(ProMainActivity activity, List<Order> orders,
	                        HashMap<String, AgentProfile> agentProfiles) {
		this.inflater = LayoutInflater.from(activity);
		this.orders = new ArrayList<>();
		if(orders!=null){
			this.orders.addAll(orders);
		}
		this.activity = activity;
		this.agentProfiles = agentProfiles;
		ticketUtils = new OrderTicketUtils(activity);

		// Shared by every photo load in this adapter. Disk caching is off, so each load fetches
		// from the source again. The placeholder shows user_photo until the image arrives.
		photoOptions = new RequestOptions()
				                     .format(DecodeFormat.PREFER_ARGB_8888)
				                     .disallowHardwareConfig()
				                     .dontAnimate()
				                     .diskCacheStrategy(DiskCacheStrategy.NONE)
				                     .placeholder(R.drawable.user_photo);
	}

	/**
	 * Cancel button of an in_progress row: writes "canceled".
	 */
	private void onCancelAcceptedClicked(OrderViewHolder holder, View view) {
		AppHelpers.sendStatusToDatabase(activity, ticketUtils, holder.order, "canceled", 0);
	}

	/**
	 * Finish button of an in_progress row: writes "validated".
	 */
	private void onValidateAcceptedClicked(OrderViewHolder holder, View view) {
		AppHelpers.sendStatusToDatabase(activity, ticketUtils, holder.order, "validated", 0);
	}

	/**
	 * Finish button of a canceled row, shown only when the order was not canceled by its client,
	 * is not closed and was not canceled by another member. It puts the order back to "validated".
	 */
	private void onValidateCanceledClicked(OrderViewHolder holder, View view) {
		AppHelpers.sendStatusToDatabase(activity, ticketUtils, holder.order, "validated", 0);
	}

	/**
	 * Cancel button of a validated row, shown only when the order is open and was not validated by
	 * another member.
	 */
	private void onCancelValidatedClicked(OrderViewHolder holder, View view) {
		AppHelpers.sendStatusToDatabase(activity, ticketUtils, holder.order, "canceled", 0);
	}

	/**
	 * Posting delays the fragment transaction until the click callback has returned. A new Handler
	 * created during a click uses the main thread's Looper.
	 */
	private void onDetailsClicked(PointsOrderViewHolder holder, View view) {
		new Handler().post(() -> openOrderDetails(holder));
	}

	/**
	 * Time runnables are stopped before the list screen is replaced. commitAllowingStateLoss lets
	 * the commit proceed even after the activity state is saved. selectedOrderId lets the row
	 * expand again when the list is rebound.
	 */
	private void openOrderDetails(PointsOrderViewHolder holder) {
		// Show the delivery agent assignment fragment
		DeliveryAgentsFragment agentsFragment = DeliveryAgentsFragment.newInstance(false, holder.order);
		stopTimeUpdaters();
		activity.getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
						R.anim.slide_away_appear, R.anim.slide_away_disappear)
				.replace(R.id.drawer_container, agentsFragment)
				.addToBackStack(null)
				.commitAllowingStateLoss();
		selectedOrderId = holder.order.getOrderId();
	}

	/**
	 * Only applyStatusStyle calls this, for delivery orders without a delivery partner in picked,
	 * validated or in_progress status. applyOrderTypeStyle shows the button under the same
	 * conditions.
	 */
	public final void bindAssignListener(PointsOrderViewHolder holder) {
		holder.assignButton.setOnClickListener(view -> onDetailsClicked(holder,view));
	}

	/**
	 * Sets the received-time text in one of two ways chosen by FirebaseHelper.FIXED_DATE_DISPLAY:
	 * a fixed time or date string, or an elapsed-time text kept current by a repeating runnable.
	 * Both subtract ProMainActivity.lastUpdateTime from the current time.
	 */
	public final void bindTimeAgo(OrderViewHolder holder) {
		if (FirebaseHelper.FIXED_DATE_DISPLAY) {
			// sameDay compares the shifted current time with the unshifted creation date, while
			// the printed value is the shifted creation date.
			Date truncatedCurrentDate = new Date(System.currentTimeMillis() - ProMainActivity.lastUpdateTime);
			boolean sameDay = DateUtils.isSameDay(holder.order.getCreatedAt(), truncatedCurrentDate);
			Date truncatedOrderDate = new Date(holder.order.getCreatedAt().getTime() - ProMainActivity.lastUpdateTime);
			// On the same day only the short time is printed. Otherwise a medium date with a short
			// time is printed, both in the device locale.
			if (sameDay) {
				holder.receiveTimeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(truncatedOrderDate));
			} else {
				holder.receiveTimeView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(truncatedOrderDate));
			}
		} else {
			// The runnable reads holder.order on every run, so after the holder is rebound it
			// follows the newly bound order. It keeps rescheduling itself while orders contains
			// that order by equals.
			Runnable timeRunnable = new Runnable() {
				@Override
				public void run() {
					if (orders.contains(holder.order)) {
						// Worked example: 1505 minutes gives toDays 1, so the days form is used
						// with 1. 125 minutes gives 0 days and 2 hours, so the hours form is used
						// with 2 and a remainder of 125 − 120 = 5. 45 minutes gives the minutes
						// form with 45. In the hours branch the day count is 0, so hours stay
						// below 24 and fit the byte cast.
						try {
							// Use the last update time as reference
							long truncatedCurrentDate = System.currentTimeMillis() - ProMainActivity.lastUpdateTime;
							// Difference between the reference time and the order's creation date, in minutes
							long timeDifferenceMinutes = TimeUnit.MILLISECONDS.toMinutes(truncatedCurrentDate - holder.order.getCreatedAt().getTime());
							// Check if the time difference is at least one day
							if (TimeUnit.MINUTES.toDays(timeDifferenceMinutes) > 0) {
								setTimeAgoText(holder, R.plurals.time_ago_days,
										(short) TimeUnit.MINUTES.toDays(timeDifferenceMinutes), null);
							} else if (TimeUnit.MINUTES.toHours(timeDifferenceMinutes) > 0) {
								// Calculate the number of hours
								byte hours = (byte) TimeUnit.MINUTES.toHours(timeDifferenceMinutes);
								// Convert the remainder to minutes
								setTimeAgoText(holder, R.plurals.time_ago_hours,
										hours, (short) (timeDifferenceMinutes - TimeUnit.HOURS.toMinutes(hours)));
							} else {
								// Directly use the total minutes difference
								setTimeAgoText(holder, R.plurals.time_ago_minutes,
										(short) timeDifferenceMinutes, null);
							}
						} catch (Exception e) {
							// A failed update is only reported. The runnable still reschedules
							// below.
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						// Re-posting itself is what keeps the text moving. The chain ends through
						// stopTimeUpdaters, through a later bind of the same id, or when the order
						// leaves orders.
						handler.postDelayed(this, 30000L);
					} else {
						// The order has left orders, so the entry is dropped and no further run is
						// posted.
						timeUpdaters.remove(holder.order.getOrderId());
						handler.removeCallbacks(this);
					}
				}
			};
			// Updaters are keyed by order id, and stopTimeUpdaters cancels only those held in this
			// map. A later bind of the same order replaces the map entry and cancels the updater it
			// held.
			Runnable previous = timeUpdaters.put(holder.order.getOrderId(), timeRunnable);
			if (previous != null) handler.removeCallbacks(previous);
			// Posting, instead of calling run directly, sets the first text on the next loop pass,
			// after the bind has returned.
			handler.post(timeRunnable);
		}
	}


	public void removeOrder(int pos, Order order) {
		// pos must index orders, and the element there must equal order, otherwise nothing
		// happens. While a filter is active, the removal is notified at the order's index in
		// filteredOrders, because that is what the RecyclerView shows, and not at all when the
		// order is not shown.
		if (!AppHelpers.isListEmpty(orders) && pos < orders.size() && orders.get(pos).equals(order)) {
			orders.remove(pos);
			if (filteredOrders != null) {
				int index = filteredOrders.indexOf(order);
				if (index >= 0) {
					filteredOrders.remove(index);
					notifyItemRemoved(index);
				}
			} else {
				notifyItemRemoved(pos);
			}
		}
	}

	/**
	 * Rebuilds filteredOrders from orders and redraws every row. "All" leaves it null, "Relevant"
	 * keeps statuses that match relevantStatusPattern, and any other string keeps exact status
	 * matches. Example: statuses [received, delivered, picked] give [received, picked] for
	 * "Relevant", [delivered] for "delivered", and an empty list for an unknown status. Orders
	 * that are null or have an empty status pass no filter.
	 */
	public void setFilter(String filter) {
		try {
			// statusFilter is set before anything can throw. A null filter fails at the first
			// equals, and the catch then leaves statusFilter and filteredOrders null with nothing
			// notified.
			statusFilter = filter;
			filteredOrders = null;

			if (filter.equals("Relevant")) {
				for (Order order : orders) {
					if (order != null && !TextUtils.isEmpty(order.getStatus()) && order.getStatus().matches(relevantStatusPattern)) {
						if (filteredOrders == null) {
							filteredOrders = new ArrayList<>();
						}
						filteredOrders.add(order);
					}
				}
				// A filter that matches nothing still yields an empty list rather than null, so
				// the view shows no rows instead of falling back to orders.
				if (filteredOrders == null) {
					filteredOrders = new ArrayList<>();
				}
			} else if (!filter.equals("All")) {
				for (Order order : orders) {
					if (order != null && !TextUtils.isEmpty(order.getStatus()) && order.getStatus().equals(filter)) {
						if (filteredOrders == null) {
							filteredOrders = new ArrayList<>();
						}
						filteredOrders.add(order);
					}
				}
				if (filteredOrders == null) {
					filteredOrders = new ArrayList<>();
				}
			}

			// A filter change can move rows anywhere, so the whole list is rebound rather than
			// notified item by item.
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the queued runs are removed. The map entries remain, and rows start new runnables when
	 * they are bound again.
	 */
	public void stopTimeUpdaters() {
		for (Runnable runnable : timeUpdaters.values()) {
			try{
				handler.removeCallbacks(runnable);
			}catch (Exception e){

			}
		}
	}


	/**
	 * Flipping the mode changes what getItemViewType returns, and the full notify makes the
	 * RecyclerView create holders of the other type.
	 */
	public void toggleViewMode() {
      viewMode = viewMode == CLASSIC_MODE ? SIMPLE_MODE : CLASSIC_MODE;
		notifyDataSetChanged();
	}


	/**
	 * true sorts newest first, false oldest first (Order's natural ordering). The active filter is
	 * applied again to the sorted orders.
	 */
	public void sortOrders(boolean desc) {
		// Order's compareTo decides the ascending order. Collections.sort is stable, so orders
		// that compare equal keep their relative order, and reverse then flips them too.
		Collections.sort(orders);
		if(desc){
			Collections.reverse(orders);
		}
		// setFilter rebuilds the shown list from the newly sorted orders and notifies, so no
		// separate notify is needed.
		setFilter(statusFilter);
	}

	/**
	 * Returns the position in filteredOrders to notify. An order already present by equals is
	 * replaced in place. Otherwise it goes before the first element it compares greater than, or
	 * is appended. Example: for [A, B, C], if the new order compares 1 only against B, the list
	 * becomes [A, N, B, C] and the method returns 1. If it never compares 1, it is appended and
	 * the method returns 3. An empty non-null list gets the order, and 0 is returned.
	 */
	public final int insertSortedFiltered(Order order){
		int index = 0;
		if (filteredOrders == null) {
			filteredOrders = new ArrayList<>();
			filteredOrders.add(order);
			return index;
		}
		index = filteredOrders.indexOf(order);

		if(index <= -1) {
			for (int i = 0; i < filteredOrders.size(); i++) {
				// Only a compareTo result of exactly 1 places the order here. Other positive
				// values are passed over.
				if (order.compareTo(filteredOrders.get(i)) == 1) {
					filteredOrders.add(i, order);
					return i;
				}
				// Reaching the last element without a match appends, so the returned index equals
				// the old size.
				if (i == filteredOrders.size() - 1) {
					filteredOrders.add(order);
					return i + 1;
				}
			}
			// Reached only for an empty list, where the loop body never runs.
			filteredOrders.add(order);
			return 0;
		}else{
			// An equal order already shown is overwritten in place, so the size stays the same.
			filteredOrders.set(index, order);
		}
		return index;

	}

	/**
	 * A null argument keeps the current orders but still reapplies the filter and redraws every
	 * row.
	 */
	public void setOrders(List<Order> orders) {
		if (orders != null) {
			// Clearing and refilling keeps the same list object that the rest of the adapter
			// holds.
			this.orders.clear();
			this.orders.addAll(orders);
		}
		setFilter(statusFilter);
	}

	/**
	 * pos is a position in orders. If the id at pos matches, the order is replaced there. If it
	 * also passes the active filter, it is placed into filteredOrders, and that index is the one
	 * notified, as an insertion when it was not shown before; if it no longer passes, the filter
	 * is applied again and it leaves the shown list.
	 * An order found nowhere in orders is handed to addOrder.
	 */
	public void updateOrder(int pos, Order order) {
		boolean isListEmpty = AppHelpers.isListEmpty(orders);
		int i;
		// With no orders, the list is replaced by a new one holding only this order. A filtered
		// list, if one exists, gets the order appended without the filter test, and row 0 is
		// announced.
		if (isListEmpty) {
			orders = new ArrayList<>();
			orders.add(order);
			if (filteredOrders != null) {
				filteredOrders.add(order);
			}
			notifyItemInserted(0);
		} else {
			// The fast path matches by order id at pos rather than by equals.
			if (pos < orders.size() && order.getOrderId().equals(orders.get(pos).getOrderId())) {
				orders.set(pos, order);
				// joined is taken before any insertion. It is true when a filter is active and the
				// order was not yet shown.
				boolean joined = filteredOrders != null && !filteredOrders.contains(order);

				i = pos;

				// && binds tighter than ||, so this reads: a non-empty status, and either the
				// "Relevant" filter with a matching status or a specific filter equal to the
				// status. Under "All" neither side holds. Example: filter "in_progress" with
				// status "in_progress" passes, and filter "Relevant" with status "delivered"
				// fails.
				if (!TextUtils.isEmpty(order.getStatus()) && (statusFilter.equals("Relevant") && order.getStatus().matches(relevantStatusPattern) || !statusFilter.equals("All") && order.getStatus().equals(statusFilter))) {
					i = insertSortedFiltered(order);
				} else if (filteredOrders != null) {
					// The order is under a filter it does not pass. A full filter pass drops it
					// from the shown list and notifies everything, so the method stops here.
					setFilter(statusFilter);
					return;
				}

				// With no filter, i is still pos and that row is redrawn. Example: under "All",
				// updating pos 3 notifies a change at 3.
				if (joined) notifyItemInserted(i); else notifyItemChanged(i > -1 ? i : pos);
			} else {
				// Fallback when pos is stale: the order is found by equals, and the same steps are
				// repeated at its real index.
				int position = orders.indexOf(order);
				if (position >= 0) {
					orders.set(position, order);
					boolean joined = filteredOrders != null && !filteredOrders.contains(order);

					i = position;
					if (order != null && !TextUtils.isEmpty(order.getStatus()) && (statusFilter.equals("Relevant") && order.getStatus().matches(relevantStatusPattern) || !statusFilter.equals("All") && order.getStatus().equals(statusFilter))) {
						i = insertSortedFiltered(order);
					} else if (filteredOrders != null) {
						setFilter(statusFilter);
						return;
					}

					if (joined) notifyItemInserted(i); else notifyItemChanged(i > -1 ? i : position);
				} else {
					// An order found nowhere is handled as a new one.
					addOrder(order);
				}
			}
		}
	}

	/**
	 * Besides returning the number of shown rows, this sets the activity title each time it is
	 * called, so the title follows every notify. Quantity 1 is passed for a single order and 10
	 * for larger counts, and the count itself is the format argument.
	 */
	@Override
	public int getItemCount() {
		if (filteredOrders != null) {
			int count = filteredOrders.size();
			switch (count) {
				case 0:
					activity.setTitle(activity.getString(R.string.no_orders_available));
					break;
				case 1:
					activity.setTitle(activity.getResources().getQuantityString(R.plurals.orders_count, 1 , 1));
					break;
				default:
					activity.setTitle(activity.getResources().getQuantityString(R.plurals.orders_count, 10 , filteredOrders.size()));
					break;
			}

			return filteredOrders.size();
		}else {
			int count = orders.size();
			switch (count) {
				case 0:
					activity.setTitle(activity.getString(R.string.no_orders_available));
					break;
				case 1:
					activity.setTitle(activity.getResources().getQuantityString(R.plurals.orders_count, 1 , 1));
					break;
				default:
					activity.setTitle(activity.getResources().getQuantityString(R.plurals.orders_count, 10 , orders.size()));
					break;
			}
			return orders.size();
		}
	}

	/**
	 * Ids come from the hashCode of the shown order. An empty list gives -1.
	 */
	@Override
	public long getItemId(int position) {
		if (filteredOrders != null) {
			if(filteredOrders.isEmpty()){
				return -1L;
			}else {
				return filteredOrders.get(position).hashCode();
			}
		} else {
			if (orders == null) {
				return 0;
			} else if (orders.isEmpty()) {
				return -1L;
			} else {
				return orders.get(position).hashCode();
			}
		}
	}

	/**
	 * Every row gets the same type, so all holders change together when viewMode changes.
	 */
	@Override
	public int getItemViewType(int position) {
		return this.viewMode == CLASSIC_MODE ? CLASSIC_MODE : SIMPLE_MODE;
	}

	/**
	 * Same placement rule as insertSortedFiltered, but with no duplicate check. A null list is
	 * created holding just this order, and 0 is returned. An empty non-null list gets the order,
	 * and 0 is returned.
	 */
	public final int insertIntoFiltered(Order order){
		int index = 0;
		if (filteredOrders == null) {
			filteredOrders = new ArrayList<>();
			filteredOrders.add(0, order);
			return index;
		}
		for (index = 0; index < filteredOrders.size(); index++) {
			if (order.compareTo(filteredOrders.get(index)) == 1) {
				filteredOrders.add(index, order);
				return index;
			}
			if (index == filteredOrders.size() - 1) {
				filteredOrders.add(order);
				return index + 1;
			}
		}
			// Reached only when the list is empty.
			filteredOrders.add(order);
			return 0;
	}

	/**
	 * Appends an order not yet known by equals. A known order goes through updateOrder at its
	 * index. orders is created first if it is null.
	 */
	public void addOrder(Order order) {
		if (orders == null) {
			orders = new ArrayList<>();
		}

		int index = orders.indexOf(order);
		if (index < 0) {
			orders.add(order);
			// Without a filter, the new row is the last one in orders.
			int orderIndex = orders.size() - 1;

			if (order != null && !TextUtils.isEmpty(order.getStatus())) {
				// The same filter test as in updateOrder: under "Relevant" a matching status, and
				// under any other filter except "All" an exact status match.
				if (statusFilter.equals("Relevant") && order.getStatus().matches(relevantStatusPattern) || !statusFilter.equals("All") && order.getStatus().equals(statusFilter)) {
					Log.d("Testing","Before : positionToNotifyInsertionOn="+orderIndex);
					// Under a filter, the position notified is the one in filteredOrders. Example:
					// filter "Relevant", filteredOrders [A, B], and a received order that compares
					// 1 against A goes to 0, so row 0 is inserted. Under "All" with four orders,
					// the new one becomes row 4.
					orderIndex = insertIntoFiltered(order);
					Log.d("Testing","After : positionToNotifyInsertionOn="+orderIndex);
				}
			}

			// With a filter active, only an order that joined the shown list is notified.
			if (filteredOrders == null || filteredOrders.contains(order))
				notifyItemInserted(orderIndex > -1 ? orderIndex : orders.size() - 1);
		}else{
			updateOrder(index, order);
		}

	}

	/**
	 * Like addOrder, but a new order is placed at pos in orders, and a pos at or past the end
	 * appends. pos must not be negative, because List.add rejects it. Under a filter, the notified
	 * row is the order's position in filteredOrders, not pos.
	 */
	public void insertOrder(int pos, Order order) {
		if (orders == null) {
			orders = new ArrayList<>();
		}

		int index = orders.indexOf(order);

		if (index >= 0) {
			updateOrder(index, order);
		} else {
			// Order doesn't exist, insert it at the appropriate position
			int position;
			if (pos < orders.size()) {
				orders.add(pos, order);
				position = pos;
			} else {
				orders.add(order);
				position = orders.size() - 1;
			}

			if (order != null && !TextUtils.isEmpty(order.getStatus())) {
				if (statusFilter.equals("Relevant") && order.getStatus().matches(relevantStatusPattern) || !statusFilter.equals("All") && order.getStatus().equals(statusFilter)) {
					position = insertIntoFiltered(order);
				}
			}
			if (filteredOrders == null || filteredOrders.contains(order))
				notifyItemInserted(position > -1 ? position : pos);
		}
	}


	/**
	 * Looks the agent up in ProMainActivity.agentProfiles first, then in
	 * ProMainActivity.employerAgentProfiles. A null id, or an id in neither map, loads the default
	 * photo.
	 */
	public final void loadAgentPhoto(@NonNull OrderViewHolder holder, String deliveryAgentId, int position) {
		if (deliveryAgentId != null) {
			if (ProMainActivity.agentProfiles.get(deliveryAgentId) != null) {
				loadProfileImage(ProMainActivity.agentProfiles.get(deliveryAgentId),holder);
			} else if (ProMainActivity.employerAgentProfiles.get(deliveryAgentId) != null) {
				loadProfileImage(ProMainActivity.employerAgentProfiles.get(deliveryAgentId), holder);
			} else{
				loadProfileImage(null, holder);
			}
		}else{
			loadProfileImage(null, holder);
		}
	}

	/**
	 * filteredOrders is emptied but stays non-null, so the active filter still applies to later
	 * additions. Time runnables stop on their next run, because their orders are no longer in
	 * orders.
	 */
	public void clearOrders() {
	   if(filteredOrders!=null){
		   filteredOrders.clear();
	   }
		if(orders!=null){
			orders.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Holds the views of one row and the order it currently shows. order is set on each bind and
	 * read by the click handlers when they run.
	 */
	public class OrderViewHolder extends RecyclerView.ViewHolder {
		public Order order;
		public TextView clientName, receiveTimeView, orderTypeView, totalPriceView;
		public LinearLayout header;
		public TextView nameIcon;
		public TextView timeIcon;
		public TextView orderTypeIcon;
		public TextView priceIcon;
		public CircularImageView agentPhoto;
		public TextView smallOrderNumber;
		public TextView largeOrderNumber;
		public LinearLayout loyaltyLayout;
		public RelativeLayout middleLayout;
		public TextView deliveryFeeView;
		public TextView deliveryFeeIcon;
		public TextView tableNumberView;
		public TextView paymentMethodView;
		public TextView paidByPointsView;
		public TextView paidByPointsIcon;

		public OrderViewHolder(View v) {
			super(v);
			clientName = v.findViewById(R.id.client_name);
			receiveTimeView = v.findViewById(R.id.order_receive_time);
			orderTypeView = v.findViewById(R.id.order_type);
			totalPriceView = v.findViewById(R.id.total_price_layout);
			header = v.findViewById(R.id.header);
			nameIcon = v.findViewById(R.id.name_icon);
			timeIcon = v.findViewById(R.id.time_icon);
			orderTypeIcon = v.findViewById(R.id.order_type_icon);
			priceIcon = v.findViewById(R.id.price_icon);
			agentPhoto = v.findViewById(R.id.agent_photo);
			smallOrderNumber = v.findViewById(R.id.small_order_number);
			largeOrderNumber = v.findViewById(R.id.large_order_number);
			deliveryFeeView = v.findViewById(R.id.delivery_fee);
			deliveryFeeIcon = v.findViewById(R.id.delivery_fee_icon);
			tableNumberView= v.findViewById(R.id.table_number_value);
			paymentMethodView= v.findViewById(R.id.payment_method_value);
			paidByPointsView= v.findViewById(R.id.paid_by_points);
			paidByPointsIcon= v.findViewById(R.id.paid_by_points_icon);
			loyaltyLayout = v.findViewById(R.id.loyalty_layout);
			// Loyalty rows depend on ProMainActivity.permissions. INVISIBLE keeps the layout
			// space, unlike GONE.
			if(ProMainActivity.permissions.isLoyalty()) {
				loyaltyLayout.setVisibility(View.VISIBLE);
			}else{
				loyaltyLayout.setVisibility(View.INVISIBLE);
			}
			middleLayout = v.findViewById(R.id.middle_layout);
			AppHelpers.resizeView(activity, true, agentPhoto, 0.0F);
			AppHelpers.resizeView(activity, false, middleLayout, 0.0F);
			AppHelpers.resizeView(activity, false, smallOrderNumber, FirebaseHelper.CIRCULAR_PHOTO_RATIO / 2.3F);
			// This listener serves simple-mode rows. PointsOrderViewHolder replaces it with its
			// expand toggle.
			header.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick() {
					try {
						// cancelAll removes every notification this app has posted.
						NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						if (mgr != null) {
							mgr.cancelAll();
						}
					} catch (Exception e) {
					}
					stopTimeUpdaters();
					try {
						// Clear notifications when an order item is clicked
						NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						if (mgr != null) {
							mgr.cancelAll();
						}
					} catch (Exception e) {
					}
					// Open order details
					new Handler().post(() -> openOrderDetails());

				}

				// Reads order when the posted task runs, so it opens the order the holder shows at
				// that moment.
				private void openOrderDetails() {
					OrderDetailsFragment orderDetails;
					orderDetails = OrderDetailsFragment.newInstance(order);
					if (orderDetails != null) {
						stopTimeUpdaters();
						activity.getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
										R.anim.slide_away_appear, R.anim.slide_away_disappear)
								.replace(R.id.drawer_container, orderDetails)
								.addToBackStack(null)
								.commitAllowingStateLoss();

						// Remembered so the row expands again when the list is rebound in classic
						// mode.
						selectedOrderId = order.getOrderId();
					}
				}
			});

		}
	}

	/**
	 * Classic-mode row: the header toggles body open and closed, and detailsView opens the order
	 * details screen.
	 */
	public class PointsOrderViewHolder extends OrderViewHolder {
		public final LinearLayout body;
		public final TextView validateButton, cancelButton, finishButton,
				infoMessage, assignButton, separator, detailsView;

		public PointsOrderViewHolder(View v) {
			super(v);
			body = v.findViewById(R.id.body);
			validateButton = v.findViewById(R.id.validate_order);
			cancelButton = v.findViewById(R.id.cancel_order);
			finishButton = v.findViewById(R.id.finish_order);
			infoMessage = v.findViewById(R.id.order_info_message);
			assignButton = v.findViewById(R.id.assign_order_btn);
			separator = v.findViewById(R.id.separator);
			detailsView = v.findViewById(R.id.order_details);

			// Replaces the details listener set by the superclass constructor, so in classic mode
			// the header only toggles the body.
			header.setOnClickListener(this::onHeaderClicked);

			// The same steps as the simple-mode header for opening details, but without cancelling
			// notifications.
			detailsView.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSingleClick() {
					new Handler().post(() -> openOrderDetails());

				}

				private void openOrderDetails() {
					OrderDetailsFragment orderDetails;

					orderDetails = OrderDetailsFragment.newInstance(order);

					if (orderDetails != null) {
						stopTimeUpdaters();
						activity.getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear,
										R.anim.slide_away_appear, R.anim.slide_away_disappear)
								.replace(R.id.drawer_container, orderDetails)
								.addToBackStack(null)
								.commitAllowingStateLoss();

						selectedOrderId = order.getOrderId();
					}
				}
			});
		}

		/**
		 * Also the target of performClick during bind for the selected order.
		 */
		private void onHeaderClicked(View view) {
			try {
				// Clear notifications when an order item is clicked
				NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				if (mgr != null) {
					mgr.cancelAll();
				}
			} catch (Exception e) {
			}
			// Opening records this row as the expanded one, and first collapses the previously
			// expanded body when it belongs to another order. Collapsing does not clear
			// expandedPanel.
			if (body.getVisibility() == View.GONE) {
				body.setVisibility(View.VISIBLE);
				if (expandedPanel != null && !expandedPanel.second.equals(order.getOrderId())) {
					expandedPanel.first.setVisibility(View.GONE);
				}
				expandedPanel = new Pair<>(body, order.getOrderId());
			} else {
				body.setVisibility(View.GONE);
			}
			try {
				activity.showProgressBar(false);
			} catch (Exception e) {
			}
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;

		// CLASSIC_MODE builds the expandable layout. Every other type, including SIMPLE_MODE,
		// builds the simple one.
		switch (viewType) {
			case CLASSIC_MODE:
				viewHolder = new PointsOrderViewHolder(inflater.inflate(R.layout.order_item_paid_by_points, parent, false));
				break;
			default:
				viewHolder = new OrderViewHolder(inflater.inflate(R.layout.order_item_simple_mode, parent, false));
				break;
		}

		return viewHolder;
	}

	/**
	 * Loads a drawable into the agent photo with the shared options. Failures are reported, not
	 * thrown.
	 */
	public final void loadPhotoResource(OrderViewHolder holder, int drawableId) {
		try {
			Glide.with(activity)
					.load(drawableId)
					.apply(photoOptions)
					.into(holder.agentPhoto);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Used for rows with no status, on the gray background. setWhiteTextColors covers the coloured
	 * backgrounds. Both set the same twelve views, so switching between them recolours all of
	 * them.
	 */
	public final void setPrimaryTextColors(OrderViewHolder holder) {
		holder.clientName.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.receiveTimeView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.orderTypeView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.totalPriceView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.nameIcon.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.timeIcon.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.orderTypeIcon.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.priceIcon.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.paidByPointsView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.paidByPointsIcon.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.deliveryFeeView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
		holder.deliveryFeeIcon.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
	}

	public final void setWhiteTextColors(OrderViewHolder holder) {
		holder.clientName.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.receiveTimeView.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.orderTypeView.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.totalPriceView.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.nameIcon.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.timeIcon.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.orderTypeIcon.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.priceIcon.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.paidByPointsView.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.paidByPointsIcon.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.deliveryFeeView.setTextColor(ContextCompat.getColor(activity, R.color.white));
		holder.deliveryFeeIcon.setTextColor(ContextCompat.getColor(activity, R.color.white));
	}

	/**
	 * An empty message keeps the previous text. The cancel and finish listeners are cleared, so
	 * those buttons do nothing for this row.
	 */
	public final void setInfoMessage(PointsOrderViewHolder holder, String message) {
		if(!TextUtils.isEmpty(message)){
			holder.infoMessage.setText(message);
		}
		holder.cancelButton.setOnClickListener(null);
		holder.finishButton.setOnClickListener(null);
	}

	/**
	 * Orders already contained by equals are not appended again. The inserted range starts at the
	 * old count of shown rows. Example: 5 orders plus 3 new ones, of which 1 is already present,
	 * notifies range (5, 2).
	 */
	public void appendOrders(List<Order> newOrders) {
		if (orders != null) {
			// Counted before any change. The getItemCount call also updates the title.
			int index = getItemCount();

			for (Order order : newOrders) {
				if (!orders.contains(order)) {
					orders.add(order);
				}

				// Only a filtered list is extended, because under "All" it is null and rows come
				// from orders directly. An order already shown is not added again.
				if (filteredOrders != null && !filteredOrders.contains(order)) {
					if (statusFilter.equals("Relevant")) {
						if (order != null && !TextUtils.isEmpty(order.getStatus()) && order.getStatus().matches(relevantStatusPattern)) {
							if (filteredOrders == null) {
								filteredOrders = new ArrayList<>();
							}

							filteredOrders.add(order);
						}
					} else if (!statusFilter.equals("All") && order != null && !TextUtils.isEmpty(order.getStatus()) && order.getStatus().equals(statusFilter)) {
						if (filteredOrders == null) {
							filteredOrders = new ArrayList<>();
						}

						filteredOrders.add(order);
					}
				}
			}

			// Counts again after the loop to get the number of newly shown rows.
			notifyItemRangeInserted(index, getItemCount() - index);
		}

	}

	/**
	 * Loads the agent's image URL when the profile has one, and the default user photo otherwise.
	 * The signature makes the URL string part of Glide's cache key. Load failures are dropped.
	 */
	public final void loadProfileImage(AgentProfile profile, OrderViewHolder holder) {
		if (profile != null && profile.getImage() != null && !TextUtils.isEmpty(profile.getImage().getUrl())) {
			try {
				Glide.with(activity)
						.load(profile.getImage().getUrl())
						.apply(photoOptions.signature(new ObjectKey(profile.getImage().getUrl())))
						.into(holder.agentPhoto);
			} catch (Exception ignored) {

			}
		} else {
			try {
				Glide.with(activity)
						.load(R.drawable.user_photo)
						.apply(photoOptions)
						.into(holder.agentPhoto);
			} catch (Exception ignored) {

			}
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolderObj, int position) {
		OrderViewHolder holder = (OrderViewHolder) viewHolderObj;

		// Rows read from filteredOrders when it is non-null and from orders otherwise, matching
		// getItemCount.
		if (filteredOrders != null) {
			holder.order = filteredOrders.get(position);
		} else {
			holder.order = orders.get(position);
		}

		// Recycled holders keep the previous row's state, so the body is collapsed and every
		// action button hidden here. applyOrderTypeStyle and applyStatusStyle then show only what
		// this order needs.
		if (viewHolderObj instanceof PointsOrderViewHolder) {
			PointsOrderViewHolder pointsHolder = (PointsOrderViewHolder) viewHolderObj;
			if (filteredOrders != null) {
				holder.order = filteredOrders.get(position);
			} else {
				holder.order = orders.get(position);
			}

			pointsHolder.body.setVisibility(View.GONE);
			pointsHolder.validateButton.setVisibility(View.GONE);
			pointsHolder.cancelButton.setVisibility(View.GONE);
			pointsHolder.finishButton.setVisibility(View.GONE);
			pointsHolder.assignButton.setVisibility(View.GONE);
			pointsHolder.separator.setVisibility(View.GONE);
		}

		if (holder.order != null) {
			holder.clientName.setText(holder.order.getUserName());
			// Example: a total of 25.00 with a fee of 3.00 and a delivery partner shows 22.00,
			// with the delivery label in place of the fee. Without a partner, 25.00 and a bold
			// 3.00 are shown. With no fee, the fee shows 0.00.
			double totalWithFees = holder.order.getTotalPrice();
			if (holder.order.getDeliveryFee() != null) {
				if (!TextUtils.isEmpty(holder.order.getDeliveryPartnerId())) {
					totalWithFees -= holder.order.getDeliveryFee();
					holder.deliveryFeeView.setTypeface(holder.deliveryFeeView.getTypeface(), Typeface.NORMAL);
					holder.deliveryFeeView.setText(activity.getString(R.string.delivery));
				} else {
					holder.deliveryFeeView.setTypeface(holder.deliveryFeeView.getTypeface(), Typeface.BOLD);
					holder.deliveryFeeView.setText(AppHelpers.getCurrencyFormat(holder.order.getDeliveryFee(), true));
				}
			} else {
				holder.deliveryFeeView.setText(AppHelpers.getCurrencyFormat(0.0, true));
			}

			// The price icon shows the card label for paid orders and the cash label otherwise.
			if(holder.order.isPaid()){
				holder.priceIcon.setText(activity.getString(R.string.payment_type_card1));
			}else {
				holder.priceIcon.setText(activity.getString(R.string.payment_type_cash1));
			}

			holder.paidByPointsView.setText(AppHelpers.getCurrencyFormat(holder.order.getPaidWithLoyalty(), true));
			holder.totalPriceView.setText(AppHelpers.getCurrencyFormat(totalWithFees, true));
			holder.smallOrderNumber.setText(String.format(activity.getString(R.string.concatenate_integer), holder.order.getOrderNumber()));
			holder.largeOrderNumber.setText(holder.smallOrderNumber.getText());

			applyOrderTypeStyle(holder);

			// Each bind starts a new time runnable for the order and cancels the previous one
			// registered for the same id.
			bindTimeAgo(holder);

			// Clicking the header runs onHeaderClicked, which finds body GONE after the reset
			// above and expands it.
			if (viewMode == CLASSIC_MODE && selectedOrderId != null && selectedOrderId.equals(holder.order.getOrderId())) {
				holder.header.performClick();
			}

			// Defaults before the agent check: photo hidden and large number shown. With an agent,
			// the photo and small number show. Without one, only the large number shows.
			holder.agentPhoto.setVisibility(View.INVISIBLE);
			holder.smallOrderNumber.setVisibility(View.INVISIBLE);
			holder.largeOrderNumber.setVisibility(View.VISIBLE);

			String agentId;
			if (!TextUtils.isEmpty(holder.order.getDeliveryAgentId())) {
				agentId = holder.order.getDeliveryAgentId();
				holder.agentPhoto.setVisibility(View.VISIBLE);
				if (holder.largeOrderNumber.getVisibility() == View.VISIBLE) {
					holder.largeOrderNumber.setVisibility(View.GONE);
				}

				holder.smallOrderNumber.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(holder.order.getDeliveryAssignmentStatus())) {
					// The border colour follows the assignment status. Any other value keeps the
					// border already set.
					switch (holder.order.getDeliveryAssignmentStatus()) {
						case "accepted":
							holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.green_message));
							break;
						case "pending":
							holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.darker_gray));
							break;
						case "rejected":
							holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.red_message));
							break;
						default:
							break;
					}
				}
			} else {
				agentId = holder.order.getDeliveryAgentId();
				holder.agentPhoto.setVisibility(View.GONE);
				holder.largeOrderNumber.setVisibility(View.VISIBLE);
				holder.smallOrderNumber.setVisibility(View.GONE);
			}

			// Called after the visibility defaults, so status-specific buttons are not hidden
			// again.
			applyStatusStyle(holder);

			// Glide clears an earlier request into the same view, so this load replaces any status
			// drawable that applyStatusStyle requested.
			loadAgentPhoto(holder, agentId, position);
		}
	}



	/**
	 * Sets the header background, text colours, info message and action buttons for the order's
	 * status. Messages and buttons apply only to classic holders. A status outside the listed ones
	 * leaves the background and colours as the previous bind left them.
	 */
	public final void applyStatusStyle(OrderViewHolder holder) {
		if (holder.order.getStatus() != null) {
			String status = holder.order.getStatus();

			switch (status) {
				case "received":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_green));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						PointsOrderViewHolder pointsHolder = (PointsOrderViewHolder) holder;
						pointsHolder.infoMessage.setText(activity.getString(R.string.order_is_received));
						pointsHolder.validateButton.setVisibility(View.VISIBLE);
						pointsHolder.cancelButton.setVisibility(View.VISIBLE);
						// Validate on a received order opens AcceptOrderDialog aimed at
						// in_progress instead of writing a status here.
						pointsHolder.validateButton.setOnClickListener((view) -> {
							onAssignClicked(holder, view);
						});
						pointsHolder.cancelButton.setOnClickListener((view) -> {
							onCancelReceivedClicked(holder, view);
						});
					}
					break;
				case "returned":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_black));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.order_is_returned));
					}
					holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.returned_color));
					// agentProfiles here is the adapter's own map, not the static maps used by
					// loadAgentPhoto. An agent missing from it gets the status drawable.
					if (agentProfiles.get(holder.order.getDeliveryAgentId()) == null) {
						loadPhotoResource(holder, R.drawable.order_returned);
					}
					break;
				case "delivered":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_black));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						if (!TextUtils.isEmpty(holder.order.getDeliveryAgentName())) {
							((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.order_is_delivered_by, holder.order.getDeliveryAgentName()));
						} else {
							((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.order_is_delivered));
						}
					}

					holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.ready));
					if (agentProfiles.get(holder.order.getDeliveryAgentId()) == null) {
						loadPhotoResource(holder, R.drawable.order_delivered);
					}
					break;
				case "picked":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_black));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						if (!TextUtils.isEmpty(holder.order.getDeliveryAgentName())) {
							((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.order_is_picked_by, holder.order.getDeliveryAgentName()));
						} else {
							((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.order_is_picked));
						}

						if ("delivery".equals(holder.order.getOrderType()) && TextUtils.isEmpty(holder.order.getDeliveryPartnerId())) {
							bindAssignListener((PointsOrderViewHolder) holder);
						}
					}

					holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.picked_color));
					if (agentProfiles.get(holder.order.getDeliveryAgentId()) == null) {
						loadPhotoResource(holder, R.drawable.order_picked);
					}
					break;
				case "validated":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_black));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						PointsOrderViewHolder pointsHolder = (PointsOrderViewHolder) holder;
						// Checks run in order. A closed order, then one validated by another
						// cashier, gets only a message. Otherwise this cashier can still cancel.
						if (holder.order.isClosed()) {
							setInfoMessage(pointsHolder, activity.getString(R.string.order_is_closed));
						} else if (ProMainActivity.currentCashier != null && holder.order.isValidatedByOtherMember(ProMainActivity.currentCashier)) {
							setInfoMessage(pointsHolder, activity.getString(R.string.order_is_validated_by, holder.order.getValidatedBy().getName()));
						} else {
							pointsHolder.cancelButton.setVisibility(View.VISIBLE);
							pointsHolder.cancelButton.setOnClickListener((view) -> {
								onCancelValidatedClicked(holder, view);
							});
							pointsHolder.infoMessage.setText(activity.getString(R.string.order_is_ready));
						}

						if ("delivery".equals(holder.order.getOrderType()) && TextUtils.isEmpty(holder.order.getDeliveryPartnerId())) {
							bindAssignListener(pointsHolder);
						}
					}
					break;
				case "in_progress":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_orange));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						PointsOrderViewHolder pointsHolder = (PointsOrderViewHolder) holder;
						if (holder.order.isClosed()) {
							setInfoMessage(pointsHolder, activity.getString(R.string.order_is_closed));
						} else {
							// The accepting member's name comes from processedBy, or from
							// validatedBy when only that member differs from the current cashier.
							if (ProMainActivity.currentCashier != null && holder.order.isProcessedByOtherMember(ProMainActivity.currentCashier)) {
								pointsHolder.infoMessage.setText(activity.getString(R.string.order_is_accepted_by, holder.order.getProcessedBy().getName()));
							} else if (ProMainActivity.currentCashier != null && holder.order.isValidatedByOtherMember(ProMainActivity.currentCashier)) {
								pointsHolder.infoMessage.setText(activity.getString(R.string.order_is_accepted_by, holder.order.getValidatedBy().getName()));
							} else {
								pointsHolder.infoMessage.setText(activity.getString(R.string.order_is_accepted));
							}

							pointsHolder.cancelButton.setVisibility(View.VISIBLE);
							pointsHolder.finishButton.setVisibility(View.VISIBLE);
							pointsHolder.cancelButton.setOnClickListener((view) -> {
								onCancelAcceptedClicked(holder, view);
							});
							pointsHolder.finishButton.setOnClickListener((view) -> {
								onValidateAcceptedClicked(holder, view);
							});
						}

						if ("delivery".equals(holder.order.getOrderType()) && TextUtils.isEmpty(holder.order.getDeliveryPartnerId())) {
							bindAssignListener(pointsHolder);
						}
					}
					break;
				case "canceled":
					holder.header.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_red));
					setWhiteTextColors(holder);
					if (holder instanceof PointsOrderViewHolder) {
						// A cancel by the client, a closed order, or an order canceled by another
						// member gets only a message. setInfoMessage also clears the button
						// listeners.
						if (holder.order.getCanceledBy() != null && holder.order.getCanceledBy().getId() != null && holder.order.getCanceledBy().getId().equals(holder.order.getUserUid())) {
							setInfoMessage((PointsOrderViewHolder) holder, activity.getString(R.string.order_is_canceled_by_client, holder.order.getCanceledBy().getName()));
						} else if (holder.order.isClosed()) {
							setInfoMessage((PointsOrderViewHolder) holder, activity.getString(R.string.order_is_closed));
						} else if (ProMainActivity.currentCashier != null && holder.order.isCanceledByOtherMember(ProMainActivity.currentCashier)) {
							setInfoMessage((PointsOrderViewHolder) holder, activity.getString(R.string.order_is_canceled_by, holder.order.getCanceledBy().getName()));
						} else {
							((PointsOrderViewHolder) holder).finishButton.setVisibility(View.VISIBLE);
							((PointsOrderViewHolder) holder).finishButton.setOnClickListener((view) -> {
								onValidateCanceledClicked(holder, view);
							});
							((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.order_is_canceled));
						}
					}
					break;
				default:
					break;
			}
		} else {
			// No status: a gray header with dark text, plus the delivered drawable when the agent
			// is not in agentProfiles.
			holder.header.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
			setPrimaryTextColors(holder);
			if (holder instanceof PointsOrderViewHolder) {
				((PointsOrderViewHolder) holder).infoMessage.setText(activity.getString(R.string.no_status));
			}

			holder.agentPhoto.setBorderColor(ContextCompat.getColor(activity, R.color.ready));
			if (agentProfiles.get(holder.order.getDeliveryAgentId()) == null) {
				loadPhotoResource(holder, R.drawable.order_delivered);
			}
		}

	}

	/**
	 * Cancel on a received row writes "canceled" directly.
	 */
	private void onCancelReceivedClicked(OrderViewHolder holder, View view) {
		AppHelpers.sendStatusToDatabase(activity, ticketUtils, holder.order, "canceled", 0);
	}

	/**
	 * Shows AcceptOrderDialog through a new transaction with the target status in_progress. This
	 * method writes no status itself.
	 */
	private void onAssignClicked(OrderViewHolder holder, View view) {
		FragmentTransaction transaction;
		transaction = activity.getSupportFragmentManager().beginTransaction();
		AcceptOrderDialog acceptDialog = AcceptOrderDialog.newInstance(ticketUtils, holder.order, "in_progress");
		acceptDialog.show(transaction, "AlertDialog");
	}

	/**
	 * Counts below 2, which includes 0, use quantity 1. Others use 10. minutes is non-null only in
	 * the hours form, where it becomes the second format argument. Example: 1 hour 5 minutes gives
	 * quantity 1 with arguments (1, 5).
	 */
	public final void setTimeAgoText(OrderViewHolder holder, int plural, short units, Short minutes) {
		// Example: 25 minutes gives quantity 10 with the argument 25, and 1 day gives quantity 1
		// with the argument 1.
		if (minutes != null) {
			if (units < 2) {
				holder.receiveTimeView.setText(activity.getResources().getQuantityString(plural, 1, units, minutes));
			} else {
				holder.receiveTimeView.setText(activity.getResources().getQuantityString(plural, 10, units, minutes));
			}
		} else if (units < 2) {
			holder.receiveTimeView.setText(activity.getResources().getQuantityString(plural, 1, units));
		} else {
			holder.receiveTimeView.setText(activity.getResources().getQuantityString(plural, 10, units));
		}

	}

	/**
	 * Writes the type label and icon and, on classic rows, decides the assign button. togo and
	 * in_store hide it.
	 */
	public final void applyOrderTypeStyle(OrderViewHolder holder) {
		if (holder.order.getOrderType() != null) {
			String orderType = holder.order.getOrderType();

			switch (orderType) {
				case "togo":
					holder.orderTypeView.setText(activity.getString(R.string.togo));
					holder.orderTypeIcon.setText(R.string.togo_icon);
					if (holder instanceof PointsOrderViewHolder) {
						PointsOrderViewHolder pointsHolder = (PointsOrderViewHolder) holder;
						pointsHolder.assignButton.setVisibility(View.GONE);
						pointsHolder.separator.setVisibility(View.GONE);
					}
					break;
				case "delivery":
					holder.orderTypeView.setText(activity.getString(R.string.delivery));
					holder.orderTypeIcon.setText(R.string.delivery_icon);
					if (holder instanceof PointsOrderViewHolder) {
						// A delivery order shows the assign button only in in_progress, validated
						// or picked status with no delivery partner. A received order keeps the
						// button hidden from the bind reset, and other statuses hide it.
						if (holder.order.getStatus() != null && holder.order.getStatus().matches(relevantStatusPattern)) {
							if (!holder.order.getStatus().equals("received")) {
								if (holder.order.getOrderType().equals("delivery") && TextUtils.isEmpty(holder.order.getDeliveryPartnerId())) {
									((PointsOrderViewHolder) holder).assignButton.setVisibility(View.VISIBLE);
									((PointsOrderViewHolder) holder).separator.setVisibility(View.VISIBLE);
								} else {
									((PointsOrderViewHolder) holder).assignButton.setVisibility(View.GONE);
									((PointsOrderViewHolder) holder).separator.setVisibility(View.GONE);
								}
							}
						} else {
							((PointsOrderViewHolder) holder).assignButton.setVisibility(View.GONE);
							((PointsOrderViewHolder) holder).separator.setVisibility(View.GONE);
						}
					}
					break;
				case "in_store":
					holder.orderTypeView.setText(activity.getString(R.string.in_store));
					holder.orderTypeIcon.setText(R.string.restaurant_icon);
					if (holder instanceof PointsOrderViewHolder) {
						PointsOrderViewHolder pointsHolder = (PointsOrderViewHolder) holder;
						pointsHolder.assignButton.setVisibility(View.GONE);
						pointsHolder.separator.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		} else {
			// A missing type shows a placeholder label with "!" as its icon. An unknown non-null
			// type changes nothing here.
			holder.orderTypeView.setText(activity.getString(R.string.no_order_type));
			holder.orderTypeIcon.setText("!");
		}

	}
	/**
	 * Compares against the localized R.string.simple text, and any other string selects classic.
	 * Unlike toggleViewMode it does not notify, so the caller must refresh the list for rows to
	 * change type.
	 */
	public void setViewMode(String mode) {
		if (mode.equals(activity.getString(R.string.simple))) {
			viewMode = SIMPLE_MODE;
		} else {
			viewMode = CLASSIC_MODE;
		}
	}
}
