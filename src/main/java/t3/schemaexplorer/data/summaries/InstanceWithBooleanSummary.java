/*
 * Counts the recorded true and false values exactly, with no sampling, and skips any value that is
 * not a boolean.
 */
package t3.schemaexplorer.data.summaries;

import org.bson.BsonValue;

/**
 * The number of true and false values.
 */
public class InstanceWithBooleanSummary extends InstanceNodeSummary {
    private static final long serialVersionUID = 1L;

    private long numTrue;
    private long numFalse;

    @Override
    public void record(BsonValue value) {
        if (value.isBoolean()) {
            if (value.asBoolean().getValue())
                numTrue++;
            else
                numFalse++;
        }
    }

    public double getNumTrue() {
        return numTrue;
    }

    public double getNumFalse() {
        return numFalse;
    }

    /**
     * The number of boolean values recorded, so each count divided by it gives its share; returned
     * as a double, like both counts.
     */
    public double getCount() {
        return numTrue + numFalse;
    }

    @Override
    public String getTitle() {
        return "Value distribution";
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {
        visitor.visit(this);
    }
}
