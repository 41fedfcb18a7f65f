/*
 * Turns a plugin capabilities XML document, fed through a SAX parser, into one PluginCapabilities
 * object. startElement pushes each element name on a stack and starts a fresh text buffer,
 * characters copies text into the field named by the innermost element, and endElement pops the
 * stack and stores the capped icon text. Until the first plugin_capabilities element closes, text
 * is taken from any depth; after that, only from direct children of plugin_capabilities. Read the
 * result with getPluginCapabilities once parsing has finished.
 */
package com.telvitor.connect.tools;

import com.telvitor.utils.Logger;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppCapabilitiesParser extends DefaultHandler {
    public final static String TAG = AppCapabilitiesParser.class.getSimpleName();

    /**
     * Names of the open elements, innermost on top, so its size tracks the nesting depth.
     */
    private Stack<String> elementStack;
    private PluginCapabilities pluginCapabilities;
    private StringBuilder mIconString = null;
    private StringBuilder mText = new StringBuilder();
    /**
     * Set when a plugin_capabilities element closes; from then on fields are read only from that
     * element's direct children.
     */
    private boolean isLoadedCapabilities = false;

    /**
     * Version used when the version element's text trims to empty.
     */
    private String mVersionName = "";

    public AppCapabilitiesParser(String versionName) {
        pluginCapabilities = new PluginCapabilities();
        elementStack = new Stack<String>();
        mVersionName = versionName;
    }

    @Override
    public void endDocument() throws SAXException {
        if (Logger.DEBUG) Logger.d(TAG, "endDocument");
    }

    @Override
    public void startDocument() throws SAXException {
        if (Logger.DEBUG) Logger.d(TAG, "startDocument");
    }

    private String currentElement() {
        return elementStack.peek();
    }

    private String currentElementParent() {
        // Null for the root element, so the parent test in characters fails there.
        return elementStack.size() < 2 ? null : elementStack.get(elementStack.size() - 2);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        elementStack.push(qName);
        // A new buffer for each element keeps one element's text out of the next.
        mText = new StringBuilder();
        if (qName.equals(PluginCapabilities.PLUGIN_ICON))
            mIconString = new StringBuilder();
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {

        // SAX may split one element's text over several calls. The icon buffer collects trimmed
        // chunks; the other fields take the element's whole text so far, trimmed.
        String string = new String(ch, start, length).trim();
        mText.append(ch, start, length);
        // Before any plugin_capabilities has closed, a name, owner, version, pkg or icon element
        // anywhere in the tree sets its field.
        if (PluginCapabilities.PLUGIN_CAPABILITIES.equals(currentElementParent()) || !isLoadedCapabilities) {
            if (PluginCapabilities.PLUGIN_NAME.equals(currentElement())) {
                pluginCapabilities.setPluginName(mText.toString().trim());
            } else if (PluginCapabilities.PLUGIN_OWNER.equals(currentElement())) {
                pluginCapabilities.setPluginOwner(mText.toString().trim());
            } else if (PluginCapabilities.PLUGIN_VERSION.equals(currentElement())) {
                String version = mText.toString().trim();
                if (version.length() > 0) {
                    pluginCapabilities.setPluginVersion(version);
                } else {
                    pluginCapabilities.setPluginVersion(mVersionName);
                }
            } else if (PluginCapabilities.PLUGIN_PKG.equals(currentElement())) {
                pluginCapabilities.setPluginPkg(mText.toString().trim());
            } else if (PluginCapabilities.PLUGIN_ICON.equals(currentElement())) {
                // The limit is checked before appending, so one chunk can push the buffer past it,
                // and endElement cuts it back. With a limit of 66560 and 66000 chars held, a
                // 1000-char chunk makes 67000, which is trimmed to 66560.
                if (mIconString.length() < PluginCapabilities.PLUGIN_ICON_SIZE)
                    mIconString.append(string);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        elementStack.pop();
        if (qName.equals(PluginCapabilities.PLUGIN_CAPABILITIES)) {
            // Later elements must now sit directly under plugin_capabilities to be read.
            isLoadedCapabilities = true;
        } else if (qName.equals(PluginCapabilities.PLUGIN_ICON)) {
            if (mIconString.length() > PluginCapabilities.PLUGIN_ICON_SIZE)
                pluginCapabilities.setPluginIcon(mIconString.substring(0, PluginCapabilities.PLUGIN_ICON_SIZE));
            else
                pluginCapabilities.setPluginIcon(mIconString.toString());
        }
    }

    public PluginCapabilities getPluginCapabilities() {
        return pluginCapabilities;
    }
}
