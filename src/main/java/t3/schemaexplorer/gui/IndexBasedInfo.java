/*
 * Shows a small tool-style popup, owned by the given shell, that explains the per-index array
 * analysis option in wrapped text on the system's info colours. The caller sets its position with
 * setLocation and then calls show, which makes it visible and gives it focus. When the popup loses
 * focus it disposes itself, so each instance can be shown only once.
 */
package t3.schemaexplorer.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class IndexBasedInfo {

  private final Shell shell;

  public IndexBasedInfo(final Shell parent) {

    shell = new Shell(parent, SWT.CLOSE | SWT.TOOL);

    shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
    shell.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).create());

    // The size is fixed at 300 by 250 logical pixels, scaled for the display; the wrapped label
    // fills it.
    shell.setSize(SwtUtils.logical2PhysicalX(300), SwtUtils.logical2PhysicalY(250));

    Label info = new Label(shell, SWT.WRAP);
    // The text's colour to the info background, which is dark on some desktops.
    info.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
    info.setText(
      "For an array field, the default analysis will summarize all of the field's array elements across all documents into one result node.\n\n" +
      "Select this option if you also want to generate analysis results for array " +
       "elements on a per-index basis across documents:\n" +
       "i.e. always compare all found field[0] instances across all documents, " +
       "all found field[1] instances, etc.\n\n(This option may need significantly more memory)");
    info.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).create());
    
    // Disposal on focus loss closes the popup as soon as the user clicks elsewhere; after that,
    // further setLocation or show calls reach a disposed shell, which SWT rejects.
    shell.addFocusListener(new FocusAdapter() {
    	@Override
    	public void focusLost(final FocusEvent e) {
    		shell.dispose();
    		}
    	});

  }

  public void setLocation(int x, int y) {
  	shell.setLocation(x, y);
  	}

  public void show() {
  	shell.setVisible(true);
  	shell.setFocus();
  	}

}
