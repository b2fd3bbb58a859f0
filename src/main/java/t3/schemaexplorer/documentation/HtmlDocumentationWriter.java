/*
 * Builds the whole HTML page in one StringBuilder and writes it only at the end. The header table
 * comes first; then the walk adds one section per node, in tree order. Every text from the result
 * goes through esc before it is appended. save receives the finished string, so a cancelled walk
 * leaves no partial page on disk.
 */
package t3.schemaexplorer.documentation;

import java.io.IOException;
import java.util.List;

import t3.schemaexplorer.data.AnalysisResult;

/**
 * HTML: one self-contained file, its styles in a style block; each node a heading and a table,
 * indented by its depth.
 */
public class HtmlDocumentationWriter extends DocumentationWriter {

    /**
     * The key, comment and kind classes are used by the markup below; pre-wrap keeps the newlines
     * of a node's comment visible.
     */
    private static final String STYLE = "body{font-family:sans-serif;margin:2em;color:#222}"
            + "h1{border-bottom:2px solid #4a7;padding-bottom:.2em}"
            + "h2{font-size:1.1em;margin:1.2em 0 .3em;color:#264}"
            + "table{border-collapse:collapse;margin-bottom:.5em}"
            + "td{border:1px solid #ccc;padding:2px 8px;vertical-align:top}"
            + "td.key{background:#f3f3f3;font-weight:bold;white-space:nowrap}"
            + "ul{margin:0;padding-left:1.2em}"
            + ".comment{white-space:pre-wrap;background:#ffd;border-left:3px solid #cb4;padding:4px 8px;margin:0 0 .5em}"
            + ".kind{color:#777;font-weight:normal}";

    public HtmlDocumentationWriter(AnalysisResult result) {
        super(result);
    }

    public void writeOut(String file, boolean omitArrayElements) throws IOException {
        targetFile = file;
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>")
                .append(esc(title())).append("</title>\n<style>").append(STYLE).append("</style>\n</head>\n<body>\n<h1>")
                .append(esc(title())).append("</h1>\n");
        table(sb, header());
        walk(omitArrayElements, e -> {
            // Sections are not nested; the depth sets only the left margin, e.g. depth 2 gives 2 *
            // 1.5 = 3.0em.
            sb.append("<section style=\"margin-left:").append(e.depth() * 1.5).append("em\">\n<h2><span class=\"kind\">")
                    .append(esc(e.kind())).append("</span> ").append(esc(e.path())).append(" <span class=\"kind\">(")
                    .append(esc(e.types())).append(")</span></h2>\n");
            table(sb, e.rows());
            if (!e.comment().isEmpty()) {
                sb.append("<p class=\"comment\">").append(esc(e.comment())).append("</p>\n");
            }
            sb.append("</section>\n");
        });
        // true selects Unix line endings; if the writer was cancelled, save deletes the file
        // instead of writing it.
        save(file, sb.append("</body>\n</html>\n").toString(), true);
    }

    private static void table(StringBuilder sb, List<Row> rows) {
        sb.append("<table>\n");
        for (Row r : rows) {
            sb.append("<tr><td class=\"key\">").append(esc(r.key())).append("</td><td>");
            // One value goes straight into the cell and several become a list; a row with no
            // values leaves the cell empty.
            if (r.values().size() == 1) {
                sb.append(esc(r.values().get(0)));
            } else if (!r.values().isEmpty()) {
                sb.append("<ul>");
                r.values().forEach(v -> sb.append("<li>").append(esc(v)).append("</li>"));
                sb.append("</ul>");
            }
            sb.append("</td></tr>\n");
        }
        sb.append("</table>\n");
    }

    /** HTML-escaped, control characters other than tab and newline left out. */
    private static String esc(String s) {
        // Carriage returns are removed too, while tab and newline stay. The ampersand is replaced
        // first so that the later entities are not escaped again, e.g. "a<b" becomes "a&lt;b".
        return s.replaceAll("[\\x00-\\x08\\x0B-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
