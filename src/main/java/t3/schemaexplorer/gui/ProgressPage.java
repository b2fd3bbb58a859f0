/*
 * Builds the progress page of an analysis tab: a progress bar across both grid columns, a
 * read-only log text below it, and a right-aligned Cancel button. The owning tab writes to it
 * through setProgressPercentage and appendProgressInfo, and in showResult it reaches progressBar
 * and btnCancel directly. Cancel asks for confirmation first and only then asks the tab's
 * controller to cancel the analysis.
 */
package t3.schemaexplorer.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ProgressPage extends Composite {

	private final Text text;
	final ProgressBar progressBar;
	final Button btnCancel;
	
	final AnalysisTab analysisTab;
		
	ProgressPage(final AnalysisTab parent) {
    // Parented to the tab's pageContainer, so the tab must create that container before
    // constructing this page.
    super(parent.pageContainer, SWT.NONE);
    analysisTab = parent;
    addFocusListener(analysisTab.onGainCallGotOverallFocus);
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).create());
		
		progressBar = new ProgressBar(this, SWT.NONE);
		progressBar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 5).span(2, 1).create());
	
		text = new Text(this, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    text.addFocusListener(analysisTab.onGainCallGotOverallFocus);
		
		// An empty label fills the first column so the Cancel button falls into the second column
		// on the right.
		new Label(this, SWT.NONE);
		
		btnCancel = new Button(this, SWT.NONE);
		GridData gd_btnAction = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_btnAction.widthHint = 75;
		btnCancel.setLayoutData(gd_btnAction);
		btnCancel.setText("Cancel");
    btnCancel.addSelectionListener(new SelectionAdapter() {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		analysisTab.gotOverallFocus();
    		int res = 
    				MessageDialogs.openDialog(getShell(), 
										   				    "Abort analysis", 
										   				    "Abort analysis?",
										   				    MessageDialog.QUESTION, "&Abort analysis", "No", false);
    		         
    		// Result 0 is the first button, "&Abort analysis"; "No" or any other result leaves the
    		// analysis running.
    		if (0 == res)
    			analysisTab.controller.cancelAnalysis(analysisTab);
    		}
    	});
		
		}
	
	void setProgressPercentage(int progress) {
		progressBar.setSelection(progress);
		}
	
	void appendProgressInfo(String text_line) {
		text.append(text_line);
		// The platform line separator is appended after each message, so every message ends its
		// own line in the log.
		text.append(System.getProperty("line.separator"));
		}
	
	}
