package t3.schemaexplorer.data.summaries;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.bson.BsonValue;

/**
 * The number of binary values per BSON binary sub type.
 */
public class InstanceWithBinarySummary extends InstanceNodeSummary {
    private static final long serialVersionUID = 1L;

    private final TreeMap<Integer, Long> subTypeCounts = new TreeMap<>();

    @Override
    public void record(BsonValue value) {
        if (value.isBinary())
            subTypeCounts.merge(value.asBinary().getType() & 0xff, 1L, Long::sum);
    }

    /** Sub type (0-255) to count. */
    public Map<Integer, Long> getSubTypeCounts() {
        return Collections.unmodifiableMap(subTypeCounts);
    }

    @Override
    public String getTitle() {
        return "Binary sub-types";
    }

    /** Arguments: the sub type's description, its probability. */
    @Override
    public String getTooltipTemplate() {
        return "The sub type '%s' occurs with %s probability.";
    }

    @Override
    public void accept(InstanceNodeSummaryVisitor visitor) {
        visitor.visit(this);
    }
}
