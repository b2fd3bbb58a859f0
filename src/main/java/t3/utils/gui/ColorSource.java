/*
 * Caches SWT colours by RGB, so each distinct triple yields one shared Color instance.
 */
package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colours made once and shared.
 */
public final class ColorSource {

    private static final Map<RGB, Color> COLORS = new HashMap<>();

    private ColorSource() {
    }

    public static Color getColor(int red, int green, int blue) {
        // The Color is made with Display.getCurrent(), the display of the calling thread.
        return COLORS.computeIfAbsent(new RGB(red, green, blue), rgb -> new Color(Display.getCurrent(), rgb));
    }
}
