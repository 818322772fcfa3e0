/*
 * Counts outstanding tasks: increase adds one, and decrease removes one and notifies the listener
 * each time the count falls to exactly zero.
 */
package project.iobird.menutiumchef.models;

public class AnimationQueue {
    private int counter = 0;
    private ChangeListener listener;

    public void decrease() {
        counter -= 1;
        if (listener != null & counter == 0) listener.onChange();
    }

    public void increase() {
        counter += 1;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public interface ChangeListener {
        void onChange();
    }
}
