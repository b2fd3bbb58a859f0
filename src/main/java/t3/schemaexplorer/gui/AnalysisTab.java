/*
 * Hosts one schema analysis in a tab: an info bar with user, host, database and collection, a
 * toolbar, and a stack of options, progress and result pages that share one container. Run
 * analysis collects the options, switches to the progress page and hands them to the controller,
 * which reports back through updateProgress and showResult; showResult moves the tab to the result
 * page. Opening a saved result goes through the controller asynchronously and is applied on the UI
 * thread, replacing the result page and dropping the connection. The connection is either owned by
 * the tab or foreign-owned; closeConnection and disposal only close an owned one, and disposal
 * during the progress page also cancels the running analysis.
 */
package t3.schemaexplorer.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.Connected;
import t3.utils.OperatingSystem;
import t3.utils.connman.Connection;
import t3.utils.gui.ImageSource;
import t3.utils.swt.Colored;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * An instance of this class is held by each Tab in the AnalysisView to represent
 * a particular analysis configuration and result
 * As the result is nested in this class, it is easy to "Save as" and store the result to an external file
 */
public class AnalysisTab extends Composite implements Colored, Connected {

  private final AnalysisOptionsPage optionsPage;
  final ProgressPage progressPage;
  ResultPage resultPage;

  /**
   * Shared parent of all three pages; the page constructors attach themselves to it, so it must
   * exist before any page is built.
   */
  final Composite pageContainer;
  /**
   * The current topControl also serves as the tab's mode: onDispose and closeOnConnectionClose
   * decide what to do by checking which page is on top.
   */
  final StackLayout stack;

  AnalysisController controller;
  CTabItem tabItem = null; // this instance is the custom control for this tab item...

  Composite databaseInfoBar;

  Label lblUser;
  Label userImage;

  Label lblHost;

  Label lblDB;
  Label lblColl;

  /**
   * When isConnectionForeignOwned is true, closeConnection only drops this reference; when false,
   * it also closes the connection through the controller's connection manager.
   */
  Connection connection = null;
  boolean isConnectionForeignOwned = false;

  // Connection, database, collection
  // must be hold. Naming is discussable.
  // These are not changeable for analysis results.
  String database;
  String collection;

  /**
   * One shared listener, added to the tab, its toolbar and the pages, so focus gained anywhere in
   * the tab makes the controller refresh its toolbar items.
   */
  final FocusListener onGainCallGotOverallFocus = new FocusAdapter() {
	@Override
	public void focusGained(final FocusEvent e) {
			gotOverallFocus();
		}
	};

  private ToolItem tiLoad;
  private ToolItem tiSave;
  private ToolItem tiRunAnalysis;
  private ToolItem tiCreateDocumentation;

  public AnalysisTab(final Composite parent, AnalysisController controller, Connection connection, String database, String collection) {
    super(parent, SWT.NONE);

    // Controller, connection, database and collection are stored before createDatabaseInfoBar
    // runs, because that method reads all of them.
    this.controller = controller;

    this.connection = connection;
    this.database = database;
    this.collection = collection;

    addFocusListener(onGainCallGotOverallFocus);

    setLayout(DpiGridLayoutFactory
          .swtDefaults()
          .numColumns(1)
          .equalWidth(false)
          .spacing(0, 0)
          .margins(0, 0)
          .extendedMargins(0, 0, 0, 0)
          .create());

    // On disposal the connection is released and a running analysis is cancelled.
    addDisposeListener(ev -> onDispose());

    createDatabaseInfoBar();
    createToolBar();

    // Created after the info bar and toolbar so it takes the last grid row, which grabs the
    // remaining space.
    pageContainer = new Composite(this, SWT.NONE);
    pageContainer.setLayoutData(DpiGridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).create());
  
    stack = new StackLayout();
    pageContainer.setLayout(stack);
    
    optionsPage = new AnalysisOptionsPage(this);
    progressPage = new ProgressPage(this);
    resultPage = new ResultPage(this);
    
    // Marks the passed connection as foreign-owned, so closing this tab or loading a file never
    // closes it through the connection manager.
    setConnection(connection, true);

