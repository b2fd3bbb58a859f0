package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.BsonType;
import org.bson.BsonValue;

import t3.utils.document.FieldType;

/**
 * A field path: the top-level document, a field of an object, one index of an array ("[0]"), or
 * the summary of all elements of an array ("[*]"). Its instances are the types its values had.
 */
public class FieldNode extends AnalysisNode {
    private static final long serialVersionUID = 1L;

    /** The numeric types that a NumericGroupInstance joins when a field has more than one of them. */
    static final Set<FieldType> GROUPED_NUMBERS = EnumSet.of(FieldType.INT32, FieldType.INT64, FieldType.DOUBLE);

    enum Kind { DOCUMENT, FIELD, INDEX, ELEMENTS }

    private final Kind kind;
    private final String name;
    final boolean withIndexElements;
    private final List<InstanceNode> instances = new ArrayList<>();
    private long count;
    private long containingDocs;
    /** Number of parent instances (objects or arrays) that hold this field at least once. */
    private long inParentCount;

    private transient Map<FieldType, InstanceNode> byType = new LinkedHashMap<>();
    private transient long lastDoc = -1, lastParent = -1, lastNumericDoc = -1, numericDocs;

    FieldNode(Kind kind, String name, InstanceNode parent, boolean withIndexElements) {
        super(parent);
        this.kind = kind;
        this.name = name;
        this.withIndexElements = withIndexElements;
    }

    /** Records one value of this field, found in document number doc, in occurrence parentSeq of its parent. */
    void record(BsonValue value, long doc, long parentSeq) {
        count++;
        if (doc != lastDoc) {
            lastDoc = doc;
            containingDocs++;
        }
        if (parentSeq != lastParent) {
            lastParent = parentSeq;
            inParentCount++;
        }
        FieldType type = typeOf(value);
        if (GROUPED_NUMBERS.contains(type) && doc != lastNumericDoc) {
            lastNumericDoc = doc;
            numericDocs++;
        }
        InstanceNode instance = byType.get(type);
        if (instance == null)
            instance = addInstance(type == FieldType.OBJECT ? new ObjectInstanceNode(this)
                    : type == FieldType.ARRAY ? new ArrayInstanceNode(this) : new InstanceNode(type, this));
        instance.record(value, doc);
    }

    InstanceNode addInstance(InstanceNode instance) {
        byType.put(instance.getType(), instance);
        instances.add(instance);
        return instance;
    }

    static FieldType typeOf(BsonValue value) {
        BsonType bsonType = value.getBsonType();
        if (bsonType == BsonType.MIN_KEY)
            return FieldType.MIN_KEY;
        for (FieldType type : FieldType.values())
            if (type.getBsonAlias() != null && type.getBsonType() == bsonType.getValue())
                return type;
        return FieldType.NULL;
    }

    @Override
    void complete() {
        instances.forEach(InstanceNode::complete);
        List<InstanceNode> numbers = instances.stream().filter(i -> GROUPED_NUMBERS.contains(i.getType())).collect(Collectors.toList());
        if (numbers.size() > 1) {
            instances.removeAll(numbers);
            instances.add(new NumericGroupInstance(this, numbers, numericDocs));
        }
        instances.sort(Comparator.comparingLong(InstanceNode::getCount).reversed());
        byType = null;
    }

    public boolean isTopLevelDocument() {
        return kind == Kind.DOCUMENT;
    }

    /** The Object instance of this field, or null when its values were never objects. */
    public ObjectInstanceNode getObjectInstance() {
        return (ObjectInstanceNode) instances.stream().filter(i -> i instanceof ObjectInstanceNode).findFirst().orElse(null);
    }

    /** One instance per type, the most frequent first; mixed numbers are joined in a NumericGroupInstance. */
    public List<InstanceNode> getInstances() {
        return Collections.unmodifiableList(instances);
    }

    @Override
    public List<InstanceNode> getChildNodes() {
        return getInstances();
    }

    @Override
    public boolean hasChildren() {
        if (isTopLevelDocument())
            return getObjectInstance() != null && !getObjectInstance().getFields().isEmpty();
        return !instances.isEmpty();
    }

    /** The name shown: the key, "[i]" for an array index, "[*]" for all elements of an array. */
    public String getName() {
        return name;
    }

    /** The name as it is stored: the key (array elements: "[i]", "[*]"), without any escaping. */
    public String getRawName() {
        return name;
    }

    /** The path from the top level, e.g. "address.city", "tags[*]", "items[0].price"; the collection's name for the top-level document. */
    public String getGlobalName() {
        FieldNode parent = getParentFieldNode();
        if (parent == null || parent.isTopLevelDocument())
            return name;
        return kind == Kind.FIELD ? parent.getGlobalName() + "." + name : parent.getGlobalName() + name;
    }

    /**
     * The dot path a query uses for this field, e.g. "items.0.price"; an element summary has the
     * path of its array, fields of its object elements "items.price". Null for the top level.
     */
    public String getQueryPath() {
        FieldNode parent = getParentFieldNode();
        if (parent == null)
            return null;
        String base = parent.getQueryPath();
        switch (kind) {
            case ELEMENTS: return base;
            case INDEX: return base + "." + name.substring(1, name.length() - 1);
            default: return base == null ? name : base + "." + name;
        }
    }

    /** How often the field was found; for the top level the number of documents, for "[*]" the number of elements. */
    public long getCount() {
        return count;
    }

    public long getNumberContainingDocuments() {
        return containingDocs;
    }

    /** The instance (Object or Array) holding this field; null for the top level. */
    InstanceNode getParentInstance() {
        return (InstanceNode) getParent();
    }

    /**
     * The share of the parent's instances of the containing type (documents, sub-documents, arrays,
     * Object elements) that hold this field: In-Document, In-Subdocument, In-Array or
     * In-Object-Element probability.
     */
    public double getInDocumentProbability() {
        return isTopLevelDocument() ? 1 : ratio(inParentCount, getParentInstance().getCount());
    }

    /**
     * The share of all occurrences of the parent field, whatever their type, that hold this field:
     * Member-of-Parent, Element-of-Parent or Member-of-Element probability.
     */
    public double getParentMemberProbability() {
        return isTopLevelDocument() ? 1 : ratio(inParentCount, getParentFieldNode().getCount());
    }

    @Override
    public double getGlobalProbability() {
        return isTopLevelDocument() ? 1 : getParentInstance().getGlobalProbability() * getInDocumentProbability();
    }

    /** The field whose Object or Array instance holds this field; null for the top level. */
    public FieldNode getParentFieldNode() {
        return isTopLevelDocument() ? null : getParentInstance().getParentField();
    }

    /** True for an index node "[i]" and for the element summary "[*]". */
    public boolean isArrayElement() {
        return kind == Kind.INDEX || kind == Kind.ELEMENTS;
    }

    public boolean isArrayElementsSummary() {
        return kind == Kind.ELEMENTS;
    }

    @Override
    String getMatchKey() {
        return "F:" + (isTopLevelDocument() ? "" : getGlobalName());
    }

    @Override
    public String toString() {
        return getName();
    }
}
