/*
 * Embeds a JavaFX scene in an SWT canvas by showing it in an EmbeddedWindow whose Host callbacks
 * hand this canvas a stage peer and a scene peer. Once they are set, SWT events on the canvas are
 * translated into peer calls, and each paint pulls the scene's pixels into SWT. initFx must run on
 * the SWT UI thread before any JavaFX object exists, and the constructor calls it for the first
 * canvas. Size and screen location go from the canvas to the peers through updateSize and
 * updateLocation, while the Host's repaint folds frame notifications into one asyncExec redraw.
 * Held mouse buttons are tracked across events because moving and dragging are told apart by them.
 */
package t3.utils.gui.javafx.javafx.jdk.sources;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import com.sun.glass.ui.Application;
import com.sun.javafx.cursor.CursorFrame;
import com.sun.javafx.cursor.CursorType;
import com.sun.javafx.embed.AbstractEvents;
import com.sun.javafx.embed.EmbeddedSceneInterface;
import com.sun.javafx.embed.EmbeddedStageInterface;
import com.sun.javafx.embed.HostInterface;
import com.sun.javafx.stage.EmbeddedWindow;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * An SWT canvas showing a JavaFX {@link Scene}. The JavaFX application thread is the SWT UI
 * thread, so JavaFX may be called straight from SWT listeners and vice versa.
 * <p>
 * The scene lives in an embedded window whose pixels are painted into this canvas; SWT mouse,
 * wheel, key, focus and size events are passed on to it.
 */
public class JavaFxCanvas extends Canvas {

    /**
     * Shared by all canvases, so the toolkit is configured once; it is only read and written in
     * initFx, which runs on the UI thread.
     */
    private static boolean fxStarted;

    private final EmbeddedWindow window;
    private Scene scene;
    /**
     * Both peers are set by the Host and cleared on dispose; every sender checks scenePeer for
     * null first, so events before the scene exists or after disposal are dropped.
     */
    private EmbeddedStageInterface stagePeer;
    private EmbeddedSceneInterface scenePeer;
    /**
     * Set by the first repaint notification and cleared by the queued redraw, so many frames
     * between two UI turns cause a single redraw.
     */
    private boolean redrawPending;
    /**
     * The last frame read successfully, drawn again whenever getPixels has nothing new.
     */
    private ImageData lastFrame;
    /**
     * Reused across paints and only grown: at 800x600 it holds 480000 ints, and shrinking the
     * canvas keeps the larger buffer.
     */
    private IntBuffer frameBuffer;
    /** The mouse buttons held down, as SWT.BUTTON1..3 bits. */
    private int buttonsDown;

    /**
     * Starts the JavaFX toolkit on the SWT UI thread (once). Call it on that thread before any
     * JavaFX node or scene is created; the first canvas calls it too.
     */
    @SuppressWarnings("unchecked")
    public static void initFx() {
        if (fxStarted) {
            return;
        }
        Display display = Display.getCurrent();
        if (display == null) {
            throw new IllegalStateException("JavaFX must be started on the SWT UI thread");
        }
        // A prism.order set by the user is left as it is.
        if (System.getProperty("prism.order") == null) {
            // pixels are copied into SWT anyway, and the software pipeline needs no GPU
            System.setProperty("prism.order", "sw");
        }
        // glass runs inside SWT's event loop instead of its own
        System.setProperty("javafx.embed.isEventThread", "true");
        try {
            // Reads the private eventProc field of Display by reflection; on an SWT without that
            // field the catch below turns the failure into an IllegalStateException.
            Field eventProc = Display.class.getDeclaredField("eventProc");
            eventProc.setAccessible(true);
            Map<String, Object> details = new HashMap<>();
            // Existing device details are copied so that adding the eventProc entry does not drop
            // them.
            if (Application.getDeviceDetails() != null) {
                details.putAll(Application.getDeviceDetails());
            }
            details.put("javafx.embed.eventProc", eventProc.getLong(display));
            Application.setDeviceDetails(details);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot embed JavaFX into this SWT version", e);
        }
        Platform.startup(() -> { });
        // With implicit exit off, hiding the last embedded window on dispose does not shut the
        // toolkit down, which matters because fxStarted would stop any later restart.
        Platform.setImplicitExit(false);
        // Set only after every step succeeded, so a failed start may be retried by a later call.
        fxStarted = true;
    }

