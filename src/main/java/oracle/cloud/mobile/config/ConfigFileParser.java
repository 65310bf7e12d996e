package oracle.cloud.mobile.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the properties of one mobile backend from the configuration files. The app's file holds
 * {@code <mobileBackend name="...">} entries, each of flat elements whose text is kept under the
 * element's tag name; the library's internal file holds flat elements of default values. The
 * properties given at construction win over both files, and the app's file over the internal one.
 */
public class ConfigFileParser {

    private static final String MOBILE_BACKEND = "mobileBackend";
    private static final String NAME = "name";

    /**
     * The merged values of all sources.
     */
    private HashMap<String, String> properties = new HashMap<String, String>();
    /**
     * Remembers which keys came from the constructor, so no file ever overwrites them.
     */
    private Map<String, String> givenProperties = new HashMap<String, String>();

    public ConfigFileParser() {
    }

    /**
     * @param properties values that override those of the configuration files, or null
     */
    public ConfigFileParser(Map<String, String> properties) {
        if (properties != null) {
            givenProperties.putAll(properties);
            // Seeded with the given values, so they are present before any file is read.
            this.properties.putAll(properties);
        }
    }

    /**
     * Keeps the properties of the entry with the given name.
     *
     * @throws IllegalArgumentException if the file has no entry of that name
     */
    public void parseXML(InputStream file, String name) throws IOException, SAXException, ParserConfigurationException {
        // Matches mobileBackend elements at any depth. The first entry with the name wins, and
        // later duplicates are never read.
        NodeList backends = parse(file).getElementsByTagName(MOBILE_BACKEND);
        for (int i = 0; i < backends.getLength(); i++) {
            Element backend = (Element) backends.item(i);
            if (backend.getAttribute(NAME).equals(name)) {
                readValues(backend, true);
                return;
            }
        }
        throw new IllegalArgumentException("No mobile backend named " + name + " in the configuration file");
    }

    /**
     * Adds the values of the library's internal configuration for the keys still unset.
     */
    public void parseInternalConfig(InputStream file) throws IOException, SAXException, ParserConfigurationException {
        readValues(parse(file), false);
    }

    public String getString(String key) {
        return properties.get(key);
    }

    /**
     * @return the value of the key as an integer, or null if the key is unset
     */
    public Integer getInteger(String key) {
        String value = properties.get(key);
        // Throws NumberFormatException when the value is not a decimal integer.
        return value == null ? null : Integer.valueOf(value);
    }

    public HashMap<String, String> getProperties() {
        // The live map, not a copy: changes to it show up in getString.
        return properties;
    }

    private static Element parse(InputStream file) throws IOException, SAXException, ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * With replace, the app's file overwrites values from files but never given ones. Without it,
     * the internal file only fills unset keys. Either call order thus keeps the app's file over
     * the internal one. Example: given baseUrl=A, app file baseUrl=B and connectionTimeout=10,
     * internal connectionTimeout=30 and mbeVersion=1.0 give A, 10 and 1.0.
     */
    private void readValues(Element parent, boolean replace) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Skips the whitespace text and comments between elements.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String key = child.getNodeName();
            boolean unset = !properties.containsKey(key);
            if (unset || (replace && !givenProperties.containsKey(key))) {
                properties.put(key, child.getTextContent().trim());
            }
        }
    }
}
