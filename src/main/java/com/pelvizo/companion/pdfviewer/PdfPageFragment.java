/*
 * Draws one page of the host activity's shared PdfRenderer into an ImageView. getInstance stores
 * the page index in the arguments. onCreateView takes the renderer from the host, which must
 * implement PdfPageActivity, and onViewCreated reads the index and renders that page. The bitmap
 * is scaled to screen density, shrunk to fit free heap and recycled in onStop.
 */
package com.pelvizo.companion.pdfviewer;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

/**
 * A fragment representing a single PDF page
 */
public class PdfPageFragment extends Fragment {
    int page;
    ImageView display;
    /**
     * Borrowed from the host activity, which opens and closes it; this fragment only opens and
     * closes single pages.
     */
    PdfRenderer renderer;

    public static PdfPageFragment getInstance(int page) {
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        PdfPageFragment fragment = new PdfPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!(getActivity() instanceof PdfPageActivity)) {
            throw new IllegalStateException("Activity must implement PdfPageActivity");
        }
        renderer = ((PdfPageActivity)getActivity()).getRenderer();
        return inflater.inflate(R.layout.part_pdf_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() == null) {
            throw new IllegalStateException("Page value must be set, use helper method getInstance(int page)");
        }
        page = getArguments().getInt("page");
        display = (ImageView) view.findViewById(R.id.imageView);
        showPage(page);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        if (display != null) {
            Drawable drawable = display.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if (bitmap != null) {
                    // Recycling frees the pixel memory at once instead of waiting for garbage
                    // collection. display is cleared only when a bitmap was present.
                    bitmap.recycle();
                    display.setImageBitmap(null);
                    display = null;
                }
            }
        }
        super.onStop();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showPage(int index) {
        // Indexes past the last page draw nothing; renderer must be non-null here, which holds
        // only after the host has opened a document.
        if (renderer.getPageCount() <= index) {
            return;
        }

        // Set bitmap to render into
        page = index;

        Runtime runtime = Runtime.getRuntime();
        // Heap still available is the maximum minus what is in use; below about 1 MB no page is
        // drawn and the image stays empty.
        long freeSize = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());

        //size in bytes
        if (freeSize < 1000000) {
            return;
        }

        // Use `openPage` to open a specific page in PDF.
        PdfRenderer.Page page = renderer.openPage(index);
        DisplayMetrics displayMetrics =  getResources().getDisplayMetrics();
        // Important: the destination bitmap must be ARGB (not RGB).
        // Calculate our bitmap and buffer size
        int zoom = displayMetrics.densityDpi / 72;
        // zoom is the integer ratio of screen dpi to the 72 points per inch that page sizes use.
        // For example, 480 dpi gives 6, so a 612-point-wide page becomes 3672 pixels wide; a
        // screen under 72 dpi gives 0.
        int width = page.getWidth() * zoom;
        int height = page.getHeight() * zoom;
        // ARGB_8888 takes 4 bytes per pixel.
        long bitmapSize = 4 * width * height;
        if(bitmapSize > freeSize){
            // Both sides are divided by the same factor, so the area shrinks by its square; for
            // example, 40,000,000 bytes needed with 16,000,000 free gives divider 3.
            int divider = ((int)bitmapSize / (int) freeSize) + 1;
            height = height / divider;
            width = width / divider;
        }

        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            display.setImageBitmap(bitmap);
        } catch (Exception e) {
            // Exceptions while creating or rendering the bitmap are only logged, leaving the page
            // blank.
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log("PdfPageFragment",
                        e.getMessage());
            }
        } finally {
            // The page is always closed, since a renderer allows only one open page at a time and
            // the next fragment must be able to open its own.
            page.close();
        }
    }

    /**
     * Hosts implement this so their page fragments can share one renderer.
     */
    public interface PdfPageActivity {
        PdfRenderer getRenderer();
    }
}
