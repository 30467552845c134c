/*
 * A factor holding a URL string; both constructors start a cache download of it at once, and the
 * result is ignored.
 */
package app.analytics.events;

import java.net.URL;

public class UrlFactor extends Factor {

	protected UrlFactor(String url, String name) {
		this.rawValue = url;
		this.name = name;
		this.downloadImage();
	}

	protected UrlFactor(String url, String name, long timestamp, long valueId) {
		this.rawValue = url;
		this.name = name;
		this.timestamp = timestamp;
		this.downloadImage();
	}

	/**
	 * Returns null when rawValue is not a String or does not parse as a URL, in which case
	 * downloadImage receives null.
	 */
	protected URL getUrl() {
		if (!(rawValue instanceof String)) {
			return null;
		}

		try {
			URL url = new URL((String) rawValue);
			if (url.toString().length() == 0 || url.toString() == null) {
				return null;
			}

			return url;
		} catch (Exception e) {
			DebugLog.error("remoteURL exception:" + e.getMessage());
		}

		return null;
	}

	protected void downloadImage() {
		ImageDownloader.downloadImage(this.getUrl(), new ImageDownloader().new DownloadCallback(
				null) {
			@Override
			public void onComplete(boolean success) {
			}
		});
	}
}
