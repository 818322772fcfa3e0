/*
 * Declares one no-argument callback, onCashierConnected, for implementers to receive.
 */
package project.iobird.menutiumchef.models;

public interface PinCodeConnectionListener {
    void onCashierConnected();
}
