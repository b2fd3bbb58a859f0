/*
 * Turns schema-analysis results into rows of label, value and description text for a statistics
 * view, and hands each row to an abstract sink that subclasses implement. The public entry points
 * write header rows for a whole field, for one typed instance of a field, or for a summary of
 * array elements. They then share summarizeSubtypes for type-distribution rows and summarizeValue,
 * which uses a visitor to add per-summary rows such as histograms, top values, booleans, dates and
 * binary subtypes. Description texts come from the static format templates in the middle of the
 * class. Rows reach the sink in exactly the order the calls are made, and each public method
 * returns this as T so calls can be chained on the subclass type.
 */
package t3.schemaexplorer.gui.results;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.InstanceNode;
import t3.schemaexplorer.data.ObjectInstanceNode;
import t3.schemaexplorer.data.summaries.InstanceNodeSummary;
import t3.schemaexplorer.data.summaries.InstanceNodeSummaryVisitor;
import t3.schemaexplorer.data.summaries.InstanceWithBinarySummary;
import t3.schemaexplorer.data.summaries.InstanceWithBooleanSummary;
import t3.schemaexplorer.data.summaries.InstanceWithDateSummary;
import t3.schemaexplorer.data.summaries.InstanceWithHistogramSummary;
import t3.schemaexplorer.data.summaries.InstanceWithStringSummary;
import t3.schemaexplorer.data.summaries.InstanceWithTopValuesSummary;
import t3.utils.StringHelpers;
import t3.utils.document.BinaryTypeId;
import t3.utils.gui.javafx.javafx.FxChartEntry;

/**
 * T is a self type: every public method ends with an unchecked cast of this to T, so a subclass
 * should name itself as T for chained calls to keep the subclass's type.
 */
public abstract class ResultStatisticsBuilder<T extends ResultStatisticsBuilder> {
    /**
     * Receives each row as it is produced. The key is null for continuation rows listed under a
     * heading row (type distribution, top values, binary subtypes), and the description may be
     * null or empty.
     */
    protected abstract void addEntryToStatistics(String key, String value, String description);

