package t3.utils.swt;

import java.util.Arrays;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class SwtUtils {

    /** The DPI that logical pixels are given in. */
    private static final int BASE_DPI = 96;

    private static Point dpi;

    private SwtUtils() {
    }

    private static Point getDpi() {
        if (dpi == null) {
            Display display = Display.getCurrent();
            if (display == null) {
                // not on the UI thread: no scaling until the UI thread has read the DPI
                return new Point(BASE_DPI, BASE_DPI);
            }
            dpi = display.getDPI();
        }
        return dpi;
    }

    /** Logical pixels (at 96 DPI) to the display's pixels, horizontally. */
    public static int logical2PhysicalX(int x) {
        return Math.round(x * (float) getDpi().x / BASE_DPI);
    }

    /** Logical pixels (at 96 DPI) to the display's pixels, vertically. */
    public static int logical2PhysicalY(int y) {
        return Math.round(y * (float) getDpi().y / BASE_DPI);
    }

    /** The outermost shell that the given shell belongs to. */
    public static Shell getRootShell(Shell shell) {
        while (shell.getParent() instanceof Shell) {
            shell = (Shell) shell.getParent();
        }
        return shell;
    }

    /**
     * The sash weights are kept on the root shell under the given key: a sash form created later
     * under the same key starts with the weights the user last set.
     */
    public static void enableRememberSashWeights(Shell rootShell, String key, SashForm sashForm) {
        String dataKey = key + "weights";
        Object stored = rootShell.getData(dataKey);
        if (stored instanceof int[] && ((int[]) stored).length == sashForm.getWeights().length) {
            sashForm.setWeights((int[]) stored);
        }
        Runnable remember = () -> {
            if (!sashForm.isDisposed() && !rootShell.isDisposed()) {
                int[] weights = sashForm.getWeights();
                if (Arrays.stream(weights).sum() > 0) {
                    rootShell.setData(dataKey, weights);
                }
            }
        };
        // moving the sash resizes the children
        Arrays.stream(sashForm.getChildren()).forEach(child -> child.addListener(org.eclipse.swt.SWT.Resize, e -> remember.run()));
    }
}
