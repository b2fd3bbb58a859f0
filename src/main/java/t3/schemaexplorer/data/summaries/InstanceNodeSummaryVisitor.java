package t3.schemaexplorer.data.summaries;

/**
 * Visits the summaries of an instance (InstanceNode.visitSummaries). A plain summary and a string
 * summary are passed over by default; a string summary is visited as InstanceWithStringSummary
 * only, not also as a histogram.
 */
public interface InstanceNodeSummaryVisitor {
    default void visit(InstanceNodeSummary summary) {
    }

    void visit(InstanceWithTopValuesSummary summary);

    void visit(InstanceWithHistogramSummary summary);

    default void visit(InstanceWithStringSummary summary) {
    }

    void visit(InstanceWithBinarySummary summary);

    void visit(InstanceWithBooleanSummary summary);

    void visit(InstanceWithDateSummary summary);
}
