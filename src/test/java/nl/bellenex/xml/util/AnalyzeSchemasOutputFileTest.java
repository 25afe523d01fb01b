/*
 * Tests the output-file job of AnalyzeSchemas.main. main keeps the output file in a static field,
 * so surefire runs this class in a JVM of its own (reuseForks is false in pom.xml).
 */
package nl.bellenex.xml.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyzeSchemasOutputFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void outputFileReceivesReport() throws Exception {
        File payload = AnalyzeSchemasTest.schema(folder.getRoot(), "PRPA_MT201301UV02.xsd", "<xs:include schemaLocation=\"COCT_MT150000UV02.xsd\"/>");
        AnalyzeSchemasTest.schema(folder.getRoot(), "COCT_MT150000UV02.xsd", "");
        File output = new File(folder.getRoot(), "xmlschemainfo.xml");
        PrintStream originalOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            AnalyzeSchemas.main(new String[] { payload.getPath(), output.getPath() });
        } finally {
            System.setOut(originalOut);
        }

        assertEquals("Writing result to file: " + output.getCanonicalPath(), out.toString().trim());
        String report = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertEquals("COCT_MT150000UV02.xsd", AnalyzeSchemasTest.xpath(report, "/files/file/uses/@file"));
    }
}