    /**
     * For the top-level document, only document counts are written. For any other field, path,
     * occurrence and global-probability rows are written, then one pair of probability rows chosen
     * by the kind of parent. Type distribution and, when the field has one instance, value
     * statistics follow.
     */
    public T summarizeFieldNode(final FieldNode fieldNode, AnalysisResult analysisResult) {

        if (fieldNode.isTopLevelDocument()) {
            addEntryToStatistics("Number of Matching Documents Analyzed", String.valueOf(fieldNode.getCount()), TOTAL_DOCUMENTS_ANALYZED);
            // A negative total from the analysis result is shown as "unknown" rather than as the
            // number, so -1 displays "unknown".
            addEntryToStatistics("Total Number of Documents in Collection", analysisResult.getTotalDocs() < 0 ? "unknown" : String.valueOf(analysisResult.getTotalDocs()), TOTAL_DOCUMENTS_IN_COLLECTION);
        } else {
            String globalName = ResultInspector.toShortString(fieldNode.getGlobalName());
            addEntryToStatistics("Path Name", globalName, PATH_NAME);

            // The container word fills the first %s of TOTAL_COUNT_FIELD, so an array element at
            // "a.b" yields "The total number of times the element "a.b" was found across all
            // documents."
            String container = fieldNode.isArrayElement() ? "element" : "field";
            addEntryToStatistics("Total Occurrences", String.valueOf(fieldNode.getCount()), String.format(TOTAL_COUNT_FIELD, container, globalName));
            addEntryToStatistics("Total Containing Documents", String.valueOf(fieldNode.getNumberContainingDocuments()), String.format(NUM_CONTAINING_DOCS_FIELD, globalName));
            addEntryToStatistics("Global Probability", formatProbability(fieldNode.getGlobalProbability()), GLOBAL_PROBABILITY_FIELD);

            FieldNode parent = fieldNode.getParentFieldNode();
            // A missing parent, or a parent that is the top-level document, falls through to the
            // single In-Document probability row. Nested fields get one of the three probability
            // pairs below.
            if (parent != null && !parent.isTopLevelDocument()) {
                // A parent that summarizes array elements gets the object-element wording. Each
                // template takes the parent name twice, once in its main sentence and once in its
                // note.
                if (parent.isArrayElementsSummary()) {
                    String parentGlobalName = ResultInspector.toShortString(parent.getGlobalName());
                    addEntryToStatistics("In-Object-Element Probability", formatProbability(fieldNode.getInDocumentProbability()),
                            String.format(IN_OBJ_ELEMENT_PROBABILITY_FIELD, parentGlobalName, ResultInspector.toShortString(fieldNode.getName()), parentGlobalName));
                    addEntryToStatistics("Member-of-Element Probability", formatProbability(fieldNode.getParentMemberProbability()),
                            String.format(ELEMENT_MEMBER_PROBABILITY_FIELD, parentGlobalName, ResultInspector.toShortString(fieldNode.getName()), parentGlobalName));
                } else if (fieldNode.isArrayElement()) {
                    String parentGlobalName = ResultInspector.toShortString(parent.getGlobalName());
                    addEntryToStatistics("In-Array Probability", formatProbability(fieldNode.getInDocumentProbability()),
                            String.format(IN_ARRAY_PROBABILITY_FIELD, parentGlobalName, ResultInspector.toShortString(fieldNode.getRawName()), parentGlobalName));
                    addEntryToStatistics("Element-of-Parent Probability", formatProbability(fieldNode.getParentMemberProbability()),
                            String.format(PARENT_ELEMENT_PROBABILITY_FIELD, parentGlobalName, ResultInspector.toShortString(fieldNode.getRawName()), parentGlobalName));
                } else {
                    String parentGlobalName = ResultInspector.toShortString(parent.getGlobalName());
                    addEntryToStatistics("In-Subdocument Probability", formatProbability(fieldNode.getInDocumentProbability()),
                            String.format(IN_SUBDOC_PROBABILITY_FIELD, parentGlobalName, ResultInspector.toShortString(fieldNode.getName()), parentGlobalName));
                    addEntryToStatistics("Member-of-Parent Probability", formatProbability(fieldNode.getParentMemberProbability()),
                            String.format(PARENT_MEMBER_PROBABILITY_FIELD, parentGlobalName, ResultInspector.toShortString(fieldNode.getName()), parentGlobalName));
                }
            } else {
                addEntryToStatistics("In-Document Probability", formatProbability(fieldNode.getInDocumentProbability()),
                        String.format(IN_DOC_PROBABILITY_FIELD, ResultInspector.toShortString(fieldNode.getName())));
            }
        }

        // Runs for every field node, including the top-level document, so type-distribution rows
        // always follow the header rows.
        summarizeSubtypes(fieldNode);

        // Value statistics are written only when the field has exactly one instance type. With
        // several types, they belong to summarizeInstance for each type, and with none they are
        // skipped. The size check guarantees that findFirst finds an element.
        if (fieldNode.getInstances().size() == 1) {
            summarizeValue(fieldNode.getInstances().stream().findFirst().get(), ResultInspector.toShortString(fieldNode.getGlobalName()));
        }

        return (T) this;
    }

