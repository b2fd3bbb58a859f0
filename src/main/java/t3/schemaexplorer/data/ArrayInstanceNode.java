package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonValue;

import t3.utils.document.FieldType;

/**
 * The array values of a field: the summary of all their elements ("[*]", whose instances are the
 * element types) and, unless array elements were omitted, one node per index ("[0]", "[1]", ...).
 */
public class ArrayInstanceNode extends InstanceNode {
    private static final long serialVersionUID = 1L;

    private final FieldNode elements;
    private final List<FieldNode> indexNodes = new ArrayList<>();
    private long totalElements;

    ArrayInstanceNode(FieldNode field) {
        super(FieldType.ARRAY, field);
        elements = new FieldNode(FieldNode.Kind.ELEMENTS, "[*]", this, field.withIndexElements);
    }

    @Override
    void record(BsonValue value, long doc) {
        super.record(value, doc);
        BsonArray array = value.asArray();
        totalElements += array.size();
        for (int i = 0; i < array.size(); i++) {
            elements.record(array.get(i), doc, count);
            if (getParentField().withIndexElements) {
                if (i == indexNodes.size())
                    indexNodes.add(new FieldNode(FieldNode.Kind.INDEX, "[" + i + "]", this, true));
                indexNodes.get(i).record(array.get(i), doc, count);
            }
        }
    }

    @Override
    void complete() {
        super.complete();
        elements.complete();
        indexNodes.forEach(FieldNode::complete);
    }

    /** The element summary first, then the per-index nodes (none when array elements were omitted). */
    public List<FieldNode> getIndexBasedElements() {
        List<FieldNode> all = new ArrayList<>(indexNodes.size() + 1);
        all.add(elements);
        all.addAll(indexNodes);
        return Collections.unmodifiableList(all);
    }

    @Override
    public List<FieldNode> getChildNodes() {
        return getIndexBasedElements();
    }

    /** The summary of all elements: its instances are the element types, across all arrays. */
    public FieldNode getElementTypeSummaries() {
        return elements;
    }

    public double getAvgElements() {
        return ratio(totalElements, count);
    }

    public long getTotalElements() {
        return totalElements;
    }
}
