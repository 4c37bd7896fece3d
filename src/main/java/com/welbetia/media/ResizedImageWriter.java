/*
 * Decodes an image sampled toward a maximum size, rotates it upright by its EXIF orientation, and
 * encodes it to a destination file in the given format and quality. The static compressToFile does
 * all the work from its parameters. Instances only hold a configuration that callers in this
 * package read and pass in.
 */
package com.welbetia.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.welbetia.util.image.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes downscaled copies of image files.
 *
 * <p>The steps are:
 *
 * <ul>
 *   <li>The image is decoded via {@link ImageUtil#decodeSampledFile(String, int,
 *       int)}.
 *   <li>The bitmap is rotated according to the EXIF orientation of the source file.
 *   <li>The result is compressed into the destination file.
 * </ul>
 */
public final class ResizedImageWriter {

  /**
   * These fields are package-private so MediaImageCompressor can read them when it calls
   * compressToFile.
   */
  final int maxWidth;
  final int maxHeight;
  final String destinationDirectory;

  final Bitmap.CompressFormat format;
  final int quality;

  public ResizedImageWriter(
      int maxWidth,
      int maxHeight,
      Bitmap.CompressFormat compressFormat,
      int quality,
      String destinationDirectoryPath) {
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.format = compressFormat;
    this.quality = quality;
    this.destinationDirectory = destinationDirectoryPath;
  }

  /**
   * Creates any missing parent directories of the destination, then opens the output before
   * decoding. The destination file is therefore created or truncated even when decoding fails.
   * Returns a new File for destinationPath.
   */
  static File compressToFile(File imageFile, int maxWidth, int maxHeight, Bitmap.CompressFormat compressFormat, int quality, String destinationPath) throws IOException {
    File destinationDirectory = new File(destinationPath).getParentFile();
    if (!destinationDirectory.exists()) {
      destinationDirectory.mkdirs();
    }

    FileOutputStream fileOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(destinationPath);
      Bitmap bitmap = ImageUtil.decodeSampledFile(imageFile.getAbsolutePath(), maxWidth, maxHeight);
      // Only the three pure rotations are applied. Undefined, normal, flipped or transposed
      // orientations leave the identity matrix, so the pixels are not rotated.
      int orientation = new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
      Matrix matrix = new Matrix();
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        matrix.postRotate(90.0f);
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        matrix.postRotate(180.0f);
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        matrix.postRotate(270.0f);
      }
      // Filtering is requested so that the rotated copy is smoothed.
      Bitmap outputBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      outputBitmap.compress(compressFormat, quality, fileOutputStream);
    } catch (Throwable throwable) {
      if (fileOutputStream != null) {
        fileOutputStream.flush();
        fileOutputStream.close();
      }
      throw throwable;
    }
    fileOutputStream.flush();
    fileOutputStream.close();
    return new File(destinationPath);
  }
}
