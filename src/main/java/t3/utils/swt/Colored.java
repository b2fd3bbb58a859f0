package t3.utils.swt;

import org.eclipse.swt.graphics.Color;

/**
 * A view with a colour of its own, e.g. for its tab; null means the default colour.
 */
public interface Colored {
    Color getColor();
}