    /**
     * Header rows for the summary of all elements of one type within an array. Unlike
     * summarizeFieldNode, value statistics are always written here.
     */
    public T summarizeArrayElement(InstanceNode instance, FieldNode fieldNode) {

        String globalName = ResultInspector.toShortString(fieldNode.getGlobalName());
        String fieldName = ResultInspector.toShortString(fieldNode.getName());

        addEntryToStatistics("Type", "Summary of array elements", String.format(TYPE_ARRAY_ELEMENTS_SUMMARY, instance.getTypeDisplayString(), globalName));
        addEntryToStatistics("Name", fieldName, FIELD_NAME);
        addEntryToStatistics("Path Name", globalName, PATH_NAME);
        // The description is the template text with the type appended directly, e.g. "Array
        // element type :String".
        addEntryToStatistics("Array Element Type", instance.getTypeDisplayString(), ARRAY_ELEMENT_TYPE + instance.getTypeDisplayString());

        addEntryToStatistics("Total Occurrences", String.valueOf(instance.getCount()), String.format(TOTAL_ELEMENTS_OF_TYPE, globalName, instance.getTypeDisplayString()));
        addEntryToStatistics("Total Containing Documents", String.valueOf(instance.getNumberContainingDocuments()), String.format(NUM_CONTAINING_DOCS_SUMMARY, globalName, instance.getTypeDisplayString()));
        addEntryToStatistics("Global Probability", formatProbability(instance.getGlobalProbability()), GLOBAL_PROBABILITY_ELEMENT_TYPE);
        addEntryToStatistics("Element Type Probability", formatProbability(instance.getTypeProbability()), String.format(TYPE_PROBABILITY_ELEMENT, globalName, instance.getTypeDisplayString()));

        summarizeSubtypes(instance);

        summarizeValue(instance, globalName);

        return (T) this;
    }

    /**
     * ResultInspector fills chartEntries and returns a title. An empty Optional means no rows are
     * written at all. Otherwise, a title row with empty value and null description comes first,
     * then one keyless row per chart entry.
     */
    private void summarizeSubtypes(final AnalysisNode compoundNode) {
        List<FxChartEntry> chartEntries = new ArrayList<>();
        Optional<String> title = ResultInspector.computeTypeDistributionForField(compoundNode, chartEntries);
        if (!title.isPresent()) return;
        addEntryToStatistics(title.get(), "", null);

        for (FxChartEntry entry : chartEntries) {
            // This is an identity comparison: only an entry whose key is that very NOT_SET_TYPE
            // object gets the "does not occur" wording. Any other key is printed as a type name.
            if (entry.getKey() == ResultInspector.NOT_SET_TYPE) {
                addEntryToStatistics(null, "This field does not occur with " + StringHelpers.toPercentage(entry.getValue()) + " probability.",null);
            } else {
                addEntryToStatistics(null, "The type '"+entry.getKey()+"' occurs with "+StringHelpers.toPercentage(entry.getValue())+" probability.",null);
            }
        }
    }

