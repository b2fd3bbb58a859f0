/*
 * Builds the analysis options panel inside the analysis tab's page container and turns the user's
 * choices into values the getters hand out. The widgets are created once in createDialogArea, and
 * listeners then keep the limit, the enabled state of the count and sort fields, and the
 * visibility of the report and query fields in step with the combo and checkboxes. Only the
 * analysis limit is kept current as the user works; query, sort, report, count and the array
 * option are copied from the widgets when okPressed runs. okPressed must therefore run, and return
 * true, before those getters are read for a new analysis.
 */
package t3.schemaexplorer.gui;

import java.io.File;
import java.util.Optional;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.StringHelpers;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

@SuppressWarnings({ "unused", "unchecked", "restriction", "rawtypes" })
public class AnalysisOptionsPage extends Composite {
	
	// Owning tab: its pageContainer is the SWT parent of this page, and its connection decides
	// whether random sampling is offered.
	final AnalysisTab analysisTab;
	protected boolean result = false;
	protected AnalysisLimit analysisLimit;
	protected String query = "";
	protected String sort = "";
	// Stays null until okPressed first runs; after that it is empty whenever the refine checkbox
	// is off or the report cannot be read.
	protected Optional<AnalysisResult> reportToRefine;
	// okPressed parses the count only when a limit applies, so with "All" this keeps its previous
	// value, which is 100 at first.
	protected int numDocs = 100;
	protected boolean omitArrayElements = true;

	protected Text txtQuery;
	protected Text txtLimit;
	protected Text txtSort;
	Text txtReportPath;
	protected Combo comboLimit;
	protected Button btnOmitArrayElements;
	protected Button btnRefineExistingReport;
	protected Button btnQueryBase;
    private Label lblQueryCriteria;
    private Label lblSortOrder;
    
