/*
 * Opens the camera facing the requested way and shows its preview on a SurfaceHolder, with preview
 * size, fps range, focus mode and rotation set to the supported values closest to what the Builder
 * asked for. Each preview frame reaches onPreviewFrame on the camera's callback thread. If no
 * earlier frame is still in work, it gets an id and goes to a single background thread, which
 * first gives the listener an ARGB bitmap and then gives the detector the raw NV21 data under the
 * same id. The busy flag is the state those two threads share. The focus and flash calls do
 * nothing until start has opened the camera.
 */
package pl.velvitro.scan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the camera preview and hands its frames to a detector and, as pictures, to a listener.
 * A frame that comes while the previous one is still being processed is dropped. The camera is let
 * go when the preview surface goes away.
 */
public class CameraSource2 implements Camera.PreviewCallback, SurfaceHolder.Callback {
  public interface OcrPictureListener {
    /** The same frame the detector got under frame_id, as a picture. */
    void onOcrPictureReceived(int frame_id, Bitmap bmp);
  }

  /**
   * Each setter writes into the one instance made in the constructor, and build returns that same
   * instance, so a setter called after build still changes the built source; unset values keep the
   * field defaults.
   */
  public static class Builder {
    private final CameraSource2 source;

    public Builder(Context context, Detector<?> detector) {
      source = new CameraSource2(context, detector);
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT. */
    public Builder setFacing(int facing) {
      source.facing = facing;
      return this;
    }

    public Builder setRequestedPreviewSize(int width, int height) {
      source.requestedWidth = width;
      source.requestedHeight = height;
      return this;
    }

    public Builder setRequestedFps(float fps) {
      source.requestedFps = fps;
      return this;
    }

    public Builder setOcrPictureListener(OcrPictureListener listener) {
      source.listener = listener;
      return this;
    }

    public Builder setFocusMode(String focusMode) {
      source.focusMode = focusMode;
      return this;
    }

    public CameraSource2 build() {
      return source;
    }
  }

  private final Context context;
  private final Detector<?> detector;
  /**
   * A single thread, so accepted frames are processed one at a time and in the order they arrived.
   */
  private final ExecutorService processing = Executors.newSingleThreadExecutor();
  private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
  private int requestedWidth = 1024;
  private int requestedHeight = 768;
  private float requestedFps = 30.0f;
  private String focusMode;
  private OcrPictureListener listener;

  /**
   * Null while the camera is closed; start and stop switch it, and each public camera method
   * checks it first.
   */
  private Camera camera;
  private Camera.Size previewSize;
  /**
   * Quarter turns, 0 to 3, computed by setRotation and passed with every Frame.
   */
  private int rotation;
  /**
   * Counts only accepted frames, so ids rise by one over kept frames, not over every frame the
   * camera delivered.
   */
  private int frameId;
  /**
   * Set on the camera thread and cleared on the processing thread, so it is volatile for the
   * camera thread to see the clear.
   */
  private volatile boolean busy;

  private CameraSource2(Context context, Detector<?> detector) {
    this.context = context;
    this.detector = detector;
  }

  /** Opens the camera with the requested settings and shows its preview on holder. */
  public synchronized void start(SurfaceHolder holder) throws IOException {
    // A second start while open is ignored: holder is not attached again and settings are not
    // reapplied.
    if (camera != null) {
      return;
    }
    // cameraId throws IOException when no camera faces the requested way, and start then leaves
    // camera null.
    int cameraId = cameraId();
    camera = Camera.open(cameraId);
    Camera.Parameters parameters = camera.getParameters();
    // Example with 1024x768 requested: 1280x720 scores 256+48=304 and 960x720 scores 64+48=112, so
    // 960x720 is chosen.
    previewSize = closestSize(parameters.getSupportedPreviewSizes());
    parameters.setPreviewSize(previewSize.width, previewSize.height);
    int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
    // Without supported ranges the camera keeps its own fps range.
    if (fpsRange != null) {
      parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
    }
    // NV21 is the layout both toBitmap and the Frame below read the data in.
    parameters.setPreviewFormat(ImageFormat.NV21);
    // A null or unsupported focusMode leaves the camera's default focus mode.
    if (supports(parameters.getSupportedFocusModes(), focusMode)) {
      parameters.setFocusMode(focusMode);
    }
    // Needs the open camera because it calls setDisplayOrientation, and runs before startPreview
    // so rotation is set before the first frame.
    setRotation(cameraId);
    camera.setParameters(parameters);
    camera.setPreviewDisplay(holder);
    camera.setPreviewCallback(this);
    camera.startPreview();
    // Ties the camera's lifetime to the surface: surfaceDestroyed calls stop.
    holder.addCallback(this);
  }

