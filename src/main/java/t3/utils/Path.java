package t3.utils;

import java.io.File;
import java.nio.file.Paths;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * File path helpers for the dialogs that write files.
 */
public final class Path {

    private Path() {
    }

    /** A relative path is taken relative to the user's home directory. */
    public static String toAbsolutePath(String path) {
        java.nio.file.Path p = Paths.get(path.trim());
        if (p.isAbsolute()) {
            return p.normalize().toString();
        }
        return Paths.get(System.getProperty("user.home")).resolve(p).normalize().toString();
    }

    /** True when the file does not exist yet, or the user agrees to overwrite it. */
    public static boolean confirmOverwrite(Shell shell, String absolutePath) {
        if (!new File(absolutePath).exists()) {
            return true;
        }
        return MessageDialog.openQuestion(shell, "Confirm Overwrite", "The file " + absolutePath + " already exists.\nDo you want to overwrite it?");
    }
}
