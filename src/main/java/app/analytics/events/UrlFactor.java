package app.analytics.events;

import java.net.URL;

public class UrlFactor extends Factor {

	/**
	 * Construction starts a download of the URL. An existing cached file skips the request.
	 */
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

	protected URL getUrl() {
		if (!(rawValue instanceof String)) {
			return null;
		}

		try {
			URL rlt = new URL((String) rawValue);
			// An unparseable string is logged and gives null.
			if (rlt.toString().length() == 0 || rlt.toString() == null) {
				return null;
			}

			return rlt;
		} catch (Exception e) {
			DebugLog.error("remoteURL exception:" + e.getMessage());
		}

		return null;
	}

	protected void downloadImage() {
		// The outcome is ignored. A null URL still goes through the downloader.
		ImageDownloader.downloadImage(this.getUrl(), new ImageDownloader().new DownloadCallback(
				null) {
			@Override
			public void onComplete(boolean success) {
			}
		});
	}
}
