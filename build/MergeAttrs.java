/*
 * Each argument is a -S resource folder, handled in argument order. main visits every subfolder
 * whose name starts with "values" and passes each .xml file to rewrite. rewrite gathers the
 * top-level attrs and the attrs directly inside declare-styleable elements. It then strips or
 * removes each one that defines a name the static set already holds. The set persists across all
 * files of one run, so the first definition seen is kept and later ones are cut back.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lets aapt merge the support and androidx resources: an attr that an earlier -S folder already defined
 * (with a format or enum/flag values) becomes a bare reference in a later declare-styleable and is
 * dropped at top level; android:* attrs lose their format and values. Rewrites the files in place.
 */
public class MergeAttrs {
    /**
     * Names of attrs already defined. Because it is static, it carries across every folder and
     * file of one run, so the order of the arguments and of the listings decides which definition
     * survives.
     */
    static final Set<String> defined = new HashSet<>();

    public static void main(String[] dirs) throws Exception {
        for (String dir : dirs) {
            File[] folders = new File(dir).listFiles(f -> f.getName().startsWith("values"));
            // listFiles returns null when the path is not a readable directory; such an argument
            // is passed over instead of failing the run.
            if (folders == null) continue;
            for (File folder : folders) {
                File[] files = folder.listFiles(f -> f.getName().endsWith(".xml"));
                if (files == null) continue;
                for (File file : files) rewrite(file);
            }
        }
    }

    static void rewrite(File file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        boolean changed = false;
        List<Element> attrs = new ArrayList<>();
        // Only direct children of the root and of declare-styleable are examined. They are
        // collected first and changed afterwards, so removing a node never cuts the sibling walk
        // short.
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            if (e.getTagName().equals("attr")) attrs.add(e);
            if (e.getTagName().equals("declare-styleable")) {
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && ((Element) c).getTagName().equals("attr")) attrs.add((Element) c);
                }
            }
        }
        for (Element attr : attrs) {
            String name = attr.getAttribute("name");
            boolean topLevel = attr.getParentNode() == doc.getDocumentElement();
            boolean hasValues = false;
            // Any child element, such as an enum or flag value, counts as a definition; text and
            // comment nodes don't.
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) hasValues = true;
            }
            boolean defines = attr.hasAttribute("format") || hasValues;
            // A bare reference with no format and no values is left untouched and is never added
            // to the set.
            if (!defines) continue;
            // Example: if x was defined earlier, a declare-styleable attr name="x" format="color"
            // keeps only its name, and the same attr at top level is removed. An android:* attr is
            // stripped even at top level and is never recorded.
            if (name.startsWith("android:") || defined.contains(name)) {
                if (topLevel && !name.startsWith("android:")) {
                    attr.getParentNode().removeChild(attr);
                } else {
                    attr.removeAttribute("format");
                    while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
                }
                changed = true;
            } else {
                defined.add(name);
            }
        }
        // Files in which nothing was stripped or removed are not written back, so their text stays
        // byte for byte as it was.
        if (changed) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        }
    }
}
