/*
 * Resolves a URL to a file in the app cache directory and, when that file is absent, asks SdkCore
 * to fetch the bitmap, writes it there as PNG and reports the outcome to a DownloadCallback. A
 * cache hit calls the callback at once on the caller's thread with true, while a miss reports
 * later through the BitmapCallback result. The file name always comes from getFileName, so
 * downloadImage and getCachePath agree on where a URL's image lives.
 */
package app.analytics.events;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Caches downloaded bitmaps as PNG files in the app cache directory, one file per URL.
 */
class ImageDownloader {

	protected abstract class DownloadCallback {

		protected Object request;

		protected DownloadCallback(Object request) {
			this.request = request;
		}

		public abstract void onComplete(boolean success);
	}

	/**
	 * Carries the target file path and the caller's callback into the anonymous BitmapCallback.
	 */
	private static final class DownloadRequest {
		String path;

		DownloadCallback callback;
	}

	/**
	 * The url argument is not used; every URL maps to the same cache directory.
	 */
	protected static String getCacheDirectory(URL url, Context ctx) {

		return ctx.getCacheDir().getAbsolutePath();
	}

	protected static void downloadImage(URL url, final DownloadCallback callback) {

		Context ctx = SdkCore.getContext();

		String cacheDirectory = ImageDownloader.getCacheDirectory(url, ctx);
		File cacheDirectoryFile = new File(cacheDirectory);
		String cachePath = ImageDownloader.getCachePath(url);
		File cachePathFile = new File(cachePath);

		boolean doDownload = true;
		// When the directory is missing it is created and no file check is made, since a file
		// cannot already be inside a missing directory.
		if (cacheDirectoryFile.exists()) {
			if (cachePathFile.exists()) {
				callback.onComplete(true);
				doDownload = false;
			}
		} else {
			cacheDirectoryFile.mkdir();
		}

		if (doDownload) {
			final DownloadRequest request = new DownloadRequest();
			request.path = cachePath;
			request.callback = callback;

			SdkCore.getInstance().sendRequest(url, new BitmapDownloadTask().new BitmapCallback(request) {
				@Override
				protected void onResult(Bitmap bitmap) {
					if (bitmap != null) {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(request.path);
							// PNG is lossless, so the quality value 100 has no effect on the
							// output; a false return is treated like a failed write.
							if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
								throw new IOException("PNG not written to " + request.path);
							}
						} catch (Exception e) {
							DebugLog.error("downloadImageWithURL exception:"
									+ e.getMessage());
							// A partial file would be taken for a cached image later.
							new File(request.path).delete();
							bitmap = null;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
								}
							}
						}
					}
					// Reports whether a bitmap arrived and was written to the cache file.
					request.callback.onComplete(bitmap != null);
				}
			});
		}
	}

	protected static String getFileName(URL url) {
		String cacheFileName = null;
		String path = url == null ? null : url.toString();

		if (path != null) {
			String[] pathArr = path.split("/");

			if (pathArr.length > 0) {
				// The whole URL's hash goes first, so the same file name under another host or folder
				// gets a file of its own.
				cacheFileName = Integer.toHexString(path.hashCode()) + "_" + pathArr[pathArr.length - 1];
			} else {
				byte[] bytes = path.getBytes();
				try {
					MessageDigest algorithm = MessageDigest.getInstance("MD5");
					algorithm.update(bytes);
					byte[] digest = algorithm.digest();
					if (digest.length == 0) {
						cacheFileName = null;
					} else {
						StringBuilder sb = new StringBuilder();
						for (byte b : digest) {
							sb.append(Integer.toHexString(b & 0xFF));
						}
						cacheFileName = sb.toString();
					}

				} catch (NoSuchAlgorithmException e) {
					DebugLog.error("hashForURL exception:" + e.getMessage());
					cacheFileName = null;
				} catch (NullPointerException e) {
					DebugLog.error("hashForURL exception:" + e.getMessage());
					cacheFileName = null;
				}
			}
		}

		return cacheFileName;
	}

	protected static String getCachePath(URL url) {

		return ImageDownloader.getCacheDirectory(url,
				SdkCore.getContext())
				+ "/" + ImageDownloader.getFileName(url);
	}
}
