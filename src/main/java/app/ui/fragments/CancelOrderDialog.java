/*
 * Shows a bottom sheet where staff pick a reason with chips, optionally type details, and confirm.
 * Confirming writes the order's new status to its document in the Firestore orders collection. The
 * order, target status and ticket helper arrive as serialized arguments and are restored in
 * onCreate; without arguments the sheet dismisses itself. The chip listener sets cancelReason, the
 * confirm button reads it, and onUpdateComplete prints, reports and closes after the write
 * finishes.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import app.auth.DebouncedClickListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.controls.OrderTicketUtils;
import project.iobird.menutiumchef.models.ActionData;
import project.iobird.menutiumchef.models.Order;
import project.iobird.menutiumchef.models.ResponsibleStaffMember;

public class CancelOrderDialog extends BottomSheetDialogFragment {

  /**
   * Tag of the checked chip, or null when no chip is checked. Confirm does nothing while it is
   * null.
   */
  public String cancelReason;
  public EditText cancelInput;
  public TextView confirmButton;

  public Order order;
  /**
   * Target status. "in_progress", "canceled" and "validated" each add different fields or
   * printing.
   */
  public String status;
  public OrderTicketUtils ticketUtils;

  /**
   * Values travel in the Bundle so the system can recreate the fragment, which requires
   * ticketUtils and order to be Serializable.
   */
  public static CancelOrderDialog newInstance(OrderTicketUtils ticketUtils, Order order, String status) {
    CancelOrderDialog fragment = new CancelOrderDialog();
    Bundle args = new Bundle();
    args.putSerializable("ticketUtils", ticketUtils);
    args.putSerializable("order", order);
    args.putString("status", status);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    // With missing or empty arguments the fields stay null, so the sheet dismisses at once. Any
    // exception from dismissing this early is swallowed.
    if (getArguments() != null && !getArguments().isEmpty()) {
      ticketUtils = (OrderTicketUtils) getArguments().getSerializable("ticketUtils");
      order = (Order) getArguments().getSerializable("order");
      status = getArguments().getString("status");
    } else {
      try {
        dismissAllowingStateLoss();
      } catch (Exception ignored) {

      }
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    // Expands the sheet fully once it is shown, instead of leaving it at its collapsed height.
    dialog.setOnShowListener(shownDialog -> {
      BottomSheetDialog sheetDialog = (BottomSheetDialog) shownDialog;
      FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
      BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
    });
    return dialog;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_confirmation_chips, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    cancelInput = view.findViewById(R.id.canceling_cause_input);
    ChipGroup chipGroup = view.findViewById(R.id.canceling_choice_group);
    chipGroup.setOnCheckedChangeListener(this::onChoiceChanged);

    TextView cancelButton = view.findViewById(R.id.cancelBtn);
    cancelButton.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onSingleClick() {
        try {
          dismissAllowingStateLoss();
        } catch (Exception ignored) {
        }
      }
    });
    confirmButton = view.findViewById(R.id.confirmBtn);
    confirmButton.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onSingleClick() {
        // A tap with no chip checked is ignored. The "other" reason needs typed text; when the
        // field is empty it shows an error and nothing is sent.
        if (cancelReason != null) {
          if (cancelReason.equals(getString(R.string.canceling_other)) && TextUtils.isEmpty(cancelInput.getText())) {
            cancelInput.setError(getString(R.string.error_field_required));
          } else {
            // Disabling the button before the write stops repeated taps from sending more updates.
            // It is never re-enabled, since the sheet closes when the write completes.
            confirmButton.setEnabled(false);
            cancelInput.setError(null);
            updateOrderStatus();
          }
        }
      }
    });
  }


  /**
   * Checking a chip turns the confirm text red and stores the chip's tag as the reason, so every
   * chip needs a non-null tag. Unchecking clears the reason and restores the primary colour.
   */
  private void onChoiceChanged(ChipGroup group, int checkedId) {
    Chip chip = group.findViewById(checkedId);
    if (chip != null && chip.isChecked()) {
      confirmButton.setTextColor(getResources().getColor(R.color.red_message));
      cancelReason = chip.getTag().toString();
      // The hint asks for details when "other" is chosen and invites an optional note otherwise.
      if (cancelReason.equals(getString(R.string.canceling_other))) {
        cancelInput.setHint(getString(R.string.canceling_order_other_details_input));
      } else {
        cancelInput.setHint(getString(R.string.canceling_order_add_something));
      }
    } else {
      cancelReason = null;
      confirmButton.setTextColor(getResources().getColor(R.color.colorPrimary));
    }
  }

  /**
   * Only the fields in orderData change, and Firestore's update fails if the document does not
   * exist. updated_at, processed_at and canceled_by share one timestamp, offset by
   * ProMainActivity.lastUpdateTime.
   */
  public final void updateOrderStatus() {
    // Example: with the clock at 1,000,000 ms and lastUpdateTime at 2,000, every date written here
    // holds 998,000.
    long timestamp = System.currentTimeMillis() - ProMainActivity.lastUpdateTime;
    Map<String, Object> orderData = new HashMap<>();
    orderData.put("updated_at", new Date(timestamp));
    orderData.put("status", status);
    // Other statuses write only updated_at, status and, when a cashier is set, validated_by.
    if (status.equals("in_progress")) {
      orderData.put("processed_at", new Date(timestamp));
    } else if (status.equals("canceled")) {
      orderData.put("cancel_reason", cancelReason);
      orderData.put("cancel_details", cancelInput.getText().toString());

      ActionData actionData = new ActionData();
      // With no current cashier, the cancel is attributed to the store id under the name "admin".
      if (ProMainActivity.currentCashier != null) {
        actionData.setId(ProMainActivity.currentCashier.getId());
        actionData.setName(ProMainActivity.currentCashier.getName());
      } else {
        actionData.setId(ProMainActivity.storeId);
        actionData.setName("admin");
      }
      actionData.setStoreID(ProMainActivity.storeId);
      actionData.setTimestamp(new Date(timestamp));

      orderData.put("canceled_by", actionData);
    }

    // validated_by is added for every status whenever a cashier is set, not only for validation.
    if (ProMainActivity.currentCashier != null) {
      orderData.put("validated_by", new ResponsibleStaffMember(ProMainActivity.currentCashier.getId(),
              ProMainActivity.currentCashier.getName()));
    }

    // The document id is the order's id. The result is handled in onUpdateComplete on completion,
    // whether the write succeeded or failed.
    FirebaseFirestore.getInstance().collection("orders")
            .document(order.getOrderId())
            .update(orderData)
            .addOnCompleteListener(this::onUpdateComplete);
  }

  /**
   * Printing happens only after a successful write and only when POS printing is allowed;
   * "canceled" prints nothing. On failure a message is shown if the dialog is still attached, and
   * the error is logged. The dialog closes either way while it is still attached. The state-loss
   * variant lets this late callback dismiss after the activity has saved its state.
   */
  private void onUpdateComplete(@NonNull Task<Void> task) {
    if (task.isSuccessful()) {
      // print order
      if (ProMainActivity.permissions.isPosPrint()) {
        // in_progress prints the kitchen ticket and validated prints the cashier ticket.
        if (status.equals("in_progress")) {
          ticketUtils.printOrderTicket(order, OrderTicketUtils.OrderTicketType.KITCHEN);
        } else if (status.equals("validated")) {
          ticketUtils.printOrderTicket(order, OrderTicketUtils.OrderTicketType.CASHIER);
        }
      }
    } else {
      if (getActivity() != null) {
        ((ProMainActivity) getActivity()).showTopMessage(R.string.communication_error, R.color.red_message, 3000);
      }
      // A missing exception or a missing message is logged as "unknown".
      FirebaseCrashlytics.getInstance().log("UPDATING ORDER STATUS" +
              (task.getException() == null ? "unknown" : (task.getException().getMessage() == null ? "unknown" : task.getException().getMessage())));
    }
    if (isAdded()) dismissAllowingStateLoss();
  }

}
