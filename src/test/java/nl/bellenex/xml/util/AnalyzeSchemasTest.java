/*
 * Tests each job of AnalyzeSchemas through main and getIncludes(String), on small schemas written
 * into a temporary folder. The output-file job runs in AnalyzeSchemasOutputFileTest, in its own JVM.
 */
package nl.bellenex.xml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Each test swaps System.out and System.err for in-memory buffers before it runs and puts the
 * originals back afterwards, so that whatever main prints can be read back as text. Tests write
 * their schemas with the static schema helper, run main or getIncludes, and check the resulting
 * report with XPath queries through the static xpath helper. For runs through main, report() first
 * cuts away any text printed before the report's first '<'. Both static helpers are
 * package-visible, and AnalyzeSchemasOutputFileTest calls them too.
 */
public class AnalyzeSchemasTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PrintStream originalOut = System.out;
    private final PrintStream originalErr = System.err;
    /**
     * Each test gets fresh, empty buffers because the instance is new per test method.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void captureOutput() {
        // Autoflush is on, so text written with println reaches the buffer before the test reads
        // it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput() {
        // @After runs even when a test fails, so later tests and the runner's own output go back
        // to the real console.
        System.setOut(originalOut);
        System.setErr(originalErr);
    }

    /**
     * Writes a schema with the given xs:include/xs:import elements into the given directory.
     */
    static File schema(File dir, String name, String body) throws IOException {
        // The name is resolved against dir, so a subfolder from folder.newFolder can serve as the
        // target.
        File file = new File(dir, name);
        // The body is pasted in unescaped, so callers pass raw xs:include or xs:import elements;
        // an empty body gives a schema that uses nothing.
        String text = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" + body + "</xs:schema>";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Evaluates an XPath expression on a report and returns its string value.
     */
    static String xpath(String report, String expression) throws Exception {
        InputSource source = new InputSource(new StringReader(report));
        // The String form of evaluate returns the string value: a missing attribute yields "", and
        // count(...) of two nodes yields "2", not "2.0".
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source));
    }

    private String report() {
        String text = out.toString(StandardCharsets.UTF_8);
        // This throws if nothing containing '<' was printed, so a run that prints no report fails
        // here.
        return text.substring(text.indexOf('<'));
    }

    @Test
    public void singleFileReportsTransitiveUsesOnStandardOutput() throws Exception {
        File dir = folder.getRoot();
        File interaction = schema(dir, "PRPA_IN201301UV02.xsd", "<xs:include schemaLocation=\"MCCI_MT000100UV01.xsd\"/>");
        schema(dir, "MCCI_MT000100UV01.xsd", "<xs:import namespace=\"urn:hl7-org:v3\" schemaLocation=\"sub/COCT_MT150000UV02.xsd\"/>");
        schema(folder.newFolder("sub"), "COCT_MT150000UV02.xsd", "");

        // The interaction includes the transmission wrapper, which imports the CMET from sub, so
        // reaching the CMET requires following the chain through the wrapper.
        AnalyzeSchemas.main(new String[] { interaction.getPath() });

        String report = report();
        assertEquals("1", xpath(report, "count(/files/file)"));
        assertEquals("interaction", xpath(report, "/files/file[@file='PRPA_IN201301UV02.xsd']/@hl7type"));
        // Two entries: MCCI_MT000100UV01.xsd directly and COCT_MT150000UV02.xsd through it, both
        // found on disk.
        assertEquals("2", xpath(report, "count(/files/file/uses[@exists='true'])"));
        assertEquals("urn:hl7-org:v3", xpath(report, "/files/file/uses[@file='COCT_MT150000UV02.xsd']/@namespace"));
        // An xs:include carries no namespace attribute, so the query yields an empty string.
        assertEquals("", xpath(report, "/files/file/uses[@file='MCCI_MT000100UV01.xsd']/@namespace"));
        // The full path must resolve against the importing schema's folder, which here is the sub
        // folder.
        assertEquals(new File(dir, "sub/COCT_MT150000UV02.xsd").getCanonicalPath(),
                xpath(report, "/files/file/uses[@file='COCT_MT150000UV02.xsd']/@full"));
    }

    @Test
    public void directoryReportsEachSchemaWithUsedIn() throws Exception {
        File dir = folder.getRoot();
        schema(dir, "PRPA_IN201301UV02.xsd", "<xs:include schemaLocation=\"PRPA_MT201301UV02.xsd\"/>");
        schema(dir, "PRPA_MT201301UV02.xsd", "");
        // The .txt file must be skipped, which is why only two file entries are expected.
        schema(dir, "PRPA_MT201301UV02.txt", "");

        AnalyzeSchemas.main(new String[] { dir.getPath() });

        String report = report();
        assertEquals("2", xpath(report, "count(/files/file)"));
        assertEquals("PRPA_IN201301UV02.xsd", xpath(report, "/files/file[@file='PRPA_MT201301UV02.xsd']/used-in/@file"));
        // Only the payload is used by another schema, so exactly one used-in element exists.
        assertEquals("1", xpath(report, "count(/files/file/used-in)"));
    }

    @Test
    public void noArgumentsPrintsUsage() {
        AnalyzeSchemas.main(new String[0]);

        // startsWith is used because the usage line may be followed by further text.
        assertTrue(out.toString().startsWith("Usage: nl.bellenex.xml.util.AnalyzeSchemas inputFileName|inputDirectory [outputFile]"));
    }

    @Test
    public void schemaThatIsNotWellFormedReportsParsingError() throws Exception {
        File broken = folder.newFile("PRPA_MT201301UV02.xsd");
        Files.write(broken.toPath(), "<xs:schema>\n<xs:include>".getBytes(StandardCharsets.UTF_8));

        AnalyzeSchemas.main(new String[] { broken.getPath() });

        // The captured error text is passed as the failure message to show what was printed
        // instead.
        assertTrue(err.toString(), err.toString().contains("** Parsing error, line 2, uri file:"));
        assertTrue(err.toString().contains("PRPA_MT201301UV02.xsd"));
    }

    @Test
    public void getIncludesReturnsReport() throws Exception {
        File cmet = schema(folder.getRoot(), "COCT_MT150000UV02.xsd", "");

        String report = AnalyzeSchemas.getIncludes(cmet.getPath());

        assertEquals("cmet", xpath(report, "/files/file[@file='COCT_MT150000UV02.xsd']/@hl7type"));
        assertEquals(cmet.getCanonicalPath(), xpath(report, "/files/file/@full"));
    }

    @Test
    public void hl7TypeFollowsFileNamePrefix() throws Exception {
        File dir = folder.getRoot();
        // Each pair is a file name and its expected hl7type; a.xsd, which has no known prefix,
        // expects payload, as PRPA_MT does.
        String[][] expected = { { "COCT_MT150000UV02.xsd", "cmet" }, { "POCP_MT010100UV01.xsd", "cmet" },
                { "MCCI_MT000100UV01.xsd", "transmissionwrapper" }, { "MCAI_MT700201UV01.xsd", "controlactwrapper" },
                { "MFMI_MT700701UV01.xsd", "controlactwrapper" }, { "QUQI_MT021001UV01.xsd", "controlactwrapper" },
                { "PRPA_IN201301UV02.xsd", "interaction" }, { "PRPA_MT201301UV02.xsd", "payload" },
                { "a.xsd", "payload" } };
        for (String[] pair : expected) {
            schema(dir, pair[0], "");
        }

        String report = AnalyzeSchemas.getIncludes(dir.getPath());

        for (String[] pair : expected) {
            // The file name serves as the assertion message, so a failure names the schema that
            // was misclassified.
            assertEquals(pair[0], pair[1], xpath(report, "/files/file[@file='" + pair[0] + "']/@hl7type"));
        }
    }

    @Test
    public void missingIncludeIsReportedAsNotExisting() throws Exception {
        // The xs:import has no schemaLocation, so only the include of missing.xsd is expected to
        // appear as a use.
        File payload = schema(folder.getRoot(), "PRPA_MT201301UV02.xsd", "<xs:include schemaLocation=\"missing.xsd\"/>"
                + "<xs:import namespace=\"urn:hl7-org:v3\"/>");

        String report = AnalyzeSchemas.getIncludes(payload.getPath());

        assertEquals("false", xpath(report, "/files/file/uses[@file='missing.xsd']/@exists"));
        assertEquals("1", xpath(report, "count(/files/file/uses)"));
    }

    @Test
    public void includeCycleStopsAndListsEachSchemaOnce() throws Exception {
        File dir = folder.getRoot();
        // The two schemas include each other; the test passes only if analysis stops, and the
        // starting schema appears once among its own uses.
        File first = schema(dir, "PRPA_MT000001UV01.xsd", "<xs:include schemaLocation=\"PRPA_MT000002UV01.xsd\"/>");
        schema(dir, "PRPA_MT000002UV01.xsd", "<xs:include schemaLocation=\"PRPA_MT000001UV01.xsd\"/>");

        String report = AnalyzeSchemas.getIncludes(first.getPath());

        assertEquals("2", xpath(report, "count(/files/file/uses)"));
        assertEquals("1", xpath(report, "count(/files/file/uses[@file='PRPA_MT000002UV01.xsd'])"));
        assertEquals("1", xpath(report, "count(/files/file/uses[@file='PRPA_MT000001UV01.xsd'])"));
    }

    @Test
    public void pathThatIsNeitherFileNorDirectoryGivesEmptyReport() throws Exception {
        String report = AnalyzeSchemas.getIncludes(new File(folder.getRoot(), "absent").getPath());

        assertEquals("1", xpath(report, "count(/files)"));
        // A lone /files root with no children is what an absent path is expected to produce.
        assertEquals("0", xpath(report, "count(/files/*)"));
    }
}
