package t3.schemaexplorer.documentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.model.structure.PageSizePaper;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.toc.TocGenerator;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.pmw.tinylog.Logger;

import t3.schemaexplorer.data.AnalysisResult;
import t3.utils.Daemon3TThread;

/**
 * MS Word (.docx) or, with asPdf, the same document as PDF: a heading per node (so the table of
 * contents lists every node) followed by a table of its rows.
 */
public class DocxDocumentationWriter extends DocumentationWriter {

    private static final String TOC = " TOC \\o \"1-9\" \\h \\z \\u ";
    private static final AtomicBoolean initStarted = new AtomicBoolean();
    /** Held by the warm-up and by each document: a document waits for a running warm-up. */
    private static final Object DOCX4J_LOCK = new Object();

    public DocxDocumentationWriter(AnalysisResult result) {
        super(result);
    }

    /**
     * Loads docx4j (its JAXB context, fonts, table of contents and PDF export) once on a daemon
     * thread, so that the first document does not wait seconds for it.
     */
    public static void initInBackground() {
        if (initStarted.compareAndSet(false, true)) {
            new Daemon3TThread(() -> {
                synchronized (DOCX4J_LOCK) {
                    try {
                        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
                        pkg.getMainDocumentPart().addStyledParagraphOfText("Heading1", "-");
                        new TocGenerator(pkg).generateToc(0, TOC, false);
                        Docx4J.toPDF(pkg, OutputStream.nullOutputStream());
                    } catch (Exception ex) {
                        Logger.debug(ex);
                    }
                }
            }, "DocxDocumentationWriter:init").start();
        }
    }

    /**
     * @param paperFormat a page size label: "US Letter", "Legal", "A3", "A4", "A5" or "B4 (JIS)"
     * @param isPortrait false for landscape
     * @param escapeFieldNames writes control characters in field names as escapes
     */
    public void writeOut(String file, String paperFormat, boolean isPortrait, boolean includeTOC, boolean escapeFieldNames,
            boolean omitArrayElements, boolean asPdf) throws Docx4JException, IOException {
        targetFile = file;
        synchronized (DOCX4J_LOCK) {
            write(file, paper(paperFormat), isPortrait, includeTOC, escapeFieldNames, omitArrayElements, asPdf);
        }
        if (isInterrupted()) {
            Files.deleteIfExists(Paths.get(file));
        }
    }

    private void write(String file, PageSizePaper paper, boolean isPortrait, boolean includeTOC, boolean escapeFieldNames,
            boolean omitArrayElements, boolean asPdf) throws Docx4JException, IOException {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage(paper, !isPortrait);
        MainDocumentPart doc = pkg.getMainDocumentPart();
        int width = pkg.getDocumentModel().getSections().get(0).getPageDimensions().getWritableWidthTwips();
        doc.addStyledParagraphOfText("Title", xml(title()));
        table(doc, header(), width);
        walk(omitArrayElements, e -> {
            String path = escapeFieldNames ? escapeControlChars(e.path()) : e.path();
            doc.addStyledParagraphOfText("Heading" + Math.min(e.depth() + 1, 9), xml(e.kind() + " " + path + " (" + e.types() + ")"));
            table(doc, e.rows(), width);
            String prefix = "Comment: ";
            for (String line : e.comment().isEmpty() ? new String[0] : e.comment().split("\n")) {
                doc.addParagraphOfText(xml(prefix + line));
                prefix = "";
            }
        });
        if (!isInterrupted()) {
            if (includeTOC) {
                // Page numbers need a layout pass, done for the PDF only; Word updates them on opening.
                new TocGenerator(pkg).generateToc(2, TOC, !asPdf);
                if (!asPdf) {
                    doc.getDocumentSettingsPart(true).getContents().setUpdateFields(new BooleanDefaultTrue());
                }
            }
            if (isInterrupted()) {
                return;
            }
            if (asPdf) {
                try (OutputStream out = new FileOutputStream(file)) {
                    Docx4J.toPDF(pkg, out);
                }
            } else {
                pkg.save(new File(file));
            }
        }
    }

    private static PageSizePaper paper(String label) {
        return switch (label) {
            case "Legal" -> PageSizePaper.LEGAL;
            case "A3" -> PageSizePaper.A3;
            case "A4" -> PageSizePaper.A4;
            case "A5" -> PageSizePaper.A5;
            case "B4 (JIS)" -> PageSizePaper.B4JIS;
            default -> PageSizePaper.LETTER;
        };
    }

    /** A two-column table, keys a third of the width; a row's several values are paragraphs of one cell. */
    private static void table(MainDocumentPart doc, List<Row> rows, int width) {
        if (rows.isEmpty()) {
            return;
        }
        Tbl tbl = TblFactory.createTable(rows.size(), 2, width / 2);
        tbl.getTblGrid().getGridCol().get(0).setW(BigInteger.valueOf(width / 3));
        tbl.getTblGrid().getGridCol().get(1).setW(BigInteger.valueOf(width - width / 3));
        for (int i = 0; i < rows.size(); i++) {
            List<Object> cells = ((Tr) tbl.getContent().get(i)).getContent();
            Tc key = (Tc) XmlUtils.unwrap(cells.get(0));
            Tc value = (Tc) XmlUtils.unwrap(cells.get(1));
            key.getTcPr().getTcW().setW(BigInteger.valueOf(width / 3));
            value.getTcPr().getTcW().setW(BigInteger.valueOf(width - width / 3));
            key.getContent().set(0, doc.createParagraphOfText(xml(rows.get(i).key())));
            value.getContent().clear();
            for (String v : rows.get(i).values()) {
                value.getContent().add(doc.createParagraphOfText(xml(v)));
            }
            if (value.getContent().isEmpty()) {
                value.getContent().add(new P());
            }
        }
        doc.addObject(tbl);
    }

    /** Leaves out the characters XML 1.0 does not allow. */
    private static String xml(String s) {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
    }
}