  /** Lets the camera go. */
  public synchronized void stop() {
    if (camera != null) {
      // Clearing the callback before release stops onPreviewFrame calls for a camera that is going
      // away; nulling camera lets a later start open it again.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  /** Answers whether the camera took the mode. */
  public synchronized boolean setFlashMode(String mode) {
    if (camera == null) {
      return false;
    }
    Camera.Parameters parameters = camera.getParameters();
    // False too for a null mode or a camera that lists no flash modes.
    if (!supports(parameters.getSupportedFlashModes(), mode)) {
      return false;
    }
    parameters.setFlashMode(mode);
    camera.setParameters(parameters);
    return true;
  }

  /** Ends a touch focus and returns to the requested focus mode. */
  public synchronized void cancelAutoFocus() {
    if (camera == null) {
      return;
    }
    // Undoes the FOCUS_MODE_AUTO set by doTouchFocus; without a supported focusMode the camera
    // stays in auto.
    camera.cancelAutoFocus();
    Camera.Parameters parameters = camera.getParameters();
    if (supports(parameters.getSupportedFocusModes(), focusMode)) {
      parameters.setFocusMode(focusMode);
      camera.setParameters(parameters);
    }
  }

  /** Focuses on area, given in -1000..1000 camera coordinates, and calls callback when done. */
  public synchronized void doTouchFocus(Rect area, Camera.AutoFocusCallback callback) {
    if (camera == null) {
      return;
    }
    // Stops any focus still running so this call's areas apply to the new scan.
    camera.cancelAutoFocus();
    Camera.Parameters parameters = camera.getParameters();
    // Weight 1000 is the top of Camera.Area's 1..1000 range; one area serves both focus and
    // metering.
    List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
    // Areas are set only where the camera reports room for at least one.
    if (parameters.getMaxNumFocusAreas() > 0) {
      parameters.setFocusAreas(areas);
    }
    if (parameters.getMaxNumMeteringAreas() > 0) {
      parameters.setMeteringAreas(areas);
    }
    if (supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    camera.setParameters(parameters);
    camera.autoFocus(callback);
  }

  @Override
  public void onPreviewFrame(final byte[] data, Camera camera) {
    // Frames arriving while the previous one is in work are dropped, not queued.
    if (busy) {
      return;
    }
    busy = true;
    // Id and size are taken on the camera thread, so the task uses the size this data was captured
    // at even if a later start changes previewSize.
    final int id = ++frameId;
    final int width = previewSize.width;
    final int height = previewSize.height;
    processing.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The listener runs before the detector. If it throws, the detector is skipped for this
          // frame and the exception goes to the executor thread.
          if (listener != null) {
            listener.onOcrPictureReceived(id, toBitmap(data, width, height));
          }
          detector.receiveFrame(new Frame.Builder()
            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
            .setId(id)
            .setTimestampMillis(SystemClock.elapsedRealtime())
            .setRotation(rotation)
            .build());
        } finally {
          // In finally so one failing frame cannot block every later frame.
          busy = false;
        }
      }
    });
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Releases the camera even when the owner never calls stop.
    holder.removeCallback(this);
    stop();
  }

  private int cameraId() throws IOException {
    Camera.CameraInfo info = new Camera.CameraInfo();
    // The first camera whose facing matches wins.
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == facing) {
        return i;
      }
    }
    throw new IOException("No camera facing " + facing);
  }

  private Camera.Size closestSize(List<Camera.Size> sizes) {
    Camera.Size best = null;
    for (Camera.Size size : sizes) {
      // Ties keep the earlier size in the list.
      if (best == null || distance(size.width, size.height, requestedWidth, requestedHeight)
        < distance(best.width, best.height, requestedWidth, requestedHeight)) {
        best = size;
      }
    }
    return best;
  }

  private int[] closestFpsRange(List<int[]> ranges) {
    // Camera fps ranges are in thousandths: 30 fps gives 30000, so [15000,30000] scores 15000 and
    // [30000,30000] scores 0.
    int fps = (int) (requestedFps * 1000);
    int[] best = null;
    if (ranges != null) {
      for (int[] range : ranges) {
        if (best == null || distance(range[0], range[1], fps, fps) < distance(best[0], best[1], fps, fps)) {
          best = range;
        }
      }
    }
    return best;
  }

  private static int distance(int a1, int b1, int a2, int b2) {
    return Math.abs(a1 - a2) + Math.abs(b1 - b2);
  }

  private static boolean supports(List<String> modes, String mode) {
    return mode != null && modes != null && modes.contains(mode);
  }

  /** Turns the preview upright on the screen and keeps the angle for the frames, in quarter turns. */
  private void setRotation(int cameraId) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    // getRotation gives 0 to 3 quarter turns; times 90 gives degrees.
    int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    int angle;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // Front camera, sensor 270, display 0: angle 270, display orientation (360-270)%360=90,
      // rotation 3.
      angle = (info.orientation + degrees) % 360;
      camera.setDisplayOrientation((360 - angle) % 360);
    } else {
      // Back camera, sensor 90: display 0 gives angle 90 and rotation 1; display at 90 degrees
      // gives 0 and rotation 0.
      angle = (info.orientation - degrees + 360) % 360;
      camera.setDisplayOrientation(angle);
    }
    rotation = angle / 90;
  }

  /** NV21 (the Y plane, then V and U interleaved at half size) to ARGB, by the BT.601 formulas. */
  private static Bitmap toBitmap(byte[] nv21, int width, int height) {
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      // Every two pixel rows share one chroma row of width bytes after the Y plane; for 4x2, rows
      // 0 and 1 both start at 8.
      int vu = width * height + (y / 2) * width;
      for (int x = 0; x < width; x++) {
        // Fixed point scaled by 1024; Y below 16 is clamped to 0.
        int lum = 1192 * Math.max(0, (nv21[y * width + x] & 0xff) - 16);
        // x&~1 rounds down to the even column, so columns 2 and 3 both read V at vu+2 and U at
        // vu+3.
        int v = (nv21[vu + (x & ~1)] & 0xff) - 128;
        int u = (nv21[vu + (x & ~1) + 1] & 0xff) - 128;
        // Example: Y=235, U=V=128 gives lum 219*1192=261048, so each channel is 261048>>10=254,
        // near white.
        argb[y * width + x] = 0xff000000 | channel(lum + 1634 * v) << 16 | channel(lum - 833 * v - 400 * u) << 8 | channel(lum + 2066 * u);
      }
    }
    return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
  }

  private static int channel(int scaled) {
    // Shifting by 10 undoes the 1024 scale, then the value is clamped to 0..255.
    return Math.max(0, Math.min(255, scaled >> 10));
  }
}
