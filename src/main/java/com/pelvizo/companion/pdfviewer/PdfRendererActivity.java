/*
 * Shows a PDF one page per swipe in a pager, from either a file path or a bundled asset named in
 * the launching intent. parseBundle picks the source and hands a read-only descriptor to
 * openRenderer, which swaps in a new PdfRenderer and tells the adapter to refresh. The adapter's
 * page count reads that shared renderer, and each page fragment is created with only its position.
 * The fragments get the renderer back through getRenderer, and onDestroy closes it.
 */
package com.pelvizo.companion.pdfviewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.PeekViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfRendererActivity extends ToolbarFragmentActivity implements PdfPageFragment.PdfPageActivity {

    /**
     * Set once in onCreate; the adapter must be attached before parseBundle runs, because
     * openRenderer calls notifyDataSetChanged on it.
     */
    PeekViewPager pager;
    PagerAdapter adapter;
    /**
     * Position of the selected page; it is updated by the page-change listener and written to the
     * saved state under "current_page_index".
     */
    int index;

    /**
     * Shared by the adapter's getCount and getRenderer; it stays null until a PDF opens and again
     * after closeRenderer.
     */
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.pdf_renderer_activity);
        ((CustomFontTextView) findViewById(R.id.toolbar_header_text)).setText(getString(R.string.gov_legal_notice));
        ImageView toolbarBack = (ImageView) findViewById(R.id.toolbar_back_button);
        toolbarBack.setVisibility(View.VISIBLE);
        toolbarBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_caret_down));
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        pager = (PeekViewPager) findViewById(R.id.doc_view);
        // The bundle is null on a first launch, so index keeps its default of 0.
        if (b != null) {
            index = b.getInt("current_page_index", 0);
        }

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PdfPageFragment.getInstance(position);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public int getCount() {
                // Reports zero pages while no PDF is open, so the pager stays empty until
                // openRenderer succeeds.
                return renderer == null ? 0 : renderer.getPageCount();
            }
        };
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                index = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(adapter);
        // Runs after setAdapter so that the refresh in openRenderer reaches an attached adapter.
        parseBundle(getIntent());
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the renderer, which also releases the file descriptor it owns.
        closeRenderer();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_page_index", index);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the current document: parseBundle opens the new source and closes
        // the old renderer.
        parseBundle(intent);
    }

    /**
     * The intent is stored with setIntent first, so later getIntent calls see this one.
     * "file_path" wins over "asset_name" when both are set. An IOException is passed to stacktrace
     * and leaves the current renderer as it was. A missing extras bundle, or one with neither key,
     * throws IllegalArgumentException.
     */
    private void parseBundle(Intent intent) {
        setIntent(intent);
        if (intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            if (!TextUtils.isEmpty(b.getString("file_path"))) {
                try {
                    openRenderer(ParcelFileDescriptor.open(new File(b.getString("file_path")), ParcelFileDescriptor.MODE_READ_ONLY));
                } catch (IOException e) {
                    stacktrace(e);
                }
            } else if (!TextUtils.isEmpty(b.getString("asset_name"))) {
                try {
                    // The asset is copied to a cache file first; an IOException while copying
                    // lands in the catch below.
                    openRenderer(copyAssetToCache(b.getString("asset_name")));
                } catch (IOException e) {
                    stacktrace(e);
                }
            } else {
                throw new IllegalArgumentException("No applicable PDF found");
            }

        } else {
            throw new IllegalArgumentException("Use helper methods for this activity, bundle cannot be null");
        }
    }

    //region pdf stuff

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer(ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        // The new renderer is built before the old one is closed, so a failed open throws here and
        // leaves the previous document showing.
        PdfRenderer opened = new PdfRenderer(parcelFileDescriptor);
        closeRenderer();
        renderer = opened;
        adapter.notifyDataSetChanged();
    }

    private ParcelFileDescriptor copyAssetToCache(String assetName) throws IOException {
        // Only the last path segment of the asset name becomes the cache file name, so
        // "docs/notice.pdf" is written to cacheDir/notice.pdf. An existing file of that name is
        // overwritten.
        File file = new File(getCacheDir(), new File(assetName).getName());
        InputStream in = getAssets().open(assetName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8192-byte chunks until read returns -1. The nested finally blocks
                // close the output and then the input, even when a write fails.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeRenderer() {
        // Nulling the field keeps a second call, such as from onDestroy after a swap, from closing
        // the renderer twice.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    @Override
    public PdfRenderer getRenderer() {
        return renderer;
    }

    //endregion

}