    /**
     * In these templates "%1s" and "%2s" are width specifiers (minimum width 1 and 2), not
     * argument positions. Arguments are therefore consumed in order, exactly as with plain %s.
     */
    private static String TYPE_COLLECTION = "This is a collection.";
    private static String TYPE_FIELD = "This is a field.";
    private static String TYPE_ELEMENT = "This is an array element.";
    private static String TYPE_INSTANCE = "This represents the instances where \"%1s\" is %2s.";
    private static String TYPE_ARRAY_ELEMENTS_SUMMARY = "This is a summary of all elements of type %1s found in array \"%2s\" across all documents.";
    private static String TOTAL_DOCUMENTS_IN_COLLECTION = "The total number of documents in this collection.";
    private static String TOTAL_DOCUMENTS_ANALYZED = "The number of matching documents analyzed in this collection.";
    private static String FIELD_NAME = "The name of the field.";
    private static String PATH_NAME = "The complete path name of the field.";
    private static String TOTAL_COUNT_FIELD = "The total number of times the %s \"%s\" was found across all documents.";
    private static String TOTAL_COUNT_TYPE = "The total number of times the %s \"%s\" was found to have field type %s across all documents.";
    private static String TOTAL_ELEMENTS_OF_TYPE = "The total number of elements of \"%1s\" that were found with type %2s across all documents.";
    private static String GLOBAL_PROBABILITY_FIELD = "The global (path) probability of this field.";
    private static String GLOBAL_PROBABILITY_FIELD_TYPE = "The global (path) probability of this field type.";
    private static String GLOBAL_PROBABILITY_ELEMENT_TYPE = "The global (path) probability of this array element type.";
    private static String IN_DOC_PROBABILITY_FIELD = "This represents the probability that a document contains this field \"%1s\".";
    private static String IN_SUBDOC_PROBABILITY_FIELD = "This represents the probability with which the sub-document \"%s\" contains a field \"%s\".\n\nNote: This is subtly different from the Member-of-Parent Probability, which considers the member probability across all found instances (i.e. not just Object instances) of the parent field \"%s\".";
    private static String IN_OBJ_ELEMENT_PROBABILITY_FIELD = "This represents the probability with which an Object element of \"%s\" contains a field \"%s\".\n\nNote: This is subtly different from the Member-of-Element Probability, which considers the member probability across all found elements (i.e. not just Object elements) of the array \"%s\".";
    private static String IN_ARRAY_PROBABILITY_FIELD = "This represents the probability with which the array \"%s\" contains an element \"%s\".\n\nNote: This is subtly different from the Element-of-Parent probability, which considers the member probability across all found instances (i.e. not just Array instances) of the parent field \"%s\".";
    private static String PARENT_MEMBER_PROBABILITY_FIELD = "This represents the probability that the parent field \"%s\" contains a field \"%s\".\n\nNote: This is subtly different from the In-Subdocument Probability, which only considers the member probability across Object instances of the parent field \"%s\".";
    private static String ELEMENT_MEMBER_PROBABILITY_FIELD = "This represents the probability that an element of \"%s\" contains a field \"%s\".\n\nNote: This is subtly different from the In-Object-Element Probability, which only considers the element probability across Object elements of the array \"%s\".";
    private static String PARENT_ELEMENT_PROBABILITY_FIELD = "This represents the probability that the parent field \"%s\" contains an element \"%s\".\n\nNote: This is subtly different from the In-Array Probability, which only considers the member probability across Array instances of the parent field \"%s\".";
    private static String TYPE_OCCURRENCES = "The different field types the %s \"%s\" was found to have across documents.";
    private static String FIELD_TYPE = "Field type :";
    private static String ARRAY_ELEMENT_TYPE = "Array element type :";
    private static String TYPE_PROBABILITY_FIELD = "The probability with which the field \"%s\" was found to have type %s, across all documents.";
    private static String TYPE_PROBABILITY_ELEMENT = "The probability with which an element of array \"%1s\" is found to be of type %2s.";
    private static String AVG_NUM_ELEMENTS = "The average number of elements contained in Array %s of \"%s\".";
    private static String TOTAL_NUM_ELEMENTS = "The total number of elements found across all Array %s of \"%s\".";
    private static String ARRAY_ELEMENT_TYPES = "The various element types found across all Array %s of \"%s\".";
    private static String NUM_CONTAINING_DOCS_FIELD = "The number of documents that contain \"%s\".";
    private static String NUM_CONTAINING_DOCS_INSTANCE = "The number of documents that contain \"%s\" with type %s.";
    private static String NUM_CONTAINING_DOCS_SUMMARY = "The number of documents that contain elements of \"%s\" with type %s.";
    private static String MIN_VALUE_FOUND = "The minimum value found in all %s instances of this field.";
    private static String MAX_VALUE_FOUND = "The maximum value found in all %s instances of this field.";
    private static String AVG_VALUE_FOUND = "The average value found in all %s instances of this field.";
    private static String ZERO_VALUE_FOUND = "The number of times %s instances of this field were 0 across all documents.";
    public static final String LATEST_DATE = "The latest date value stored.";
    public static final String EARLIEST_DATE = "The earliest date value stored.";
    private static String STRING_EMPTY = "The number of String instances of this field that are empty.";
    private static String STRING_WHITESPACE = "The number of String instances of this field that contain only white-space.";
    private static String BOOL_TRUE = "The number of Bool instances of this field that are true.";
    private static String BOOL_FALSE = "The number of Bool instances of this field that are false.";


