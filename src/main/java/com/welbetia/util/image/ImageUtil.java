package com.welbetia.util.image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.FileTransfer;
import com.welbetia.ui.CachedImage;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.FileUtils;
import com.welbetia.util.ObservableValue;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.StreamUtils;
import com.welbetia.util.StringUtils;
import com.welbetia.util.UiUtils;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Image handling and storage utility methods
 */
public final class ImageUtil {

	/**
	 * Negative means the contact photo size has not been fetched yet.
	 */
	private static int contactPhotoMaxSize = -1;
	private static final int[] gifSignature = new int[] { 0x47, 0x49, 0x46, 0x38 };
	/**
	 * These are two alternative four-byte headers. A match with either one means TIFF.
	 */
	private static final int[][] tiffHeaders = new int[][] { new int[] { 0x49, 0x49, 0x2a, 0x00 }, new int[] { 0x4D, 0x4D, 0x00, 0x2a } };
	private static int cachedValue = -1;
	/**
	 * When true, the decoders here request ARGB_4444 through setArgb4444Config.
	 */
	private static boolean useArgb4444 = false;

	/**
	 * Builds a path for a new image file in the app's files directory.
	 *
	 * @param context Android context.
	 * @param isGif True if the file is a GIF. False if it's a photo.
	 *
	 * @return The path for the new file.
	 */
	public static String newImageFilePath(Context context, boolean isGif) {
		// The name has millisecond precision, so two calls in the same millisecond with the same
		// isGif get the same path.
		final File filesDir = StorageUtil.getFilesDirectory(context);

		final String fileExtension;
		if (isGif) {
			fileExtension = ".gif";
		} else {
			fileExtension = ".jpg";
		}

		// Use millisecond time as the file name.
		return filesDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + fileExtension;
	}

	/**
	 * Save an image to the device gallery.
	 *
	 * @param imagePath Path to the image that we want to save
	 * @param context Application context
	 * @param mimeType MIME type used to pick the extension of the saved file
	 */
	public static void saveToGallery(String imagePath, Context context, String mimeType) {
		// A null path or context does nothing and shows no toast.
		if (imagePath != null && context != null) {
			// Copy the image to the public pictures folder
			Uri uri = Uri.fromFile(ImageUtil.createPictureFile(mimeType));
			// Every failure shows its own toast and returns before the media scan, so a failed
			// copy is never handed to the scanner.
			try {
				FileUtils.copyFile(imagePath, uri.getPath());
			} catch (NonReadableChannelException e) {
				UiUtils.showToast(context, context.getString(R.string.save_picture_to_gallery_source_error));
				AppLogger.logError(e);
				return;
			} catch (NonWritableChannelException e) {
				UiUtils.showToast(context, context.getString(R.string.save_picture_to_gallery_space_error));
				AppLogger.logError(e);
				return;
			} catch (IOException e) {
				UiUtils.showToast(context, context.getString(R.string.save_picture_to_gallery_generic_error));
				AppLogger.logError(e);
				return;
			}
			ImageUtil.scanMediaFile(context, uri);

			UiUtils.showToast(context, context.getString(R.string.save_picture_to_gallery_success));
		}
	}

    /**
     * Compresses a bitmap image and writes the compressed data to the specified output file.
     *
     * @param bitmap
     * @return true if this bitmap was compressed successfully into the specified outputFile; false if the image
     * could not be stored
     */
    public static boolean compressJpeg(Bitmap bitmap, String outputFile, boolean doSquareCrop) throws IOException {
        // 32 * 1024 = 32,768 bytes.
        final long maxImageFileSize = 32*1024;	// max 32K
        return ImageUtil.compressJpegWithMaxSize(bitmap, outputFile, doSquareCrop, maxImageFileSize);
    }

    /**
     * Compresses a bitmap image and writes the compressed data to the specified output file.
     * Compresses multiple times if needed so that the output file size is less than the maxFileSize specified
     *
     * @param bitmap
     * @return true if this bitmap was compressed successfully into the specified outputFile; false if the output file size
     * is not less than the specified maxFileSize
     */
    public static boolean compressJpegWithMaxSize(final Bitmap bitmap, final String outputFile, final boolean doSquareCrop, final long maxFileSize)
            throws IOException {
        // With a start of 95, the first retry in compressJpegImage uses 85.
        final int startingImageQuality = 95;
        return ImageUtil.compressJpegWithQuality(bitmap, outputFile, doSquareCrop, maxFileSize, startingImageQuality);
    }

    /**
     * Compresses a bitmap image and writes the compressed data to the specified output file
	 * with the specified maxFileSize and startingImageQuality.
	 * Compress the image first with startingImageQuality. If the output file size is still larger than maxFileSize,
	 * will reduce compress quality by 10 each pass until it either reaches a lower limit (of 50) or if the resulting file size is below the specified limit,
	 * then retries with a smaller image.
	 *
	 * Optional size parameter resize the image to fit the ImageMaxWidthHeight or ImageMaxWidthHeight
	 * if the bitmap's width or height is greater than the specified ImageMaxWidthHeight
	 *
	 * the final bitmap should be smaller or equal to the image max size
	 * the scaled image will maintain the aspect ratio of the bitmap
	 *
     *
     * @param bitmap
     * @return true if this bitmap was compressed successfully into the specified outputFile; false if the output file size
     * is not less than the specified maxFileSize
     */
	public static boolean compressJpegImage(final Bitmap bitmap, final String outputFile, final boolean doSquareCrop, final long maxFileSize, final int startingImageQuality, final int ImageMaxWidthHeight)
			throws IOException {
		if (bitmap != null) {
			Bitmap finalBitmap = bitmap;
			// cropSquare recycles the input when it is not square. After this call the caller's
			// bitmap must not be used unless it was already square.
			if (doSquareCrop) {
				finalBitmap = ImageUtil.cropSquare(bitmap);
			}

			// Deleting and recreating the file makes sure the output always starts out empty.
			File f = new File(outputFile);
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);

				// A negative limit skips resizing entirely. compressJpegWithQuality always passes
				// -1.
				if (ImageMaxWidthHeight >= 0) {
					final int finalBitmapHeight = finalBitmap.getHeight();
					final int finalBitmapWidth = finalBitmap.getWidth();
					AppLogger.logDebug("ImageUtil.compressJpegImage: before resizing bitmap height " + finalBitmapHeight + " width " + finalBitmapWidth);
					if (finalBitmapHeight > ImageMaxWidthHeight || finalBitmapWidth > ImageMaxWidthHeight) {
						int scaledHeight;
						int scaledWidth;
						// The longer side is set to the limit and the other side is scaled by the
						// aspect ratio, then truncated. 4000x3000 with a limit of 1280 gives
						// 1280x960. Square images take the portrait branch and come out limit x
						// limit.
						if (finalBitmapWidth > finalBitmapHeight) {
							// landscape mode, resize the image width to desired width and scale the height comparatively
							scaledWidth = ImageMaxWidthHeight;
							scaledHeight = (int) ((((float) finalBitmapHeight) / finalBitmapWidth) * ImageMaxWidthHeight);
						} else {
							// portrait mode, resize the image height to desired height and scale the width comparatively
							scaledHeight = ImageMaxWidthHeight;
							scaledWidth = (int) ((((float) finalBitmapWidth) / finalBitmapHeight) * ImageMaxWidthHeight);
						}
						try {
							AppLogger.logDebug("ImageUtil.compressJpegImage: scaled values height " + scaledHeight + " scaledWidth " + scaledWidth);
							finalBitmap = Bitmap.createScaledBitmap(finalBitmap, scaledWidth, scaledHeight, false);
						} catch (OutOfMemoryError err) {
							AppLogger.logError(err, "resizing bitmap out of memory error");
						}
					}
					AppLogger.logDebug("Checking new dimensions maintain aspect ratio height/width =  " + finalBitmapHeight/finalBitmapWidth
							 + "newHeight/newWidth = " + (finalBitmap.getHeight()/finalBitmap.getWidth()));
				}
				final int newfinalBitmapHeight = finalBitmap.getHeight();
				final int newfinalBitmapWidth = finalBitmap.getWidth();
				AppLogger.logDebug("ImageUtil.compressJpegImage: after resizing bitmap height " + newfinalBitmapHeight +  " width " + newfinalBitmapWidth);

				// The length is only read after close so that it covers everything written.
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, startingImageQuality, fos);
				fos.close();

