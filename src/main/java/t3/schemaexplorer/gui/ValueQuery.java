/*
 * Builds MongoDB filter documents that match one field either to an exact value or to a numeric
 * range. Instances come only from the two factory methods, and build then turns one into a filter
 * for a given field path.
 */
package t3.schemaexplorer.gui;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

public class ValueQuery {
    /**
     * Defaults span every finite double; they apply only when no exact value is set.
     */
    private double lowerBound = -Double.MAX_VALUE;
    private double upperBound = Double.MAX_VALUE;
    private Object exactValue;

    private ValueQuery() {
        // enforce named constructors
    }

    public static ValueQuery withinRange(double lowerBound, double upperBound) {
        var result = new ValueQuery();
        result.lowerBound = lowerBound;
        result.upperBound = upperBound;
        return result;
    }

    public static ValueQuery withExactValue(Object exactValue) {
        // the value is serialized to JSON; the result is not used
        new BasicDBObject("checkValue", exactValue).toJson();

        var result = new ValueQuery();
        result.exactValue = exactValue;
        return result;
    }

    public BasicDBObject build(String pathSegment) {
        // An exact value wins over bounds; withExactValue(null) falls through to the range branch
        // with the default bounds.
        if (exactValue != null) {
            return new BasicDBObject(pathSegment, exactValue);
        }
        else {
            // For example withinRange(1, 5).build("a") gives {$and: [{a: {$gte: 1}}, {a: {$lt:
            // 5}}]}, so 1 matches and 5 does not.
            final var andOps = new BasicDBList();
            andOps.add(new BasicDBObject(pathSegment, new BasicDBObject("$gte", lowerBound)));
            andOps.add(new BasicDBObject(pathSegment, new BasicDBObject("$lt", upperBound)));

            return new BasicDBObject("$and", andOps);
        }
    }

}
