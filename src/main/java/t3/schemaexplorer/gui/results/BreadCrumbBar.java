package t3.schemaexplorer.gui.results;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

import org.apache.commons.lang.NullArgumentException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.javafx.javafx.FxChartBuilder;
import t3.utils.gui.javafx.javafx.FxTooltipController;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class BreadCrumbBar extends Composite {

    /**
     * Data model used by the bread crumb bar
     */
    public interface Model {
        /**
         * @return The list of items visualized by the breadcrumb bar
         */
        List<Item> getItems();

        /**
         * An item can be selected by the user by mouse or keyboard.
         *
         * @return The selected item.
         */
        Optional<Item> getSelectedItem();

        /**
         * @param item
         *            The item to select.
         */
        void selectItem(Item item);

        /**
         * Adds a listener, that is used to synchronize the breadcrumb bar and
         * model.
         */
        void addListener(Listener listener);

        /**
         * @return The maximum item path (view) depth. Elements from the start
         *         and the end of the path are visible, hiding the middle part
         *         using an ellipsis - {@code "..."}
         */
        default int getMaximumDepth() {
            return 6;
        }
    }

    /**
     * Data item that may be visualized by a {@link Model}.
     * <p>
     * Properties are optional.
     */
    public static class Item {
        private String name;
        private Image icon;
        private String tooltip;

        /**
         * User data may be used by the model to map its data structure content
         * to the breadcrumb bar items. It is invisible to the view.
         */
        private Object userData;

        public Item() {
        }

        public Item(String name) {
            super();
            this.name = name;
        }

        public Item(String name, Image icon) {
            super();
            this.name = name;
            this.icon = icon;
        }

        public Item(String name, Image icon, String tooltip) {
            super();
            this.name = name;
            this.icon = icon;
            this.tooltip = tooltip;
        }

        /**
         * @param name
         *            the name to set
         */
        public void setName(final String name) {
            this.name = name;
        }

        /**
         * @param icon
         *            the icon to set
         */
        public void setIcon(final Image icon) {
            this.icon = icon;
        }

        /**
         * @param tooltip
         *            the tooltip to set
         */
        public void setTooltip(final String tooltip) {
            this.tooltip = tooltip;
        }

        /**
         * @return the {@link Optional} name
         */
        public Optional<String> getName() {
            return Optional.ofNullable(name);
        }

        /**
         * @return the {@link Optional} icon
         */
        public Optional<Image> getIcon() {
            return Optional.ofNullable(icon);
        }

        public Optional<String> getTooltip() {
            return Optional.ofNullable(tooltip);
        }

        public Object getUserData() {
            return userData;
        }

        public void setUserData(Object userData) {
            this.userData = userData;
        }
    }

    /**
     * Listener interface used for synchronization between the data model and
     * the view.
     */
    public interface Listener {
        /**
         * Notification about the selected item having changed.
         */
        default void onItemSelected() {
        }

        /**
         * Notification about the user having hovered the mouse over a
         * breadcrumb button.
         */
        default void onItemHovered() {
        }

        /**
         * Notification about the model data having changed and the breadcrumb
         * bar needs an update.
         */
        default void onItemsChanged() {
        }
    }

    private Model model;

    private int maximumDepth;

    private HBox fxBar = new HBox();

    private JavaFxCanvas fxCanvas;

    /**
     * @see Composite#Composite(Composite, int)
     */
    public BreadCrumbBar(Composite parent, int style, Model model) {
        super(parent, style);
        setLayout(DpiGridLayoutFactory.fillDefaults().create());

        if (model == null) {
            throw new NullArgumentException("model");
        }
        this.model = model;

        // round the maximum depth down to an even number, at least 2
        this.maximumDepth = Math.max(2, model.getMaximumDepth() / 2 * 2);

        // synchronize the model with the view
        model.addListener(new Listener() {

            @Override
            public void onItemSelected() {
                updateBar();
            }

            @Override
            public void onItemsChanged() {
                updateBar();
            }
        });

        // use the SWT shell background color as the bar background
        Color c = getShell().getBackground();
        // SWT channels are 0..255 and JavaFX expects 0.0..1.0, hence the division.
        fxBar.setBackground(new Background(new BackgroundFill(
                new javafx.scene.paint.Color(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0, 1.0),
                CornerRadii.EMPTY,
                Insets.EMPTY)));

        // The JavaFX scene is hosted inside this composite. Its height follows the button height,
        // see updateBar.
        fxCanvas = new JavaFxCanvas(this, style);
        Scene scene = new Scene(fxBar);
        fxCanvas.setScene(scene);
        fxCanvas.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());

        layout();
    }

    /**
     * Updates the {@link #fxBar} contents.
     */
    private void updateBar() {
        Runnable deferredFocus = null;
        // original list
        List<Item> path = Lists.newArrayList(model.getItems());
        // buttons shown in the bar
        List<BreadCrumbButton> bar = new ArrayList<>();

        // shorten the path to the maximum depth by removing middle items
        int maximumDepthRemovalIndex = (maximumDepth / 2);
        boolean needsEllipsis = false;
        // Removing at the midpoint repeatedly drops the middle items. With depth 6 and items 0..8,
        // indices 3, 4 and 5 go, leaving 0,1,2,6,7,8. The null placeholder then makes 7 entries:
        // 0,1,2,...,6,7,8.
        while (path.size() > maximumDepth) {
            needsEllipsis = true;
            path.remove(maximumDepthRemovalIndex);
        }
        if (needsEllipsis) {
            // A null entry marks the ellipsis position for the loop below.
            path.add(maximumDepthRemovalIndex, null);
        }

        // create the buttons
        for (int i = 0; i < path.size(); ++i) {
            // note: node may be null if ellipsis is needed
            Item node = path.get(i);

            // base color of the button
            String color = "#ffffff";

            // button representing the node or the ellipsis
            BreadCrumbButton button;
            if (node == null) {
                // create the ellipsis button
                button = new BreadCrumbButton("...");
                // The ellipsis is disabled and gets no action, colour or focus listener, so it can
                // never select anything.
                button.setDisable(true);
            } else {
                // the model item representation

                if (i == 0) {
                    // first element
                    button = new BreadCrumbButton("");
                    // Adding the style class after construction triggers updateShape through the
                    // style-class listener, giving the first button its rounded left edge.
                    button.getStyleClass().add(BreadCrumbButton.STYLE_CLASS_FIRST);
                } else {
                    button = new BreadCrumbButton(node.getName().orElse(""));
                    color = "#CCCCCC";
                }

                if (model.getSelectedItem().isPresent()) {
                    // Matching is by identity, so the model must return the same Item instance it
                    // listed.
                    if (node == model.getSelectedItem().get()) {
                        // the selected element uses the default palette color #1
                        color = FxChartBuilder.DEFAULT_PALETTE.get(0)
                                // plus transparency
                                + "CC";

                        // the focus is requested after the bar has been filled
                        deferredFocus = () -> button.requestFocus();
                    }
                }
                // set the icon, if available
                node.getIcon().ifPresent(img -> {
                    ImageView icon = new ImageView(img);
                    // 16 logical pixels are scaled to physical pixels for HiDPI displays.
                    icon.setFitWidth(SwtUtils.logical2PhysicalX(16));
                    icon.setFitHeight(SwtUtils.logical2PhysicalY(16));
                    button.setGraphic(icon);
                });

                node.getTooltip()
                        // show the tooltip below the button through the
                        // shared tooltip controller:
                        .ifPresent(tooltip -> button.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
                            Bounds b = button.getLayoutBounds();
                            // The tooltip anchor is horizontally centered on the button and 5 px
                            // below its bottom edge, in button-local coordinates.
                            Point2D p = new Point2D(b.getMinX() + b.getWidth() / 2, b.getMaxY() + 5);
                            // translate to absolute coordinates:
                            p = button.localToScreen(p);

                            FxTooltipController.getInstance().showTooltip(button, tooltip, p.getX(), p.getY());
                        }));

                button.setStyle("-fx-base: " + color + ";");

                // select the node when the button is pressed
                button.setOnAction(event -> model.selectItem(node));
                // select the node when the button gets the focus
                button.focusedProperty().addListener(observable -> {
                    if (button.isFocused()) {
                        model.selectItem(node);
                    }
                });
            }
            bar.add(button);

            // update the height on demand since the layout may change the real
            // height at runtime
            button.heightProperty().addListener(observable -> {
                // resize the SWT parent graphic, if necessary
                final int height = (int) button.getHeight();
                // Resizing only on a real change avoids relayouting the parent on every height
                // notification.
                if (getSize().y != height) {
                    // make the width automatic
                    fxCanvas.setSize(-1, height);
                    // relayout the parent
                    getParent().layout(true, true);
                }
            });
        }

        // setAll replaces the old buttons in one step. The old buttons' listeners still point at
        // the previous items.
        fxBar.getChildren().setAll(bar);

        // request focus after the bar has been filled
        if (deferredFocus != null) {
            deferredFocus.run();
        }
    }

    /**
     * Extended button type with an arrow shape
     */
    private static class BreadCrumbButton extends Button {
        private static final String STYLE_CLASS_FIRST = "first";

        /**
         * This property is set to false and is not read here; the first-button shape depends on
         * the style class.
         */
        private final ObjectProperty<Boolean> first = new SimpleObjectProperty<Boolean>(this, "first");

        private final double arrowWidth = SwtUtils.logical2PhysicalX(5);

        private final double arrowHeight = SwtUtils.logical2PhysicalY(20);

        /**
         * @see Button#Button(String)
         */
        public BreadCrumbButton(String text) {
            this(text, null);
        }

        /**
         * @see Button#Button(String, Node)
         */
        public BreadCrumbButton(String text, Node gfx) {
            super(text, gfx);
            first.set(false);
            getStyleClass().addListener((InvalidationListener) observable -> updateShape());
            updateShape();
        }

        private void updateShape() {
            setShape(createButtonShape());
        }

        /**
         * @return the arrowWidth
         */
        @SuppressWarnings("unused")
        public double getArrowWidth() {
            return arrowWidth;
        }

        /**
         * The outline runs from (0,0) right to the arrow base, out to the tip at half height,
         * back, and along the bottom. With width 80, arrow 5 and height 20 this gives (0,0),
         * (75,0), (80,10), (75,20), (0,20).
         */
        private Path createButtonShape() {
            Path path = new Path();
            MoveTo e1 = new MoveTo(0, 0);
            path.getElements().add(e1);
            HLineTo e2 = new HLineTo();
            // Bound to the button width, so the arrow tip follows resizing. The shape height stays
            // fixed at arrowHeight.
            e2.xProperty().bind(widthProperty().subtract(arrowWidth));
            path.getElements().add(e2);
            LineTo e3 = new LineTo();
            e3.xProperty().bind(e2.xProperty().add(arrowWidth));
            e3.setY(arrowHeight / 2);
            path.getElements().add(e3);
            LineTo e4 = new LineTo();
            e4.xProperty().bind(e2.xProperty());
            e4.setY(arrowHeight);
            path.getElements().add(e4);
            HLineTo e5 = new HLineTo(0);
            path.getElements().add(e5);
            if (!getStyleClass().contains(STYLE_CLASS_FIRST)) {
                // The left notch (5,10) in the example receives the previous button's arrow.
                LineTo e6 = new LineTo(arrowWidth, arrowHeight / 2);
                path.getElements().add(e6);
            } else {

                // The first button closes with an arc back to (0,0) instead of a notch, because no
                // button precedes it.
                ArcTo arcTo = new ArcTo();
                arcTo.setSweepFlag(true);
                arcTo.setX(0);
                arcTo.setY(0);

                // radius scaled for HiDPI
                arcTo.setRadiusX(SwtUtils.logical2PhysicalX(15));
                arcTo.setRadiusY(SwtUtils.logical2PhysicalY(15));

                path.getElements().add(arcTo);
            }
            ClosePath e7 = new ClosePath();
            path.getElements().add(e7);
            path.setFill(javafx.scene.paint.Color.BLACK);
            return path;
        }

    }
}
