package pl.velvitro.scan.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The camera preview. A touch becomes a focus area around the touched point: the listener gets it
 * in the camera's coordinates and the drawing view shows it.
 */
public class PreviewSurfaceView extends SurfaceView {
  private static final int AREA_HALF_SIZE = 50;

  private CameraPreview listener;
  private DrawingView drawingView;

  public PreviewSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(CameraPreview listener) {
    this.listener = listener;
  }

  public void setDrawingView(DrawingView drawingView) {
    this.drawingView = drawingView;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() != MotionEvent.ACTION_DOWN || listener == null || getWidth() == 0 || getHeight() == 0) {
      return super.onTouchEvent(event);
    }
    int x = (int) event.getX();
    int y = (int) event.getY();
    Rect touchRect = new Rect(x - AREA_HALF_SIZE, y - AREA_HALF_SIZE, x + AREA_HALF_SIZE, y + AREA_HALF_SIZE);
    Rect focusRect = new Rect(
      toCamera(touchRect.left, getWidth()), toCamera(touchRect.top, getHeight()),
      toCamera(touchRect.right, getWidth()), toCamera(touchRect.bottom, getHeight()));
    listener.doTouchFocus(focusRect);
    if (drawingView != null) {
      drawingView.setTouchArea(touchRect);
    }
    return true;
  }

  /** Maps a view coordinate to -1000..1000. */
  private static int toCamera(int value, int size) {
    return Math.max(-1000, Math.min(1000, value * 2000 / size - 1000));
  }
}
