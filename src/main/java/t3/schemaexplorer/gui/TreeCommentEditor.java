/*
 * Lets users edit the plaintext comments of AnalysisNode rows in place in a JFace tree viewer. The
 * viewer asks canEdit, then getCellEditor and getValue to fill the editor, then calls setValue on
 * commit, which stores the text on the node and refreshes that row. Elements that are not
 * AnalysisNode are never editable.
 */
package t3.schemaexplorer.gui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

import t3.schemaexplorer.data.AnalysisNode;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.CellEditorString;

public class TreeCommentEditor extends EditingSupport {
    protected final TreeViewer viewer;
    protected final CellEditorProvider cellEditorProvider;
    /**
     * Created lazily by getCellEditor and shared by every row.
     */
    private CellEditor cellEditor;

    public TreeCommentEditor(TreeViewer viewer, CellEditorProvider cellEditorProvider) {
        super(viewer);
        this.viewer = viewer;
        this.cellEditorProvider = cellEditorProvider;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        if (!(element instanceof AnalysisNode)) {
            // Null tells the viewer there is no editor, so no edit starts.
            return null;
        }

        // One editor is built on first use and reused for every edit. It is parented to the tree
        // control so it can overlay the cell, and is disposed with it.
        if (cellEditor == null) {
            cellEditor = new CellEditorString(viewer.getTree(), cellEditorProvider);
        }
        return cellEditor;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof AnalysisNode) {
            return true;
        }
        return false;
    }

    @Override
    protected Object getValue(Object element) {
        if (element instanceof AnalysisNode) {
            return ((AnalysisNode) element).getPlaintextComments();
        }
        // Non-node elements get an empty string; canEdit already keeps them from editing.
        return "";
    }

    @Override
    protected void setValue(Object element, Object value) {
        if (element instanceof AnalysisNode) {
            ((AnalysisNode) element).setPlaintextComments((String) value);
            // A null property list refreshes all labels of this row, so the new comment shows at
            // once.
            viewer.update(element, null);
        }
    }
}
