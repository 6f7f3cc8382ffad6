package pl.velvitro.scan.network;

import java.io.File;

/**
 * Uploads scan frames to the URLs the panel server hands out.
 */
public interface S3Uploader {
  interface ResponseCallback {
    /** Called on the UI thread once finish() was called and every added file has been sent. */
    void onUploadFinished();
  }

  void initialize();

  void add(File file, String url);

  void finish();
}
