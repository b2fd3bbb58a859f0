/*
 * Holds one type of a field's values: FieldNode.record creates an InstanceNode the first time the
 * field has a value of that type and then passes it every such value. The constructor picks value
 * summaries by type, record updates the counts and feeds each summary, and complete finishes the
 * summaries once, after the last document. The field's count then gives the probabilities.
 */
package t3.schemaexplorer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.BsonValue;

import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceNodeSummaryVisitor;
import t3.schemaexplorer.data.summaries.InstanceWithBinarySummary;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithDateSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithStringSummary;
import t3.schemaexplorer.data.summaries.InstanceWithTopValuesSummary;
import t3.utils.document.FieldType;

/**
 * The values of one type that a field had, with their counts and value summaries.
 */
public class InstanceNode extends AnalysisNode {
    private static final long serialVersionUID = 1L;

    private final FieldType type;
    private final FieldNode field;
    private final List<InstanceNodeSummary> summaries = new ArrayList<>();
    /**
     * Package-visible because ArrayInstanceNode reads it right after super.record has raised it
     * and passes it as the parent sequence number of its elements, so each array occurrence gets
     * its own number.
     */
    long count;
    long containingDocs;
    /**
     * containingDocs counts a document once as long as all its values arrive before the next
     * document's, which holds because AnalysisResult.addDocument numbers documents in increasing
     * order.
     */
    private transient long lastDoc = -1;

    InstanceNode(FieldType type, FieldNode field) {
        super(field);
        this.type = type;
        this.field = field;
        // Types not listed here, such as OBJECT or NULL, get no summaries and only keep counts.
        switch (type) {
            case STRING:
                summaries.add(new InstanceWithTopValuesSummary());
                summaries.add(new InstanceWithStringSummary());
                break;
            case INT32: case INT64:
                summaries.add(new InstanceWithHistogramSummary(true));
                break;
            case DOUBLE: case DECIMAL128:
                summaries.add(new InstanceWithHistogramSummary(false));
                break;
            case DATE:
                summaries.add(new InstanceWithDateSummary());
                break;
            case BOOL:
                summaries.add(new InstanceWithBooleanSummary());
                break;
            case BINARY:
                summaries.add(new InstanceWithBinarySummary());
                break;
            default:
        }
    }

    void record(BsonValue value, long doc) {
        count++;
        if (doc != lastDoc) {
            lastDoc = doc;
            containingDocs++;
        }
        for (InstanceNodeSummary summary : summaries)
            summary.record(value);
    }

    @Override
    void complete() {
        // Called by FieldNode.complete before it joins mixed numeric instances into a
        // NumericGroupInstance.
        summaries.forEach(InstanceNodeSummary::complete);
    }

    public FieldType getType() {
        return type;
    }

    public String getTypeDisplayString() {
        return type.toString();
    }

    /** True for the instances of an array's element summary "[*]", one per element type. */
    public boolean isElementTypeSummary() {
        return field.isArrayElementsSummary();
    }

    /** The field this instance belongs to (also for the members of a NumericGroupInstance). */
    public FieldNode getParentField() {
        return field;
    }

    /** How many of the field's values had this type. */
    public long getCount() {
        return count;
    }

    public long getNumberContainingDocuments() {
        return containingDocs;
    }

    /** The share of the field's occurrences that have this type. */
    public double getTypeProbability() {
        // For example, a field found 10 times with 7 string values gives the string instance 7 /
        // 10 = 0.7; a field count of 0 gives 0.
        return ratio(count, field.getCount());
    }

    @Override
    public double getGlobalProbability() {
        // For example, a field with global probability 0.5 and type probability 0.7 gives 0.35.
        return field.getGlobalProbability() * getTypeProbability();
    }

    @Override
    public List<? extends AnalysisNode> getChildNodes() {
        return Collections.emptyList();
    }

    public void visitSummaries(InstanceNodeSummaryVisitor visitor) {
        summaries.forEach(summary -> summary.accept(visitor));
    }

    public List<InstanceNodeSummary> getSummaries() {
        return Collections.unmodifiableList(summaries);
    }

    @Override
    String getMatchKey() {
        // Joins the field's key and the type text, so copyCommentsFrom carries a comment over only
        // to an instance with the same path and type.
        return "I:" + field.getMatchKey() + ":" + getTypeDisplayString();
    }

    @Override
    public String toString() {
        return getTypeDisplayString();
    }
}
