package app.menu.adapters;

/**
 * Holds only the confirmation callback that VoidCallable runs.
 */
public final class ItemAdapter {

    public static final class ItemViewHolder {

        public interface ConfirmListener {
            void onConfirmed();
        }
    }
}
