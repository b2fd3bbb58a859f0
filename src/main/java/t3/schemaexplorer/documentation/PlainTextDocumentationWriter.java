package t3.schemaexplorer.documentation;

import java.io.IOException;
import java.util.List;

import t3.schemaexplorer.data.AnalysisResult;

/**
 * Plain text: the header, then each node as a title line with its rows indented by its depth.
 */
public class PlainTextDocumentationWriter extends DocumentationWriter {

    public PlainTextDocumentationWriter(AnalysisResult result) {
        super(result);
    }

    /**
     * @param lineWidth 0 for no hard wraps, else the longest line in characters
     * @param escapeFieldNames writes control characters in field names as escapes
     */
    public void writeOut(String file, boolean unixLineEndings, int lineWidth, boolean escapeFieldNames, boolean omitArrayElements) throws IOException {
        targetFile = file;
        StringBuilder sb = new StringBuilder();
        String title = title();
        line(sb, "", title, lineWidth);
        line(sb, "", "=".repeat(title.length()), lineWidth);
        rows(sb, "", header(), lineWidth);
        walk(omitArrayElements, e -> {
            String indent = "  ".repeat(e.depth());
            String path = escapeFieldNames ? escapeControlChars(e.path()) : e.path();
            sb.append('\n');
            line(sb, indent, e.kind() + " " + path + " (" + e.types() + ")", lineWidth);
            rows(sb, indent + "  ", e.rows(), lineWidth);
            if (!e.comment().isEmpty()) {
                line(sb, indent + "  ", "Comment:", lineWidth);
                line(sb, indent + "    ", e.comment(), lineWidth);
            }
        });
        save(file, sb.toString(), unixLineEndings);
    }

    private static void rows(StringBuilder sb, String indent, List<Row> rows, int width) {
        for (Row r : rows) {
            if (r.values().size() == 1) {
                line(sb, indent, r.key() + ": " + r.values().get(0), width);
            } else {
                line(sb, indent, r.key() + ":", width);
                r.values().forEach(v -> line(sb, indent + "  ", "- " + v, width));
            }
        }
    }

    /**
     * Appends the indented text; with a width, breaks it at the last space that fits (or within a
     * word when none does), continuation lines indented two more. Each line of a multi-line text
     * gets the indentation.
     */
    private static void line(StringBuilder sb, String indent, String text, int width) {
        for (String part : text.split("\n", -1)) {
            wrap(sb, indent, part, width);
        }
    }

    private static void wrap(StringBuilder sb, String indent, String text, int width) {
        String prefix = cap(indent, width);
        while (width > 0 && prefix.length() + text.length() > width) {
            int room = width - prefix.length();
            int cut = text.lastIndexOf(' ', room);
            if (cut <= 0) {
                cut = room;
            }
            sb.append(prefix).append(text, 0, cut).append('\n');
            text = text.substring(cut).stripLeading();
            prefix = cap(indent + "  ", width);
        }
        sb.append(prefix).append(text).append('\n');
    }

    /** Indentation takes at most half the width. */
    private static String cap(String indent, int width) {
        return width > 0 && indent.length() > width / 2 ? indent.substring(0, width / 2) : indent;
    }
}
