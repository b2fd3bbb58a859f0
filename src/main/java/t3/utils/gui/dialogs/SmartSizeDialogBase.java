package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that sizes itself to its contents within the screen, with its title set in advance.
 * Subclasses fill their widgets in updateContents, which runs once the contents exist.
 */
public abstract class SmartSizeDialogBase extends Dialog {

    private String shellText = "";

    protected SmartSizeDialogBase(Shell parentShell) {
        super(parentShell);
    }

    protected void setShellText(String text) {
        shellText = text;
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(text);
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(shellText);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        updateContents();
        return contents;
    }

    /** Fills the widgets from the dialog's data; called once the contents exist. */
    protected abstract void updateContents();

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        Rectangle screen = getShell().getDisplay().getClientArea();
        return new Point(Math.min(size.x, screen.width * 9 / 10), Math.min(size.y, screen.height * 9 / 10));
    }
}
