package t3.schemaexplorer.data.summaries;

/**
 * Visits the summaries of an instance (InstanceNode.visitSummaries). Every visit does nothing by
 * default. A string summary is visited as InstanceWithStringSummary only, not also as a histogram.
 */
public interface InstanceNodeSummaryVisitor {
    default void visit(InstanceNodeSummary summary) {
    }

    default void visit(InstanceWithTopValuesSummary summary) {
    }

    default void visit(InstanceWithHistogramSummary summary) {
    }

    default void visit(InstanceWithStringSummary summary) {
    }

    default void visit(InstanceWithBinarySummary summary) {
    }

    default void visit(InstanceWithBooleanSummary summary) {
    }

    default void visit(InstanceWithDateSummary summary) {
    }
}
