/*
 * Turns a photo or video file into a small PNG thumbnail kept as a byte array, which can be
 * serialized and sent along with the content. The source type picks the decoder: a bitmap for
 * photos, a frame for videos. The decoded image is then cropped to a square and compressed. Two
 * thumbnails are equal when their PNG bytes are equal.
 */
package edu.mit.media.ie.shair.emergency_app.object;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images;

import edu.mit.media.ie.shair.emergency_app.utility.CameraUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class Thumbnail implements Serializable {

    /**
     * Pass one of these two values as sourceType to choose how the file is decoded.
     */
    public final static int SOURCE_PHOTO = 1;
    public final static int SOURCE_VIDEO = 2;

    private static final long serialVersionUID = -6072081341237855224L;
    private byte[] bytes;

    public Thumbnail(final File file, final int sourceType) {
        Bitmap image = null;
        // Any other sourceType leaves image null, the same as a file that fails to decode.
        switch (sourceType) {
        case SOURCE_PHOTO:
            image = CameraUtil.getBitmap(file);
            break;
        case SOURCE_VIDEO:
            image = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), Images.Thumbnails.MINI_KIND);
            break;
        }

        // Scales and center-crops to exactly 96x96, so photos and videos give thumbnails of the
        // same size. A file that can't be decoded leaves bytes null.
        final Bitmap thumb = ThumbnailUtils.extractThumbnail(image, 96, 96);
        if (thumb != null) {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect here.
            thumb.compress(CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }
    }

    /**
     * Null when the photo or video could not be decoded.
     */
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives 0 for a null array, so two thumbnails whose files did not decode
        // hash alike and also compare equal below.
        return Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof Thumbnail) {
            final Thumbnail other = (Thumbnail) obj;
            result = Arrays.equals(bytes, other.bytes);
        }
        return result;
    }
}
