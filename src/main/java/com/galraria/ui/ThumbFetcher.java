/*
 * Reads an image's dimensions with a bounds-only decode, then decodes it again with a sample size
 * taken from its longer side and a target size, and compresses the result into an output stream.
 * The path and byte-array entry points both feed the private stream-based measure and decode pair.
 * The path version opens the file separately for each pass, while the byte version rewinds one
 * ByteArrayInputStream between passes. Format comes from the file extension for paths and from the
 * caller for bytes, and failures write nothing instead of throwing.
 */
package com.galraria.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.galraria.io.PathHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 抓取文件或图片缩略图
 */
public final class ThumbFetcher {

    /**
     * Decodes only the header because inJustDecodeBounds is set, so outWidth and outHeight are
     * filled without allocating a bitmap; the stream is left advanced past what was read.
     */
    private static BitmapFactory.Options getImageOpts(final InputStream bmStream) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Rect padding = new Rect();
        BitmapFactory.decodeStream(bmStream, padding, opts);
        return opts;
    }

    /**
     * Opens its own stream, so a caller's other stream on the same file stays unread; any failure,
     * such as a missing file, gives null, and the stream is still closed in finally.
     */
    public static BitmapFactory.Options getImageOpts(final String filePath) {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(filePath));
            return getImageOpts(bis);
        } catch (Exception ex) {
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static BitmapFactory.Options getImageOpts(final byte[] bts) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bts);
        return getImageOpts(bais);
    }

    /**
     * Only an extension equal to ".png" after lowercasing maps to PNG; every other extension maps
     * to JPEG, and a null extension gives null.
     */
    public static Bitmap.CompressFormat getImageFormat(final String fileNameOrPath) {
        String fileExt = PathHelper.getFileExt(fileNameOrPath);
        if (fileExt == null) {
            return null;
        }
        fileExt = fileExt.toLowerCase();
        if (".png".equals(fileExt)) {
            return Bitmap.CompressFormat.PNG;
        } else {
            return Bitmap.CompressFormat.JPEG;
        }
    }

    private static void getThumb(final InputStream bmStream, final BitmapFactory.Options opts, final Bitmap.CompressFormat format, final int qualityMax100, final int thumbWidthHighMax, final OutputStream os) {
        // Null options mean measuring failed, so nothing is written.
        if (opts == null) {
            return;
        }
        // Turns the measured options into a real decode so outWidth and outHeight can be reused
        // below.
        opts.inJustDecodeBounds = false;
        int ss = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
        // Integer ratio of the longer side to the target; e.g. 4000x3000 with target 300 gives 13,
        // which the decoder rounds down to the power of two 8, giving about 500x375; a target
        // larger than the image gives 0, treated as 1 (full size).
        opts.inSampleSize = ss / thumbWidthHighMax;
        Rect padding = new Rect();
        Bitmap bm = BitmapFactory.decodeStream(bmStream, padding, opts);
        // An undecodable stream yields a null bitmap and no output; a failed flush is ignored.
        if (bm != null) {
            bm.compress(format, qualityMax100, os);
            try {
                os.flush();
            } catch (IOException ex) {
            }
        }
    }

    public static void getThumb(final String filePath, final int qualityMax100, final int thumbWidthHighMax, final OutputStream os) {
        BufferedInputStream bis = null;
        try {
            // Two streams on one file: getImageOpts reads and closes its own, so bis is still at
            // the start for the real decode.
            bis = new BufferedInputStream(new FileInputStream(filePath));
            BitmapFactory.Options opts = getImageOpts(filePath);
            Bitmap.CompressFormat format = getImageFormat(filePath);
            getThumb(bis, opts, format, qualityMax100, thumbWidthHighMax, os);
        } catch (Exception ex) {
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Format is passed in because raw bytes carry no file name to infer it from.
     */
    public static void getThumb(final byte[] bts, final Bitmap.CompressFormat format, final int qualityMax100, final int thumbWidthHighMax, final OutputStream os) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bts);
        // Measuring moves bais forward; the reset after it works because a ByteArrayInputStream's
        // mark defaults to offset 0.
        BitmapFactory.Options opts = getImageOpts(bais);
        // 读取尺寸后回到流的开头再解码
        bais.reset();
        getThumb(bais, opts, format, qualityMax100, thumbWidthHighMax, os);
    }

}
