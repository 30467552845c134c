/*
 * A factor whose raw value is a JSON object holding, under its own name, an image description;
 * building it collects every distinct image URL from that description and starts a cache download
 * for each. Constructors set name, rawValue and timestamp before calling initialize, since
 * processImageDownloads reads them. Download results only raise downloadedCount, and a failed or
 * skipped URL is dropped without retry.
 */
package app.analytics.events;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageFactor extends Factor {

	/**
	 * Count of downloads reported successful since the last initialize; it is raised from download
	 * callbacks, which for cache misses run after the constructor returns.
	 */
	private int downloadedCount = 0;

	private ImageFactor() {
	}

	protected ImageFactor(JSONObject imageData, String name) {
		super(imageData, name);
		this.initialize();
	}

	/**
	 * Sets the timestamp that the two-argument constructor leaves at zero, so it is kept when the
	 * factor is saved.
	 */
	protected ImageFactor(JSONObject imageData, String name, long timestamp, long valueId) {
		this.name = name;
		this.rawValue = imageData;
		this.timestamp = timestamp;
		this.initialize();
	}

	/**
	 * 下载图片
	 */
	private void downloadImage(String urlString) {

		// Null and empty strings are skipped, and a malformed URL is logged and skipped, so one
		// bad entry does not stop the others.
		if (urlString == null || urlString.length() == 0) {
			return;
		}

		URL remoteURL;
		try {
			remoteURL = new URL(urlString);
		} catch (MalformedURLException e) {
			DebugLog.debug("Exception at downloadImageWithURL:" + urlString, e);

			return;
		}

		// The request object is null because this callback only needs the success flag.
		ImageDownloader.downloadImage(remoteURL, new ImageDownloader().new DownloadCallback(null) {
			@Override
			public void onComplete(boolean success) {
				if (success) {
					downloadedCount++;
				}
			}
		});
	}

	/**
	 * 处理图片下载
	 */
	private void processImageDownloads() {
		if (!hasImageData()) {
			return;
		}

		JSONObject data;
		List<String> listForDownload = new ArrayList<String>();

		try {
			// Expects rawValue shaped like {name: {buttonImage: {...}, buttonBackgroundImage:
			// {...}}}; hasImageData has already confirmed the inner object exists.
			data = ((JSONObject) rawValue).getJSONObject(name);

			if (data == null) {
				DebugLog.debug("processImageDownloads, data is null.");
				return;
			}

		} catch (JSONException e) {
			DebugLog.error("processImageDownloads, exception:" + e.getMessage());
			return;
		}

		if (data.has("buttonImage")) {

			// All four buttonImage states share one try, so a failing value stops the remaining
			// states in this block; each state value is itself the URL string, and the contains
			// check keeps a URL shared by several states to one entry.
			try {
				JSONObject buttonImage = data.getJSONObject("buttonImage");
				if (buttonImage == null) {
					DebugLog.info("processImageDownloads, buttonImage data is null.");
					return;
				}

				if (buttonImage.has("normal")) {
					if (!listForDownload.contains(buttonImage.getString("normal"))) {
						listForDownload.add(buttonImage.getString("normal"));
					}
				}

				if (buttonImage.has("selected")) {
					if (!listForDownload.contains(buttonImage.getString("selected"))) {
						listForDownload.add(buttonImage.getString("selected"));
					}
				}

				if (buttonImage.has("highlighted")) {
					if (!listForDownload.contains(buttonImage.getString("highlighted"))) {
						listForDownload.add(buttonImage.getString("highlighted"));
					}
				}

				if (buttonImage.has("disabled")) {
					if (!listForDownload.contains(buttonImage.getString("disabled"))) {
						listForDownload.add(buttonImage.getString("disabled"));
					}
				}
			} catch (JSONException e) {
				DebugLog.debug("processImageDownloads, get buttonImage exception:" + e.getMessage());
			}
		}

		if (data.has("buttonBackgroundImage")) {
			try {
				JSONObject buttonBackgroundImage = data.getJSONObject("buttonBackgroundImage");

				// Each buttonBackgroundImage state is an object whose name field holds the URL,
				// and each state has its own try so one bad state does not skip the rest.
				if (buttonBackgroundImage.has("normal")) {
					try {
						JSONObject normalBackgroundImage = buttonBackgroundImage
								.getJSONObject("normal");
						if (normalBackgroundImage != null) {
							if (normalBackgroundImage.has("name")) {
								if (!listForDownload.contains(normalBackgroundImage
										.getString("name"))) {
									listForDownload.add(normalBackgroundImage.getString("name"));
								}
							}
						}
					} catch (JSONException e) {
						DebugLog.debug("processImageDownloads, get normal exception:"
								+ e.getMessage());
					}
				}

				if (buttonBackgroundImage.has("selected")) {
					try {
						JSONObject selectedBackgroundImage = buttonBackgroundImage
								.getJSONObject("selected");
						if (selectedBackgroundImage != null) {
							if (selectedBackgroundImage.has("name")) {
								if (!listForDownload.contains(selectedBackgroundImage
										.getString("name"))) {
									listForDownload.add(selectedBackgroundImage.getString("name"));
								}
							}
						}
					} catch (JSONException e) {
						DebugLog.debug("processImageDownloads, get selected exception:"
								+ e.getMessage());
					}
				}

				if (buttonBackgroundImage.has("highlighted")) {
					try {
						JSONObject highlightedBackgroundImage = buttonBackgroundImage
								.getJSONObject("highlighted");
						if (highlightedBackgroundImage != null) {
							if (highlightedBackgroundImage.has("name")) {
								if (!listForDownload.contains(highlightedBackgroundImage
										.getString("name"))) {
									listForDownload
											.add(highlightedBackgroundImage.getString("name"));
								}
							}
						}
					} catch (JSONException e) {
						DebugLog.debug("processImageDownloads, get highlighted exception:"
								+ e.getMessage());
					}
				}

				if (buttonBackgroundImage.has("disabled")) {
					try {
						JSONObject disabledBackgroundImage = buttonBackgroundImage
								.getJSONObject("disabled");
						if (disabledBackgroundImage != null) {
							if (disabledBackgroundImage.has("name")) {
								if (!listForDownload
										.contains(disabledBackgroundImage.getString("name"))) {
									listForDownload.add(disabledBackgroundImage.getString("name"));
								}
							}
						}
					} catch (JSONException e) {
						DebugLog.debug("processImageDownloads, get disabled exception:"
								+ e.getMessage());
					}
				}

			} catch (JSONException e) {
				DebugLog.debug("processImageDownloads, get buttonBackgroundImage exception:"
						+ e.getMessage());
			}
		}

		// The list is filled only from these two keys, so downloads start once both blocks have
		// been read, in list order.
		if (data.has("buttonBackgroundImage") || data.has("buttonImage")) {
			for (String urlString : listForDownload) {
				startDownload(urlString);
			}
		}
	}

	/**
	 * True only when rawValue is a JSONObject whose entry under name is itself a JSONObject; a
	 * missing key or any other value type gives false.
	 */
	private boolean hasImageData() {
		if (!(rawValue instanceof JSONObject)) {
			return false;
		}

		if (!((JSONObject) rawValue).has(name)) {
			return false;
		}
		try {
			if (((JSONObject) rawValue).get(name) instanceof JSONObject) {
				return true;
			}
		} catch (JSONException e) {
			return false;
		}

		return false;
	}

	/**
	 * Resets the counter before downloading, so it counts only this run's successes.
	 */
	private void initialize() {
		this.downloadedCount = 0;

		this.processImageDownloads();
	}

	/**
	 * Wraps downloadImage so an unexpected exception for one URL is logged and the loop in
	 * processImageDownloads goes on.
	 */
	private void startDownload(String urlString) {
		try {
			this.downloadImage(urlString);
		} catch (Exception e) {
			DebugLog.debug("startDownloadWithURLString exception:" + e.getMessage());
		}
	}
}
