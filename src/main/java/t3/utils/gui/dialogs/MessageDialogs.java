package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs with buttons of one's own.
 */
public final class MessageDialogs {

    private MessageDialogs() {
    }

    /**
     * Returns the index of the chosen button, or -1 when the dialog is closed otherwise. kind is
     * one of MessageDialog's kinds (e.g. MessageDialog.QUESTION); the default button is the last
     * one when defaultIsLast, else the first.
     */
    public static int openDialog(Shell shell, String title, String message, int kind, String button1, String button2, boolean defaultIsLast) {
        return open(shell, title, message, kind, defaultIsLast, button1, button2);
    }

    public static int openDialog(Shell shell, String title, String message, int kind, String button1, String button2, String button3, boolean defaultIsLast) {
        return open(shell, title, message, kind, defaultIsLast, button1, button2, button3);
    }

    private static int open(Shell shell, String title, String message, int kind, boolean defaultIsLast, String... buttons) {
        MessageDialog dialog = new MessageDialog(shell, title, null, message, kind, defaultIsLast ? buttons.length - 1 : 0, buttons);
        return dialog.open();
    }
}
