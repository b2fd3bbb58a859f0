/*
 * Records the sub-document values of one field and builds, for each key found in them, a child
 * FieldNode that then receives that key's values. A name map finds a key's node while recording,
 * and a list keeps the nodes in first-seen order. complete finishes every child and drops the map,
 * so all recording must come before it.
 */
package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonValue;

import t3.utils.document.FieldType;

/**
 * The object (sub-document) values of a field, with the fields found in them.
 */
public class ObjectInstanceNode extends InstanceNode {
    private static final long serialVersionUID = 1L;

    private final List<FieldNode> fields = new ArrayList<>();
    /**
     * Used for lookup during recording only; transient, and set to null by complete.
     */
    private transient Map<String, FieldNode> byName = new HashMap<>();

    ObjectInstanceNode(FieldNode field) {
        super(FieldType.OBJECT, field);
    }

    /**
     * The value must be a BSON document, since asDocument throws otherwise; each child is passed
     * this node's count as it stands after super.record.
     */
    @Override
    void record(BsonValue value, long doc) {
        super.record(value, doc);
        value.asDocument().forEach((key, fieldValue) -> {
            FieldNode fieldNode = byName.get(key);
            if (fieldNode == null) {
                fieldNode = new FieldNode(FieldNode.Kind.FIELD, key, this, getParentField().withIndexElements);
                byName.put(key, fieldNode);
                fields.add(fieldNode);
            }
            fieldNode.record(fieldValue, doc, count);
        });
    }

    @Override
    void complete() {
        super.complete();
        fields.forEach(FieldNode::complete);
        byName = null;
    }

    /** The fields in the order they were first found. */
    public List<FieldNode> getFields() {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public List<FieldNode> getChildNodes() {
        return getFields();
    }
}
