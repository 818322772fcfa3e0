package app.menu.adapters;

/**
 * Holds only the confirmation callback that VoidCallable runs.
 */
public final class ItemAdapter {

    private ItemAdapter() {
    }

    public static final class ItemViewHolder {

        private ItemViewHolder() {
        }

        public interface ConfirmListener {
            void onConfirmed();
        }
    }
}
