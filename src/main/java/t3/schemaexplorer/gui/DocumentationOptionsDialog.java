/*
 * Builds a modal dialog that collects options for documenting one analysis result and starts
 * generation through the analysis controller. createDialogArea lays out a connection summary, the
 * output format combo, the target file field and a stacked panel of per-format options. Listeners
 * keep the visible options panel, the file extension and the CSV delimiter and encapsulator fields
 * in step with what the user picks. okPressed reads the widgets, reveals the progress area and
 * calls one controller method per format, passing a callback; the returned writer stays in
 * documentationWriter until that callback clears it on the display thread, and while it is set
 * Cancel only requests cancellation.
 */
package t3.schemaexplorer.gui;

import com.google.common.base.Function;
import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.documentation.DocumentationWriter;
import t3.schemaexplorer.documentation.DocxDocumentationWriter;
import t3.utils.Path;
import t3.utils.StringHelpers;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class DocumentationOptionsDialog extends SmartSizeDialogBase {

    protected final AnalysisController controller;
    /**
     * Source of the database, collection and connection texts shown in the header, and passed
     * unchanged to every controller generation call.
     */
    protected final AnalysisResult result;

    /**
     * Read-only field whose text is filled in updateContents rather than when the widget is
     * created.
     */
    protected Text textConnection;

    /**
     * Item order is fixed: 0 plain text, 1 CSV, 2 JSON, 3 docx, 4 HTML, 5 PDF. The format
     * listener, the file chooser filters, okPressed and replaceFileExtension all branch on these
     * indices, so they must be reordered together.
     */
    protected Combo comboFormats;
    protected Text textTargetFile;

    protected Combo comboPlainTextLF;
    protected Text textLineWidth;
    protected Button btnHardWrap;
    protected Label lblDB;
    protected Label lblColl;

    protected Composite formatContainerPlainText;
    protected Composite formatContainerCSV;
    /**
     * Shows one options panel at a time inside formatOptionsGroup; the format listener switches
     * panels by setting topControl and relaying out the group.
     */
    protected StackLayout formatStack;

    protected Combo comboCSVLF;

    protected Group formatOptionsGroup;

    protected Composite formatContainerJson;
    /**
     * Options panel for docx, also shown for PDF; okPressed reads its page size, orientation,
     * table-of-contents and escape widgets for both formats.
     */
    protected Composite formatDocx;
    protected Combo comboJsonLF;
    protected Button btnOmitArrayElements;

    /**
     * Current CSV field delimiter, kept up to date by the delimiter combo's listeners and read
     * only when okPressed starts a CSV export.
     */
    protected char csvDelim = ',';
    /**
     * Current CSV encapsulator, set from the first character of its text field, falling back to a
     * double quote when the field is empty.
     */
    protected char csvEncapsulator = '"';
    protected Button btnEscapeFieldNamesPlainText;
    protected Button btnEscapeFieldNamesDocx;

    /**
     * Holds the status label and indeterminate progress bar; it is collapsed by a height hint of 0
     * and expanded by a default hint while a writer runs.
     */
    protected Composite progressContainer;
    protected Composite optionsContainer;

    /**
     * Non-null from the moment okPressed starts a writer until the completion callback clears it;
     * cancelPressed and open use it to tell whether generation is still running.
     */
    protected DocumentationWriter documentationWriter = null;


    protected Combo comboPageSizeDocx;
    protected Combo comboPageOrientationDocx;
    private Label lblStatus;
    private Button btnGenerateTOCDocx;

    /**
     * The dialog is application-modal and open blocks until it closes, so the override of open can
     * react to whatever is still running after the dialog has gone.
     */
    public DocumentationOptionsDialog(Shell shell, AnalysisController controller, AnalysisResult result) {
        super(shell);
        this.controller = controller;
        this.result = result;
        setBlockOnOpen(true);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        setShellText("Generate Documentation");

        // Called at construction, so it happens before any docx or PDF request can be made from
        // this dialog.
        DocxDocumentationWriter.initInBackground();
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // The parent's dialog area becomes the options container, which okPressed and the callback
        // relayout whenever the progress area is shown or hidden.
        optionsContainer = (Composite)super.createDialogArea(parent);
        optionsContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .minSize(450,150)
                .create());

        Composite connInfoContainer = new Composite(optionsContainer, SWT.NONE);
        connInfoContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1,1)
                .grab(true, false)
                .create());
        connInfoContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(4)
                .equalWidth(false)
                .spacing(5, 10)
                .margins(0,0)
                .create());

        Label lblConnIcon = new Label(connInfoContainer, SWT.NONE);
        lblConnIcon.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
        lblConnIcon.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .span(1,1)
                .grab(false, false)
                .create());

        textConnection = new Text(connInfoContainer, SWT.READ_ONLY);
        textConnection.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(3,1)
                .grab(true, false)
                .create());

        Label lblDBIcon = new Label(connInfoContainer, SWT.NONE);
        lblDBIcon.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
        lblDBIcon.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .span(1,1)
                .grab(false, false)
                .create());

        lblDB = new Label(connInfoContainer, SWT.NONE);
        lblDB.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1,1)
                .grab(false, false)
                .create());

        // The database label is set here, while the collection label and connection text are set
        // later in updateContents.
        lblDB.setText(result.getDatabase());

        Label lblCollIcon = new Label(connInfoContainer, SWT.NONE);
        lblCollIcon.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
        lblCollIcon.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .span(1,1)
                .grab(false, false)
                .create());

        lblColl = new Label(connInfoContainer, SWT.NONE);
        lblColl.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1,1)
                .grab(true, false)
                .create());



        Label separator = new Label(optionsContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1,1)
                .grab(true, false)
                .create());

        Composite formatContainer = new Composite(optionsContainer, SWT.NONE);
        formatContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(1,1)
                .grab(true, false)
                .create());
        // Two columns: a label on the left and its input on the right, for both the format row and
        // the file row.
        formatContainer.setLayout(Components.zeroMarginGridLayout(2));

        // output format
        Label lblFormat = new Label(formatContainer, SWT.NONE);
        lblFormat.setText("Output Format:");
        comboFormats = new Combo(formatContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboFormats.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        comboFormats.add("Plain Text");
        comboFormats.add("CSV");
        comboFormats.add("JSON");
        comboFormats.add("MS Word (.docx)");
        comboFormats.add("HTML (self-contained)");
        comboFormats.add("PDF");
        // Docx is the default format; this index must match the panel chosen as
        // formatStack.topControl after the option panels are built.
        comboFormats.select(3);

        // Switches the options panel to the chosen format and then adjusts the file name
        // extension; relayout is needed after changing topControl or the old panel stays drawn.
        comboFormats.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int selection = comboFormats.getSelectionIndex();
                if (selection == 0) {
                    formatOptionsGroup.setVisible(true);
                    formatStack.topControl = formatContainerPlainText;
                    formatOptionsGroup.layout();
                } else if (selection == 1) {
                    formatOptionsGroup.setVisible(true);
                    formatStack.topControl = formatContainerCSV;
                    formatOptionsGroup.layout();
                } else if (selection == 2) {
                    formatOptionsGroup.setVisible(true);
                    formatStack.topControl = formatContainerJson;
                    formatOptionsGroup.layout();
                } else if (selection == 3) {
                    formatOptionsGroup.setVisible(true);
                    formatStack.topControl = formatDocx;
                    formatOptionsGroup.layout();
                } else if (selection == 4) {
                    // HTML has no format options, so the whole group is hidden instead of showing
                    // an empty panel.
                    formatOptionsGroup.setVisible(false);
                } else if (selection == 5) {
                    // PDF uses the docx panel, because okPressed takes page size, orientation,
                    // table of contents and escaping from the docx widgets for PDF as well.
                    formatOptionsGroup.setVisible(true);
                    formatStack.topControl = formatDocx;
                    formatOptionsGroup.layout();
                } 
                // Runs after every format change, so a path like report.docx becomes report.csv
                // when CSV is picked.
                replaceFileExtension();
            }
        });

        // target file
        Label lblFile = new Label(formatContainer, SWT.NONE);
        lblFile.setText("Output File:");
        lblFile.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .create());

        Composite fileSelectionContainer = new Composite(formatContainer, SWT.NONE);
        fileSelectionContainer.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .create());

        fileSelectionContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .margins(0,0)
                .extendedMargins(0,0,0,0)
                .create());

        textTargetFile = new Text(fileSelectionContainer, SWT.BORDER);
        textTargetFile.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .create());

        // Each edit of the path, typed or set by code, re-evaluates the OK button and marks the
        // path as modified so okPressed asks before overwriting.
        textTargetFile.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                String targetFilePath = textTargetFile.getText();
                // Whitespace-only text counts as empty here, so a path of three spaces leaves OK
                // disabled.
                getButton(OK).setEnabled(!targetFilePath.trim().isEmpty());
                // The "modified" marker stays set until the file chooser clears it after choosing
                // a path.
                textTargetFile.setData("modified", "yes");
            }
        });

        ToolBar chooseFile = new ToolBar(fileSelectionContainer, SWT.FLAT);
        chooseFile.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .span(1,1)
                .grab(false, false)
                .create());
        ToolItem itm = new ToolItem(chooseFile, SWT.PUSH);
        itm.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
        itm.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Returns without opening the file chooser when the tool item's data holds
                // "exited".
                if("exited".equals(e.widget.getData())) { return; }

                try {
                    FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
                    fileDialog.setText("Select Target File");
                    // The native save dialog asks about replacing an existing file itself, which
                    // is why the chooser path later clears the "modified" marker and okPressed
                    // skips its own prompt.
                    fileDialog.setOverwrite(true);
                    int selection = comboFormats.getSelectionIndex();
                    if(selection == 0) {
                        fileDialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
                        fileDialog.setFilterNames(new String[] { "Plain Text File (*.txt)", "All Files (*.*)" });
                    } else if(selection == 1) {
                        fileDialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
                        fileDialog.setFilterNames(new String[] { "CSV File (*.csv)", "All Files (*.*)" });
                    } else if(selection == 2) {
                        fileDialog.setFilterExtensions(new String[] { "*.json", "*.*" });
                        fileDialog.setFilterNames(new String[] { "JSON File (*.json)", "All Files (*.*)" });
                    } else if(selection == 3) {
                        fileDialog.setFilterExtensions(new String[] { "*.docx", "*.*" });
                        fileDialog.setFilterNames(new String[] { "MS Word (*.docx)", "All Files (*.*)" });
                    } else if(selection == 4) {
                        fileDialog.setFilterExtensions(new String[] { "*.html", "*.htm", "*.*" });
                        fileDialog.setFilterNames(new String[] { "HTML (*.html)", "HTML (*.htm)", "All Files (*.*)" });
                    } else if(selection == 5) {
                        fileDialog.setFilterExtensions(new String[] { "*.pdf", "*.*" });
                        fileDialog.setFilterNames(new String[] { "PDF (*.pdf)", "All Files (*.*)" });
                    }
                    // Starts the chooser at the path already typed, so the user sees the current
                    // choice.
                    fileDialog.setFileName(textTargetFile.getText());
                    // A null result means the chooser was cancelled, and then the text field is
                    // left untouched.
                    String selected = fileDialog.open();
                    if(null!=selected) {
                        textTargetFile.setText(selected);
                        textTargetFile.setFocus();
                        textTargetFile.setSelection(selected.length());
                        getButton(OK).setEnabled(true);
                        // Must come after setText, because setText fires the modify listener which
                        // sets the marker to "yes"; clearing it here records that overwrite was
                        // already confirmed in the chooser.
                        textTargetFile.setData("modified", null);
                    }
                } catch(Throwable t) {
                    MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
                    Logger.error(t, "Could not execute the operation. Please try again.");
                }
            }
        });

        // options depending on format

        formatOptionsGroup = new Group(optionsContainer, SWT.SHADOW_IN);
        formatOptionsGroup.setText("Format Options:");
        formatOptionsGroup.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .create());

        formatStack = new StackLayout();
        formatOptionsGroup.setLayout(formatStack);

        formatContainerPlainText = createPlainTextFormatOptions(formatOptionsGroup);
        formatContainerCSV = createCSVFormatOptions(formatOptionsGroup);
        formatContainerJson = createJsonFormatOptions(formatOptionsGroup);
        formatDocx = createDocxFormatOptions(formatOptionsGroup);

        // Matches the default format index 3, so the docx panel is visible before any selection
        // event fires.
        formatStack.topControl = formatDocx;

        btnOmitArrayElements = new Button(optionsContainer, SWT.CHECK);
        btnOmitArrayElements.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .span(2,1)
                .grab(false, false)
                .create());
        btnOmitArrayElements.setText("Omit Array Elements");
        // Checked by default; okPressed passes its state to every format's generation call.
        btnOmitArrayElements.setSelection(true);


        // progress bar
        progressContainer = new Composite(optionsContainer, SWT.NONE);
        // A height hint of 0 keeps the progress area collapsed until okPressed gives it a default
        // hint.
        progressContainer.setLayoutData(DpiGridDataFactory.fillDefaults()
                .grab(true, false)
                .hint(SWT.DEFAULT, 0)
                .create());

        progressContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(1)
                .equalWidth(false)
                .create());
        lblStatus = new Label(progressContainer,SWT.NONE);
        lblStatus.setLayoutData(DpiGridDataFactory.fillDefaults()
                .grab(true, false)
                .create());
        lblStatus.setText("Generating documentation file ....");
        ProgressBar progressBar = new ProgressBar(progressContainer,SWT.HORIZONTAL | SWT.INDETERMINATE);
        progressBar.setLayoutData(DpiGridDataFactory.fillDefaults()
                .grab(true, false)
                .create());

        // Focus starts in the path field, because OK stays disabled until a path is entered.
        textTargetFile.setFocus();

        return optionsContainer;
    }

    /**
     * Builds the plain-text panel; okPressed reads its line-ending combo, hard-wrap checkbox, line
     * width and escape checkbox when format 0 is chosen.
     */
    protected Composite createPlainTextFormatOptions(Composite parent){

        Composite formatOptionsContainer = new Composite(parent, SWT.NONE);
        formatOptionsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .create());

        // line feed format
        Label lblLF = new Label(formatOptionsContainer, SWT.NONE);
        lblLF.setText("Line Endings:");
        comboPlainTextLF = new Combo(formatOptionsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboPlainTextLF.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        // Index 0 means Unix endings; okPressed passes true for Unix only when index 0 is
        // selected, and the CSV and JSON combos follow the same order.
        comboPlainTextLF.add("UNIX (LF)");
        comboPlainTextLF.add("Windows (CR+LF)");
        comboPlainTextLF.select(0);

        // hard line wraps
        btnHardWrap = new Button(formatOptionsContainer, SWT.CHECK);
        btnHardWrap.setText("Insert hard line wraps");
        btnHardWrap.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .span(2,1)
                .grab(false, false)
                .create());

        // line width
        Label lblLineWidth = new Label(formatOptionsContainer, SWT.NONE);
        lblLineWidth.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.RIGHT, SWT.CENTER)
                .grab(false, false)
                .create());
        lblLineWidth.setText("Line Width:");
        // The width label and field start disabled to match the unchecked hard-wrap box, and the
        // checkbox listener below enables both together.
        lblLineWidth.setEnabled(false);

        textLineWidth = new Text(formatOptionsContainer, SWT.BORDER);
        textLineWidth.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(false, false)
                .create());
        textLineWidth.setEnabled(false);

        // Enables or disables the width label and field together with the checkbox, so a width can
        // only be typed while hard wraps are on.
        btnHardWrap.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean useHardWraps = btnHardWrap.getSelection();
                lblLineWidth.setEnabled(useHardWraps);
                textLineWidth.setEnabled(useHardWraps);
            }
        });

        btnEscapeFieldNamesPlainText = new Button(formatOptionsContainer, SWT.CHECK);
        btnEscapeFieldNamesPlainText.setText("Escape control characters in field names (\\n, \\t, ...)");
        btnEscapeFieldNamesPlainText.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .span(2,1)
                .grab(false, false)
                .create());
        btnEscapeFieldNamesPlainText.setSelection(true);

        return formatOptionsContainer;
    }

    /**
     * Builds the panel shared by docx and PDF; the page size is passed to the controller as the
     * combo's visible text, for example "A4", not as an index.
     */
    protected Composite createDocxFormatOptions(Composite parent) {

        Composite formatOptionsContainer = new Composite(parent, SWT.NONE);
        formatOptionsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .create());

        // page size
        Label lblPageSize = new Label(formatOptionsContainer, SWT.NONE);
        lblPageSize.setText("Page Size:");
        comboPageSizeDocx = new Combo(formatOptionsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboPageSizeDocx.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        comboPageSizeDocx.add("US Letter");
        comboPageSizeDocx.add("Legal");
        comboPageSizeDocx.add("A3");
        comboPageSizeDocx.add("A4");
        comboPageSizeDocx.add("A5");
        comboPageSizeDocx.add("B4 (JIS)");
        comboPageSizeDocx.select(0);

        // page orientation
        Label lblPageOrientation = new Label(formatOptionsContainer, SWT.NONE);
        lblPageOrientation.setText("Page Orientation:");
        comboPageOrientationDocx = new Combo(formatOptionsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Index 0 is portrait; okPressed passes true for portrait only when this index is 0.
        comboPageOrientationDocx.add("Portrait");
        comboPageOrientationDocx.add("Landscape");
        comboPageOrientationDocx.select(0);
        comboPageOrientationDocx.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());


        // generate table of contents
        btnGenerateTOCDocx = new Button(formatOptionsContainer, SWT.CHECK);
        btnGenerateTOCDocx.setText("Generate Table-of-Contents");
        btnGenerateTOCDocx.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .span(2,1)
                .grab(false, false)
                .create());
        btnGenerateTOCDocx.setSelection(true);

        // escape control chars in field names
        btnEscapeFieldNamesDocx = new Button(formatOptionsContainer, SWT.CHECK);
        btnEscapeFieldNamesDocx.setText("Escape control characters in field names (\\n, \\t, ...)");
        btnEscapeFieldNamesDocx.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.CENTER)
                .span(2,1)
                .grab(false, false)
                .create());
        btnEscapeFieldNamesDocx.setSelection(true);

        return formatOptionsContainer;
    }

    /**
     * Builds the CSV panel; its delimiter and encapsulator widgets write straight into csvDelim
     * and csvEncapsulator through listeners instead of being read in okPressed.
     */
    protected Composite createCSVFormatOptions(Composite parent){

        Composite formatOptionsContainer = new Composite(parent, SWT.NONE);
        formatOptionsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .create());

        // line feed format
        Label lblLF = new Label(formatOptionsContainer, SWT.NONE);
        lblLF.setText("Line Endings:");
        comboCSVLF = new Combo(formatOptionsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboCSVLF.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        comboCSVLF.add("UNIX (LF)");
        comboCSVLF.add("Windows (CR+LF)");
        comboCSVLF.select(0);

        Label lblSep = new Label(formatOptionsContainer, SWT.NONE);
        lblSep.setText("Delimiter:");

        // Left editable (no READ_ONLY) so a delimiter not in the list can be typed, which the
        // modify listener below then parses.
        final Combo comboDelims = new Combo(formatOptionsContainer, SWT.DROP_DOWN);
        comboDelims.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        comboDelims.add(",");
        comboDelims.add(";");
        comboDelims.add("TAB (\\t)");
        comboDelims.add("Space");
        comboDelims.add("/");
        comboDelims.add("-");
        comboDelims.add(".");
        // Shows the initial delimiter, a comma, so the field and csvDelim agree from the start.
        comboDelims.setText("" + csvDelim);

        // Maps list picks to characters: index 2 gives a tab and 3 a space, and any other entry
        // gives its first character, so "/" gives '/'.
        comboDelims.addSelectionListener(
                new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        switch (comboDelims.getSelectionIndex()) {
                            // Index -1 means the text was typed, not picked; the modify listener
                            // handles that case.
                            case -1 : break;
                            case 2 : 
                                comboDelims.setText("TAB (\\t)");
                                csvDelim = '\t';
                                break;
                            case 3 : 
                                comboDelims.setText("Space");
                                csvDelim = ' ';
                                break;

                            default : 
                                // Calling setText also fires the modify listener, which derives
                                // the same character, so both listeners agree.
                                comboDelims.setText(comboDelims.getItem(comboDelims.getSelectionIndex()));
                                csvDelim = comboDelims.getText().charAt(0);
                                break;
                        }
                    }
                }
                );

        // Derives the delimiter from free text, checking the special spellings before falling back
        // to the first character.
        comboDelims.addModifyListener(
                new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {

                        // An empty field falls back to a comma.
                        if (comboDelims.getText().length() == 0) {
                            csvDelim = ',';
                        } else if (comboDelims.getText().trim().equals("TAB (\\t)") || comboDelims.getText().trim().equals("\\t") ) {
                            csvDelim = '\t';
                        } else if (comboDelims.getText().trim().toLowerCase().equals("space")) {
                            csvDelim = ' ';
                        } else {
                            // A field of only whitespace keeps its first raw character, so a typed
                            // tab or space is used as is; otherwise leading blanks are trimmed, so
                            // " ;" gives ';'.
                            csvDelim = StringHelpers.removeWhitespace(comboDelims.getText()).isEmpty() ? comboDelims.getText().charAt(0) : comboDelims.getText().trim().charAt(0);
                        }
                    }
                }
                );

        Label lblEnclose = new Label(formatOptionsContainer, SWT.NONE);
        lblEnclose.setText("Encapsulate complex values with:");

        final Text txtEnclose = new Text(formatOptionsContainer, SWT.BORDER);
        txtEnclose.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        txtEnclose.setText("" + csvEncapsulator);
        // Only the first character counts: typing 'x yields an apostrophe, and clearing the field
        // restores the double quote.
        txtEnclose.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                if (txtEnclose.getText().length() == 0) {
                    csvEncapsulator = '"';
                } else {
                    csvEncapsulator = txtEnclose.getText().charAt(0);
                }
            }
        });

        return formatOptionsContainer;
    }

    /**
     * Builds the JSON panel, whose only option is the line-ending style read by okPressed for
     * format 2.
     */
    protected Composite createJsonFormatOptions(Composite parent){

        Composite formatOptionsContainer = new Composite(parent, SWT.NONE);
        formatOptionsContainer.setLayout(DpiGridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .create());

        // line feed format
        Label lblLF = new Label(formatOptionsContainer, SWT.NONE);
        lblLF.setText("Line Endings:");
        comboJsonLF = new Combo(formatOptionsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboJsonLF.setLayoutData(DpiGridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .create());
        comboJsonLF.add("UNIX (LF)");
        comboJsonLF.add("Windows (CR+LF)");
        comboJsonLF.select(0);

        return formatOptionsContainer;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "&Generate Documentation", true);
        // OK starts disabled and is enabled by the path field's modify listener or the file
        // chooser once a non-blank path exists.
        getButton(OK).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void cancelPressed() {
        if(null!=documentationWriter) {
            lblStatus.setText("Cancelling...");
            documentationWriter.cancel(); // cancel but don't close the dialog
        }
        else super.cancelPressed();
    }

    @Override
    public int open() {
        int res = super.open();
        if(null!=documentationWriter) {
            // if the dialog has been closed, cancel pending tasks
            documentationWriter.cancel();
        }
        return res;
    }

    @Override
    protected void okPressed() {
        // Only fully empty text is rejected here; whitespace-only paths are handled by the modify
        // listener keeping OK disabled.
        if(textTargetFile.getText().length()==0) {
            MessageDialog.openError(getShell(), "Generate Documentation", "Please specify the name of the output file.");
            return;
        }

        // Fixes the extension before reading the path, so the absolute path and the overwrite
        // prompt use the final name; if the extension changes, setText marks the path as modified
        // again.
        replaceFileExtension();
        String absolutePath = Path.toAbsolutePath(textTargetFile.getText());
        // The prompt appears only for typed or changed paths; a path taken unchanged from the
        // chooser was already confirmed there.
        if(textTargetFile.getData("modified")!=null && !Path.confirmOverwrite(getShell(), absolutePath)) {
            return;
        }

        boolean isOmitArrayElements = btnOmitArrayElements.getSelection();
        int selIndex = comboFormats.getSelectionIndex();
        // No format selected: return before anything is disabled or shown, so the dialog stays as
        // it was.
        if(selIndex == -1) return;

        // OK is disabled while generating and re-enabled by the callback or by the line-width
        // error path below.
        getButton(OK).setEnabled(false);
        progressContainer.setLayoutData(DpiGridDataFactory.fillDefaults()
                .grab(true, false)
                .hint(SWT.DEFAULT, SWT.DEFAULT)
                .create());
        progressContainer.layout(true, true);
        optionsContainer.layout(true, true);

        // One callback is built per run and handed to whichever controller method is called below.
        Function<String, Void> callback = createDocumentationCallback();

        if(selIndex == 0) { // plain text
            boolean useUnixLineEndings = comboPlainTextLF.getSelectionIndex()==0;
            int lineWidth;
            // The width is parsed only when hard wraps are on; "80" gives 80, while "abc" shows an
            // error and returns.
            if(this.btnHardWrap.getSelection()) {
                try {
                    lineWidth = Integer.parseInt(this.textLineWidth.getText());
                } catch(NumberFormatException ex) {
                    MessageDialog.openError(getShell(), "Generate Documentation", "The line width is not a valid number.");
                    // restore the dialog so the user can correct the input
                    getButton(OK).setEnabled(true);
                    progressContainer.setLayoutData(DpiGridDataFactory.fillDefaults()
                            .grab(true, false)
                            .hint(SWT.DEFAULT, 0)
                            .create());
                    progressContainer.layout(true, true);
                    optionsContainer.layout(true, true);
                    textLineWidth.setFocus();
                    return;
                }
            } else {
                // A width of 0 is passed when hard wraps are off.
                lineWidth = 0;
            }

            lblStatus.setText("Generating documentation file ....");
            documentationWriter = controller.generateDocumentationPlainText(result, absolutePath, useUnixLineEndings, lineWidth,
                    btnEscapeFieldNamesPlainText.getSelection(), isOmitArrayElements, callback);
        }
        else if(selIndex == 1) { // csv
            boolean useUnixLineEndings = comboCSVLF.getSelectionIndex()==0;
            lblStatus.setText("Generating documentation file ....");
            documentationWriter = controller.generateDocumentationCSV(result, absolutePath, useUnixLineEndings,
                    csvDelim, csvEncapsulator, isOmitArrayElements, callback);
        }
        else if(selIndex == 2) { // json
            boolean useUnixLineEndings = comboJsonLF.getSelectionIndex()==0;
            lblStatus.setText("Generating documentation file ....");
            documentationWriter = controller.generateDocumentationJson(result, absolutePath, useUnixLineEndings,
                    isOmitArrayElements, callback);
        }
        else if(selIndex == 3) { // docx
            lblStatus.setText("Generating documentation file (this may take a while) ....");
            // The orientation is passed as a portrait flag, true for combo index 0, along with the
            // page size text and the table-of-contents and escape flags from the docx panel.
            documentationWriter = controller.generateDocumentationDocx(result, absolutePath, comboPageSizeDocx.getText(),
                    this.comboPageOrientationDocx.getSelectionIndex()==0, btnGenerateTOCDocx.getSelection(),
                    btnEscapeFieldNamesDocx.getSelection(), isOmitArrayElements,
                    callback);
        }
        else if(selIndex == 4) { // html
            lblStatus.setText("Generating documentation file ....");
            documentationWriter = controller.generateDocumentationHtml(result, absolutePath, isOmitArrayElements, callback);
        }
        else if(selIndex == 5) { // pdf
            lblStatus.setText("Generating documentation file (this may take a while) ....");
            // PDF takes the same arguments as docx, read from the shared docx panel.
            documentationWriter = controller.generateDocumentationPdf(result, absolutePath, comboPageSizeDocx.getText(),
                    this.comboPageOrientationDocx.getSelectionIndex() == 0, btnGenerateTOCDocx.getSelection(),
                    btnEscapeFieldNamesDocx.getSelection(), isOmitArrayElements,
                    callback);
        }

    }

    /**
     * Builds the completion handler: the writer calls it with an error message, or with null or
     * empty on success, and it restores the dialog and reports the outcome.
     */
    Function<String, Void> createDocumentationCallback() {

        final Shell shell = this.getShell();

        return new Function<String, Void>() {

            @Override
            public Void apply(final String errMsg) {

                // Strings.nullToEmpty keeps the log text readable when the message is null.
                Logger.debug("Documentation generation returned: " + Strings.nullToEmpty(errMsg));

                // If the dialog has already been closed there is nothing to update, so the
                // callback returns without queuing UI work.
                if(shell.isDisposed()) return null;

                // Widget updates are queued with asyncExec so they run on the display thread,
                // whichever thread calls apply.
                shell.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The options container may be disposed by the time the queued work runs;
                        // the restore steps are skipped then, but the result is still reported.
                        if(!optionsContainer.isDisposed()) {
                            getButton(OK).setEnabled(true);
                            progressContainer.setLayoutData(DpiGridDataFactory.fillDefaults()
                                    .grab(true, false)
                                    .hint(SWT.DEFAULT, 0)
                                    .create());
                            progressContainer.layout(true, true);
                            optionsContainer.layout(true, true);
                        }

                        // The target file name is read before the field is cleared; clearing it
                        // lets Cancel close the dialog again and lets open skip cancelling.
                        String targetFileName = documentationWriter.getTargetFile();
                        documentationWriter = null;

                        // A non-empty message is shown as information; otherwise the controller
                        // shows its success message with the written file name.
                        if(errMsg!=null && !errMsg.isEmpty()) {
                            MessageDialog.openInformation(shell, "Generate Documentation", errMsg);
                        }
                        else {
                            controller.showDocumentationSuccess(getShell(), "Generate Documentation", targetFileName);
                        }

                    }
                });

                return null;
            }
        };
    }

    @Override
    protected void updateContents() {
        textConnection.setText(this.result.getConnectionInfo());
        lblColl.setText(result.getCollection());
        // An empty selection at 0 leaves the caret at the start, so a long connection string shows
        // its beginning.
        textConnection.setSelection(0,0);
    }

    /**
     * Makes the path's extension match the selected format, changing a known extension or
     * appending one, and leaves empty paths alone.
     */
    protected void replaceFileExtension(){
        // Matching is case-sensitive and only these suffixes are replaced, so "out.HTML" with PDF
        // selected becomes "out.HTML.pdf".
        String[] knownExtensions = {".txt", ".csv", ".json", ".docx", ".html", ".htm", ".pdf"};
        String newExt;
        int selection = comboFormats.getSelectionIndex();
        if(selection==0){
            newExt=".txt";
        } else if(selection==1) {
            newExt=".csv";
        } else if(selection==2) {
            newExt=".json";
        } else if(selection==3) {
            newExt=".docx";
        } else if(selection==4) {
            newExt=".html";
        } else if(selection==5) {
            newExt=".pdf";
        } else {
            return;
        }

        String fileName = textTargetFile.getText();
        // An empty path gets no extension, which leaves the OK button disabled.
        if(fileName.isEmpty()) return;
        // Returning here avoids a setText, so a path that already fits keeps its unmodified state.
        // For HTML, ".htm" (offered by the save dialog) fits as well.
        if(fileName.endsWith(newExt) || (selection==4 && fileName.endsWith(".htm"))) return;

        // Replaces the first known suffix found; "report.txt" with JSON selected becomes
        // "report.json".
        for(String oldExt : knownExtensions) {
            if(fileName.endsWith(oldExt)) {
                // Because endsWith matched, lastIndexOf finds the suffix itself even when the same
                // text occurs earlier, as in "a.csv.csv".
                fileName = fileName.substring(0, fileName.lastIndexOf(oldExt)) + newExt;
                textTargetFile.setText(fileName);
                return;
            }
        }

        // A name without a known extension gets one appended, so "notes" with CSV selected becomes
        // "notes.csv".
        textTargetFile.setText(fileName + newExt);
    }

}
