package pl.velvitro.scan.camera;

import android.graphics.Rect;

/**
 * The screen behind a camera preview: it lets the camera go and focuses on a touched area, given
 * in the camera's focus coordinates (-1000..1000 on both axes).
 */
public interface CameraPreview {
  void release();

  void doTouchFocus(Rect tfocusRect);
}
