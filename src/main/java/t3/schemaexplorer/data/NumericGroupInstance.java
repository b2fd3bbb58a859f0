package t3.schemaexplorer.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import t3.utils.document.FieldType;

/**
 * Joins the Int32, Int64 and Double instances of a field that has more than one of them. The
 * members keep their own counts; their type probabilities are shares of the whole field.
 */
public class NumericGroupInstance extends InstanceNode {
    private static final long serialVersionUID = 1L;

    private final InstanceNode[] children;

    NumericGroupInstance(FieldNode field, List<InstanceNode> members, long containingDocs) {
        super(FieldType.MULTIPLE, field);
        children = members.stream().sorted(Comparator.comparingLong(InstanceNode::getCount).reversed()).toArray(InstanceNode[]::new);
        for (InstanceNode child : children) {
            child.setParent(this);
            count += child.getCount();
        }
        this.containingDocs = containingDocs;
    }

    public InstanceNode[] getChildren() {
        return children.clone();
    }

    @Override
    public List<InstanceNode> getChildNodes() {
        return Arrays.asList(children);
    }

    @Override
    public String getTypeDisplayString() {
        return "Number";
    }
}
