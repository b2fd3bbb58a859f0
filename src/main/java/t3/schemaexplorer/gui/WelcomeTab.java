/*
 * Placeholder panel that shows centered instructions to connect to a server or open a saved
 * analysis. A one-column grid places the text label between two empty labels that grab the extra
 * height, so the text stays vertically centered as the tab resizes.
 */
package t3.schemaexplorer.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class WelcomeTab extends Composite {
    final Label lblInstr;

    WelcomeTab(Composite parent) {
        super(parent, SWT.NONE);

        setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

        // Top margin
        final Label topMargin = new Label(this, SWT.NONE);
        // The top and bottom margins both grab vertical space, so they split the leftover height
        // equally.
        topMargin.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());

        // SWT.CENTER centers each of the three text lines horizontally.
        lblInstr = new Label(this, SWT.CENTER);
        // The label grabs width only, so its height stays at its preferred size.
        lblInstr.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
        lblInstr.setText("Click on the \"Connect\" icon to connect to a database server\nor\nClick on the \"Open\" icon to open a saved analysis.");

        // Bottom margin
        final Label bottomMargin = new Label(this, SWT.NONE);
        bottomMargin.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());
    }
}