	/**
	 * Create the dialog.
	 *
	 * @param parent
	 */
	public AnalysisOptionsPage(AnalysisTab parent) {
		super(parent.pageContainer, SWT.NONE);
	    analysisTab = parent;
		// One column with no spacing or margins, so the inner container alone sets the padding
		// around the options.
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 0).create());

		createDialogArea(this);
	}

	/**
	 * Create contents of the dialog.
	 *
	 * @param parent
	 */
	private void createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// The container grabs space both ways so it fills the whole page.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());		
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());
		
		Label lblLimits = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblLimits.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		
        Label lblCaption = new Label(container, SWT.NONE);
        lblCaption.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 5).create());
        lblCaption.setText("Analysis source:");
        
        Composite compLimits = new Composite(container, SWT.NONE);
        compLimits.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 10).create());
        // Four columns so that "Analyze", the combo, the count field and "documents" sit on one
        // row.
        compLimits.setLayout(Components.zeroMarginGridLayout(4));
        
        Label label = new Label(compLimits, SWT.NONE);
        label.setText("Analyze");

        comboLimit = new Combo(compLimits, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The listener refers to txtLimit and txtSort, which are created further down; it only
        // runs on a user selection after construction, by which time both exist.
        comboLimit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                analysisLimit = getSelectedLimit();
                // "All" needs no count and random sampling takes no sort order, so each choice
                // disables the field it cannot use.
                txtLimit.setEnabled(analysisLimit != AnalysisLimit.ALL_DOCS);
                txtSort.setEnabled(analysisLimit != AnalysisLimit.RANDOM_DOCS);
            }
        });
        
        txtLimit = new Text(compLimits, SWT.BORDER);
        txtLimit.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        txtLimit.setText("100");
        
        Label lblNewLabel = new Label(compLimits, SWT.NONE);
        lblNewLabel.setText("documents");
        lblNewLabel.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        
        lblLimits = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        lblLimits.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 10).create());
        
        lblCaption = new Label(container, SWT.NONE);
        lblCaption.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).indent(0, 10).create());
        lblCaption.setText("Analysis options:");
        
        btnRefineExistingReport = new Button(container, SWT.CHECK);
        btnRefineExistingReport.setText("Import comments and settings from existing report");
        btnRefineExistingReport.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(4, 1).grab(true, false).indent(0, 10).create());
        btnRefineExistingReport.setSelection(false);
        
        Composite compRefineReports = new Composite(container, SWT.NONE);
        // exclude(true) together with setVisible(false) keeps the hidden composite from taking any
        // layout space; the checkbox listener flips both.
        GridData gridData = DpiGridDataFactory.fillDefaults().span(4, 1).grab(true, false).align(SWT.FILL, SWT.CENTER).indent(20, -1).exclude(true).create();
        compRefineReports.setVisible(false);
        compRefineReports.setLayoutData(gridData);
        compRefineReports.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(5, 5, 5, 5).numColumns(3).create());

        Label lblExistingReport = new Label(compRefineReports, SWT.NONE);
        lblExistingReport.setText("Path to report:");
        lblExistingReport.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
        
        txtReportPath = new Text(compRefineReports, SWT.BORDER);
        txtReportPath.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
        txtReportPath.setText("");

        ToolBar chooseFile = new ToolBar(compRefineReports, SWT.FLAT);
        chooseFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).create());

        ToolItem itm = new ToolItem(chooseFile, SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
        itm.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {                          
                File fullPath;
                
                try {
                    FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);

                    // Pre-fills the dialog's folder and file name from the typed path, but only
                    // when that path names an existing file.
                    File lastFile = new File(txtReportPath.getText());
                    
                    if (lastFile.exists() && lastFile.isFile() && lastFile.getParent() != null) {
                        // set initial folder
                        dlg.setFilterPath(lastFile.getParent()); 
                        dlg.setFileName(lastFile.getName());
                    }
                    
                    dlg.setText("Open existing report"); 
                    
                    // Extensions and names are paired by index, so the first filter shows only
                    // .3tse reports and the second shows everything.
                    dlg.setFilterExtensions(new String[] {"*.3tse", "*.*"});
                    dlg.setFilterNames(new String[] {"Schema Explorer Results (*.3tse)", "All files"});
                    
                    // open() returns null when the user cancels, and the path field is then left
                    // as it was.
                    if (dlg.open() == null){
                        return;
                    }
                    else {
                        // Joins the folder and file name that the dialog returns into one absolute
                        // path.
                        fullPath = new File(dlg.getFilterPath() + "/" + dlg.getFileName()).getAbsoluteFile();
                    }
                }
                catch (Throwable t) {
                    // Any failure while setting up or showing the dialog is shown and logged, and
                    // the path field keeps its old text.
                    MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
                    Logger.error(t, "Could not execute the operation. Please try again.");
                    return;
                }
                
                // The chosen file is parsed right away and its path shown only if it loads; on a
                // failed read openReportToRefine has already shown the error and the old text
                // stays.
                if (openReportToRefine(fullPath.getAbsolutePath()).isPresent()) {
                    txtReportPath.setText(fullPath.getAbsolutePath());
                }
            }
        } );
                
        btnRefineExistingReport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {                          
                boolean isChecked = btnRefineExistingReport.getSelection();
                compRefineReports.setVisible(isChecked);
                // Hiding alone would leave an empty gap, so exclude also takes the composite out
                // of the layout; layout(false) then repositions the children without flushing
                // cached sizes.
                gridData.exclude = !isChecked;
                container.layout(false);
            }
        });
                        
        Composite compOmitArrayElements = new Composite(container, SWT.NONE);
        compOmitArrayElements.setLayout(Components.zeroMarginGridLayout(2));

        btnOmitArrayElements = new Button(compOmitArrayElements, SWT.CHECK);
        btnOmitArrayElements.setText("Omit individual array elements");
        btnOmitArrayElements.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
        btnOmitArrayElements.setSelection(true);

        // The info window about the option opens beside this button.
        ToolBar arrayInfo = new ToolBar(compOmitArrayElements, SWT.FLAT);
        ToolItem itmArrayInfo = new ToolItem(arrayInfo, SWT.PUSH);
        itmArrayInfo.setImage(ImageSource.getImage("/t3/utils/fc/16x16/information.png"));
        itmArrayInfo.setToolTipText("About individual array elements");
        itmArrayInfo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Anchors the popup at the right edge of the info item and the top of the toolbar,
                // converted to display coordinates for setLocation.
                Point at = arrayInfo.toDisplay(itmArrayInfo.getBounds().x + itmArrayInfo.getBounds().width, 0);
                IndexBasedInfo info = new IndexBasedInfo(getShell());
                info.setLocation(at.x, at.y);
                info.show();
            }
        });
        
        btnQueryBase = new Button(container, SWT.CHECK);
        btnQueryBase.setText("Base analysis on specific query");
        btnQueryBase.setSelection(false);
        btnQueryBase.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(4, 1).create());

        Composite compQueryBase = new Composite(container, SWT.NONE);
        compQueryBase.setLayoutData(DpiGridDataFactory.fillDefaults().span(4, 1).grab(true, false).align(SWT.FILL, SWT.CENTER).indent(20, -1).create());
        compQueryBase.setLayout(DpiGridLayoutFactory.fillDefaults().extendedMargins(5, 5, 5, 5).numColumns(2).create());
        
        lblQueryCriteria = new Label(compQueryBase, SWT.NONE);
        lblQueryCriteria.setText("Query Criteria:");
        lblQueryCriteria.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
        
        txtQuery = new Text(compQueryBase, SWT.BORDER);       
        txtQuery.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
        txtQuery.setText("{}");
        
        lblSortOrder = new Label(compQueryBase, SWT.NONE);
        lblSortOrder.setText("Sort Order:");
        lblSortOrder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
        
        txtSort = new Text(compQueryBase, SWT.BORDER);
        txtSort.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
        txtSort.setText("{}");
        // The fields show only while the checkbox is ticked, which it is not at first.
        showQueryFields(false);
        
        btnQueryBase.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {                          
                showQueryFields(btnQueryBase.getSelection());
                // Relabels only entry 0; getSelectedLimit still maps index 0 to ALL_DOCS, so the
                // current selection keeps its meaning.
                comboLimit.setItem(0, btnQueryBase.getSelection() ? "All matching" : "All");
            }
        });
        
        // The order here must match the indices in getSelectedLimit: 0 all, 1 first, 2 last, 3
        // random.
        comboLimit.add("All (matching)");
		comboLimit.add("First");
		comboLimit.add("Last");
		// Random sampling is offered only when connected to a server of version 3.2 or later. The
		// selection listener fires only on user input, so the initial limit and the sort field's
		// enabled state are set here by hand.
		if (analysisTab.connection != null && analysisTab.connection.isVersionOrLater(3, 2)) {
		    comboLimit.add("Random");
		    comboLimit.select(3);
		    analysisLimit = AnalysisLimit.RANDOM_DOCS;
		    txtSort.setEnabled(false);
		} else {
		    comboLimit.select(1);
	        analysisLimit = AnalysisLimit.FIRST_DOCS;
		}
		
	}

    // Returns the loaded report, or empty when the path is null or empty, which shows no dialog,
    // or when reading throws, which shows an error dialog and logs it.
    private Optional<AnalysisResult> openReportToRefine(String fullPath) {

        if (StringHelpers.nullToEmpty(fullPath).length() == 0) {
            return Optional.empty();
        }
        
        AnalysisResult reportToRefine;
        
        try {
            reportToRefine = AnalysisResult.readFromFile(new File(fullPath).getAbsolutePath());
        }
        catch (Exception ex) {
            String message = "Could not open the report at '" + fullPath + "'. Make sure it is a valid analysis report.";
            MessageDialog.openError(getShell(), "Unable to open existing report", message);
            Logger.error(ex, message);
            return Optional.empty();
        }
        
        // ofNullable turns a null from readFromFile into an empty result without any error dialog.
        return Optional.ofNullable(reportToRefine);
    }
    
    // Only visibility changes, so unlike the report composite the query composite keeps its layout
    // space while hidden.
    private void showQueryFields(boolean enabled) {
        lblQueryCriteria.setVisible(enabled);
        txtQuery.setVisible(enabled);
        lblSortOrder.setVisible(enabled);
        txtSort.setVisible(enabled);
    }

    // An index of -1, when nothing is selected, or any index past 3 falls through to ALL_DOCS.
    private AnalysisLimit getSelectedLimit() {
        switch (comboLimit.getSelectionIndex()) {
            case 0:
                return AnalysisLimit.ALL_DOCS;
            case 1:
                return AnalysisLimit.FIRST_DOCS;
            case 2:
                return AnalysisLimit.LAST_DOCS;
            case 3:
                return AnalysisLimit.RANDOM_DOCS;
            default:
                return AnalysisLimit.ALL_DOCS;
        }
    }

	// Copies the widget state into the fields. An invalid count shows an error, focuses the limit
	// field and returns false, so no analysis starts. Fields assigned before that point keep their
	// new values.
	boolean okPressed() {
	    // Query and sort count only while "Base analysis on specific query" is ticked.
	    query = btnQueryBase.getSelection() ? txtQuery.getText() : "";
		sort = btnQueryBase.getSelection() ? txtSort.getText() : "";
		omitArrayElements = btnOmitArrayElements.getSelection();
		// Reading the file again here means an unreadable path shows its error dialog again when
		// confirming. The path counts only while its checkbox is ticked.
		reportToRefine = btnRefineExistingReport.getSelection() ? openReportToRefine(txtReportPath.getText()) : Optional.empty();
				
		// The count is read only when a limit applies; for ALL_DOCS the text in txtLimit is
		// ignored and numDocs is left unchanged.
		if (analysisLimit != AnalysisLimit.ALL_DOCS) {
		    try {
	            // Text such as "", "abc" or "1e3" throws NumberFormatException and is rejected by
	            // the catch below.
	            numDocs = Integer.parseInt(txtLimit.getText());
		    } catch (NumberFormatException ex) {
		        MessageDialog.openError(getShell(), "Invalid Limit", "Invalid number of documents");
		        txtLimit.setFocus();
		        return false;
		    }
		    
            // For example "0" or "-5" is rejected for any limit, while "2000000" is rejected for
            // random sampling but accepted for First or Last.
            if (numDocs <= 0) {
                MessageDialog.openError(getShell(), "Invalid Limit", "Invalid number of documents");
                txtLimit.setFocus();
                return false;
            } else if (numDocs > 1_000_000 && analysisLimit == AnalysisLimit.RANDOM_DOCS) {
                MessageDialog.openError(getShell(), "Invalid Limit", "For random sampling, the limit cannot exceed 1,000,000");
                txtLimit.setFocus();
                return false;
            }
		}
		return true;
	}

	protected void updateContents() {
	}
	
	// Unlike the other getters, this reflects the combo as soon as it changes rather than the last
	// okPressed call.
	public AnalysisLimit getAnalysisLimit() {
	    return analysisLimit;
	}

	public String getQuery() {
        return query;
    }

    public Optional<AnalysisResult> getReportToRefine() {
        return reportToRefine;
    }

    public String getSort() {
        return sort;
    }

    public int getNumDocs() {
        return numDocs;
    }

    public boolean isOmitArrayElements() {
        return omitArrayElements;
    }
}
