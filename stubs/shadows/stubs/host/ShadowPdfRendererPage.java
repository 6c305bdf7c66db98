/*
 * Stand-in for a page of the device's PDF renderer (see ShadowPdfRenderer): it has the size the
 * document gives the page and renders as a plain white page; nothing of the page's content is drawn.
 */
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private int index;
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.index = index;
        this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSize(index);
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return size[0];
    }

    @Implementation
    protected int getHeight() {
        return size[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        destination.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void close() {
    }
}
