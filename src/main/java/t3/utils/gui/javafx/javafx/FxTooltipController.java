package t3.utils.gui.javafx.javafx;

import javafx.beans.InvalidationListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

/**
 * The one tooltip shared by all JavaFX content: shown on request at a screen position, hidden
 * when the mouse leaves its owner or the owner leaves its scene.
 */
public final class FxTooltipController {

    private static FxTooltipController instance;

    private final Tooltip tooltip = new Tooltip();
    private Node owner;
    private final EventHandler<MouseEvent> exitHandler = e -> hideTooltip();
    private final InvalidationListener sceneListener = o -> hideTooltip();

    private FxTooltipController() {
    }

    /** Call on the JavaFX (= SWT UI) thread. */
    public static FxTooltipController getInstance() {
        if (instance == null) {
            instance = new FxTooltipController();
        }
        return instance;
    }

    /** Shows the text at the given screen position until the mouse leaves the owner. */
    public void showTooltip(Node owner, String text, double screenX, double screenY) {
        hideTooltip();
        if (owner.getScene() == null || owner.getScene().getWindow() == null) {
            return;
        }
        this.owner = owner;
        owner.addEventHandler(MouseEvent.MOUSE_EXITED, exitHandler);
        owner.sceneProperty().addListener(sceneListener);
        tooltip.setText(text);
        tooltip.show(owner, screenX, screenY);
    }

    private void hideTooltip() {
        if (owner != null) {
            owner.removeEventHandler(MouseEvent.MOUSE_EXITED, exitHandler);
            owner.sceneProperty().removeListener(sceneListener);
            owner = null;
        }
        tooltip.hide();
    }
}