				long len = f.length();
				AppLogger.logDebug("ImageUtil.compressJpegImage: initial compress len=" + f.length() + " W=" + finalBitmap.getWidth()
						+ " H=" + finalBitmap.getHeight() + " maxFileSize=" + maxFileSize + " startingImageQuality=" + startingImageQuality);

				// only try reducing while image quality is at least 50, then shrink the image itself
				boolean returnValue = true;
				// Each outer pass retries the current scaledBitmap at falling qualities, then
				// shrinks it and retries. With startingImageQuality 95 the qualities tried are 85,
				// 75, 65 and 55, because 45 is below the floor. With 90 they are 80, 70, 60 and
				// 50.
				boolean canShrinkImageSize = true;
				int count = 1;
				Bitmap scaledBitmap = finalBitmap;
				while (len > maxFileSize && canShrinkImageSize) {
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();

					fos = new FileOutputStream(f);
					int jpegQuality = startingImageQuality - 10;

					// A false return from compress also ends the quality loop, the same as
					// reaching the quality floor.
					while( (jpegQuality >= 50) && scaledBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos)) {
						fos.flush();
						fos.close();
						f = new File(outputFile);
						AppLogger.logDebug("ImageUtil.compressJpegImage: jpegQuality=" + jpegQuality + " len=" + f.length() + " width=" + scaledBitmap.getWidth() + " height=" + scaledBitmap.getHeight() + " resizeCount=" + count + " maxFileSize=" + maxFileSize);

						// The limit is strict, so a file of exactly maxFileSize bytes does not
						// count as fitting. Returning here leaves the file at the quality that
						// fit.
						if (f.length() < maxFileSize) {
							try {
								fos.close();
							} catch (IOException e) {
								AppLogger.logError("Could not close file", e);
							}
							return returnValue;
						}
						// The file is emptied and reopened before the next quality, so each pass
						// measures only its own output.
						if (f.exists()) {
							f.delete();
						}
						f.createNewFile();
						fos = new FileOutputStream(f);
						jpegQuality = jpegQuality - 10;
					}
					fos.flush();
					fos.close();

