package com.solbenix.androidutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {

    /** the clockwise rotation, in degrees (0, 90, 180 or 270), that shows the picture upright */
    public static int getExifRotation(ExifInterface exif) {
        return exif.getRotationDegrees();
    }

    /** decodes an encoded picture and turns it by rotation degrees; null if it cannot be decoded */
    public static Bitmap decodeBitmap(byte[] data, int rotation) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null || rotation == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns bitmap by rotation degrees and scales it down, keeping its aspect ratio, so that its
     * longer side is at most maxSize px. A smaller bitmap is not enlarged.
     */
    public static Bitmap getSizedBitmap(Context context, Bitmap bitmap, int maxSize, int rotation) {
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale = longerSide > maxSize ? (float) maxSize / longerSide : 1f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The preview of bitmap for a picture container of width x height px: the centre of bitmap
     * cut to the container's aspect ratio and scaled to width / sampleSize by height / sampleSize
     * (sampleSize 1 gives the container size). While the container has no size yet, the bitmap
     * is returned as it is.
     */
    public static Bitmap getCroppedBitmap(Context context, Bitmap bitmap, int width, int height, int sampleSize) throws IOException {
        if (width <= 0 || height <= 0)
            return bitmap;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int cropWidth = srcWidth;
        int cropHeight = srcHeight;
        // keep the whole of the side that limits the crop
        if ((long) srcWidth * height > (long) srcHeight * width)
            cropWidth = Math.max(1, (int) ((long) srcHeight * width / height));
        else
            cropHeight = Math.max(1, (int) ((long) srcWidth * height / width));
        int targetWidth = Math.max(1, width / sampleSize);
        int targetHeight = Math.max(1, height / sampleSize);
        Matrix matrix = new Matrix();
        matrix.postScale((float) targetWidth / cropWidth, (float) targetHeight / cropHeight);
        return Bitmap.createBitmap(bitmap, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2,
                cropWidth, cropHeight, matrix, true);
    }

    /**
     * A new empty JPEG file for the camera to write to, in the app's external files folder
     * "Pictures" (getExternalFilesDir(Environment.DIRECTORY_PICTURES)).
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
