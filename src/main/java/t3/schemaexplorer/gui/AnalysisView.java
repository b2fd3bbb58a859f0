package t3.schemaexplorer.gui;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.ImageSource;
import t3.utils.gui.javafx.javafx.jdk.sources.JavaFxCanvas;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * The main window: a toolbar with "Connect" and "Open", and a tab folder that holds the welcome
 * tab, one AnalysisTab per analysis, and the document lists that the analyses explore.
 */
public class AnalysisView {

    /** The most documents a document list shows. */
    static final int MAX_DOCS_SHOWN = 100;

    final Shell shell;
    final CTabFolder tabFolder;
    final AnalysisController controller;
    final ConnectionManager connectionManager;
    final ToolItem tiConnect;
    final ToolItem tiOpen;

    public AnalysisView(Shell shell, AnalysisController controller) {
        this.shell = shell;
        this.controller = controller;
        this.connectionManager = controller.getConnectionManager();
        shell.setLayout(DpiGridLayoutFactory.fillDefaults().numColumns(1).create());

        ToolBar toolBar = new ToolBar(shell, SWT.RIGHT | SWT.FLAT);
        toolBar.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
        tiConnect = new ToolItem(toolBar, SWT.PUSH);
        tiConnect.setText("Connect");
        tiConnect.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));
        tiConnect.setToolTipText("Connect to a database server");
        tiConnect.addListener(SWT.Selection, e -> connect());
        tiOpen = new ToolItem(toolBar, SWT.PUSH);
        tiOpen.setText("Open");
        tiOpen.setImage(ImageSource.getImage("/t3/utils/fc/16x16/open.png"));
        tiOpen.setToolTipText("Open saved analysis results");
        tiOpen.addListener(SWT.Selection, e -> open());

        tabFolder = new CTabFolder(shell, SWT.BORDER);
        tabFolder.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, true).create());
        CTabItem welcome = new CTabItem(tabFolder, SWT.NONE);
        welcome.setText("Welcome");
        welcome.setControl(new WelcomeTab(tabFolder));
        tabFolder.setSelection(welcome);

        controller.setShowDocsCallback((result, connection, query) ->
                shell.getDisplay().asyncExec(() -> showDocuments(result, connection, query)));
        shell.addDisposeListener(e -> connectionManager.closeAll());
    }

    /** Asks for a connection string, then a database and a collection, and opens a tab for them. */
    void connect() {
        InputDialog input = new InputDialog(shell, "Connect", "Connection string:", "mongodb://127.0.0.1:27017", null);
        if (input.open() != Window.OK) {
            return;
        }
        String connectionString = input.getValue().trim();
        Connection[] connection = new Connection[1];
        Exception[] failure = new Exception[1];
        BusyIndicator.showWhile(shell.getDisplay(), () -> {
            try {
                connection[0] = connectionManager.connect(connectionString);
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (connection[0] == null) {
            Logger.error(failure[0], "Could not connect");
            MessageDialog.openError(shell, "Connect", "Could not connect to " + connectionString + "\n\n"
                    + (failure[0] == null ? "" : failure[0].getMessage()));
            return;
        }
        CollectionDialog dialog = new CollectionDialog(shell, connection[0]);
        if (dialog.open() != Window.OK) {
            connectionManager.closeConnection(connection[0]);
            return;
        }
        openAnalysisTab(connection[0], dialog.database, dialog.collection);
    }

    /** A new tab for the collection; the view owns the connection and closes it with the tab. */
    AnalysisTab openAnalysisTab(Connection connection, String database, String collection) {
        CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
        AnalysisTab tab = new AnalysisTab(tabFolder, controller, connection, database, collection);
        item.setControl(tab);
        item.setText("Schema: " + database + "." + collection);
        tab.setTabItem(item);
        // closing an item leaves its control alive: the tab is disposed too, which cancels its analysis
        item.addDisposeListener(e -> {
            tab.dispose();
            connectionManager.closeConnection(connection);
        });
        tabFolder.setSelection(item);
        return tab;
    }

    /** Opens saved results in a new tab, without a connection. */
    void open() {
        FileDialog dlg = new FileDialog(shell, SWT.OPEN);
        dlg.setText("Open analysis results");
        dlg.setFilterExtensions(new String[] {"*.3tse", "*.*"});
        dlg.setFilterNames(new String[] {"Schema Explorer Results (*.3tse)", "All files"});
        if (dlg.open() == null) {
            return;
        }
        String fileName = dlg.getFileName();
        controller.openResults(dlg.getFilterPath(), fileName, (result, errMsg) -> shell.getDisplay().asyncExec(() -> {
            if (shell.isDisposed()) {
                return;
            }
            if (result == null) {
                MessageDialog.openError(shell, "Open Results", "Couldn't open analysis results from " + fileName + ":\n\n" + errMsg);
            } else {
                openAnalysisTab(null, result.getDatabase(), result.getCollection()).showResult(result);
            }
        }));
    }

    /** Lists the documents of the analysed collection that match the query, in a tab of its own. */
    void showDocuments(AnalysisResult result, Connection connection, String query) {
        if (shell.isDisposed()) {
            return;
        }
        StringBuilder docs = new StringBuilder();
        long count;
        try {
            MongoCollection<Document> coll = connection.getClient().getDatabase(result.getDatabase()).getCollection(result.getCollection());
            BasicDBObject filter = BasicDBObject.parse(query);
            count = coll.countDocuments(filter);
            JsonWriterSettings settings = JsonWriterSettings.builder().indent(true).build();
            for (Document doc : coll.find(filter).limit(MAX_DOCS_SHOWN)) {
                docs.append(doc.toJson(settings)).append('\n');
            }
        } catch (Exception ex) {
            Logger.error(ex, "Could not list the documents");
            MessageDialog.openError(shell, "Explore documents", "Could not list the documents:\n\n" + ex.getMessage());
            // the server may be gone: the tabs of this connection check it, and offer Reconnect if so
            for (CTabItem item : tabFolder.getItems())
                if (item.getControl() instanceof AnalysisTab && ((AnalysisTab) item.getControl()).getConnection() == connection)
                    ((AnalysisTab) item.getControl()).resultPage.showConnectionStatus();
            return;
        }

        CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
        item.setText("Documents: " + result.getDatabase() + "." + result.getCollection());
        Composite page = new Composite(tabFolder, SWT.NONE);
        page.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).create());
        addInfoRow(page, "Database:", result.getDatabase());
        addInfoRow(page, "Collection:", result.getCollection());
        addInfoRow(page, "Query:", query);
        addInfoRow(page, "Documents:", count + " matching" + (count > MAX_DOCS_SHOWN ? ", the first " + MAX_DOCS_SHOWN + " shown" : ""));
        Text text = new Text(page, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setLayoutData(DpiGridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());
        text.setText(docs.toString());
        item.setControl(page);
        item.addDisposeListener(e -> page.dispose());
        tabFolder.setSelection(item);
    }

    private static void addInfoRow(Composite parent, String name, String value) {
        new Label(parent, SWT.NONE).setText(name);
        Text text = new Text(parent, SWT.READ_ONLY);
        text.setText(value);
        text.setLayoutData(DpiGridDataFactory.fillDefaults().grab(true, false).create());
    }

    /** Lets the user pick a database and a collection of the connected server. */
    static class CollectionDialog extends Dialog {
        private final Connection connection;
        private Combo comboDatabase;
        private Combo comboCollection;
        String database;
        String collection;

        CollectionDialog(Shell parent, Connection connection) {
            super(parent);
            this.connection = connection;
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Choose a collection");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).create());
            new Label(area, SWT.NONE).setText("Database:");
            comboDatabase = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
            comboDatabase.setLayoutData(new GridData(300, SWT.DEFAULT));
            new Label(area, SWT.NONE).setText("Collection:");
            comboCollection = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
            comboCollection.setLayoutData(new GridData(300, SWT.DEFAULT));
            comboDatabase.setItems(list(() -> connection.getClient().listDatabaseNames()));
            comboDatabase.addListener(SWT.Selection, e -> comboCollection.setItems(
                    list(() -> connection.getClient().getDatabase(comboDatabase.getText()).listCollectionNames())));
            return area;
        }

        private String[] list(java.util.function.Supplier<Iterable<String>> names) {
            List<String> result = new ArrayList<>();
            try {
                names.get().forEach(result::add);
            } catch (Exception ex) {
                MessageDialog.openError(getShell(), "Connect", "Could not list the names:\n\n" + ex.getMessage());
            }
            result.sort(String::compareTo);
            return result.toArray(new String[0]);
        }

        @Override
        protected void okPressed() {
            if (comboDatabase.getText().isEmpty() || comboCollection.getText().isEmpty()) {
                MessageDialog.openError(getShell(), "Connect", "Please choose a database and a collection.");
                return;
            }
            database = comboDatabase.getText();
            collection = comboCollection.getText();
            super.okPressed();
        }
    }

    public static void main(String[] args) {
        Display.setAppName("Schema Explorer");
        Display display = new Display();
        JavaFxCanvas.initFx();
        Shell shell = new Shell(display);
        shell.setText("Schema Explorer");
        shell.setSize(1200, 800);
        new AnalysisView(shell, new SchemaAnalysisController(new ConnectionManager()));
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        System.exit(0);
    }
}
