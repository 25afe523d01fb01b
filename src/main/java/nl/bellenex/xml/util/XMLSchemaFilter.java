/*
 * Accepts only file names ending in ".xsd" when listing schema directories.
 */
package nl.bellenex.xml.util;

import java.io.File;
import java.io.FilenameFilter;

class XMLSchemaFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".xsd");
    }
}
