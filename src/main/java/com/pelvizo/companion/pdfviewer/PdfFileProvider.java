package com.pelvizo.companion.pdfviewer;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelvizo.companion.PelvizoApp;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves bundled assets: the URI's last path segment is the asset name passed to openFd. A missing
 * segment throws FileNotFoundException; an open failure is logged and throws FileNotFoundException.
 */
public class PdfFileProvider extends FileProvider {
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, String mode) throws FileNotFoundException {
        AssetManager assets = getContext().getAssets();
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment == null) {
            throw new FileNotFoundException();
        }
        AssetFileDescriptor fd = null;
        try {
            fd = assets.openFd(lastPathSegment);
        } catch (IOException e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception",
                        PdfFileProvider.class.getName(), e);
            }
            throw (FileNotFoundException) new FileNotFoundException(lastPathSegment).initCause(e);
        }
        return fd;
    }
}