    public JavaFxCanvas(Composite parent, int style) {
        // NO_BACKGROUND stops SWT from clearing the area before painting; paint fills the whole
        // client area itself.
        super(parent, style | SWT.NO_BACKGROUND);
        initFx();
        // Host is an inner class, so its callbacks write this canvas's peer fields directly.
        window = new EmbeddedWindow(new Host());

        Listener listener = this::handleEvent;
        for (int type : new int[] { SWT.Paint, SWT.Resize, SWT.Move, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove,
                SWT.MouseEnter, SWT.MouseExit, SWT.MouseVerticalWheel, SWT.MouseHorizontalWheel, SWT.KeyDown,
                SWT.KeyUp, SWT.FocusIn, SWT.FocusOut, SWT.Dispose }) {
            addListener(type, listener);
        }
        // moving the shell moves the canvas on the screen: popups need the screen location
        Listener shellMoved = e -> updateLocation();
        getShell().addListener(SWT.Move, shellMoved);
        // The shell listener is removed on dispose so the shell stops calling updateLocation for
        // this canvas.
        addListener(SWT.Dispose, e -> {
            if (!getShell().isDisposed()) {
                getShell().removeListener(SWT.Move, shellMoved);
            }
        });
    }

    /** Shows the given scene in this canvas. */
    public void setScene(Scene scene) {
        checkWidget();
        this.scene = scene;
        window.setScene(scene);
        // Calling setScene again swaps the scene; the window is shown only the first time.
        if (!window.isShowing()) {
            window.show();
        }
        updateSize();
    }