					// Each shrink is taken from finalBitmap, not from the last scaledBitmap, and
					// the divisor grows by 2 each time. A 1280x960 image becomes 640x480, then
					// 320x240, then 213x160.
					final int newWidth = finalBitmap.getWidth() / (count * 2);
					final int newHeight = finalBitmap.getHeight() / (count * 2);
					if (newWidth > 0 && newHeight > 0) {
						try {
							AppLogger.logDebug("ImageUtil.compressJpegImage: compress with reduced image size to width %d, height %d", newWidth, newHeight);
							scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, newWidth, newHeight, false);
							f = new File(outputFile);
							if (f.exists()) {
								f.delete();
							}
							f.createNewFile();
							fos = new FileOutputStream(f);
							// A resized image is written at a fixed quality of 95 whatever
							// startingImageQuality was. Its length decides whether the outer loop
							// runs again.
							scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
							fos.flush();
							fos.close();
							len = f.length();
							count++;
						} catch (OutOfMemoryError err) {
							AppLogger.logError(err, "compress out of memory");
							f = new File(outputFile);
							if (f.exists()) {
								f.delete();
							}
							try {
								f.createNewFile();
								fos = new FileOutputStream(f);
								finalBitmap.compress(Bitmap.CompressFormat.JPEG, 0, fos);
								fos.flush();

								if (f.length() < maxFileSize) {
									return true;
								}
							} catch (OutOfMemoryError e) {
								AppLogger.logError(e, "compress out of memory");
								Alaska.getEventTracker().trackOutOfMemory();
								return false;
							} finally {
								try {
									fos.close();
									fos = null;
								} catch (IOException e) {
									AppLogger.logError("Could not close file", e);
								}
							}
						}
					} else {
						// Once halving would give a zero width or height, the loop stops and the
						// method reports failure.
						AppLogger.logWarning("Cannot scale down image size further width %d, height %d", newWidth, newHeight);
						canShrinkImageSize = false;
						returnValue = false;
					}
				}
				return returnValue;
			} catch (Exception ex) {
				AppLogger.logError("Could not compress image", ex);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						AppLogger.logError("Could not close file", e);
					}
				}
			}
		}
		return false;
	}

	/**
	 * -1 as the dimension limit means no resizing.
	 */
	private static boolean compressJpegWithQuality(final Bitmap bitmap, final String outputFile, final boolean doSquareCrop, final long maxFileSize, final int startingImageQuality)
			throws IOException {
		return compressJpegImage(bitmap, outputFile, doSquareCrop, maxFileSize, startingImageQuality, -1);
	}

    /**
     * Compress an image in place. Image remains at same path after this method is finished.
     * Note: compress images should not be square cropped.
     *
     * @param imagePath - image to compress.
     * @return true if this bitmap was successfully compressed into the specified output file; false if the output file size
     * is not less than the specified maxFileSize
     */
    public static boolean compressFileInPlace(String imagePath) {
        // The image is decoded to a 320x320 target first, and only then is the same path
        // overwritten. That order matters because the compressor deletes the file before writing.
        Bitmap bitmap = null;
        try {
            bitmap = decodeScaledBitmap(imagePath, new Point(320, 320), null);
            if (bitmap != null) {
                return compressJpegWithMaxSize(bitmap, imagePath, false, 32 * 1024);
            } else {
                return false;
            }
        } catch (IOException|NullPointerException e) {
            AppLogger.logError(e);
            return false;
        }
    }

	/**
	 * Compresses a bitmap image into a Jpeg file, and returns a byte array containing the compressed data.
	 * If a write error is encountered a log message will be written to the log.
	 *
	 * @param context
	 * @param bitmap
	 * @return byte[] if this BitMap was compressed successful into the temporary outputFile; null if an error occurred
	 */

	public static byte[] compressJpegToByteArray(Context context, Bitmap bitmap) throws IOException {
		// Square cropping is always on here, so a non-square input bitmap is recycled. Every call
		// writes the same tmp.jpg in the cache directory. The size limit is 1024 * 1024 =
		// 1,048,576 bytes.
		final int startingImageQuality = 90;

		final long maxFileSize = 1024 * 1024;

		File tmpCompressedFile = null;
		// compress into a temporary file in the cache directory
		String tmpFilePath = context.getCacheDir() + File.separator + "tmp.jpg";

		if (ImageUtil.compressJpegWithQuality(bitmap, tmpFilePath, true, maxFileSize, startingImageQuality)) {
			tmpCompressedFile = new File(tmpFilePath);
			FileInputStream tmpInputStream = null;
			try {
				tmpInputStream = new FileInputStream(tmpCompressedFile);
				return ByteStreams.toByteArray(tmpInputStream);
			} catch (FileNotFoundException e) {
				AppLogger.logWarning(e, "Failed to load compressed image=" + tmpCompressedFile.getAbsolutePath());
			} finally {
				StreamUtils.closeQuietly(tmpInputStream);
			}
		} else {
			AppLogger.logWarning("ImageUtil.compressJpegImageToByteArray: failed to compress bitmap to " + tmpFilePath);
		}

		return null;
	}

	/**
	 * Loads an image to scaled bitmap to fit the max size.
	 */
	public static Bitmap loadScaledBitmap(final Context context, final Uri input, final Point maximumSize) throws IOException {
		String path = StorageUtil.getLocalPath(context, input);

		// No local path found, decode from the uri instead
		if (path == null) {
			return decodeUriWithOptions(context, input, maximumSize.x, maximumSize.y);
		} else {
			return decodeScaledBitmap(path, maximumSize, null);
		}
	}

	/**
	 * Loads the bitmap scaled to fit the maximum size.
	 */
	public static Bitmap decodeScaledBitmap(final String filePath, final Point maximumSize, ThumbnailCache cache) throws IOException {
		return decodeOrientedBitmap(filePath, maximumSize, cache, true, ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Loads the bitmap to scaled size from file.
	 */
	public static Bitmap decodeOrientedBitmap(final String filePath, final Point maximumSize, ThumbnailCache cache, boolean shouldCache, ImageView.ScaleType scaleType) throws IOException {
		// Rotation is only applied when the EXIF orientation maps to 90, 180 or 270. The
		// orientation is read from the file twice.
		Bitmap image = ImageLoader.loadBitmap(filePath, maximumSize.x, maximumSize.y, cache, shouldCache, false, scaleType);
		if (!ImageUtil.orientationMatrix(filePath).isIdentity() && image != null) {
			image = rotateImage(image, maximumSize, ImageUtil.getExifOrientation(filePath));
		}
		return image;
	}

	/**
	 *	don't cache the image once decoded
	 *	@param filePath the local file path
	 *	@param maximumSize the size of required result
	 *	@param scaleType
	*/
	public static Bitmap decodeOrientedBitmapSimple(final String filePath, final Point maximumSize, ImageView.ScaleType scaleType) throws IOException {
		Bitmap image = ImageLoader.loadBitmap(filePath, maximumSize.x, maximumSize.y, null, false, false, scaleType);
		if (!ImageUtil.orientationMatrix(filePath).isIdentity() && image != null) {
			// Unlike decodeOrientedBitmap, this decode never caches and uses rotateImage for the
			// turn.
			image = rotateImage(image, maximumSize, ImageUtil.getExifOrientation(filePath));
		}
		return image;
	}

	/**
	 * Returns null for a null source, a target with a side of zero or less, or an empty source. In
	 * this class it is only called with 90, 180 or 270.
	 */
	public static Bitmap rotateImage(Bitmap source, Point maximumSize, float rotateAngle) {
		Bitmap result = null;
		int width;
		int height;
		if (source == null) {
			AppLogger.logError("rotateImage failed :source bitmap is null");
			return result;
		}
		if (maximumSize.x > 0 && maximumSize.y > 0) {
			width = maximumSize.x;
			height = maximumSize.y;
		}
		else {
			AppLogger.logError("rotateImage failed: target's size is %d X %d", maximumSize.x, maximumSize.y);
			return result;
		}
		int sWidth = source.getWidth();
		int sHeight = source.getHeight();
		if (sHeight <= 0 || sWidth <= 0) {
			AppLogger.logError("rotateImage failed : source image's size is %d X %d", sHeight, sWidth);
			return result;
		}
		// For 90 or 270 the target sides are swapped, so that after rotation the result lines up
		// with the target in display orientation.
		boolean needScale = false;
		//rotate 90 or 270 degree, so have to exchange the width and height
		if (rotateAngle == 90 || rotateAngle == 270) {
			width = maximumSize.y;
			height = maximumSize.x;
		}
		if ((sWidth <= width) && (sHeight <= height)) {
			//source image's size <= target size, no scale required
			width = sWidth;
			height = sHeight;
		}
		else if (sWidth > sHeight && sWidth > width) {
			// Only one source side is fitted, and the other follows the ratio. 4000x3000 into
			// 1080x1920 at 90 degrees gives 1920x1440, which after rotation is 1440x1920.
			needScale = true;
			height = (int)(width / ((float) sWidth) * sHeight);
		}
		else {
			needScale = true;
			width = (int)(height / ((float) sHeight) * sWidth);
		}
		// With no scaling and no rotation, the caller gets the same instance back, not a new
		// bitmap.
		if (!needScale && rotateAngle == 0) {
			result = source;
		}
		else if (rotateAngle == 0) {
			result = Bitmap.createScaledBitmap(source, width, height, true);
		}
		else {
			// Scaling is applied before rotating, so width and height are measured in the source's
			// own orientation.
			Matrix matrix = new Matrix();
			//set the scale
			matrix.postScale(width / (float) sWidth, height / (float) sHeight);
			//set the rotate
			matrix.postRotate(rotateAngle);
			//create a new result bitmap
			result = Bitmap.createBitmap(source, 0, 0, sWidth, sHeight, matrix, true);
		}
		return result;
	}

	/**
	 * Only 90, 180 and 270 produce a rotation. The -1 error value and raw flip values all leave
	 * the matrix as identity.
	 */
	private static Matrix orientationMatrix(final String filePath) {
		final Matrix matrix = new Matrix();
		switch (ImageUtil.getExifOrientation(filePath)) {
			case 90:
				matrix.postRotate(90);
				break;
			case 180:
				matrix.postRotate(180);
				break;
			case 270:
				matrix.postRotate(270);
				break;
			default:
				break;
		}
		return matrix;
	}

	/**
	 * Return the exif orientation value in degrees
	 *
	 * @param filePath
	 * @return degrees of orientation: -1 if an exception occurs, 0, 90, 180, 270 otherwise
	 */
	public static int getExifOrientation(final String filePath) {

		// A missing tag counts as normal and gives 0. Values other than the four mapped ones, such
		// as flips, are returned raw and are not degrees. Any failure gives -1.
		// NoClassDefFoundError is caught on its own because it is an Error, which the Exception
		// clause would not catch.
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(StringUtils.toFilePath(filePath));
			int orientationAttr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientationAttr) {
				case ExifInterface.ORIENTATION_NORMAL:
					orientation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				default:
					orientation = orientationAttr;
			}
		} catch (EOFException eofe) {
			AppLogger.logError("ImageUtil exception loading Exif information for " + filePath);
			orientation = -1;
		}
		catch (IOException e) {
			AppLogger.logError(e);
			orientation = -1;
		}
		catch (NoClassDefFoundError error) {
			AppLogger.logError(error, "ImageUtil exception loading the ExitInterface class on manufacturer " + Build.MANUFACTURER + " model " + Build.MODEL);
			orientation = -1;
		}
		catch (Exception ex) {
			AppLogger.logError(ex, "ImageUtil exception thrown using the ExifInterface class. ");
			orientation = -1;
		}

		return orientation;
	}

	/**
	 * Gets the maximum size of a contact photo in pixels, this is only the
	 * maximum size of the display photo (file photo) that this device can
	 * support
	 *
	 * @param context
	 * @return
	 */
	public static int getContactPhotoMaxSizePixels(final Context context) {
		// -1 means the value has not been fetched yet. Only a successful query stores it, so after
		// a failure the next call queries again. Nothing synchronizes this, so concurrent first
		// calls may each run the query.
		if (contactPhotoMaxSize < 0) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
				if (c != null && c.moveToFirst()) {
					contactPhotoMaxSize = c.getInt(c.getColumnIndex(ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM));
					AppLogger.logDebug("ImageUtil.getContactPhotoMaxSizePixels: maxContactPhotoPixelsSize=" + contactPhotoMaxSize);
				} else {
					AppLogger.logWarning("ImageUtil.getContactPhotoMaxSizePixels: no data in cursor=" + c);
				}
			} catch (Exception e) {
				AppLogger.logWarning(e, "ImageUtil.getContactPhotoMaxSizePixels: failed to query " + ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return contactPhotoMaxSize;
	}

	/**
	 * Get the file path from the specified contentUri
	 * @param context Calling context used for querying file exists
	 * @param contentUri uri for the image
	 * @return file path for the uri. The file may not exist on device if it's in cloud storage
	 */
	public static String getFilePathFromMediaStore(Context context, Uri contentUri) {
		// Both branches query synchronously on the calling thread. Only the API used differs.
		final String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor;

		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
			cursor = loader.loadInBackground();
		} else {
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		}

		String filePath;
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			filePath = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
			cursor.close();

			// A null or empty DATA value is returned as it is. If the path is not a readable,
			// non-empty file, the content is copied locally. If that copy throws, the original
			// path is still returned.
			if (filePath != null && filePath.length() > 0) {
				boolean fileExists = false;
				// Verify the file exists and is accessible
				try {
					File file = new File(filePath);
					if (file.exists() && file.canRead() && file.length() > 0) {
						fileExists = true;
						AppLogger.logDebug("ImageUtil.getFilePathFromMediaStore: found file exists=" + file.exists() + " canRead=" + file.canRead() + " length=" + file.length() + " parent dir=" + file.getParent());
					} else {
						AppLogger.logWarning("ImageUtil.getFilePathFromMediaStore: can't access exists=" + file.exists() + " canRead=" + file.canRead() + " length=" + file.length() + " parent dir=" + file.getParent());
					}
				} catch (Exception ex) {
					AppLogger.logError(ex, "ImageUtil.getFilePathFromMediaStore: failed to access file at " + filePath);
				}

				if (!fileExists) {
					try {
						filePath = StorageUtil.getLocalPath(context, contentUri);
					} catch (IOException e) {
						AppLogger.logError(e, "ImageUtil.getFilePathFromMediaStore: store locally contentUri=" + contentUri);
					}
				}
			}
		} else {
			// With no cursor, the uri's own path is returned without any checks.
			filePath = contentUri.getPath();
		}

		return filePath;
	}

	/**
	 * Get the uri of a new file in the public pictures folder.
	 * @param mimeType MIME type used to pick the file extension
	 * @return Uri of the new picture file
	 */
	public static Uri getFileUri(String mimeType) {
		return Uri.fromFile(ImageUtil.createPictureFile(mimeType));
	}

	/**
	 * Create the file that we want to store a picture in,
	 * inside the external public pictures folder.
	 * @param mimeType MIME type used to determine the file extension
	 * @return the new image file
	 */
	public static File createPictureFile(String mimeType) {
		// Unmounted storage is only logged. A path is still returned and the directory creation is
		// still attempted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AppLogger.logDebug("no external media available.");
		}

		File filesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		final File storageDir = new File(filesDir, "BBM");
		storageDir.mkdirs();
		// The file itself is not created here, only its directory. Names have one-second
		// precision, so two saves in the same second get the same name. Locale.US keeps the digits
		// ASCII whatever the device locale is.
		final String storageDirPath = storageDir.getPath();
		// Create a media file name
		final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = null;
		String ext = ".jpg";
		// Any MIME type other than gif or tiff, including null or image/png, gets .jpg.
		if (!TextUtils.isEmpty(mimeType)) {
			switch (mimeType) {
				case "image/gif":
					ext = ".gif";
					break;
				case "image/tiff":
					ext = ".tiff";
					break;
				default:
					break;
			}
		}
		imageFileName = "IMG_" + timeStamp + ext;

		return new File(storageDirPath + File.separator + imageFileName);
	}

	/**
	 * Call the intent for media scanner.
	 * @param context Application context
	 * @param fileUri uri for the media store that we need to rescan
	 */
	public static void scanMediaFile(Context context, Uri fileUri) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(fileUri);
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * The longer side is cropped from the centre. 4000x3000 gives a 3000x3000 crop starting at x =
	 * 500. The input is recycled only when a crop is made. A square input is returned itself, and
	 * null gives null.
	 */
	public static Bitmap cropSquare(Bitmap bitmap) {
		Bitmap newImage = null ;
		if (bitmap == null) {
			AppLogger.logWarning("ImageUtils.cropSquare. Bitmap is null return");
			newImage = null;
		}
		else {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (w > h) {
				newImage = Bitmap.createBitmap(bitmap, (w - h) / 2, 0, h, h);
				// Delete the old one
				bitmap.recycle();
				AppLogger.logVerbose("ImageUtils.cropSquare. Cropped height");
			}
			else if (h > w) {
				newImage = Bitmap.createBitmap(bitmap, 0, (h - w) / 2, w, w);
				// Delete the old one
				bitmap.recycle();
				AppLogger.logVerbose("ImageUtils.cropSquare. Cropped width");
			}
			else {
				newImage = bitmap;
			}
		}
		return newImage;
	}

	/**
	 * @param filePath
	 *            The file path of the file that we are checking the extension
	 *            for
	 * @return true if the MIME type of the file extension is an image type
	 */
	public static boolean isImageFile(String filePath) {
		// An extension with no known type gives null, which counts as false. The prefix check
		// ignores case.
		String mimeType = getMimeTypeFromPath(filePath);
		return mimeType != null && mimeType.toLowerCase().startsWith("image/");
	}

	/**
	 * Get the MIME type from the file extension of the file path
	 * @param filePath
	 * @return Mime type
	 */
	public static String getMimeTypeFromPath(String filePath) {
		Preconditions.checkNotNull(filePath);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(filePath));
	}

	/**
	 * Get the MIME type of the specified uri
	 * @param context Application context
	 * @param uri the media store where we want to extract the file type
	 * @return Mime type
	 */
	public static String getMimeType(Context context, Uri uri) {
		Preconditions.checkNotNull(uri);
		Preconditions.checkNotNull(context);
		String mimeType = "";
		// Content uris ask the resolver, which may return null. All other uris are judged by the
		// extension of their path.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			MimeTypeMap.getSingleton();
			mimeType = getMimeTypeFromPath(uri.getPath());
		}
		AppLogger.logVerbose("ImageUtils.getMimeType Mime type = " + mimeType);
		return mimeType;
	}

	/**
	 * Helper method that creates a scaled bitmap from the resource specified by {@code resId} and corresponding
	 * to the sample size computed from the required width and height.
	 *
	 * @param resources
	 *            {@link Resources} instance that contains the image resource id.
	 * @param resId
	 *            Drawable resource id for the image to be decoded
	 * @param reqWidth
	 *            The required width to scale the image
	 * @param reqHeight
	 *            The required height to scale the image
	 * @return The scaled bitmap
	 */
	public static Bitmap decodeSampledResource(Resources resources, int resId, int reqWidth, int reqHeight) {
		// The first pass reads only the bounds. With a null cache, reuseBitmap here only makes the
		// result mutable.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		options.inSampleSize = calculateInSampleSize(new Point(options.outWidth, options.outHeight), new Point(reqWidth, reqHeight));
		if (UiUtils.supportsBitmapReuse()) {
			reuseBitmap(options, null);
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	/**
	 * Decode and resample the image at the specific path to a new image that is scaled to fit
	 * within {@code reqWidth} and {@code reqHeight}
	 *
	 * @param imagePath
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap decodeSampledFile(final String imagePath, int reqWidth, int reqHeight) {
		// This decode uses neither bitmap reuse nor ARGB_4444.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inSampleSize = calculateInSampleSize(new Point(options.outWidth, options.outHeight), new Point(reqWidth, reqHeight));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}

    /**
     * Decodes the image downsampled so that neither dimension exceeds 5000 pixels,
     * with a further factor for files larger than 10 MB.
     * @param imagePath
     * @return downsampled bitmap
     */
    public static Bitmap decodeDownsampledFile(final String imagePath) {
        Bitmap bitmap = null;
        try {
            File image = new File(imagePath);
            FileInputStream fileInputStream = new FileInputStream(imagePath);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            final long originalByteSize = image.length();
            final long tenMegabytes = 10485760;
            int fileScaleFactor= 1;
            if (originalByteSize > tenMegabytes)
            {
                // Both operands are longs, so the division truncates before it becomes a double.
                // 25 MiB gives 2, 35 MiB gives 3, and the factor then doubles to 2 and 4. A file
                // between 10 and 20 MiB keeps a factor of 1.
                double byteScaler = originalByteSize / tenMegabytes;
                while (fileScaleFactor < byteScaler)
                {
                    fileScaleFactor *= 2;
                }
            }
            AppLogger.logDebug("ImageUtil file scale factor = " + fileScaleFactor);

            int dimensionScaleFactor = 1;
            //Don't compress above 5000 in width or length
            final int maxDimension = 5000;
            int currentWidth = options.outWidth;
            int currentHeight = options.outHeight;
            // The factor doubles while either side divided by it is still above 5000. 12000x9000
            // goes 1, then 2 (6000 is still too wide), then 4 (3000x2250). A failed bounds decode
            // reports -1 sizes and leaves the factor at 1.
            while ((currentHeight/dimensionScaleFactor > maxDimension) || (currentWidth/dimensionScaleFactor > maxDimension))
            {
                dimensionScaleFactor *= 2;
            }
            AppLogger.logDebug("ImageUtil dimension scale factor, value = " + dimensionScaleFactor);

            // Both factors are powers of two, and the larger one wins.
            final int scaleFactor = Math.max(fileScaleFactor, dimensionScaleFactor);
            AppLogger.logDebug("ImageUtil total scale factor = " + scaleFactor);

            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;
            // A new stream is needed because the bounds pass has already consumed the first one.
            FileInputStream inputStream= new FileInputStream(image);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (FileNotFoundException e) {
            AppLogger.logError("ImageUtilFile for bitmap not found, filepath = " + imagePath);
            bitmap = null;
        } catch (IOException e) {
            // This also covers a failed close of either stream.
            AppLogger.logError("ImageUtilError closing inputstream, filepath = " + imagePath);
            bitmap = null;
        } catch (Exception e) {
            AppLogger.logError("ImageUtilException downsampling and loading image resource into a bitmap for filepath " + imagePath + " exception ", e);
            bitmap = null;
        }
        return bitmap;
    }

	/**
	 * Decode the input uri and resample it based on required width and height
	 */
	private static Bitmap decodeUriWithOptions(final Context context, final Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
		// The uri is opened twice because the bounds pass consumes the first stream. The 4444
		// config is applied only after the bounds pass, since setArgb4444Config relies on
		// outMimeType, which that pass fills in.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		final InputStream boundsStream = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(boundsStream, null, options);
		} finally {
			StreamUtils.closeQuietly(boundsStream);
		}
		options.inSampleSize = calculateInSampleSize(new Point(options.outWidth, options.outHeight), new Point(reqWidth, reqHeight));
		if (UiUtils.supportsBitmapReuse()) {
			reuseBitmap(options, null);
		}
		options.inJustDecodeBounds = false;
		final BitmapFactory.Options finalOptions;
		if (useArgb4444) {
			finalOptions = setArgb4444Config(options);
		} else {
			finalOptions = options;
		}
		final InputStream decodeStream = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(decodeStream, null, finalOptions);
		} finally {
			StreamUtils.closeQuietly(decodeStream);
		}
	}

	/**
	 * Calculate an inSampleSize for use in a {@link android.graphics.BitmapFactory.Options} object when decoding bitmaps using the
	 * decode* methods from {@link android.graphics.BitmapFactory}, so that the decoded bitmap fits the target size.
	 */
	public static int calculateInSampleSize(Point actualSize, Point targetSize) {
		// Returns 1 when either target side is zero or negative, or when the image already fits.
		// The result need not be a power of two. 4000x3000 into 1000x1000 gives min(3, 4) = 3, and
		// 12,000,000 / 9 is within the 1,500,000-pixel cap, so 3 is kept.
		int inSampleSize = 1;
		final int actualHeight = actualSize.y;
		final int actualWidth = actualSize.x;
		int requestedWidth = targetSize.x;
		int requestedHeight = targetSize.y;

		if ((requestedHeight > 0 && requestedWidth > 0)) {
			if (actualHeight > requestedHeight || actualWidth > requestedWidth) {
				inSampleSize = Math.max(1, Math.min(actualHeight / requestedHeight, actualWidth / requestedWidth));

				// This offers some additional logic in case the image has a strange
				// aspect ratio. For example, a panorama may have a much larger
				// width than height. In these cases the total pixels might still
				// end up being too large to fit into memory, so we should be more
				// aggressive with sample down the image (=larger inSampleSize).
				final int totalPixels = actualWidth * actualHeight;
				// The pixel cap is 1.5 times the requested area. An 8000x1000 panorama into
				// 500x500 starts at 2. The cap is 375,000 pixels, and 8,000,000 / n² first fits at
				// n = 5 (320,000 pixels).
				final int totalReqPixelsCap = (int) (requestedWidth * requestedHeight * 1.5f);

				while (totalPixels / Math.pow(inSampleSize, 2) > totalReqPixelsCap) {
					inSampleSize++;
				}
			}
		}
		return inSampleSize;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void reuseBitmap(BitmapFactory.Options options, ThumbnailCache cache) {
		// inMutable is always set, even with no cache. A candidate must match the decoded size
		// exactly, outWidth / inSampleSize by outHeight / inSampleSize, so inSampleSize has to be
		// set before this call.
		options.inMutable = true;
		if (cache != null) {
			Bitmap bitmap = null;
			if (cache.reusableBitmaps != null && !cache.reusableBitmaps.isEmpty()) {
				// Try to find a bitmap to use for inBitmap
				final HashSet<WeakReference<Bitmap>> referencesToClean = new HashSet<>(cache.reusableBitmaps);
				for (final WeakReference<Bitmap> reference : referencesToClean) {
					final Bitmap item = reference.get();
					if (item != null && item.isMutable()) {
						// Check to see it the item can be used for inBitmap
						boolean canUseForInBitmap = false;
						if (options.inSampleSize != 0) {
							canUseForInBitmap = item.getWidth() == (options.outWidth / options.inSampleSize) && item.getHeight() == (options.outHeight / options.inSampleSize);
							if (canUseForInBitmap) {
								// Remove from reusable set so it can't be used for another one
								cache.reusableBitmaps.remove(reference);
								bitmap = item;
								break;
							}
						}
					} else {
						// Cleared or immutable references can never serve as inBitmap, so they are
						// dropped.
						cache.reusableBitmaps.remove(reference);
					}
				}
			}
			if (bitmap != null) {
				options.inBitmap = bitmap;
			}
		}
	}

	/**
	 * Get height for the image scaled to width given as argument. The returned
	 * height rounded up to the nearest integer.
	 */
	public static int getScaledHeight(final String filePath, final int width) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		// Width and height are swapped for 90 and 270 so the scale applies to the displayed shape.
		// A 4000x3000 file at 90 degrees, scaled to a width of 600, gives 3000 wide by 4000 tall,
		// a scale of 0.2, and a height of 800.
		final int orientation = getExifOrientation(filePath);

		// Rotate dimensions if needed for 90 and 270 degree rotations
		if (orientation == 90 || orientation == 270) {
			final int tempHeight = options.outHeight;
			options.outHeight = options.outWidth;
			options.outWidth = tempHeight;
		}

		final double scale = (double) width / options.outWidth;

		return (int) Math.ceil(options.outHeight * scale);
	}

	/**
	 * Get width for the image scaled to height given as argument. The returned
	 * width is rounded up to the nearest integer.
	 */
	public static int getScaledWidth(final String filePath, final int height) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		final int orientation = getExifOrientation(filePath);

		// Rotate dimensions if needed for 90 and 270 degree rotations
		if (orientation == 90 || orientation == 270) {
			final int tempHeight = options.outHeight;
			options.outHeight = options.outWidth;
			options.outWidth = tempHeight;
		}

		// The width here is rounded up, as in getScaledHeight.
		final double scale = (double) height / options.outHeight;

		return (int) Math.ceil(options.outWidth * scale);
	}

	/**
	 * This method return BitmapFactory options which contain image bounds
	 *
	 * @param filePath
	 *            Absolute file path to the image
	 * @return
	 */
	public static BitmapFactory.Options getImageBounds(final String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		// A failed bounds decode reports -1 sizes. If EXIF fails, the sizes are logged and left
		// unswapped.
		if (options.outHeight == -1 || options.outWidth == -1) {
			AppLogger.logError("Failed to get width and height for " + filePath);
		} else {
			// swap dimensions for non-flat orientation
			final int orientation = getExifOrientation(filePath);
			if (orientation == -1) {
				AppLogger.logError("Failed to get width and height for " + filePath);
			} else if (orientation == 90 || orientation == 270) {
				final int tempHeight = options.outHeight;
				options.outHeight = options.outWidth;
				options.outWidth = tempHeight;
			}
		}

		return options;
	}

	/**
	 * Only BitmapDrawable input produces a result. The output is width by width using the
	 * intrinsic width, and the top-left square of the bitmap is drawn into it. The circle has to
	 * be drawn before SRC_IN is set, because SRC_IN keeps bitmap pixels only where the circle
	 * already is.
	 */
	public static Bitmap getCircularBitmap(Drawable drawable) {
		Bitmap result = null;

		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap inputBitmap = ((BitmapDrawable) drawable).getBitmap();

			try {
				int width = drawable.getIntrinsicWidth();
				int radius =  width/2 ;
				result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				Paint paint = new Paint();

				final Rect rect = new Rect(0, 0, width, width);

				paint.setAntiAlias(true);
				canvas.drawCircle(radius, radius, radius, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(inputBitmap, rect, rect, paint);
			} catch (OutOfMemoryError e) {
				AppLogger.logError(e, "getBitmapFromDrawable ran out of memory");
				Alaska.getEventTracker().trackOutOfMemory();
				result = null;
			} catch (Exception e) {
				AppLogger.logError(e, "getBitmapFromDrawable got exception");
				result = null;
			}
		}

		return result;
	}

	/**
	 * A BitmapDrawable gives back its own getBitmap() result. Other drawables are rendered at
	 * their intrinsic size. A drawable with no intrinsic size makes createBitmap throw, which
	 * gives null.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap result = null;

		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				result = ((BitmapDrawable) drawable).getBitmap();
			} else {
				try {
					result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(result);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
				} catch (OutOfMemoryError e) {
					AppLogger.logError(e, "getBitmapFromDrawable ran out of memory");
					Alaska.getEventTracker().trackOutOfMemory();
					result = null;
				} catch (Exception e) {
					AppLogger.logError(e, "getBitmapFromDrawable got exception");
					result = null;
				}
			}
		}

		return result;
	}

	/**
	 * This uses the same circle mask as getCircularBitmap, applied to the current frame of the
	 * image.
	 */
	private static Bitmap getCircularBitmapFromMovie(CachedImage image) {
		try {
			image.prepareFrame();
			Bitmap inputBitmap = image.getCurrentFrame();

			if (inputBitmap != null) {
				int width = image.getIntrinsicWidth();
				Bitmap result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				Paint paint = new Paint();

				final Rect rect = new Rect(0, 0, width, width);

				paint.setAntiAlias(true);
				canvas.drawCircle(width / 2, width / 2, width / 2, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(inputBitmap, rect, rect, paint);

				return result;
			}
		} catch (OutOfMemoryError e) {
			AppLogger.logError(e, "getBitmapFromMovie ran out of memory.");
			Alaska.getEventTracker().trackOutOfMemory();
		} catch (Exception e) {
			AppLogger.logError(e, "getBitmapFromMovie got exception.");
		}
		return null;
	}

	private static Bitmap getBitmapFromMovie(CachedImage image) {
		try {
			Bitmap result = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			image.prepareFrame();
			image.draw(canvas);
			return result;
		} catch (OutOfMemoryError e) {
			AppLogger.logError(e, "getBitmapFromMovie ran out of memory.");
			Alaska.getEventTracker().trackOutOfMemory();
		} catch (Exception e) {
			AppLogger.logError(e, "getBitmapFromMovie got exception.");
		}
		return null;
	}

	/**
	 * The fallback is used only when there is no primary image, not when rendering the primary
	 * fails. A null image argument throws.
	 */
	public static Optional<Bitmap> getBitmapFromImage(AvatarContent image) {
		Bitmap resultBitmap = null;
		if (image.getPrimaryImage() != null) {
			resultBitmap = getBitmapFromMovie(image.getPrimaryImage());
		}
		else if (image.getFallbackImage() != null) {
			resultBitmap = getBitmapFromMovie(image.getFallbackImage());
		}

		return Optional.fromNullable(resultBitmap);
	}

	public static Optional<Bitmap> getCircularBitmapFromImage(AvatarContent image) {
		Bitmap resultBitmap = null;
		if (image.getPrimaryImage() != null) {
			resultBitmap = getCircularBitmapFromMovie(image.getPrimaryImage());
		}
		else if (image.getFallbackImage() != null) {
			resultBitmap = getCircularBitmapFromMovie(image.getFallbackImage());
		}

		return Optional.fromNullable(resultBitmap);
	}

	/**
	 * Converts the image stored as a byte array into a drawable
	 * @param bytes a buffer containing raw JPG or PNG data
	 * @return drawable which may be BitmapDrawable or null
	 */
	public static Drawable decodeDrawableFromBytes(final Resources resourceHost, byte[] bytes) {
		// bytes must not be null. Undecodable data still gives a BitmapDrawable, just one with no
		// bitmap. decodeDrawableFromFile returns null in that case instead.
		Drawable result = null;

		try {
			BitmapFactory.Options options = null;
			if (useArgb4444) {
				options = setArgb4444Config(null);
			}
			Bitmap resultBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			result = new BitmapDrawable(resourceHost, resultBitmap);
		} catch (OutOfMemoryError e) {
			AppLogger.logError(e);
			Alaska.getEventTracker().trackOutOfMemory();
		}

		return result;
	}

	/**
	 * Converts the image stored as a file path into a drawable
	 * @param filePath the local path to the file
	 * @return drawable which may be BitmapDrawable or null
	 */
	public static Drawable decodeDrawableFromFile(String filePath) {
		Drawable result = null;
		if (!TextUtils.isEmpty(filePath)) {
			try {
				BitmapFactory.Options options = null;
				if (useArgb4444) {
					options = setArgb4444Config(null);
				}

				Bitmap resultBitmap = BitmapFactory.decodeFile(filePath, options);
				if (resultBitmap != null) {
					result = new BitmapDrawable(Alaska.getInstance().getResources(), resultBitmap);
				}
			} catch (OutOfMemoryError e) {
				AppLogger.logError(e);
				Alaska.getEventTracker().trackOutOfMemory();
			}
		}
		return result;
	}

	/**
	 * PNG output is lossless, so the quality value has no effect. The result is never null; on
	 * failure it is an empty array.
	 */
	public static byte[] bitmapToByteArray(Bitmap source) {
		byte[] rawData = new byte[0];
		if (source != null) {
			try {
				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				source.compress(Bitmap.CompressFormat.PNG, 100, stream);
				rawData = stream.toByteArray();
			} catch (OutOfMemoryError e) {
				AppLogger.logError(e, "bitmapToByteArray couldn't get raw data for bitmap out of memory");
				Alaska.getEventTracker().trackOutOfMemory();
			} catch (Exception e) {
				AppLogger.logError(e, "bitmapToByteArray couldn't get raw data for bitmap");
			}
		}
		return rawData;
	}

	/**
	 * Returns the display size, with width and height swapped when not in portrait.
	 */
	public static Point getDisplaySize(Activity activity) {

		// The result is in portrait terms. In landscape a 1920x1080 display gives (1080, 1920).
		// Square and undefined orientations are treated as landscape.
		final Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);

		final int width;
		final int height;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = point.x;
			height = point.y;
		} else {
			width = point.y;
			height = point.x;
		}

		return new Point(width, height);
	}

	public static boolean isGifUri(final Context context, final Uri uri) {
		boolean isGif = false;
		try {
			if (uri != null) {
				isGif = isGifStream(context.getContentResolver().openInputStream(uri));
			}
		} catch (FileNotFoundException | IllegalArgumentException e) {
			AppLogger.logError(e, "Unable to detect if isGif for uri:", uri);
		}
		return isGif;
	}

    public static boolean isTiffImage(FileTransfer attachment) {
        return attachment != null && !TextUtils.isEmpty(attachment.mimeType) && attachment.mimeType.equals("image/tiff");
    }

	public static boolean isTiffFile(final String filePath) {
		boolean isTiff = false;
        if (!TextUtils.isEmpty(filePath)) {
            final int bufferSize = 4;
            try {
                final FileInputStream inputStream = new FileInputStream(filePath);
                try {
                    final int[] buffer = new int[bufferSize];
                    // Exactly four bytes are read. A shorter file yields -1 entries, which never
                    // match either header.
                    for (int i = 0; i < tiffHeaders[0].length; i++) {
                        buffer[i] = inputStream.read();
                    }
                    if (Arrays.equals(tiffHeaders[0], buffer)) {
                        isTiff = true;
                    } else if (Arrays.equals(tiffHeaders[1], buffer)) {
                        isTiff = true;
                    }
                } catch (IOException e) {
                    AppLogger.logError(e, "IOE: Unable to detect if file=%s is tiff", filePath);
                } finally {
                    StreamUtils.closeQuietly(inputStream);
                }
            } catch (FileNotFoundException e) {
                AppLogger.logError(e, "FileNotFound: Unable to detect if file=%s is tiff", filePath);
            }
        }
		return isTiff;
	}

	public static boolean isGifFile(final String filePath) {
		boolean isGif = false;
		if (!TextUtils.isEmpty(filePath)) {
			try {
				isGif = isGifStream(new FileInputStream(filePath));
			} catch (FileNotFoundException e) {
				AppLogger.logError(e, "Unable to detect if isGif for path:", filePath);
			}
		}
		return isGif;
	}

	/**
	 * The stream is always closed here, so callers must not use it afterwards. An empty stream
	 * reads -1 and gives false.
	 */
	private static boolean isGifStream(final InputStream inputStream) {
		boolean isGifStream = false;
		if (inputStream == null) {
			AppLogger.logInfo("Unable to read image stream");
		} else {
			try {
				isGifStream = true;
				for (final int magicNumber : gifSignature) {
					if (inputStream.read() != magicNumber) {
						isGifStream = false;
					}
				}
			} catch (IOException e) {
				AppLogger.logError(e);
				isGifStream = false;
			} finally {
				StreamUtils.closeQuietly(inputStream);
			}
		}
		return isGifStream;
	}

	public static boolean isAnimatedGif(final String filePath) {
		// The signature check runs first so the whole file is read only for likely GIFs.
		boolean isAnimatedGif = isGifFile(filePath);
		if (isAnimatedGif) {
			GifDecoder decoder = null;
			try {
				decoder = new GifDecoder();
				isAnimatedGif = decoder.isAnimated(FileUtils.readBytes(filePath));
			} catch (java.lang.Exception e) {
				AppLogger.logError(e, "GifDecoder.isAnimated threw an exception. Possible invalid GIF image");
				isAnimatedGif = false;
			} catch (OutOfMemoryError e) {
				AppLogger.logError(e);
				Alaska.getEventTracker().trackOutOfMemory();
				isAnimatedGif = false;
			} finally {
				if (decoder != null) {
					decoder.release();
				}
			}
		}
		return isAnimatedGif;
	}

	public static boolean isAnimatedGifBytes(final byte[] buffer) {
		boolean isAnimatedGif = false;
		// All signature values are below 0x80, so they compare correctly against signed bytes. A
		// buffer shorter than the signature gives false.
		if (buffer != null && buffer.length >= gifSignature.length) {
			isAnimatedGif = true;
			for (int i = 0; i < gifSignature.length; i++) {
				if (buffer[i] != gifSignature[i]) {
					isAnimatedGif = false;
					break;
				}
			}
		}

		if (isAnimatedGif) {
			GifDecoder decoder = null;
			try {
				decoder = new GifDecoder();
				isAnimatedGif = decoder.isAnimated(buffer);
			} catch (java.lang.Exception e) {
				AppLogger.logError(e, "GifDecoder.isAnimated threw an exception. Possible invalid GIF image");
				isAnimatedGif = false;
			} catch (OutOfMemoryError e) {
				AppLogger.logError(e);
				Alaska.getEventTracker().trackOutOfMemory();
				isAnimatedGif = false;
			} finally {
				if (decoder != null) {
					decoder.release();
				}
			}
		}
		return isAnimatedGif;
	}

    /**
     * Returns the display height in pixels, but at least 2048.
     */
    public static int getMaxImageDimension(Context context) {
        // heightPixels follows the current orientation, so the result can change on rotation.
        return Math.max(2048, context.getResources().getDisplayMetrics().heightPixels);
    }

	/**
	 * Whether bitmaps are decoded with the ARGB4444 config to use less memory
	 */
	public static boolean isArgb4444Enabled() {
		return useArgb4444;
	}

	/**
	 * Sets ARGB4444 config for the bitmap options so that it will use less memory
	 */
	public static BitmapFactory.Options setArgb4444Config(BitmapFactory.Options options) {
		// With no options there is no mime type to check, so ARGB_4444 is set unconditionally.
		// With options supplied, only a JPEG reported by an earlier bounds decode is switched.
		// Otherwise outMimeType is null and the options are left unchanged.
		if (options == null) {
			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inDither = true;
		} else {
			final String mime = options.outMimeType;
			if ("image/jpeg".equals(mime)) {
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
				options.inDither = true;
			}
		}
		return options;
	}

	public static void setImageViewRatio43(ImageView imageView, AvatarContent imageContent, float referenceWidth){
		if(null == imageView){
			AppLogger.logError("setImageViewRatio_4_3: the ImageView should not be null");
			return;
		}

		if(null == imageContent){
			imageView.setVisibility(View.GONE);
			AppLogger.logError("setImageViewRatio_4_3: the Image should not be null");
			return;
		}

		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if(null == params) {
			AppLogger.logError("setImageViewRatio_4_3: LayoutParams should not be null");
			return;
		}

		// The image is set without resizing.
		if(0 == referenceWidth){
			AppLogger.logWarning("setImageViewRatio_4_3: Reference width is 0, No need to resize the image");
			if (imageView instanceof ObservingImageView) {
				((ObservingImageView)imageView).setObservableImage(new ObservableValue(imageContent));
			} else {
				Optional<Bitmap> optionalBitmap = ImageUtil.getBitmapFromImage(imageContent);
				imageView.setImageBitmap(optionalBitmap.isPresent() ? optionalBitmap.get() : null);
			}
			return;
		}

		int pictureWidth = imageContent.getWidth();
		int pictureHeight = imageContent.getHeight();
		if(0 == pictureHeight || 0 == pictureWidth) {
			AppLogger.logError("setImageViewRatio_4_3: Invalid parameters, image width/height: " + pictureWidth + "/" + pictureHeight);
			return;
		}

		// This tests height / width > 4 / 3 using integers. At a reference width of 300, a
		// 600x1200 picture gets a height of 400 and a width of ceil(600 * 400 / 1200) = 200. An
		// 800x600 picture gets 300x225.
		if (pictureHeight * 3 > pictureWidth * 4) {
			//The image shape is too tall, we should design as 4:3 ratio
			params.height = (int) (referenceWidth * 4 / 3);
			params.width = (int)Math.ceil(pictureWidth * (float)params.height / pictureHeight);
		} else {
			//Use the reference width and resize the height to keep the width/height ratio of the image
			params.width = (int) referenceWidth;
			params.height = (int)Math.ceil(pictureHeight * referenceWidth / pictureWidth);
		}

		if (imageView instanceof ObservingImageView) {
			((ObservingImageView) imageView).setObservableImage(new ObservableValue(imageContent));
		} else {
			// Plain ImageViews get a single rendered bitmap, or no image if rendering fails.
			Optional<Bitmap> optionalBitmap = ImageUtil.getBitmapFromImage(imageContent);
			imageView.setImageBitmap(optionalBitmap.isPresent() ? optionalBitmap.get() : null);
		}
	}

	/**
	 * An undecodable file gives (-1, -1). Unlike getImageBounds, there is no EXIF swap.
	 */
	public static Point getImageDimensions(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		return new Point(imageWidth, imageHeight);
	}

	/**
	 * The source path is overwritten. The result is stretched to exactly width by height, ignoring
	 * aspect ratio.
	 */
	public static void saveScaledJpeg(String filePath, int width, int height, int quality) {
		Bitmap bitmap = decodeSampledFile(filePath, width, height);
		if (bitmap != null) {
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			saveBitmapAsJpeg(scaledBitmap, filePath, quality);
		}
	}

	/**
	 * Errors are only printed, and the file is returned either way.
	 */
	private static File saveBitmapAsJpeg(Bitmap bitmap, String filepath, int quality) {
		File f = new File(filepath);
		if(f.exists()) {
			f.delete();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return f;
	}

	/**
	 * path is used three ways: its path part as a filename for ExifInterface, as a file URI for lastModified,
	 * and as a Uri for the resolver. new File(URI) accepts only an absolute file: URI. The key
	 * changes whenever the mime type, modification time or orientation changes.
	 */
	public static MediaStoreSignature createImageKey(Context context, String path) {
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(Uri.parse(path).getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			e.printStackTrace();
		}

		long lastModifiedStamp = new File(URI.create(path)).lastModified();

		String mimeType = getImageMimeType(context, path);
		return new MediaStoreSignature(mimeType, lastModifiedStamp, orientation);
	}

	/**
	 * This is a bounds-only decode, so the result is null if the stream cannot be opened or
	 * decoded.
	 */
	private static String getImageMimeType(Context context, String imagePath) {

		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inJustDecodeBounds = true;

		try {
			InputStream bitmapInputStream = context.getContentResolver().openInputStream(Uri.parse(imagePath));
			BitmapFactory.decodeStream(bitmapInputStream, null, bitmapFactoryOptions);
			bitmapInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmapFactoryOptions.outMimeType;
	}

	/**
	 * A path in the app's temporary directory for a staged copy of an image (a GIF keeps its
	 * extension).
	 */
	public static String createStagingImagePath(Context context, boolean isGif) {
		return StorageUtil.getTempDirectory(context) + File.separator + System.currentTimeMillis() + (isGif ? ".gif" : ".jpg");
	}

	/** Whether there is no picture at the path to show (none given, or no such file). */
	public static boolean shouldShowPlaceholder(String path) {
		return path == null || path.isEmpty() || !new File(path).exists();
	}

	/** Whether the file is a GIF (by its extension's type). */
	public static boolean isGif(String filePath) {
		return filePath != null && "image/gif".equals(getMimeTypeFromPath(filePath));
	}

	/** The picture of the file as a drawable, or null when it cannot be read. */
	public static Drawable loadDrawable(String filePath) {
		return filePath == null ? null : Drawable.createFromPath(filePath);
	}

	/** The size widgets draw avatars at when the drawable has none of its own. */
	private static final int WIDGET_AVATAR_SIZE = 96;

	public static Bitmap drawSquare(Drawable drawable) {
		int size = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		if (size <= 0) {
			size = WIDGET_AVATAR_SIZE;
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		return bitmap;
	}

	/** A contact's avatar for a widget: the drawable drawn square and cut to a circle. */
	public static Bitmap toAvatarBitmap(Drawable drawable) {
		Bitmap square = drawSquare(drawable);
		int size = square.getWidth();
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(round);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(square, 0, 0, paint);
		square.recycle();
		return round;
	}

	/** The picture of the file decoded at its size, or null when it cannot be read. */
	public static Bitmap decodeImage(String filePath) {
		return filePath == null ? null : BitmapFactory.decodeFile(filePath);
	}

	/** The size of the picture in the file (-1 sides when it cannot be decoded), without decoding it. */
	public static BitmapFactory.Options decodeImageBounds(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return options;
	}

	/** The image's current frame as a bitmap (its only one for a still picture). */
	public static Bitmap toBitmap(com.welbetia.ui.CachedImage image) {
		return image == null ? null : image.getCurrentFrame();
	}

	/** The avatar's bitmap, when it has one. */
	public static com.google.common.base.Optional<Bitmap> loadAvatarBitmap(com.welbetia.model.AvatarContent avatar) {
		if (avatar == null || avatar.getDrawable() == null) {
			return com.google.common.base.Optional.absent();
		}
		return com.google.common.base.Optional.fromNullable(avatar.getDrawable().getBitmap());
	}

	/** The tallest a picture may be shown on the screen: the screen's height. */
	public static int getMaxImageHeight(android.app.Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/** Whether there is a file at the path. */
	public static boolean fileExists(String filePath) {
		return filePath != null && !filePath.isEmpty() && new File(filePath).exists();
	}

	/**
	 * The picture of a cached image, read from its local file; null while it has none (not
	 * downloaded yet) or the file can't be read.
	 */
	public static Bitmap toBitmap(com.welbetia.util.CachedImage image) {
		if (image == null || image.path == null || image.path.isEmpty()) {
			return null;
		}
		return android.graphics.BitmapFactory.decodeFile(image.path);
	}

	/**
	 * A path in the app's cache for a temporary copy of a picture, with the extension of a GIF
	 * or a JPEG.
	 */
	public static String createTempFilePath(Context context, boolean gif) {
		return context.getCacheDir() + File.separator + "tmp" + (gif ? ".gif" : ".jpg");
	}
}