    /**
     * Writes header rows for one typed instance of a field. The Type row's wording depends on
     * whether the instance is an object, an array or a scalar, and type distribution and value
     * statistics always follow.
     */
    public T summarizeInstance(InstanceNode instance, final FieldNode fieldNode) {

        String globalName = ResultInspector.toShortString(fieldNode.getGlobalName());
        String fieldName = ResultInspector.toShortString(fieldNode.getName());

        String typeDescription;
        String typeValue;
        // Example for a scalar: a String instance at "a.b" gets the description "This represents
        // the instances where "a.b" is of type String." and the value "String instance".
        if (instance instanceof ObjectInstanceNode) {
            typeDescription = String.format(TYPE_INSTANCE, globalName, "a sub-document");
            typeValue = "Sub-document instance";
        } else if (instance instanceof ArrayInstanceNode) {
            typeDescription = String.format(TYPE_INSTANCE, globalName, "an array");
            typeValue = "Array instance";
        } else {
            typeDescription = String.format(TYPE_INSTANCE, globalName, "of type " + instance.getTypeDisplayString());
            typeValue = instance.getTypeDisplayString() + " instance";
        }
        addEntryToStatistics("Type", typeValue, typeDescription);
        addEntryToStatistics("Name", fieldName, FIELD_NAME);
        addEntryToStatistics("Path Name", globalName, PATH_NAME);

        // The description is FIELD_TYPE with the type display string appended directly, e.g.
        // "Field type :Int32".
        addEntryToStatistics("Field Type", instance.getTypeDisplayString(), FIELD_TYPE + instance.getTypeDisplayString());

        // TOTAL_COUNT_TYPE takes three arguments in order: "element" or "field", the path name,
        // then the type.
        addEntryToStatistics("Total Occurrences", String.valueOf(instance.getCount()), String.format(TOTAL_COUNT_TYPE, fieldNode.isArrayElement() ? "element" : "field", globalName, instance.getTypeDisplayString()));
        addEntryToStatistics("Total Containing Documents", String.valueOf(instance.getNumberContainingDocuments()), String.format(NUM_CONTAINING_DOCS_INSTANCE, globalName, instance.getTypeDisplayString()));
        addEntryToStatistics("Global Probability", formatProbability(instance.getGlobalProbability()), GLOBAL_PROBABILITY_FIELD_TYPE);
        addEntryToStatistics("Type Probability", formatProbability(instance.getTypeProbability()), String.format(TYPE_PROBABILITY_FIELD, globalName, instance.getTypeDisplayString()));

        summarizeSubtypes(instance);
        summarizeValue(instance, globalName);

        return (T) this;
    }

