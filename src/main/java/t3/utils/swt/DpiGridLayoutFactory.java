/*
 * Wraps a JFace GridLayoutFactory so that spacing and margins are given in logical pixels and
 * scaled to the display's pixels through SwtUtils, horizontal values by the X ratio and vertical
 * ones by the Y ratio. Column count and equal width pass through unchanged. Builder calls change
 * the one wrapped factory and return this for chaining, and create() builds the GridLayout.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * JFace's GridLayoutFactory with its pixel values given in logical pixels, scaled to the
 * display's DPI.
 */
public final class DpiGridLayoutFactory {

    private final GridLayoutFactory factory;

    private DpiGridLayoutFactory(GridLayoutFactory factory) {
        this.factory = factory;
    }

    public static DpiGridLayoutFactory swtDefaults() {
        return new DpiGridLayoutFactory(GridLayoutFactory.swtDefaults());
    }

    public static DpiGridLayoutFactory fillDefaults() {
        return new DpiGridLayoutFactory(GridLayoutFactory.fillDefaults());
    }

    public DpiGridLayoutFactory numColumns(int numColumns) {
        factory.numColumns(numColumns);
        return this;
    }

    public DpiGridLayoutFactory equalWidth(boolean equalWidth) {
        factory.equalWidth(equalWidth);
        return this;
    }

    public DpiGridLayoutFactory spacing(int hSpacing, int vSpacing) {
        // Unlike DpiGridDataFactory there is no SWT.DEFAULT check, so every value is scaled; at
        // 120 DPI a spacing of 5 becomes round(5 * 120 / 96) = round(6.25) = 6.
        factory.spacing(SwtUtils.logical2PhysicalX(hSpacing), SwtUtils.logical2PhysicalY(vSpacing));
        return this;
    }

    public DpiGridLayoutFactory margins(int width, int height) {
        factory.margins(SwtUtils.logical2PhysicalX(width), SwtUtils.logical2PhysicalY(height));
        return this;
    }

    public DpiGridLayoutFactory extendedMargins(int left, int right, int top, int bottom) {
        factory.extendedMargins(SwtUtils.logical2PhysicalX(left), SwtUtils.logical2PhysicalX(right),
                SwtUtils.logical2PhysicalY(top), SwtUtils.logical2PhysicalY(bottom));
        return this;
    }

    public GridLayout create() {
        return factory.create();
    }
}
