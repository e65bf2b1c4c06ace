package com.selvovia.messenger.utils.misc;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

/**
 * Decodes like the image loader's own decoder, then cuts the largest centred circle out of the
 * image. Avatars shown through this decoder are round in the memory and disc caches already.
 */
public class RoundImageDecoder implements ImageDecoder {
    private final BaseImageDecoder decoder;

    public RoundImageDecoder(boolean loggingEnabled) {
        decoder = new BaseImageDecoder(loggingEnabled);
    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        Bitmap bitmap = decoder.decode(decodingInfo);
        if (bitmap == null) {
            return null;
        }

        // rounded() takes the radius from the width, so the image is made square first
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = bitmap;
        if (bitmap.getWidth() != bitmap.getHeight()) {
            square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        }

        Bitmap round = ImageUtils.rounded(square, 0);
        if (square != bitmap) {
            square.recycle();
        }
        bitmap.recycle();
        return round;
    }
}
