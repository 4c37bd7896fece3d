/*
 * Turns image file paths into CompressResult records for sharing. ValidPathFilter keeps paths that
 * ImageUtil recognises as images, PathToFileMapper turns them into File objects, and
 * CompressFileFunction compresses each one. The outer class holds a 1280x1280 limit and JPEG
 * quality 90, and it owns the ResizedImageWriter whose settings CompressFileFunction reads. After
 * writing, resizeImageFile measures the written file again and rescales it in place when it still
 * exceeds the limit. GIFs, and files that fail to compress, are copied to MediaShareUtil's copy
 * path instead of being compressed.
 */
package com.welbetia.media;

import android.graphics.Bitmap;
import android.graphics.Point;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.zennonix.app.AppLogger;
import com.welbetia.util.FileUtils;
import com.welbetia.util.MediaShareUtil;
import com.welbetia.util.image.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Compresses image files for outbound sharing.
 *
 * <p>For each input file, the compressor either:
 * <ol>
 *   <li>copies GIF files unchanged to the copy location,</li>
 *   <li>compresses other images using {@link ResizedImageWriter} and rescales the result with
 *       {@link ImageUtil#saveScaledJpeg} if it exceeds the max dimensions, or</li>
 *   <li>if compression fails, copies the file to the copy location.</li>
 * </ol>
 */
public final class MediaImageCompressor {

  ResizedImageWriter compressor;
  private final int maxHeight = 1280;
  private final int maxWidth = 1280;
  private final int quality = 90;

  public MediaImageCompressor() {
    // The writer's destination directory is MediaShareUtil's sent-images directory, so compressed
    // outputs land there under the source file's name.
    compressor = new ResizedImageWriter(maxWidth, maxHeight, Bitmap.CompressFormat.JPEG, quality, MediaShareUtil.getSentDirectory(MediaShareUtil.Type.IMAGE));
  }

  /**
   * Scales the image at imagePath so its longer side fits the limit, keeping the aspect ratio with
   * truncating integer division; for example, 4000x3000 becomes 1280x960. Files already within
   * bounds are not rewritten.
   */
  public static final void resizeImageFile(
    MediaImageCompressor imageCompressor,
    String imagePath) {

    Point dim = ImageUtil.getImageDimensions(imagePath);
    int width = dim.x;
    int height = dim.y;

    int newWidth = dim.x;
    int newHeight = dim.y;

    // The longer side decides which limit applies. Equal sides fall to the height check, so
    // 2000x2000 becomes 1280x1280.
    if (width > height) {
      if (width > imageCompressor.maxWidth) {
        newHeight = (imageCompressor.maxWidth * height) / width;
        newWidth = imageCompressor.maxWidth;
      }
    } else if (height > imageCompressor.maxHeight) {
      newWidth = (imageCompressor.maxHeight * width) / height;
      newHeight = imageCompressor.maxHeight;
    }

    if (newWidth != width || newHeight != height) {
      ImageUtil.saveScaledJpeg(imagePath, newWidth, newHeight, imageCompressor.quality);
    }
  }

  /**
   * Stateless singleton that maps a path string to a File; any non-String input throws
   * ClassCastException.
   */
  public static final class PathToFileMapper<T, R> implements Function<T, R> {
    public static final PathToFileMapper INSTANCE = new PathToFileMapper();

    @Override
    public final Object apply(Object o) {
      String filepath = (String) o;
      return new File(filepath);
    }

    PathToFileMapper() {}
  }

  /**
   * Stateless singleton predicate that passes only the paths ImageUtil.isImageFile accepts.
   */
  public static final class ValidPathFilter<T> implements Predicate {
    public static final ValidPathFilter INSTANCE = new ValidPathFilter();

    @Override
    public final boolean test(Object o) {
      String it = (String) o;
      return ImageUtil.isImageFile(it);
    }

    ValidPathFilter() {}
  }

  /**
   * Outcome for one file: the source path, the path of the file to share, a success flag and any
   * error. equals compares only the flag and both paths, so results that differ only in error are
   * equal.
   */
  public static final class CompressResult {

    public final boolean success;
    public final String originalPath;
    public final String compressedPath;
    private final Exception error;

    public CompressResult() {
      // Mask 15 applies every default: success is true and both paths are empty.
      this(false, null, null, 15);
    }

    /**
     * Set bits of {@code defaultsMask} replace arguments with defaults: 1 makes success true,
     * 2 and 4 make originalPath and compressedPath empty. The error is always null.
     */
    public CompressResult(boolean success, String originalPath,
                                 String compressedPath, int defaultsMask) {
      // Bit 8 has no effect here, so the mask 9 used by CompressFileFunction only forces success
      // to true.
      this((defaultsMask & 1) != 0 ? true : success,
              (defaultsMask & 2) != 0 ? "" : originalPath,
              (defaultsMask & 4) != 0 ? "" : compressedPath,
              null);
    }

    public CompressResult(boolean success, String originalPath,
                                 String compressedPath, Exception error) {
      this.success = success;
      this.originalPath = originalPath;
      this.compressedPath = compressedPath;
      this.error = error;
    }

    @Override
    public final boolean equals(Object object) {
      if (!(object instanceof CompressResult)) {
        return false;
      }
      if (!(((CompressResult) object).success == this.success &&
              Intrinsics.areEqual(((CompressResult) object).compressedPath, this.compressedPath) &&
                Intrinsics.areEqual(((CompressResult) object).originalPath, this.originalPath))) {
        return false;
      }
      return true;
    }

    @Override
    public final int hashCode() {
      int result = ((Boolean.valueOf(success).hashCode() * 31 + originalPath.hashCode()) * 31 + compressedPath.hashCode()) * 31;
      return result;
    }
  }

  /**
   * Compresses a single image file into a {@link CompressResult}; GIF files and files that fail
   * to compress are copied instead.
   */
  public static final class CompressFileFunction<T, R> implements Function<T, R> {
    /**
     * Supplies the writer settings and the limits that resizeImageFile uses.
     */
    final MediaImageCompressor imageCompressor;

    @Override
    public final Object apply(Object o) throws IOException {
      return compressFile((File) o);
    }

    /**
     * Three outcomes. A missing file gives success false, with its absolute path as both paths and
     * a FileNotFoundException. A GIF or a successfully compressed file gives success true. A
     * compression failure gives success false, with the copy path and the caught exception.
     */
    private final CompressResult compressFile(File file) throws IOException {
      CompressResult next;
      if (!file.exists()) {
        String p = file.getAbsolutePath();
        next = new CompressResult(false, p, p, new FileNotFoundException());
      } else {
        // Computed up front because both the GIF branch and the failure fallback copy to this
        // path.
        String copiedPath = MediaShareUtil.getCopyPath(file.getName());
        if (ImageUtil.isGifFile(file.getAbsolutePath())) {
          FileUtils.copyFile(file.getAbsolutePath(), copiedPath);
          String p = file.getAbsolutePath();
          next = new CompressResult(false, p, copiedPath, 9);
        } else {
          try {
            ResizedImageWriter writer = imageCompressor.compressor;
            // Writes to the writer's destination directory under the original file name, so inputs
            // that share a name share an output path.
            File compressedFile = ResizedImageWriter.compressToFile(file, writer.maxWidth, writer.maxHeight,
                    writer.format, writer.quality, writer.destinationDirectory + File.separator + file.getName());
            MediaImageCompressor compressor = imageCompressor;
            String p = compressedFile.getAbsolutePath();
            // The written file is measured again, which also sees any width and height swap from a
            // 90 or 270 degree rotation. It is rescaled in place if its longer side is still over
            // 1280.
            MediaImageCompressor.resizeImageFile(compressor, p);
            String b = file.getAbsolutePath();
            p = compressedFile.getAbsolutePath();
            next = new CompressResult(false, b, p, 9);
          } catch (Exception e) {
            FileUtils.copyFile(file.getAbsolutePath(), copiedPath);
            AppLogger.logError(e, MediaImageCompressor.class.getSimpleName() + " fail compress for file " + file.getAbsolutePath(), new Object[0]);
            String p = file.getAbsolutePath();
            next = new CompressResult(false, p, copiedPath, e);
          }
        }
      }
      return next;
    }

    public CompressFileFunction(MediaImageCompressor imageCompressor) {
      this.imageCompressor = imageCompressor;
    }
  }
}
