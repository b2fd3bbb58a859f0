package t3.schemaexplorer.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.SchemaAnalyzer;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.stubs.MongoStandIn;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;

/** In-place comment editing in a tree column. */
class TreeCommentEditorTest {

    @TempDir
    Path home;

    @Test
    void editingTheCellSetsTheNodesCommentAndUpdatesTheRow() throws Exception {
        // Set before any ConnectionManager is constructed, so the manager's home is a per-test
        // temporary directory.
        System.setProperty(ConnectionManager.HOME_PROPERTY, home.toString());
        // Port 0 lets the server take any free port, and its connection string carries the port it
        // got.
        MongoStandIn server = MongoStandIn.start(0);
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        try {
            server.load("db", "c", List.of(new Document("name", "Ada")));
            Connection conn = new ConnectionManager().connect(server.getConnectionString());
            // The callback given to run does nothing; only the returned result is used.
            AnalysisResult result = new SchemaAnalyzer(conn, "db", "c", "", "", AnalysisLimit.ALL_DOCS, 0, true,
                    Optional.empty()).run((c, t) -> {});
            // The viewer below works from the result object, so the connection is closed before
            // the GUI part starts.
            conn.close();
            // Takes the top-level field called "name"; get() throws if the analysis produced no
            // such field.
            FieldNode name = result.topLevelDoc.getObjectInstance().getFields().stream()
                    .filter(f -> f.getName().equals("name")).findFirst().get();

            TreeViewer viewer = new TreeViewer(shell, SWT.FULL_SELECTION);
            TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
            column.getColumn().setWidth(200);
            column.setLabelProvider(new ColumnLabelProvider() {
                @Override public String getText(Object element) {
                    return ((AnalysisNode) element).getPlaintextComments();
                }
            });
            column.setEditingSupport(new TreeCommentEditor(viewer, new SchemaAnalysisController(new ConnectionManager()).getCellEditorProvider()));
            viewer.setContentProvider(new AnalysisResultTreeContentProvider());
            viewer.setInput(result);
            // Expanding creates the items of nested nodes, so editElement can find the field's
            // row.
            viewer.expandAll();
            shell.open();

            // Opens the cell editor for the field in column 0, the only column.
            viewer.editElement(name, 0);
            assertTrue(viewer.isCellEditorActive());
            // the cell editor's text control lies over the cell, as a child of the tree
            Text text = (Text) Arrays.stream(viewer.getTree().getChildren()).filter(c -> c instanceof Text).findFirst().get();
            text.setText("The person's full name");
            // Pushes the text into the node through the editing support, then refreshes the row.
            // The two assertions check both effects, the second one through the label provider's
            // text.
            viewer.applyEditorValue();

            assertEquals("The person's full name", name.getPlaintextComments());
            assertEquals("The person's full name", ((TreeItem) viewer.testFindItem(name)).getText());
        } finally {
            // Runs even when an assertion fails, so no shell or server thread outlives the test.
            shell.dispose();
            server.stop();
        }
    }
}
