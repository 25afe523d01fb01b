/*
 * Builds an XML dependency report for one XML Schema file or for every .xsd file in a directory.
 * main reads the arguments, sets the shared output file and calls getIncludes(String), which
 * creates a files root holding one file element per input schema. It then calls the recursive
 * overload to add a uses element for each include or import reached, directly or transitively.
 * Once all file elements exist, getReferences adds used-in back-links between them. The report is
 * serialized as indented UTF-8 to the output file when one was given, otherwise to a string that
 * main prints.
 */
package nl.bellenex.xml.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class AnalyzeSchemas {
    /**
     * Shared between main and getIncludes(String): when null, the report is returned as a string
     * instead of being written to disk.
     */
    private static File outputFile = null;

    /**
     * One factory configured once in the static block and reused by every parse and by the
     * creation of the report document.
     */
    private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

    static {
        // Do not resolve external entities or DTDs while parsing XML Schemas
        try {
            // All three settings share one try, so if one throws, the calls after it in the try
            // are skipped; the two settings below the catch still run.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException pce) {
            // feature not supported by this parser
        }
        docBuilderFactory.setXIncludeAware(false);
        docBuilderFactory.setExpandEntityReferences(false);
    }

    /**
     * Parses the given XML schema (or schemas) and generates a report in XML format.
     * 
     * The generated XML file contains all XML Schema files with all 'included' XML Schemas.
     * 
     * @param args String array with input parameters: args[0] &ndash; inputFileName (or directory) to parse, args[1] &ndash; output file (optional)
     */
    public static void main(String[] args) {
        try {
            // The output file is optional, so a missing or null second argument leaves outputFile
            // null and the report goes to standard output.
            if (args.length >= 2 && args[1] != null) {
                outputFile = new File(args[1]);
                System.out.println("Writing result to file: " + outputFile.getCanonicalPath());
            }
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which the first
            // catch turns into the usage text.
            String includes = getIncludes(args[0]);
            if (includes != null) {
                System.out.println(includes);
            }
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            System.out.println("Usage: " + AnalyzeSchemas.class.getName() + " inputFileName|inputDirectory [outputFile]");
            System.out.println("Where: ");
            System.out.println("       inputFileName  = relative or absolute path of an XML Schema file");
            System.out.println("       inputDirectory = relative or absolute path of a directory containing XML Schemas");
            System.out.println();
            System.out.println("       outputFileName = relative or absolute path of an output file, e.g. xmlschemainfo.xml");
        } catch (SAXParseException err) {
            System.err.println("** Parsing error, line " + err.getLineNumber() + ", uri " + err.getSystemId());
            System.err.println(" " + err.getMessage());
        } catch (Exception e) {
            System.err.println(" " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Throwable t) {
            System.err.println(" " + t.getLocalizedMessage());
            t.printStackTrace();
        }
    }

    /**
     * Generates a report (in XML format) for a given XML Schema file or directory of XML Schema files.
     * 
     * @param fileName String with path and filename (or directory) of XML Schema file(s)
     * @return String
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws TransformerException
     */
    public static String getIncludes(String fileName) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        // A path that is neither a file nor a directory still yields a report, holding only an
        // empty files element.
        File inputFile = new File(fileName);

        // Setup DocumentBuilder
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // Create (empty) document
        Document doc = docBuilder.newDocument();

        Element filesElement = doc.createElement("files");
        doc.appendChild(filesElement);

        if (inputFile.isFile()) {
            // The vector of seen names starts empty for each top-level schema, so duplicates are
            // suppressed within one file's dependency tree only.
            Vector<String> vectorOfIncludes = new Vector<String>();

            Element fileElement = doc.createElement("file");
            fileElement.setAttribute("file", inputFile.getName());
            fileElement.setAttribute("full", inputFile.getCanonicalPath());
            fileElement.setAttribute("hl7type", getHL7Type(inputFile.getName()));
            filesElement.appendChild(fileElement);

            // Nested uses are all appended to this single file element, so the report lists
            // transitive dependencies flat under the top-level schema.
            getIncludes(fileName, vectorOfIncludes, doc, fileElement);
        } else if (inputFile.isDirectory()) {
            // returns a list of XML Schemas, as a File array, from the given (input) directory
            File[] fileList = inputFile.listFiles(new XMLSchemaFilter());

            // Process XML Schemas (adds the included/imported XML Schemas to the report)
            for (int i = 0; i < fileList.length; i++) {
                // Reset the includes vector for every XML Schema
                Vector<String> vectorOfIncludes = new Vector<String>();

                Element fileElement = doc.createElement("file");
                fileElement.setAttribute("file", fileList[i].getName());
                fileElement.setAttribute("full", fileList[i].getCanonicalPath());
                fileElement.setAttribute("hl7type", getHL7Type(fileList[i].getName()));
                filesElement.appendChild(fileElement);

                getIncludes(fileList[i].getAbsolutePath(), vectorOfIncludes, doc, fileElement);
            }
        }

        // Must run after every file element and its uses children exist, since it cross-checks
        // them all.
        getReferences(doc);

        // Write the (result) document to a StreamResult
        DOMSource domSource = new DOMSource(doc);
        StreamResult streamResult = null;

        StringWriter stringWriter = null;
        // A StreamResult on a File writes straight to disk; otherwise a StringWriter collects the
        // text for the return value.
        if (outputFile != null) {
            streamResult = new StreamResult(outputFile);
        } else {
            stringWriter = new StringWriter();
            streamResult = new StreamResult(stringWriter);
        }

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        serializer.transform(domSource, streamResult);

        if (stringWriter != null) {
            return stringWriter.toString();
        } else {
            return null;
        }
    }

    /**
     * Adds the included/imported XML Schemas of a given (single) XML Schema file to the report.
     * 
     * @param fileName String with path and filename of an XML Schema file
     * @param vectorOfIncludes Vector with filenames of included/imported XML Schemas
     * @param doc Document object for the report
     * @param fileElement Element object for the report
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static void getIncludes(String fileName, Vector<String> vectorOfIncludes, Document doc, Element fileElement) throws ParserConfigurationException,
            SAXException, IOException {
        File file = new File(fileName);

        try {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document document = docBuilder.parse(file);

            Vector<Node> nodes = new Vector<Node>();

            // Both calls add to the same nodes vector and return it, so listOfIncludes ends up
            // holding all xs:include nodes followed by all xs:import nodes. Matching is by literal
            // qualified tag name, so a schema using another prefix contributes no entries.
            Vector<Node> listOfIncludes = nodeListToVector(nodes, document.getElementsByTagName("xs:include"));
            listOfIncludes = nodeListToVector(nodes, document.getElementsByTagName("xs:import"));

            for (Iterator<Node> iter = listOfIncludes.iterator(); iter.hasNext();) {
                Node includeNode = iter.next();
                if (includeNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element includeNodeElement = (Element) includeNode;
                    String schemaLocation = includeNodeElement.getAttribute("schemaLocation");

                    // schemaLocation is resolved against the directory of the schema being parsed,
                    // not against the working directory.
                    File includeFile = new File(file.getParentFile(), schemaLocation);
                    // Deduplication is by bare file name, so this also stops cycles: if A includes
                    // B and B includes A, B is added and recursed, then A is added and recursed,
                    // and B is then found and skipped. An import without schemaLocation names no
                    // file and is skipped.
                    if (!schemaLocation.isEmpty() && !vectorOfIncludes.contains(includeFile.getName())) {
                        vectorOfIncludes.add(includeFile.getName());

                        Element el = doc.createElement("uses");
                        el.setAttribute("file", includeFile.getName());
                        el.setAttribute("full", includeFile.getCanonicalPath());
                        if (includeNodeElement.hasAttribute("namespace")) {
                            el.setAttribute("namespace", includeNodeElement.getAttribute("namespace"));
                        }

                        // The recursion runs before this uses element is appended, so the deeper
                        // dependencies appear in the report ahead of the schema that pulled them
                        // in.
                        if (includeFile.canRead() && includeFile.isFile()) {
                            el.setAttribute("exists", "true");
                            getIncludes(includeFile.getAbsolutePath(), vectorOfIncludes, doc, fileElement);
                        } else {
                            el.setAttribute("exists", "false");
                        }
                        fileElement.appendChild(el);
                    }
                }
            }

        } catch (FileNotFoundException fnfe) {
            // Prints the most recently recorded name as the including schema, then records the
            // missing file's name.
            System.err.println(vectorOfIncludes.lastElement() + " includes/imports an XML Schema that does not exist: " + fileName);
            vectorOfIncludes.add(file.getName());
        }
    }

    /**
     * Maps a file-name prefix to a category; other names are classified by the two characters at
     * index 5 and 6, e.g. "PRPA_IN201301UV02.xsd" gives "IN", which yields interaction, while
     * "PRPA_MT201301UV02.xsd", or a name too short to have them, yields payload.
     */
    private static String getHL7Type(String name) {
        String hl7type = "";
        if (name.startsWith("COCT_MT")) { // CMET
            hl7type = "cmet";
        } else if (name.startsWith("POCP_MT")) { // CMET
            hl7type = "cmet";
        } else if (name.startsWith("MCCI_MT")) { // transmissionwrapper
            hl7type = "transmissionwrapper";
        } else if (name.startsWith("MCAI_MT")) { // controlactwrapper
            hl7type = "controlactwrapper";
        } else if (name.startsWith("MFMI_MT")) { // controlactwrapper
            hl7type = "controlactwrapper";
        } else if (name.startsWith("QUQI_MT")) { // controlactwrapper
            hl7type = "controlactwrapper";
        } else {
            if (name.startsWith("IN", 5)) { // interaction
                hl7type = "interaction";
            } else { // payload
                hl7type = "payload";
            }
        }
        
        return hl7type;
    }

    /**
     * @param doc Document object to append the "used-in" nodes to
     */
    private static void getReferences(Document doc) {
        // Only top-level file elements are compared, so a schema reached only through includes
        // gets no used-in entries of its own.
        NodeList fileList = doc.getElementsByTagName("file");
        for (int i = 0; i < fileList.getLength(); i++) {
            Element currentFileNode = (Element) fileList.item(i);

            String currentFileName = currentFileNode.getAttribute("file");

            // Quadratic pairwise scan: for file i, each other file j whose uses children name i's
            // file adds one used-in element to i; the break keeps it to one element per j.
            for (int j = 0; j < fileList.getLength(); j++) {
                // Skipping i == j keeps a schema that includes itself, directly or through a
                // cycle, from being listed as used in itself.
                if (i != j) {
                    Element checkFileNode = (Element) fileList.item(j);
                    String checkFileName = checkFileNode.getAttribute("file");
                    String checkFilePath = checkFileNode.getAttribute("full");

                    NodeList usesList = checkFileNode.getElementsByTagName("uses");
                    boolean containsCurrentFile = false;
                    for (int k = 0; k < usesList.getLength(); k++) {
                        Element uses = (Element) usesList.item(k);
                        // Matching compares bare file names, not full paths, the same rule the
                        // include deduplication uses.
                        if (uses.getAttribute("file").equals(currentFileName)) {
                            containsCurrentFile = true;
                            break;
                        }
                    }

                    if (containsCurrentFile) {
                        Element usedIn = doc.createElement("used-in");
                        usedIn.setAttribute("file", checkFileName);
                        usedIn.setAttribute("full", checkFilePath);
                        
                        currentFileNode.appendChild(usedIn);
                    }
                }
            }

        }
    }

    /**
     * Appends the nodes of a NodeList to a Vector.
     * 
     * @param nodes Vector to append the nodes to
     * @param nodeList NodeList
     * @return the given Vector with the appended nodes
     */
    private static Vector<Node> nodeListToVector(Vector<Node> nodes, NodeList nodeList) {
        // Mutates the given vector in place and returns that same vector, so consecutive calls
        // accumulate nodes.
        for (int index = 0; index < nodeList.getLength(); index++) {
            nodes.add(nodeList.item(index));
        }
        return nodes;
    }

}
