package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;

public final class Components {

    private Components() {
    }

    /** A grid layout of the given columns without margins. */
    public static GridLayout zeroMarginGridLayout(int numColumns) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        return layout;
    }
}
