package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * An in-place editor for a string value, styled by its provider.
 */
public class CellEditorString extends TextCellEditor {

    public CellEditorString(Composite parent, CellEditorProvider provider) {
        super(parent, provider.getTextStyle());
    }
}
