/*
 * Wraps a JFace GridDataFactory so that indents, size hints and minimum sizes are given in logical
 * pixels and turned into the display's pixels through SwtUtils before they reach the wrapped
 * factory. Alignment, grab, span and exclude pass through unchanged. Each builder call changes the
 * one wrapped factory and returns this, so calls chain, and create() builds a GridData from
 * everything set so far.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * JFace's GridDataFactory with its pixel values given in logical pixels, scaled to the display's
 * DPI. SWT.DEFAULT stays as it is.
 */
public final class DpiGridDataFactory {

    private final GridDataFactory factory;

    private DpiGridDataFactory(GridDataFactory factory) {
        this.factory = factory;
    }

    public static DpiGridDataFactory swtDefaults() {
        return new DpiGridDataFactory(GridDataFactory.swtDefaults());
    }

    public static DpiGridDataFactory fillDefaults() {
        return new DpiGridDataFactory(GridDataFactory.fillDefaults());
    }

    /**
     * SWT.DEFAULT is passed on unscaled because it means "no value" rather than a size; scaled at
     * 192 DPI it would become -2, which is no longer SWT.DEFAULT, while a real hint of 100
     * correctly becomes 200.
     */
    private static int x(int value) {
        return value == SWT.DEFAULT ? value : SwtUtils.logical2PhysicalX(value);
    }

    private static int y(int value) {
        return value == SWT.DEFAULT ? value : SwtUtils.logical2PhysicalY(value);
    }

    public DpiGridDataFactory align(int hAlign, int vAlign) {
        factory.align(hAlign, vAlign);
        return this;
    }

    public DpiGridDataFactory grab(boolean horizontal, boolean vertical) {
        factory.grab(horizontal, vertical);
        return this;
    }

    public DpiGridDataFactory span(int hSpan, int vSpan) {
        factory.span(hSpan, vSpan);
        return this;
    }

    public DpiGridDataFactory indent(int hIndent, int vIndent) {
        // Horizontal values go through x and vertical ones through y, because the display can
        // report different DPIs per axis.
        factory.indent(x(hIndent), y(vIndent));
        return this;
    }

    public DpiGridDataFactory hint(int xHint, int yHint) {
        factory.hint(x(xHint), y(yHint));
        return this;
    }

    public DpiGridDataFactory minSize(int minX, int minY) {
        factory.minSize(x(minX), y(minY));
        return this;
    }

    public DpiGridDataFactory exclude(boolean exclude) {
        factory.exclude(exclude);
        return this;
    }

    public GridData create() {
        return factory.create();
    }
}