    // A new tab starts on the options page; the progress and result pages stay hidden until the
    // stack switches to them.
    stack.topControl = optionsPage;
    layout(true, true);
  }

  protected void createDatabaseInfoBar() {

    databaseInfoBar = new Composite(this, SWT.NONE);
    databaseInfoBar.setLayoutData(
        DpiGridDataFactory
          .swtDefaults()
          .align(SWT.FILL, SWT.FILL)
          .grab(true, false)
          .create());
    databaseInfoBar.setLayout(
        DpiGridLayoutFactory
          .swtDefaults()
          .numColumns(8)
          .equalWidth(false)
          .spacing(2, 0)
          .margins(0, 0)
          .extendedMargins(5, 5, 4, 0)
          .create());

    userImage = new Label(databaseInfoBar, SWT.NONE);
    userImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/user.png"));
    userImage.setLayoutData(DpiGridDataFactory.fillDefaults().create());
    lblUser = new Label(databaseInfoBar, SWT.NONE);
    lblUser.setLayoutData(DpiGridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).create());

    final Label hostImage = new Label(databaseInfoBar, SWT.NONE);
    hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
    lblHost = new Label(databaseInfoBar, SWT.NONE);
    lblHost.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

    final Label dbImage = new Label(databaseInfoBar, SWT.NONE);
    dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));
    lblDB = new Label(databaseInfoBar, SWT.NONE);
    lblDB.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());

    final Label collImage = new Label(databaseInfoBar, SWT.NONE);
    collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));
    lblColl = new Label(databaseInfoBar, SWT.NONE);
    lblColl.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());

    if (connection != null) {

      // Without a current user, the user icon and name are excluded from the grid, so the bar
      // starts with the host and does not leave an empty gap.
      if (connection.getCurrentUser() != null) {
        lblUser.setText(connection.getCurrentUser().getName());
      } else {
        GridData gridData = (GridData)(userImage.getLayoutData());
        gridData.exclude = true;
        gridData = (GridData)(lblUser.getLayoutData());
        gridData.exclude = true;
      }
      lblHost.setText(connection.getShortString());
    }

    // Database and collection must not be null here, because SWT's Label.setText rejects null.
    lblDB.setText(database);
    lblColl.setText(collection);

  }

  private void createToolBar() {

    final Composite toolBarComposite = new Composite(this, SWT.NONE);
    toolBarComposite.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
    toolBarComposite.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());

    final ToolBar toolBar = new ToolBar(toolBarComposite, SWT.RIGHT | SWT.FLAT);
    toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().create());
    toolBar.addFocusListener(new FocusAdapter() {
    	@Override
    	public void focusGained(FocusEvent e) {
    		AnalysisTab.this.gotOverallFocus();
    		}
    	});


    tiLoad = new ToolItem(toolBar, SWT.PUSH);
    tiLoad.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
    tiLoad.setToolTipText("Open a comparison configuration");
    tiLoad.addSelectionListener(new SelectionAdapter()  {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		showOpenDlg();
    		}
    	});

    tiSave = new ToolItem(toolBar, SWT.PUSH);
    tiSave.setImage(ImageSource.getImage("/t3/utils/fc/16x16/save.png"));
    tiSave.setToolTipText("Save a comparison configuration");
    tiSave.setEnabled(false);
    tiSave.addSelectionListener(new SelectionAdapter()  {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		showSaveDlg();
    		}
    	});

    ToolItem tiSep = new ToolItem(toolBar, SWT.SEPARATOR);
    // Widens the gap between button groups to 16 logical pixels, scaled for the display's DPI; a
    // disabled zero-size label is placed as the separator's control.
    tiSep.setWidth(SwtUtils.logical2PhysicalX(16));
    Label dummyLabel = new Label(toolBar, SWT.NONE);
    dummyLabel.setEnabled(false);
    dummyLabel.setSize(0, 0);
    tiSep.setControl(dummyLabel);

    tiRunAnalysis = new ToolItem(toolBar, SWT.PUSH);
    tiRunAnalysis.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
    tiRunAnalysis.setToolTipText("Run analysis");
    tiRunAnalysis.setText("Run analysis");
    tiRunAnalysis.addSelectionListener(new SelectionAdapter()  {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		// If okPressed returns false, nothing else happens: the options page stays visible and
    		// every toolbar item keeps its state.
    		if (!optionsPage.okPressed())  // make sure that all options collected / updated
    			return;
    		// The progress page is shown and the toolbar disabled before the controller starts, so
    		// progress updates land on a visible page and the run cannot be triggered twice.
    		showProgressPage();
    		controller.startAnalysis(AnalysisTab.this,
    												   getShell(),
    												   optionsPage.getReportToRefine(),
    												   connection,
    												   database,
    												   collection,
    												   optionsPage.getQuery(),
    												   optionsPage.getSort(),
    												   optionsPage.getAnalysisLimit(),
    												   optionsPage.getNumDocs(),
    												   optionsPage.isOmitArrayElements()
    												  );
    		}
    	});

    tiSep = new ToolItem(toolBar, SWT.SEPARATOR);
    tiSep.setWidth(SwtUtils.logical2PhysicalX(16));
    dummyLabel = new Label(toolBar, SWT.NONE);
    dummyLabel.setEnabled(false);
    dummyLabel.setSize(0, 0);
    tiSep.setControl(dummyLabel);

    tiCreateDocumentation = new ToolItem(toolBar, SWT.PUSH);
    tiCreateDocumentation.setImage(ImageSource.getImage("/t3/utils/fc/se/16x16/document_layout.png"));
    tiCreateDocumentation.setToolTipText("Generate documentation");
    tiCreateDocumentation.setText(tiCreateDocumentation.getToolTipText());
    tiCreateDocumentation.setEnabled(false);
    tiCreateDocumentation.addSelectionListener(new SelectionAdapter()  {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		resultPage.showDocumentationDlg();
    		}
    	});

  }

  private void showProgressPage() {
    // Every toolbar item is disabled while an analysis runs; layout(true) is needed for the
    // StackLayout to actually show the new top control.
    tiLoad.setEnabled(false);
    tiSave.setEnabled(false);
    tiRunAnalysis.setEnabled(false);
    tiCreateDocumentation.setEnabled(false);
    stack.topControl = progressPage;
    pageContainer.layout(true);
  }

  private void showResultPage() {
    tiLoad.setEnabled(true);
    tiSave.setEnabled(true);
    // In result mode, load, save and documentation are enabled, but Run analysis stays disabled.
    tiRunAnalysis.setEnabled(false);
    tiCreateDocumentation.setEnabled(true);
    stack.topControl = resultPage;
    pageContainer.layout(true);
  }

  private void showOpenDlg() {

    try {
      FileDialog dlg =
          new FileDialog(getShell(), SWT.OPEN);
      dlg.setText("Open analysis results");
      dlg.setFilterExtensions(new String[] {"*.3tse", "*.*"});
      dlg.setFilterNames(new String[] {"Schema Explorer Results (*.3tse)", "All files"});

      if (dlg.open() == null)
        return;

      // Display, shell and file name are captured here on the UI thread, because the callback
      // below runs on another thread and may touch widgets only inside asyncExec.
      final Display display = getShell().getDisplay();
      final Shell shell = getShell();
      String fileName = dlg.getFileName();

      // don't await the result but open it async
      controller.openResults(dlg.getFilterPath(), dlg.getFileName(), (result, errMsg) -> {

        // A null result means loading failed, and errMsg explains why; if the tab or its display
        // is already gone, the outcome is silently discarded.
        if (isDisposed())
          return;
        if (getDisplay().isDisposed())
          return;
        // We are not executed in UI thread
        display.asyncExec(() -> {
          // Checked again because the tab or shell may be disposed between scheduling and running
          // this runnable.
          if (isDisposed() || shell.isDisposed())
            return;
          if (result == null) {

            MessageDialog.openError(
                shell,
                "Open Results",
                "Couldn't open analysis results from " + fileName + ":\n\n" + errMsg);

          } else {
            // A loaded result needs no live connection, so it is released; the old result page is
            // disposed and a fresh one built before the result is shown.
            closeConnection();
            resultPage.dispose(); // remove all GUI elements
            resultPage = new ResultPage(AnalysisTab.this);
            showResultPage();
            showResult(result);
            // For example, a result for database "shop" and collection "orders" gives the tab
            // title "Schema: shop.orders".
            tabItem.setText("Schema: " + result.getDatabase() + "." + result.getCollection());
          }
        });
      });
    }
    catch (Throwable t) {
      // Only exceptions thrown while preparing the dialog or starting openResults reach this
      // handler; failures reported later arrive in the callback as errMsg.
      MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
      Logger.error(t, "Could not execute the operation. Please try again.");
    }
  }

  private void showSaveDlg() {
    try {
      FileDialog dlg =
          new FileDialog(getShell(), SWT.SAVE);
      // With overwrite on, the dialog asks the user before replacing an existing file.
      dlg.setOverwrite(true);
      dlg.setText("Save analysis results");
      dlg.setFilterExtensions(new String[] {"*.3tse", "*.*"});
      dlg.setFilterNames(new String[] {"Schema Explorer Results (*.3tse)", "All files"});
      String file = resultPage.result.getFile();
      // Without a stored file name, the default is built from database and collection, e.g.
      // "shop_orders.3tse"; the dialog opens in the result's stored path.
      if (file.isEmpty())
        file = resultPage.result.getDatabase() + "_" + resultPage.result.getCollection() + ".3tse";
      dlg.setFilterPath(resultPage.result.getPath());
      dlg.setFileName(file);

      if (dlg.open() == null)
        return;

      // If we get a result, save it. Otherwise, whatever is displayed will be left there unchanged...

      String fileName = dlg.getFileName();
      String filePath = dlg.getFilterPath();
      // Writing the file is delegated to the controller, which gets the shell for its own
      // messages; this tab's pages are not changed.
      controller.saveResults(resultPage.result, filePath, fileName, getShell());

    }
    catch (Throwable t) {
      MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
      Logger.error(t, "Could not execute the operation. Please try again.");
    }
  }

  public void updateProgress(int count, int target) {
    // The controller may still report after the tab was closed, so disposed tabs ignore updates.
    if (isDisposed())
      return;
    if (count == 0)
      progressPage.appendProgressInfo("Initializing...");
    else
      progressPage.appendProgressInfo(String.format("Progress: %d of %d", count, target));
    if (target > 0) {
      // The product is computed in long so count * 100 cannot overflow int, e.g. 250 of 1000 gives
      // 25; values above 100 (1200 of 1000 gives 120) are clamped, and target <= 0 skips the bar
      // to avoid dividing by zero.
      int percentage = (int) ((count * 100L) / target);
      percentage = Math.min(100, percentage);
      progressPage.setProgressPercentage(percentage);
    }
  }

  public void showResult(final AnalysisResult result) {
    if (isDisposed())
      return;
    // Once results arrive, cancelling is no longer possible and the bar is shown full.
    progressPage.btnCancel.setEnabled(false);
    progressPage.progressBar.setSelection(100);
    resultPage.prepareResults(result);
    showResultPage();
    // Outside Linux the result tree just gets focus; on Linux the page is packed, redrawn and laid
    // out again in a later UI event, with a disposal check because the page may be gone by then.
    if (!OperatingSystem.isLinux())
      resultPage.resultTree.setFocus();
    else {
      resultPage.pack(); // need to update layout!
      resultPage.getParent().redraw();
      // need to do this asyncExec for some reason!!!
      resultPage.getDisplay().asyncExec(() -> { if (!resultPage.isDisposed()) resultPage.getParent().layout(true, true); });
    }
  }

  public CTabItem getTabItem() {
    return tabItem;
  }

  public void setTabItem(CTabItem tabItem) {
    this.tabItem = tabItem;
  }

  public Color getColor() {
    // Without a connection there is no colour; otherwise the connection's colour store is looked
    // up by this tab's database and collection.
    if (connection == null)
      return null;
    return connection.getColorStore().getColor(database, collection);
  }

  protected void gotOverallFocus() {
  	// Lets the controller set the shared toolbar items for the tab that currently has focus.
  	controller.enableToolbarItems();
  	}
  
  public void setConnection(Connection connection, boolean isForeignOwned) {
  	// Ownership is stored with the connection; it decides whether closeConnection later closes the
  	// connection or only forgets it.
  	this.connection = connection;
  	isConnectionForeignOwned = isForeignOwned;
  	}
  
  void closeConnection() {
    // Closing with no connection only resets the ownership flag; in every case both fields end
    // cleared.
    if (connection == null) {
    	isConnectionForeignOwned = false;
    	return;
    }
    if (!isConnectionForeignOwned)
    	controller.getConnectionManager().closeConnection(connection);
    connection = null;
    isConnectionForeignOwned = false;
  }
  
  private void onDispose() {
  	closeConnection();  	
  	// The connection is released first; the analysis is cancelled only if the progress page is on
  	// top, i.e. a run is still going.
  	if (stack.topControl == progressPage)
  		controller.cancelAnalysis(this);
  	}
  
  public void connectionClosed() {
    // No own connection anymore. Don't dispose at least.
  	connection = null;
  	isConnectionForeignOwned = false;
    resultPage.showConnectionStatus();
    tabItem.getParent().redraw();
  }
  
  public Connection getConnection() {
    return connection;
  }

  /**
   * Returns true while the options or progress page is on top, so those tabs close together with
   * their connection; a tab on the result page stays open.
   */
  @Override
  public boolean closeOnConnectionClose() {
    // If we are still in result mode (no rerun analysis involved) we can simply keep...
    return stack.topControl != resultPage;
  }

	public String getDatabase() {
		return database;
		}

	public String getCollection() {
		return collection;
		}

}
