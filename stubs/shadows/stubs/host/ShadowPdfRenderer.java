/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer), whose native part
 * Robolectric lacks: a Robolectric shadow (listed in src/test/resources/robolectric.properties)
 * that opens the file it is given, counts its pages by walking the document's page tree from its
 * catalogue, and gives each page the size its MediaBox states (inherited from the tree where the
 * page names none). Pages render as plain white (ShadowPdfRendererPage). Only what the app calls;
 * documents that keep their objects in compressed object streams are not read.
 */
package stubs.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    /** Width and height in points of each page, in the document's order. */
    private final List<int[]> pageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        byte[] bytes;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            bytes = in.readAllBytes();
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Map<String, String> objects = new HashMap<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
        }
        String catalog = objects.get(reference(text.substring(text.lastIndexOf("trailer") + 1), "/Root"));
        String pages = catalog == null ? null : objects.get(reference(catalog, "/Pages"));
        if (pages == null) {
            throw new IOException("file not in PDF format or corrupted: no page tree");
        }
        addPages(pages, objects, null);
    }

    /** Adds the pages under a node of the page tree, in order; a node's MediaBox passes to its kids. */
    private void addPages(String node, Map<String, String> objects, int[] inherited) {
        Matcher box = MEDIA_BOX.matcher(node);
        int[] size = inherited;
        if (box.find()) {
            size = new int[] {
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
        }
        Matcher kids = KIDS.matcher(node);
        if (!kids.find()) {
            pageSizes.add(size == null ? new int[] {612, 792} : size);
            return;
        }
        Matcher kid = REFERENCE.matcher(kids.group(1));
        while (kid.find()) {
            String child = objects.get(kid.group(1));
            if (child != null) {
                addPages(child, objects, size);
            }
        }
    }

    /** The object number that the key refers to in the dictionary text ("/Root 1 0 R" gives "1"). */
    private static String reference(String dictionary, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dictionary);
        return m.find() ? m.group(1) : null;
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            input.close();
        } catch (IOException ignored) {
            // the descriptor is gone either way
        }
    }

    int[] pageSize(int index) {
        return pageSizes.get(index);
    }
}
