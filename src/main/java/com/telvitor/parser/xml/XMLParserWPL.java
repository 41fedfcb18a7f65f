/*
 * A SAX handler that reads a WPL playlist from a byte array into a WPLModel. parse sets up a
 * namespace-aware parser, tries to switch off external entities, and streams the bytes through it.
 * startDocument creates a fresh model. Each "media" element whose src attribute gives a path
 * becomes a Media entry, with tid and cid passed to their setters when present. Errors are logged,
 * not thrown, so getModel returns whatever was collected before the failure.
 */
package com.telvitor.parser.xml;

import android.util.Log;

import com.telvitor.parser.playlist.wpl.Media;
import com.telvitor.parser.playlist.wpl.WPLModel;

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

public final class XMLParserWPL extends DefaultHandler {

    private static final String TAG = XMLParserWPL.class.getName();

    /**
     * Replaced on every startDocument, so reusing the handler discards earlier results.
     */
    private WPLModel model = null;

    public XMLParserWPL() {
        super();
    }

    public WPLModel getModel() {
        return model;
    }

    @Override
    public void startDocument() {
        model = new WPLModel();
    }

    @Override
    public void endElement(String uri, String localName, String name) {
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // Unlike the ASX handler this match is case-sensitive, so a "Media" element is ignored.
        if (localName.equals("media")) {
            final Media s = new Media();
            // getValue(String) looks attributes up by qualified name, so a prefixed attribute such
            // as "x:src" would not match.
            final String src = attributes.getValue("src");
            final String tid = attributes.getValue("tid");
            final String cid = attributes.getValue("cid");

            if (src != null && src.length() > 0) {
                s.setPath(src);
            }
            if (tid != null && tid.length() > 0) {
                s.setTid(tid);
            }
            if (cid != null && cid.length() > 0) {
                s.setCid(cid);
            }
            // A whitespace-only src still counts. For example, src="  " passes the length check,
            // setPath trims it to "", and that non-null empty path is added.
            if (s.getPath() != null) {
                model.addMedia(s);
            }
        }
    }

    public void parse(byte[] data) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace processing the parser passes an empty localName to startElement.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            try {
                XMLReader xmlReader = parser.getXMLReader();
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
