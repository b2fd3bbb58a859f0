/*
 * Names BSON binary sub type bytes, briefly or with their hex number.
 */
package t3.utils.document;

/**
 * Names of the BSON binary sub types.
 */
public final class BinaryTypeId {

    private BinaryTypeId() {
    }

    public static String getShortDesc(byte subType) {
        switch (subType) {
            case 0: return "Generic";
            case 1: return "Function";
            case 2: return "Binary (old)";
            case 3: return "UUID (old)";
            case 4: return "UUID";
            case 5: return "MD5";
            case 6: return "Encrypted";
            case 7: return "Compressed column";
            // Masking with 0xff reads the signed byte as 0 to 255, so byte -128 counts as 0x80,
            // user defined.
            default: return (subType & 0xff) >= 0x80 ? "User defined" : "Unknown";
        }
    }

    public static String getLongDesc(byte subType) {
        // For example, 4 gives "UUID (sub type 0x04)".
        return String.format("%s (sub type 0x%02x)", getShortDesc(subType), subType & 0xff);
    }
}
