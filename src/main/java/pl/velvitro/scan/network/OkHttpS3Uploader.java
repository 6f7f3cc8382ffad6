/*
 * Uploads each added file as a JPEG PUT on OkHttp's own threads and tells the callback once, on
 * the UI thread, after finish was called and no upload is left. pending counts uploads in flight,
 * finishing records finish, and reported stops a second report.
 */
package pl.velvitro.scan.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends each added file with PUT to its upload URL; a failed upload is logged and counts as done.
 */
public class OkHttpS3Uploader implements S3Uploader {
  private static final String TAG = "OkHttpS3Uploader";
  private static final MediaType JPEG = MediaType.parse("image/jpeg");

  private final ResponseCallback callback;
  private OkHttpClient client;
  private int pending;
  private boolean finishing;
  private boolean reported;

  public OkHttpS3Uploader(ResponseCallback callback) {
    this.callback = callback;
  }

  @Override
  public void initialize() {
    // Must run before add, which uses client; it also resets the counters so the uploader can be
    // reused.
    client = new OkHttpClient();
    pending = 0;
    finishing = false;
    reported = false;
  }

  @Override
  public synchronized void add(File file, String url) {
    // Counted before enqueueing, so a quick answer cannot drive pending to zero early.
    pending++;
    Request request = new Request.Builder().url(url).put(RequestBody.create(JPEG, file)).build();
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.e(TAG, "Upload failed: " + url, e);
        done();
      }

      @Override
      public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
          Log.e(TAG, "Upload refused: " + url + " " + response.code());
        }
        // Closing the response returns its connection to the client.
        response.close();
        done();
      }
    });
  }

  @Override
  public synchronized void finish() {
    finishing = true;
    // With no uploads pending this reports at once.
    reportIfDone();
  }

  private synchronized void done() {
    pending--;
    reportIfDone();
  }

  /**
   * Called only from synchronized methods, so the three fields are read under the lock.
   */
  private void reportIfDone() {
    if (finishing && pending == 0 && !reported) {
      reported = true;
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          callback.onUploadFinished();
        }
      });
    }
  }
}
