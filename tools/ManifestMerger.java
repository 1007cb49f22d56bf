/*
 * Merges the AndroidManifest.xml of every unpacked library folder into the app manifest and writes
 * the result. The app's uses-permission entries and <application> children are extended from the
 * libraries, visited in sorted folder order. An element with the same tag and android:name as one
 * already present is merged into it rather than added, so the first one seen keeps its attributes.
 * A cleanup pass then runs over the whole merged tree, so it also covers library elements. The
 * helpers children, find and first look only at direct child elements.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Minimal stand-in for the Android Gradle plugin's manifest merger, enough for Robolectric:
 * java ManifestMerger.java APP_MANIFEST AAR_UNPACK_DIR OUT_MANIFEST
 * - copies every library's uses-permission and <application> children (provider, service,
 *   receiver, activity, meta-data) into the app manifest; same tag + android:name -> one element
 *   whose children (meta-data, intent-filter) are the union, app attributes win;
 * - ${applicationId} -> app package; ".Foo" in a library -> libpackage.Foo;
 * - tools:node="remove" in the app manifest drops that element; all tools:* attributes are removed;
 * - <application android:process> defaults to the package (see below).
 */
public class ManifestMerger {
    static final String A = "http://schemas.android.com/apk/res/android";
    static final String T = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(new File(args[0]));
        Element appRoot = app.getDocumentElement();
        String appPkg = appRoot.getAttribute("package");
        Element appApp = first(appRoot, "application");
        File[] libs = new File(args[1]).listFiles(File::isDirectory);
        // The sort makes the merge order repeatable, and so decides which library's attributes
        // win. The second argument must be a directory, or listFiles gives null and the sort
        // throws.
        Arrays.sort(libs);
        int merged = 0;
        for (File lib : libs) {
            File mf = new File(lib, "AndroidManifest.xml");
            if (!mf.isFile()) continue;
            Element libRoot = f.newDocumentBuilder().parse(mf).getDocumentElement();
            String libPkg = libRoot.getAttribute("package");
            for (Element perm : children(libRoot, "uses-permission")) {
                // The check also sees permissions copied from earlier libraries, so a permission
                // is added once. A permission without android:name never matches in find and is
                // always copied.
                if (find(appRoot, "uses-permission", name(perm)) == null) {
                    appRoot.insertBefore(app.importNode(perm, true), appApp);
                }
            }
            Element libApp = first(libRoot, "application");
            if (libApp == null) continue;
            for (Element c : children(libApp, null)) {
                Element imported = (Element) app.importNode(c, true);
                // Names are qualified before the lookup, so a library's ".Foo" in package com.lib
                // matches an app entry "com.lib.Foo".
                qualify(imported, libPkg);
                Element existing = find(appApp, c.getLocalName(), name(imported));
                if (existing == null) {
                    appApp.appendChild(imported);
                } else {
                    mergeInto(existing, imported);
                }
                // This count includes both appended elements and ones merged into existing
                // elements.
                merged++;
            }
        }
        // Runs after merging, so an app element marked tools:node="remove" is dropped together
        // with whatever libraries merged into it.
        cleanup(appRoot, appPkg);
        // A device's PackageManagerService sets ApplicationInfo.processName = package when the
        // manifest has no android:process; Robolectric (SDK >= 28) leaves it null, and then
        // WorkManager's GreedyScheduler thinks it runs in a secondary process and never runs work.
        if (!appApp.hasAttributeNS(A, "process")) appApp.setAttributeNS(A, "android:process", appPkg);
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.INDENT, "yes");
        File out = new File(args[2]);
        // Going through the absolute path means a bare file name still has a parent folder to
        // create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        tr.transform(new DOMSource(app), new StreamResult(out));
        System.out.println("manifest-merger: " + merged + " library components -> " + out);
    }

    /**
     * Copies only the attributes that the existing element lacks, so the existing values win.
     * tools attributes are skipped. Child elements are moved over unless they duplicate an
     * existing child.
     */
    static void mergeInto(Element existing, Element lib) {
        NamedNodeMap attrs = lib.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (T.equals(a.getNamespaceURI())) continue;
            if (!existing.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) {
                // getName keeps the library's prefix, for example android:exported, along with the
                // namespace.
                existing.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
            }
        }
        for (Element c : children(lib, null)) {
            String n = name(c);
            // Named children, such as meta-data, are matched by tag and name. Unnamed ones, such
            // as intent-filter, count as duplicates only if they are deep-equal, and the text
            // nodes between them count toward that.
            boolean dup = n.isEmpty() ? containsEqual(existing, c) : find(existing, c.getLocalName(), n) != null;
            // Appending moves c out of lib; the loop is safe because children returns a separate
            // list.
            if (!dup) existing.appendChild(c);
        }
    }

    static boolean containsEqual(Element parent, Element c) {
        for (Element e : children(parent, c.getLocalName())) if (e.isEqualNode(c)) return true;
        return false;
    }

    /**
     * Only the element itself is rewritten, not its descendants. For example, ".Foo" in package
     * com.lib becomes "com.lib.Foo". meta-data names keep a leading dot as given.
     */
    static void qualify(Element e, String libPkg) {
        String n = e.getAttributeNS(A, "name");
        if (n.startsWith(".") && !"meta-data".equals(e.getLocalName())) e.setAttributeNS(A, "android:name", libPkg + n);
    }

    static void cleanup(Element e, String appPkg) {
        if ("remove".equals(e.getAttributeNS(T, "node"))) {
            e.getParentNode().removeChild(e);
            return;
        }
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing an attribute shifts the later indices of the live
        // attribute map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Drops every tools-namespace attribute and also the xmlns declaration that binds a
            // prefix to the tools namespace.
            if (T.equals(a.getNamespaceURI()) || ("xmlns".equals(a.getPrefix()) && T.equals(a.getValue()))) {
                e.removeAttributeNode(a);
            } else if (a.getValue().contains("${applicationId}")) {
                // Every occurrence is replaced; with package com.app, "${applicationId}.provider"
                // becomes "com.app.provider".
                a.setValue(a.getValue().replace("${applicationId}", appPkg));
            }
        }
        for (Element c : children(e, null)) cleanup(c, appPkg);
    }

    static String name(Element e) { return e.getAttributeNS(A, "name"); }

    static Element first(Element parent, String tag) {
        List<Element> l = children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    static Element find(Element parent, String tag, String name) {
        // Returning null for an empty name means unnamed elements never match, so callers always
        // add them as new.
        if (name.isEmpty()) return null;
        for (Element e : children(parent, tag)) if (name.equals(name(e))) return e;
        return null;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        // Only direct children are visited, and the list is a snapshot, so callers may move or
        // remove nodes while looping.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(n.getLocalName()))) out.add((Element) n);
        }
        return out;
    }
}
