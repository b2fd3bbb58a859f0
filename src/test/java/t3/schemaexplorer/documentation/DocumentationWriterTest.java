package t3.schemaexplorer.documentation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bson.Document;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.schemaexplorer.AnalysisLimit;
import t3.schemaexplorer.SchemaAnalyzer;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.FieldNode;
import t3.stubs.MongoStandIn;
import t3.utils.StringHelpers;
import t3.utils.connman.ConnectionManager;

/** The writers on a small analysed collection, and the options that change their output. */
class DocumentationWriterTest {

    @TempDir
    static Path dir;
    static AnalysisResult result;

    @BeforeAll
    static void analyze() throws Exception {
        System.setProperty(ConnectionManager.HOME_PROPERTY, dir.toString());
        MongoStandIn server = MongoStandIn.start(0);
        server.load("shop", "orders", List.of(
                new Document("name", "Ada").append("tags", List.of("a", "b")).append("line\nbreak\t\u0001", 1),
                new Document("name", 7).append("tags", List.of("c")).append("address", new Document("city", "Bern"))));
        ConnectionManager manager = new ConnectionManager();
        result = new SchemaAnalyzer(manager.connect(server.getConnectionString()), "shop", "orders", "{}", "{}",
                AnalysisLimit.ALL_DOCS, 0, false, Optional.empty()).run((n, of) -> {});
        manager.closeAll();
        server.stop();
        for (FieldNode f : result.topLevelDoc.getObjectInstance().getFields()) {
            if (f.getName().equals("name")) {
                f.setPlaintextComments("VIP's \"name\" <b>");
            }
        }
    }

    static String file(String name) {
        return dir.resolve(name).toString();
    }

    static String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void eachFormatNamesTheCollectionFieldsTypesAndComments() throws Exception {
        new PlainTextDocumentationWriter(result).writeOut(file("d.txt"), true, 0, false, false);
        new CsvDocumentationWriter(result).writeOut(file("d.csv"), false, ';', '\'', false);
        new JsonDocumentationWriter(result).writeOut(file("d.json"), true, false);
        new HtmlDocumentationWriter(result).writeOut(file("d.html"), false);
        DocxDocumentationWriter docx = new DocxDocumentationWriter(result);
        docx.writeOut(file("d.docx"), "A4", true, true, true, false, false);
        assertEquals(file("d.docx"), docx.getTargetFile());
        new DocxDocumentationWriter(result).writeOut(file("d.pdf"), "US Letter", false, true, true, false, true);

        String xml = XmlUtils.marshaltoString(WordprocessingMLPackage.load(new File(file("d.docx"))).getMainDocumentPart().getJaxbElement());
        String pdf;
        try (PDDocument doc = Loader.loadPDF(new File(file("d.pdf")))) {
            pdf = new PDFTextStripper().getText(doc);
        }
        assertEquals("%PDF", new String(Files.readAllBytes(dir.resolve("d.pdf")), 0, 4, "ASCII"));
        for (String text : List.of(read("d.txt"), read("d.csv"), read("d.json"), read("d.html"), xml, pdf)) {
            for (String expected : List.of("shop", "orders", "address.city", "tags", "Int32", "String", "Array", "VIP", "Total Occurrences")) {
                assertTrue(text.contains(expected), expected);
            }
        }
        assertTrue(read("d.csv").startsWith("'Path';'Node';'Type';'Property';'Value'\r\n"));
        assertTrue(read("d.csv").contains(";'Comment';'VIP''s \"name\" <b>'\r\n"));
        assertTrue(read("d.html").contains("VIP's &quot;name&quot; &lt;b&gt;"));
        Document json = Document.parse(read("d.json"));
        assertEquals("shop", json.get("header", Document.class).getString("Database"));
        assertTrue(json.getList("nodes", Document.class).stream().anyMatch(n -> n.getString("comment").equals("VIP's \"name\" <b>")));
    }

    @Test
    void omitArrayElementsLeavesOutTheIndexedElements() throws Exception {
        new PlainTextDocumentationWriter(result).writeOut(file("all.txt"), true, 0, true, false);
        new PlainTextDocumentationWriter(result).writeOut(file("omit.txt"), true, 0, true, true);
        assertTrue(read("all.txt").contains("tags[0]"));
        assertFalse(read("omit.txt").contains("tags[0]"));
        assertTrue(read("omit.txt").contains("Array Elements tags"));
    }

    @Test
    void hardWrapKeepsLinesWithinTheWidth() throws Exception {
        new PlainTextDocumentationWriter(result).writeOut(file("wide.txt"), true, 0, true, false);
        new PlainTextDocumentationWriter(result).writeOut(file("narrow.txt"), true, 24, true, false);
        assertTrue(read("wide.txt").lines().anyMatch(l -> l.length() > 24));
        assertTrue(read("narrow.txt").lines().allMatch(l -> l.length() <= 24));
        assertEquals(StringHelpers.removeWhitespace(read("wide.txt")), StringHelpers.removeWhitespace(read("narrow.txt")));
    }

    @Test
    void escapingWritesControlCharactersOfFieldNames() throws Exception {
        new PlainTextDocumentationWriter(result).writeOut(file("esc.txt"), true, 0, true, false);
        new PlainTextDocumentationWriter(result).writeOut(file("raw.txt"), false, 0, false, false);
        assertTrue(read("esc.txt").contains("line\\nbreak\\t\\u0001"));
        // unescaped, the name's line break breaks the line (with Windows line endings here)
        assertTrue(read("raw.txt").contains("Field line\r\n"));
        assertTrue(read("raw.txt").contains("break\t\u0001 (Int32)\r\n"));
    }

    @Test
    void cancelStopsTheWriterAndRemovesTheFile() throws Exception {
        Files.writeString(dir.resolve("c.txt"), "old");
        PlainTextDocumentationWriter writer = new PlainTextDocumentationWriter(result);
        assertFalse(writer.isInterrupted());
        writer.cancel();
        assertTrue(writer.isInterrupted());
        writer.writeOut(file("c.txt"), true, 0, false, false);
        assertFalse(Files.exists(dir.resolve("c.txt")));
    }
}
