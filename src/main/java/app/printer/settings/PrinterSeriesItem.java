package app.printer.settings;

import androidx.annotation.NonNull;

/**
 * One entry of the printer series spinner: the name shown and the series constant that is saved
 * and handed to the printer.
 */
public class PrinterSeriesItem {
    private final String name;
    private final int modelConstant;

    public PrinterSeriesItem(String name, int modelConstant) {
        this.name = name;
        this.modelConstant = modelConstant;
    }

    public int getModelConstant() {
        return modelConstant;
    }

    /**
     * ArrayAdapter shows this text in the spinner.
     */
    @NonNull
    @Override
    public String toString() {
        return name;
    }
}
