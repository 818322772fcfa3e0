/*
 * Adapts a ConfirmListener to a raw Callable: call runs onConfirmed and always returns null.
 */
package app.menu.adapters;

import java.util.concurrent.Callable;

public final class VoidCallable implements Callable {
    public final ItemAdapter.ItemViewHolder.ConfirmListener action;

    public VoidCallable(ItemAdapter.ItemViewHolder.ConfirmListener action) {
        this.action = action;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        this.action.onConfirmed();
        return null;
    }
}
