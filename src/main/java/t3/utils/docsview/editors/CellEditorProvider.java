package t3.utils.docsview.editors;

/**
 * Supplies the settings of the cell editors that a tree or table opens in place.
 */
public interface CellEditorProvider {

    /** The SWT style bits of a string editor's text control, e.g. SWT.SINGLE. */
    int getTextStyle();
}
