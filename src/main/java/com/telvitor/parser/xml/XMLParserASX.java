/*
 * A SAX handler that reads an ASX playlist from a byte array into an ASXModel. parse sets up a
 * namespace-aware parser, tries to switch off external entities, and streams the bytes through it.
 * startDocument creates a fresh model. Each "ref" element, in any letter case, with a non-empty
 * href attribute, also matched ignoring case, becomes an Entryref. Errors are logged, not thrown,
 * so getModel returns whatever was collected before the failure.
 */
package com.telvitor.parser.xml;

import android.util.Log;

import com.telvitor.parser.playlist.asx.ASXModel;
import com.telvitor.parser.playlist.asx.Entryref;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLParserASX extends DefaultHandler {

    private static final String TAG = XMLParserASX.class.getName();

    /**
     * Replaced on every startDocument, so reusing the handler discards earlier results. It stays
     * null if parsing never reached the document start.
     */
    private ASXModel model = null;

    public XMLParserASX() {
        super();
    }

    public ASXModel getModel() {
        return model;
    }

    @Override
    public void startDocument() {
        model = new ASXModel();
    }

    @Override
    public void endElement(String uri, String localName, String name) {
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // The match ignores case, so "REF" and "Ref" are accepted too.
        if (localName.equalsIgnoreCase("ref")) {
            final Entryref s = new Entryref();
            final String href = getValueIgnoreCase(attributes, "href");

            if (href != null && href.length() > 0) {
                s.setHref(href);
            }

            if (s.getHref() != null) {
                model.addEntryref(s);
            }
        }
    }

    /**
     * Scans the attributes in order and returns the value of the first one whose local name equals
     * name ignoring case, or null if none does. For example, HREF="a.asf" is found for "href".
     */
    private static String getValueIgnoreCase(Attributes attributes, String name) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (name.equalsIgnoreCase(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    public void parse(byte[] data) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace processing the parser passes an empty localName to startElement.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            try {
                XMLReader xmlReader = parser.getXMLReader();
                // Stops the parser from fetching outside content referenced through general or
                // parameter entities. If the reader rejects either feature, parsing goes ahead
                // with its defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // the parser does not support switching off external entities
            }
            // Because a character stream is supplied, the bytes are decoded with the platform
            // default charset, and the encoding declared in the XML prolog is ignored.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
            InputSource source = new InputSource();
            source.setCharacterStream(isr);
            parser.parse(source, this);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "parse", e);
        } catch (SAXException e) {
            Log.e(TAG, "parse", e);
        } catch (IOException e) {
            Log.e(TAG, "parse", e);
        }
    }
}
