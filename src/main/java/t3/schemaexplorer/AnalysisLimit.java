package t3.schemaexplorer;

/**
 * Which documents of the collection an analysis reads.
 */
public enum AnalysisLimit {
    ALL_DOCS, FIRST_DOCS, LAST_DOCS, RANDOM_DOCS
}
