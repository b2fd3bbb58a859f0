package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Images loaded once from the class path and kept for the life of the display.
 */
public final class ImageSource {

    private static final Map<String, Image> IMAGES = new HashMap<>();

    private ImageSource() {
    }

    /** The image at a class path location such as "/t3/utils/fc/16x16/open.png"; null if none. */
    public static Image getImage(String path) {
        Image image = IMAGES.get(path);
        if (image != null && !image.isDisposed()) {
            return image;
        }
        try (InputStream in = ImageSource.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            Display display = Display.getCurrent();
            image = new Image(display, in);
            IMAGES.put(path, image);
            display.disposeExec(image::dispose);
            return image;
        } catch (IOException ex) {
            Logger.error(ex, "Could not read the image {}", path);
            return null;
        }
    }
}
