package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;

/**
 * A tree column label provider with the icons of the field types at hand.
 */
public class TypeIconTreeLabelProvider extends ColumnLabelProvider {

    protected final Image iconCollection = getImage(FieldType.COLLECTION);
    protected final Image iconField = ImageSource.getImage("/t3/utils/fc/types/16x16/field.png");

    /** The icon of a field type; null if it has none. */
    public Image getImage(FieldType type) {
        return ImageSource.getImage(TypeIconProvider.getIconPath(type));
    }
}
