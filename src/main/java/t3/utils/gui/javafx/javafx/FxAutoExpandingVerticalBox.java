package t3.utils.gui.javafx.javafx;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A vertical box as wide as its scene but as high as its content (not as the scene): hosts
 * listen to {@link #heightProperty()} to let their scroller grow with the content.
 */
public class FxAutoExpandingVerticalBox {

    private final VBox box = new VBox();
    private final Pane root = new Pane(box);

    public FxAutoExpandingVerticalBox() {
        // the pane gives the box its preferred size: the root's width, the content's height
        box.prefWidthProperty().bind(root.widthProperty());
    }

    public void setFillWidth(boolean fillWidth) {
        box.setFillWidth(fillWidth);
    }

    public void setBackground(Background background) {
        root.setBackground(background);
    }

    public void setAlignment(Pos alignment) {
        box.setAlignment(alignment);
    }

    /** The content's height. */
    public ReadOnlyDoubleProperty heightProperty() {
        return box.heightProperty();
    }

    /** The node to put into the scene. */
    public Parent getNode() {
        return root;
    }

    public void clear() {
        box.getChildren().clear();
    }

    /** Adds the node at the box's full width. */
    public void add(Node node) {
        box.getChildren().add(node);
    }

    /** Adds the node at its own preferred width, centred. */
    public void addWrapped(Node node) {
        HBox wrapper = new HBox(node);
        wrapper.setAlignment(Pos.CENTER);
        box.getChildren().add(wrapper);
    }
}
