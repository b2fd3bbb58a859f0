package t3.utils.docsview;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import javafx.scene.image.Image;
import t3.utils.document.FieldType;

/**
 * The icons of the field types: class path locations, and the JavaFX images made from them.
 */
public final class TypeIconProvider {

    private static final Map<String, Image> FX_IMAGES = new HashMap<>();

    private TypeIconProvider() {
    }

    /** The class path location of a type's 16x16 icon, e.g. "/t3/utils/fc/types/16x16/string.png". */
    public static String getIconPath(FieldType type) {
        return "/t3/utils/fc/types/16x16/" + type.name().toLowerCase() + ".png";
    }

    /** The icon of a type, if there is one. */
    public static Optional<Image> getFxImage(FieldType type) {
        return Optional.ofNullable(getFxImage(getIconPath(type).substring(1)));
    }

    /** The JavaFX image at a class path location such as "t3/schemaexplorer/gui/x.png"; null if none. */
    public static Image getFxImage(String path) {
        Image image = FX_IMAGES.get(path);
        if (image == null) {
            try (InputStream in = TypeIconProvider.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    return null;
                }
                image = new Image(in);
                FX_IMAGES.put(path, image);
            } catch (IOException ex) {
                Logger.error(ex, "Could not read the image {}", path);
                return null;
            }
        }
        return image;
    }
}
