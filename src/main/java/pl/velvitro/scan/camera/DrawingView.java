package pl.velvitro.scan.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the touched focus area over the camera preview.
 */
public class DrawingView extends View {
  private final Paint paint = new Paint();
  private Rect touchArea;

  public DrawingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.GREEN);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4);
  }

  /** Shows the area, or nothing when area is null. */
  public void setTouchArea(Rect area) {
    touchArea = area;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (touchArea != null) {
      canvas.drawRect(touchArea, paint);
    }
  }
}