    /**
     * Array instances first get element-count rows. Then every summary the instance carries adds
     * its own rows through the visitor, so the rows written depend on which summaries the analysis
     * attached.
     */
    public T summarizeValue(InstanceNode instance, String globalName) {
        if (instance instanceof ArrayInstanceNode) {
            ArrayInstanceNode arrayInstance = (ArrayInstanceNode) instance;
            // "elements" is used for element-type summaries and "instances" otherwise, giving e.g.
            // "The average number of elements contained in Array instances of "a"."
            String container = arrayInstance.isElementTypeSummary() ? "elements" : "instances";
            // Two decimal places, so an average of 2.5 shows as "2.50".
            addEntryToStatistics("Average Number of Elements", String.format("%1.2f", arrayInstance.getAvgElements()), String.format(AVG_NUM_ELEMENTS, container, globalName));
            addEntryToStatistics("Total Elements", String.valueOf(arrayInstance.getTotalElements()), String.format(TOTAL_NUM_ELEMENTS, container, globalName));
        }

        instance.visitSummaries(new InstanceNodeSummaryVisitor() {
            @Override
            public void visit(InstanceNodeSummary behaviour) {
            }
            @Override
            public void visit(InstanceWithTopValuesSummary behaviour) {
                // The heading row uses an empty string as its description, not null as
                // summarizeSubtypes does.
                addEntryToStatistics(behaviour.getTitle(), "", "");
                final List<Map.Entry<String, Double>> topCounts = behaviour.getTopValues();
                // Each value's share is its count divided by the recorded value count. For
                // example, 30 of 120 gives 0.25, which is formatted by toPercentage. Keys are
                // shortened with cutOff to 30 characters.
                topCounts.forEach(e -> addEntryToStatistics(null,
                        "Value '" + StringHelpers.cutOff(e.getKey(), 30) + "' occurred with " + StringHelpers.toPercentage(e.getValue() / behaviour.getRecordedValueCount()) + " probability",null));
            }
            @Override
            public void visit(InstanceWithHistogramSummary behaviour) {
                histogramAnnotations(instance,behaviour);
            }
            @Override
            public void visit(InstanceWithBinarySummary behaviour) {
                // Shares are computed against the sum of all subtype counts, so counts of 3 and 1
                // give 75% and 25%. The count is formatted with %2d, which needs an integral boxed
                // value.
                final double totalCount = behaviour.getSubTypeCounts().values().stream().mapToDouble(x -> x).sum();
                addEntryToStatistics("Binary Sub-Types", "", "");
                behaviour.getSubTypeCounts().forEach((subType, count) -> {
                    String s = String.format(" (%1s, total: %2d)", StringHelpers.toPercentage(count / totalCount), count);
                    // Label and description text both come from BinaryTypeId, looked up by the
                    // subtype narrowed to a byte.
                    addEntryToStatistics(null,  BinaryTypeId.getShortDesc(subType.byteValue()) + s, BinaryTypeId.getLongDesc(subType.byteValue()));
                });
            }
            @Override
            public void visit(InstanceWithBooleanSummary behaviour) {
                addEntryToStatistics("True", String.valueOf(behaviour.getNumTrue()), BOOL_TRUE);
                addEntryToStatistics("False", String.valueOf(behaviour.getNumFalse()), BOOL_FALSE);
            }
            @Override
            public void visit(InstanceWithDateSummary behaviour) {
                // A new English long date-time formatter is built on each visit. An absent minimum
                // or maximum date shows "[Not Set]".
                DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ENGLISH);
                addEntryToStatistics("Earliest Entry", behaviour.getMinDate().map(formatter::format).orElse("[Not Set]"), EARLIEST_DATE);
                addEntryToStatistics("Latest Entry", behaviour.getMaxDate().map(formatter::format).orElse("[Not Set]"), LATEST_DATE);
            }

            @Override
            public void visit(InstanceWithStringSummary behaviour) {
                // The cast routes to the histogram overload, so string summaries first get the
                // minimum, maximum, average and zero-count rows, and then the white-space count.
                visit((InstanceWithHistogramSummary) behaviour);
                addEntryToStatistics("Only white-space", String.valueOf(behaviour.getNumWhiteSpace()), STRING_WHITESPACE);
            }
        });
        return (T)this;
    }

    /**
     * Converts a fraction to a percentage with one decimal place, followed by a literal %, so
     * 0.4567 becomes "45.7%".
     */
    private static String formatProbability(double value) {
        return String.format("%1.1f%%", value * 100);
    }

    /**
     * Writes four rows whose labels combine the summary's value alias with Minimum, Maximum,
     * Average and "is 0". Each description names the instance's type display string.
     */
    public T histogramAnnotations(InstanceNode instance, InstanceWithHistogramSummary behaviour) {
        addEntryToStatistics("Minimum " + behaviour.getValueAlias(), String.valueOf(behaviour.getMinValue()), String.format(MIN_VALUE_FOUND, instance.getTypeDisplayString()));
        addEntryToStatistics("Maximum " + behaviour.getValueAlias(), String.valueOf(behaviour.getMaxValue()), String.format(MAX_VALUE_FOUND, instance.getTypeDisplayString()));
        addEntryToStatistics("Average " + behaviour.getValueAlias(), String.valueOf(behaviour.getAverage()), String.format(AVG_VALUE_FOUND, instance.getTypeDisplayString()));
        // The label puts the alias first, e.g. an alias of "Length" gives "Length is 0". The value
        // is the zero count as reported by the summary.
        addEntryToStatistics(behaviour.getValueAlias() + " is 0", String.valueOf(behaviour.getZeroCount()), String.format(ZERO_VALUE_FOUND, instance.getTypeDisplayString()));
        return (T)this;
    }
}
