package com.pelvizo.companion.util;

/**
 * A class of constants for file storage path and naming
 *
 */
public class FileStorageUtil {
    /**
     * JPEG file name prefix
     */
    public static final String JPEG_FILE_PREFIX    = "IMG_";
    /**
     * JPEG file name suffix
     */
    public static final String JPEG_FILE_SUFFIX    = ".jpg";
    /**
     * External Directory for PELVIZO
     */
    public static final String PELVIZO_EXT_FILE_DIR  = "/PELVIZO/";
}
