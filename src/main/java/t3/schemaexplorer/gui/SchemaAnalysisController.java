package t3.schemaexplorer.gui;

import java.util.Optional;
import java.util.concurrent.FutureTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.SchemaAnalyzer;
import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.NumericGroupInstance;
import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.editors.CellEditorProvider;

/**
 * The controller of the analysis tabs: runs analyses on background threads and builds the queries
 * for exploring the documents behind a node.
 */
public class SchemaAnalysisController extends AnalysisController {

    private final CellEditorProvider cellEditorProvider = () -> SWT.SINGLE;

    public SchemaAnalysisController(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    @Override
    public void startAnalysis(AnalysisTab tab, Shell shell, Optional<AnalysisResult> reportToRefine, Connection connection,
            String database, String collection, String query, String sort, AnalysisLimit limit, int numDocs, boolean omitArrayElements) {
        final Display display = shell.getDisplay();
        final SchemaAnalyzer analyzer = new SchemaAnalyzer(connection, database, collection, query, sort, limit, numDocs,
                omitArrayElements, reportToRefine);
        final FutureTask<AnalysisResult> task = new FutureTask<>(
                () -> analyzer.run((count, target) -> post(display, tab, () -> tab.updateProgress(count, target))));

        synchronized (currAnalysisTasks) {
            currAnalysisTasks.put(tab, task);
        }
        new Daemon3TThread(() -> {
            task.run();
            // FutureTask drops the value of a cancelled task, so the partial result is taken from the analyzer
            AnalysisResult result = analyzer.getResult();
            removeAssociatedAnalysisTask(tab);
            post(display, tab, () -> {
                if (result.isError() && !shell.isDisposed())
                    MessageDialog.openError(shell, "Schema analysis", "The analysis failed:\n\n" + result.getErrorMessage());
                if (!tab.isDisposed())
                    tab.showResult(result);
            });
        }, "SchemaAnalysis " + database + "." + collection).start();
    }

    /** Runs the action on the UI thread unless the tab or display is gone by then. */
    private static void post(Display display, AnalysisTab tab, Runnable action) {
        try {
            if (!display.isDisposed())
                display.asyncExec(() -> {
                    if (!tab.isDisposed())
                        action.run();
                });
        } catch (SWTException ex) {
            // the display was disposed meanwhile
        }
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        return cellEditorProvider;
    }

    @Override
    public void showContainingDocuments(Connection connection, AnalysisResult result, AnalysisNode node, Optional<ValueQuery> valueQuery) {
        String json = buildQuery(result, node, valueQuery).toJson();
        if (showDocsCallback != null)
            showDocsCallback.accept(result, connection, json);
    }

    /**
     * The query for the documents behind a node, within the analysis query: the top level gives
     * the analysis query alone, a field {path: {$exists: true}}, an instance {path: {$type: alias}}
     * (an element type of an array: {path: {$elemMatch: {$type: alias}}}), a number group its
     * types joined with $or; a value query valueQuery.build(path) is joined with the node's type.
     */
    public static BasicDBObject buildQuery(AnalysisResult result, AnalysisNode node, Optional<ValueQuery> valueQuery) {
        FieldNode field = node instanceof InstanceNode ? ((InstanceNode) node).getParentField() : (FieldNode) node;
        String path = field.getQueryPath();
        BasicDBObject nodeQuery = null;
        if (path != null) {
            if (node instanceof NumericGroupInstance) {
                BasicDBList types = new BasicDBList();
                for (InstanceNode child : ((NumericGroupInstance) node).getChildren())
                    types.add(typeQuery(path, child));
                nodeQuery = new BasicDBObject("$or", types);
            } else if (node instanceof InstanceNode)
                nodeQuery = typeQuery(path, (InstanceNode) node);
            else // the element summary: arrays with at least one element
                nodeQuery = new BasicDBObject(field.isArrayElementsSummary() ? path + ".0" : path, new BasicDBObject("$exists", true));
            if (valueQuery != null && valueQuery.isPresent())
                nodeQuery = and(nodeQuery, valueQuery.get().build(path));
        }
        BasicDBObject base = result.getQueryBase();
        if (base == null || base.isEmpty())
            return nodeQuery == null ? new BasicDBObject() : nodeQuery;
        if (nodeQuery == null)
            return base;
        return and(base, nodeQuery);
    }

    private static BasicDBObject and(BasicDBObject first, BasicDBObject second) {
        BasicDBList both = new BasicDBList();
        both.add(first);
        both.add(second);
        return new BasicDBObject("$and", both);
    }

    private static BasicDBObject typeQuery(String path, InstanceNode instance) {
        BasicDBObject type = new BasicDBObject("$type", instance.getType().getBsonAlias());
        return new BasicDBObject(path, instance.isElementTypeSummary() ? new BasicDBObject("$elemMatch", type) : type);
    }
}
