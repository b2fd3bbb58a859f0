package t3.utils.connman;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * The colours the user gave a connection's databases or collections (to mark, say, a production
 * server's tabs). They come from the connection settings file, as
 * {@code <id>.color.<database>[.<collection>]=#RRGGBB}; a collection's entry wins over its
 * database's.
 */
public class ColorStore {

    private final Map<String, RGB> colors = new HashMap<>();

    /** @param entries "database" or "database.collection" to "#RRGGBB"; malformed values are skipped */
    ColorStore(Map<String, String> entries) {
        entries.forEach((key, value) -> {
            String hex = value.trim().replaceFirst("^#", "");
            if (hex.matches("[0-9a-fA-F]{6}")) {
                int rgb = Integer.parseInt(hex, 16);
                colors.put(key, new RGB(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff));
            }
        });
    }

    /** The colour of the collection, else of its database; null when none is set. */
    public Color getColor(String database, String collection) {
        RGB rgb = colors.get(database + "." + collection);
        if (rgb == null) {
            rgb = colors.get(database);
        }
        // SWT colours hold no OS resources (since SWT 3.115): nothing to dispose.
        return rgb == null ? null : new Color(rgb);
    }
}
