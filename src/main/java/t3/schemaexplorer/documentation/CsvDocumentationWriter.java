package t3.schemaexplorer.documentation;

import java.io.IOException;

import t3.schemaexplorer.data.AnalysisResult;

/**
 * CSV: one record per row, columns Path, Node, Type, Property, Value; the header's rows come
 * first with empty Path, Node and Type. A title row with several values gives one record per value.
 */
public class CsvDocumentationWriter extends DocumentationWriter {

    public CsvDocumentationWriter(AnalysisResult result) {
        super(result);
    }

    public void writeOut(String file, boolean unixLineEndings, char delimiter, char encapsulator, boolean omitArrayElements) throws IOException {
        targetFile = file;
        StringBuilder sb = new StringBuilder();
        record(sb, delimiter, encapsulator, "Path", "Node", "Type", "Property", "Value");
        header().forEach(r -> record(sb, delimiter, encapsulator, "", "", "", r.key(), r.value()));
        walk(omitArrayElements, e -> {
            for (Row r : e.rows()) {
                if (r.values().isEmpty()) {
                    record(sb, delimiter, encapsulator, e.path(), e.kind(), e.types(), r.key(), "");
                }
                r.values().forEach(v -> record(sb, delimiter, encapsulator, e.path(), e.kind(), e.types(), r.key(), v));
            }
            if (!e.comment().isEmpty()) {
                record(sb, delimiter, encapsulator, e.path(), e.kind(), e.types(), "Comment", e.comment());
            }
        });
        save(file, sb.toString(), unixLineEndings);
    }

    /** Encapsulates every field, doubling the encapsulator inside it. */
    private static void record(StringBuilder sb, char delimiter, char encapsulator, String... fields) {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            String q = String.valueOf(encapsulator);
            sb.append(encapsulator).append(fields[i].replace(q, q + q)).append(encapsulator);
        }
        sb.append('\n');
    }
}
