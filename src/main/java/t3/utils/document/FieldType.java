package t3.utils.document;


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

    @Override
    public String toString() {
        return displayName;
    }
}
