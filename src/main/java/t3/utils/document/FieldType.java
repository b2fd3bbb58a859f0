package t3.utils.document;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.BsonDbPointer;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

/**
 * The BSON types of a document's values, with their display names, BSON type numbers and the
 * aliases that the $type query operator takes. COLLECTION and MULTIPLE are no BSON types: they
 * label the top-level document and a field of several types.
 */
public enum FieldType {
    DOUBLE("Double", 1, "double"),
    STRING("String", 2, "string"),
    OBJECT("Object", 3, "object"),
    ARRAY("Array", 4, "array"),
    BINARY("Binary", 5, "binData"),
    UNDEFINED("Undefined", 6, "undefined"),
    OBJECT_ID("ObjectId", 7, "objectId"),
    BOOL("Bool", 8, "bool"),
    DATE("Date", 9, "date"),
    NULL("Null", 10, "null"),
    REGEX("Regex", 11, "regex"),
    DB_POINTER("DBPointer", 12, "dbPointer"),
    JAVASCRIPT("JavaScript", 13, "javascript"),
    SYMBOL("Symbol", 14, "symbol"),
    JAVASCRIPT_WITH_SCOPE("JavaScript with scope", 15, "javascriptWithScope"),
    INT32("Int32", 16, "int"),
    TIMESTAMP("Timestamp", 17, "timestamp"),
    INT64("Int64", 18, "long"),
    DECIMAL128("Decimal128", 19, "decimal"),
    MIN_KEY("MinKey", -1, "minKey"),
    MAX_KEY("MaxKey", 127, "maxKey"),
    COLLECTION("Collection", 0, null),
    MULTIPLE("Multiple", 0, null);

    private final String displayName;
    private final int bsonType;
    private final String bsonAlias;

    FieldType(String displayName, int bsonType, String bsonAlias) {
        this.displayName = displayName;
        this.bsonType = bsonType;
        this.bsonAlias = bsonAlias;
    }

    /** The BSON type number, e.g. 2 for String; 0 for COLLECTION and MULTIPLE. */
    public int getBsonType() {
        return bsonType;
    }

    /** The alias the $type operator takes, e.g. "string"; null for COLLECTION and MULTIPLE. */
    public String getBsonAlias() {
        return bsonAlias;
    }

    public boolean isNumeric() {
        return this == DOUBLE || this == INT32 || this == INT64 || this == DECIMAL128;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The type of a value as the Java driver decodes it.
     */
    public static FieldType of(Object value) {
        if (value == null) return NULL;
        if (value instanceof String) return STRING;
        if (value instanceof Integer) return INT32;
        if (value instanceof Long) return INT64;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof Boolean) return BOOL;
        if (value instanceof Date) return DATE;
        if (value instanceof ObjectId) return OBJECT_ID;
        if (value instanceof Binary || value instanceof byte[] || value instanceof java.util.UUID) return BINARY;
        if (value instanceof Decimal128) return DECIMAL128;
        if (value instanceof BSONTimestamp || value instanceof BsonTimestamp) return TIMESTAMP;
        if (value instanceof Pattern || value instanceof BsonRegularExpression) return REGEX;
        if (value instanceof CodeWScope) return JAVASCRIPT_WITH_SCOPE;
        if (value instanceof Code) return JAVASCRIPT;
        if (value instanceof Symbol) return SYMBOL;
        if (value instanceof MinKey) return MIN_KEY;
        if (value instanceof MaxKey) return MAX_KEY;
        if (value instanceof BsonUndefined) return UNDEFINED;
        if (value instanceof BsonDbPointer) return DB_POINTER;
        if (value instanceof Map) return OBJECT;
        if (value instanceof Collection || value.getClass().isArray()) return ARRAY;
        if (value instanceof Float) return DOUBLE;
        if (value instanceof Short || value instanceof Byte) return INT32;
        return OBJECT;
    }
}
