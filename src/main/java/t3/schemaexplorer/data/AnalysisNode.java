package t3.schemaexplorer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the analysis tree: a field (FieldNode) or one type of a field's values (InstanceNode).
 */
public abstract class AnalysisNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private AnalysisNode parent;
    private String comments = "";

    protected AnalysisNode(AnalysisNode parent) {
        this.parent = parent;
    }

    /** The field of an instance, the instance of a field; null for the top-level document. */
    public AnalysisNode getParent() {
        return parent;
    }

    void setParent(AnalysisNode parent) {
        this.parent = parent;
    }

    /** The nodes below this one, in display order. */
    public abstract List<? extends AnalysisNode> getChildNodes();

    public boolean hasChildren() {
        return !getChildNodes().isEmpty();
    }

    /** The probability of this node's path: the product of the probabilities along it. */
    public abstract double getGlobalProbability();

    public String getPlaintextComments() {
        return comments;
    }

    public void setPlaintextComments(String comments) {
        this.comments = comments == null ? "" : comments;
    }

    /** The path from the top-level document (first) to this node (last). */
    public List<AnalysisNode> getNodePath() {
        List<AnalysisNode> path = new ArrayList<>();
        for (AnalysisNode node = this; node != null; node = node.parent)
            path.add(node);
        Collections.reverse(path);
        return path;
    }

    /** Identifies the node across analyses by its path and type; used to carry comments over. */
    abstract String getMatchKey();

    /** Turns the counts recorded so far into the final tree; called once, after the last document. */
    abstract void complete();

    static double ratio(long part, long whole) {
        return whole == 0 ? 0 : (double) part / whole;
    }
}
