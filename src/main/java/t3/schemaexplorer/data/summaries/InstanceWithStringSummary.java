package t3.schemaexplorer.data.summaries;

import org.bson.BsonValue;

/**
 * The lengths of strings as a histogram summary, plus the number of strings holding only
 * white-space.
 */
public class InstanceWithStringSummary extends InstanceWithHistogramSummary {
    private static final long serialVersionUID = 1L;

    private long numWhiteSpace;

    public InstanceWithStringSummary() {
        super(true);
    }

    @Override
    public void record(BsonValue value) {
        if (!value.isString())
            return;
        String text = value.asString().getValue();
        if (!text.isEmpty() && text.isBlank())
            numWhiteSpace++;
        recordValue(text.codePointCount(0, text.length()));
    }

    /** The number of non-empty strings that hold only white-space. */
    public long getNumWhiteSpace() {
        return numWhiteSpace;
    }

    @Override
    public String getValueAlias() {
        return "Length";
    }

    @Override
    public String getTitle() {
        return "Length distribution";
    }

    /** Arguments: the bucket's probability, its lower bound, its upper bound (exclusive). */
    @Override
    public String getTooltipTemplate() {
        return "Lengths from %2$s to below %3$s occur with %1$s probability.";
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {
        visitor.visit(this);
    }
}