    /** The preferred size is that of the scene's root. */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        int w = wHint;
        int h = hHint;
        Parent root = scene == null ? null : scene.getRoot();
        // The root is asked only for a missing hint; applyCss first gives its preferred size the
        // styles not yet applied.
        if (root != null && (w == SWT.DEFAULT || h == SWT.DEFAULT)) {
            root.applyCss();
            if (w == SWT.DEFAULT) {
                // A missing height hint passes SWT.DEFAULT, which is -1, and JavaFX reads -1 as no
                // height constraint.
                w = (int) Math.ceil(root.prefWidth(h));
            }
            if (h == SWT.DEFAULT) {
                // The height uses the width just worked out, so a wrapping root gets its height
                // for that width.
                h = (int) Math.ceil(root.prefHeight(w));
            }
        }
        // Without a scene a missing hint falls back to 64: computeSize(SWT.DEFAULT, 200) gives the
        // trim of 64x200.
        Rectangle trim = computeTrim(0, 0, w == SWT.DEFAULT ? 64 : w, h == SWT.DEFAULT ? 64 : h);
        return new Point(trim.width, trim.height);
    }

    private void handleEvent(Event e) {
        switch (e.type) {
        case SWT.Paint -> paint(e.gc);
        case SWT.Resize -> updateSize();
        case SWT.Move -> updateLocation();
        case SWT.MouseDown -> {
            // stateMask holds the buttons down before this event, so the pressed one is added:
            // left held, right pressed gives BUTTON1|BUTTON3.
            buttonsDown = (e.stateMask & SWT.BUTTON_MASK) | buttonBit(e.button);
            sendMouse(AbstractEvents.MOUSEEVENT_PRESSED, e);
        }
        case SWT.MouseUp -> {
            // stateMask still contains the released button, so its bit is masked out.
            buttonsDown = (e.stateMask & SWT.BUTTON_MASK) & ~buttonBit(e.button);
            sendMouse(AbstractEvents.MOUSEEVENT_RELEASED, e);
        }
        case SWT.MouseMove -> sendMouse(buttonsDown == 0 ? AbstractEvents.MOUSEEVENT_MOVED
                : AbstractEvents.MOUSEEVENT_DRAGGED, e);
        case SWT.MouseEnter -> sendMouse(AbstractEvents.MOUSEEVENT_ENTERED, e);
        case SWT.MouseExit -> sendMouse(AbstractEvents.MOUSEEVENT_EXITED, e);
        case SWT.MouseVerticalWheel, SWT.MouseHorizontalWheel -> sendWheel(e);
        case SWT.KeyDown, SWT.KeyUp -> sendKey(e);
        case SWT.FocusIn, SWT.FocusOut -> {
            if (stagePeer != null) {
                boolean in = e.type == SWT.FocusIn;
                stagePeer.setFocused(in, in ? AbstractEvents.FOCUSEVENT_ACTIVATED : AbstractEvents.FOCUSEVENT_DEACTIVATED);
            }
        }
        case SWT.Dispose -> {
            // Clearing the peers makes late events and paints after disposal do nothing.
            window.hide();
            stagePeer = null;
            scenePeer = null;
        }
        default -> { }
        }
    }

    private void updateSize() {
        if (isDisposed()) {
            return;
        }
        Rectangle area = getClientArea();
        if (stagePeer != null) {
            stagePeer.setSize(area.width, area.height);
        }
        if (scenePeer != null) {
            scenePeer.setSize(area.width, area.height);
        }
        // A resize can shift the client origin on the screen, so the location is sent again.
        updateLocation();
        redraw();
    }

    /** Keeps the embedded window at the canvas's screen location, for localToScreen and popups. */
    private void updateLocation() {
        if (stagePeer != null && !isDisposed()) {
            // toDisplay(0, 0) gives the screen position of the client area's top left corner.
            Point p = toDisplay(0, 0);
            stagePeer.setLocation(p.x, p.y);
        }
    }

    private void paint(GC gc) {
        Rectangle area = getClientArea();
        if (area.width <= 0 || area.height <= 0) {
            return;
        }
        if (scenePeer != null) {
            int size = area.width * area.height;
            if (frameBuffer == null || frameBuffer.capacity() < size) {
                frameBuffer = IntBuffer.allocate(size);
            }
            // clear resets position and limit so getPixels writes from the start of the reused
            // buffer.
            frameBuffer.clear();
            // When getPixels returns false, lastFrame stays as it was.
            if (scenePeer.getPixels(frameBuffer, area.width, area.height)) {
                // premultiplied ARGB; the scene fill is opaque, so the alpha is dropped
                ImageData frame = new ImageData(area.width, area.height, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
                int[] pixels = frameBuffer.array();
                for (int y = 0; y < area.height; y++) {
                    // Each row is copied from offset y*width, since the buffer may be longer than
                    // this frame.
                    frame.setPixels(0, y, area.width, pixels, y * area.width);
                }
                lastFrame = frame;
            }
        }
        // The white fill shows wherever the last frame is smaller than the canvas, e.g. right
        // after it grew.
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(area);
        if (lastFrame != null) {
            // until the scene has rendered the new size, the last frame is shown
            Image image = new Image(getDisplay(), lastFrame);
            gc.drawImage(image, 0, 0);
            image.dispose();
        }
    }

    private static int buttonBit(int button) {
        return switch (button) {
        case 1 -> SWT.BUTTON1;
        case 2 -> SWT.BUTTON2;
        case 3 -> SWT.BUTTON3;
        // Buttons beyond the third add no bit, so they never make a move count as a drag.
        default -> 0;
        };
    }

    private static int fxButton(int button) {
        return switch (button) {
        case 1 -> AbstractEvents.MOUSEEVENT_PRIMARY_BUTTON;
        case 2 -> AbstractEvents.MOUSEEVENT_MIDDLE_BUTTON;
        case 3 -> AbstractEvents.MOUSEEVENT_SECONDARY_BUTTON;
        case 4 -> AbstractEvents.MOUSEEVENT_BACK_BUTTON;
        case 5 -> AbstractEvents.MOUSEEVENT_FORWARD_BUTTON;
        default -> AbstractEvents.MOUSEEVENT_NONE_BUTTON;
        };
    }

    private void sendMouse(int type, Event e) {
        if (scenePeer == null) {
            return;
        }
        // Refreshing the location first keeps the screen coordinates below consistent with the
        // window's position.
        updateLocation();
        Point screen = toDisplay(e.x, e.y);
        // Only presses and releases name a button; moves report held buttons through the three
        // flags instead.
        int button = type == AbstractEvents.MOUSEEVENT_PRESSED || type == AbstractEvents.MOUSEEVENT_RELEASED
                ? fxButton(e.button) : AbstractEvents.MOUSEEVENT_NONE_BUTTON;
        int m = e.stateMask;
        // A right-button press is marked as the popup trigger.
        boolean popup = type == AbstractEvents.MOUSEEVENT_PRESSED && e.button == 3;
        scenePeer.mouseEvent(type, button, (buttonsDown & SWT.BUTTON1) != 0, (buttonsDown & SWT.BUTTON2) != 0,
                (buttonsDown & SWT.BUTTON3) != 0, false, false, e.x, e.y, screen.x, screen.y,
                (m & SWT.SHIFT) != 0, (m & SWT.CTRL) != 0, (m & SWT.ALT) != 0, false, popup);
    }

    private void sendWheel(Event e) {
        if (scenePeer == null) {
            return;
        }
        // SWT counts lines (positive = up/left); JavaFX wants pixels with the same sign
        double delta = e.count * 40.0 / 3;
        boolean vertical = e.type == SWT.MouseVerticalWheel;
        Point screen = toDisplay(e.x, e.y);
        int m = e.stateMask;
        // A horizontal wheel fills the x delta and a vertical one the y delta.
        scenePeer.scrollEvent(AbstractEvents.SCROLLEVENT_SCROLL, vertical ? 0 : delta, vertical ? delta : 0, 0, 0, 1, 1,
                e.x, e.y, screen.x, screen.y, (m & SWT.SHIFT) != 0, (m & SWT.CTRL) != 0, (m & SWT.ALT) != 0, false, false);
    }

    private void sendKey(Event e) {
        if (scenePeer == null) {
            return;
        }
        int m = e.stateMask;
        int modifiers = ((m & SWT.SHIFT) != 0 ? AbstractEvents.MODIFIER_SHIFT : 0)
                | ((m & SWT.CTRL) != 0 ? AbstractEvents.MODIFIER_CONTROL : 0)
                | ((m & SWT.ALT) != 0 ? AbstractEvents.MODIFIER_ALT : 0);
        // Keys without a character, such as arrows, send an empty character array.
        char[] chars = e.character == 0 ? new char[0] : new char[] { e.character };
        boolean down = e.type == SWT.KeyDown;
        scenePeer.keyEvent(down ? AbstractEvents.KEYEVENT_PRESSED : AbstractEvents.KEYEVENT_RELEASED,
                fxKeyCode(e.keyCode), chars, modifiers);
        // A typed event follows only printable keys without Ctrl or Alt: Shift+a types 'A', while
        // Ctrl+C sends only pressed and released.
        if (down && e.character >= ' ' && e.character != SWT.DEL && (m & (SWT.CTRL | SWT.ALT)) == 0) {
            scenePeer.keyEvent(AbstractEvents.KEYEVENT_TYPED, KeyCode.UNDEFINED.getCode(), chars, modifiers);
        }
    }

    private static int fxKeyCode(int swtKey) {
        if (swtKey >= 'a' && swtKey <= 'z') {
            // JavaFX letter codes equal the uppercase ASCII values, so 'a' (97) becomes 65.
            return Character.toUpperCase(swtKey);
        }
        if ((swtKey >= '0' && swtKey <= '9') || swtKey == ' ') {
            return swtKey;
        }
        if (swtKey >= SWT.F1 && swtKey <= SWT.F12) {
            // Both toolkits number F1 to F12 consecutively: F3 becomes the F1 code plus 2.
            return KeyCode.F1.getCode() + swtKey - SWT.F1;
        }
        KeyCode code = switch (swtKey) {
        case SWT.CR, SWT.KEYPAD_CR -> KeyCode.ENTER;
        case SWT.TAB -> KeyCode.TAB;
        case SWT.ESC -> KeyCode.ESCAPE;
        case SWT.BS -> KeyCode.BACK_SPACE;
        case SWT.DEL -> KeyCode.DELETE;
        case SWT.ARROW_LEFT -> KeyCode.LEFT;
        case SWT.ARROW_RIGHT -> KeyCode.RIGHT;
        case SWT.ARROW_UP -> KeyCode.UP;
        case SWT.ARROW_DOWN -> KeyCode.DOWN;
        case SWT.HOME -> KeyCode.HOME;
        case SWT.END -> KeyCode.END;
        case SWT.PAGE_UP -> KeyCode.PAGE_UP;
        case SWT.PAGE_DOWN -> KeyCode.PAGE_DOWN;
        case SWT.SHIFT -> KeyCode.SHIFT;
        case SWT.CTRL -> KeyCode.CONTROL;
        case SWT.ALT -> KeyCode.ALT;
        // Unmapped keys reach JavaFX as UNDEFINED.
        default -> KeyCode.UNDEFINED;
        };
        return code.getCode();
    }

    /** The embedded window's view of this canvas. */
    private class Host implements HostInterface {

        @Override
        public void setEmbeddedStage(EmbeddedStageInterface peer) {
            // The peer may be null; updateSize skips a missing peer.
            stagePeer = peer;
            updateSize();
            // A canvas that already has focus passes it on at once, since no FocusIn event will
            // follow.
            if (peer != null && !isDisposed() && isFocusControl()) {
                peer.setFocused(true, AbstractEvents.FOCUSEVENT_ACTIVATED);
            }
        }

        @Override
        public void setEmbeddedScene(EmbeddedSceneInterface peer) {
            scenePeer = peer;
            if (peer != null) {
                // one scene pixel per canvas pixel
                peer.setPixelScaleFactors(1, 1);
            }
            updateSize();
        }

        @Override
        public boolean requestFocus() {
            return !isDisposed() && forceFocus();
        }

        @Override
        public boolean traverseFocusOut(boolean forward) {
            return !isDisposed() && traverse(forward ? SWT.TRAVERSE_TAB_NEXT : SWT.TRAVERSE_TAB_PREVIOUS);
        }

        /** Called on the render thread when a new frame is ready. */
        @Override
        public void repaint() {
            // This lock is the Host object, shared by the render thread here and the UI thread in
            // the queued task.
            synchronized (this) {
                if (redrawPending) {
                    return;
                }
                redrawPending = true;
            }
            Display display = getDisplay();
            display.asyncExec(() -> {
                synchronized (this) {
                    // The flag is cleared before redrawing, so a frame that arrives from now on
                    // queues a new redraw.
                    redrawPending = false;
                }
                if (!isDisposed()) {
                    redraw();
                }
            });
        }

        @Override
        public void setPreferredSize(int width, int height) {
            // computeSize asks the scene's root instead
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (!isDisposed()) {
                JavaFxCanvas.this.setEnabled(enabled);
            }
        }

        @Override
        public void setCursor(CursorFrame cursorFrame) {
            if (isDisposed()) {
                return;
            }
            // A null frame means the default cursor.
            CursorType type = cursorFrame == null ? CursorType.DEFAULT : cursorFrame.getCursorType();
            int swtCursor = switch (type) {
            case HAND, OPEN_HAND, CLOSED_HAND -> SWT.CURSOR_HAND;
            case TEXT -> SWT.CURSOR_IBEAM;
            case CROSSHAIR -> SWT.CURSOR_CROSS;
            case WAIT -> SWT.CURSOR_WAIT;
            case MOVE -> SWT.CURSOR_SIZEALL;
            default -> -1;
            };
            // Unmapped types give -1, which sets a null cursor and leaves the canvas with its
            // default one.
            JavaFxCanvas.this.setCursor(swtCursor < 0 ? null : getDisplay().getSystemCursor(swtCursor));
        }

        @Override
        public boolean grabFocus() {
            // Reports success without acting on it.
            return true;
        }

        @Override
        public void ungrabFocus() {
        }
    }
}
