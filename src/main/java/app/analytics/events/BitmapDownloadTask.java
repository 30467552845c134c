/*
 * Runs in the background to fetch an image over HTTP and pass the decoded Bitmap to a
 * BitmapCallback. It passes null instead when sending is refused or an I/O error occurs.
 * doInBackground first asks the dispatcher's event-handler network gate via canSend, and only then
 * does downloadBitmap open a connection. Callers fill in url and callback before the task runs; a
 * null callback just drops the result.
 */
package app.analytics.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class BitmapDownloadTask extends SafeTask<Void> {
  // Task that downloads a bitmap from a URL and hands it to the callback
  protected URL url;
  protected BitmapCallback callback;
  
  /**
   * Callers subclass this and override onResult; value is stored for the subclass and is not read
   * here.
   */
  protected class BitmapCallback {
    protected Object value;
    protected BitmapCallback(Object value) {
      this.value = value;
    }
    
    protected void onResult(Bitmap bitmap) {
      // Must be overridden
      throw null;
    }
    
  }
  
  protected BitmapDownloadTask() {
    return;
  }
  
  @Override
  protected boolean shouldSkip() {
      return true;
  }
  
  /**
   * Needs url set beforehand, since a null url throws NullPointerException, which the IOException
   * handler does not catch. decodeStream returns null for data it cannot decode, so the callback
   * can receive null after a successful connection too.
   */
  protected void downloadBitmap() {
    try {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();
        if(callback != null) {
          callback.onResult(bitmap);
        }
    } catch (IOException exception) {
      DebugLog.error("WTOptTaskDownloadImage url:"+url.toString()+", exception:"+exception.getMessage());
      if(callback != null) {
        callback.onResult(null);
      }
    }
  }
  
  @Override
  protected Void doInBackground() {
      
      if (SdkCore.getInstance().getDispatcher().getEventHandler().getNetwork().canSend()) {
        downloadBitmap();
      } else { 
        DebugLog.info("Skipping send window due to no events, low battery, or no network connection");
        if(callback != null) {
          callback.onResult(null);
        }
      }
      
      return null;
  }

}
