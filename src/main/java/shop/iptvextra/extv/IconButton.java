/*
 * Draws a focusable, clickable round button whose glyph is chosen by an int constant given at
 * construction or through icon(). Focus and touch changes force a redraw, so the circle colour
 * follows the current state. onDraw maps a 24x24 coordinate space onto 56% of the circle. It then
 * builds the glyph in the shared path through line() and strokes or fills it with the shared
 * paint.
 */
package shop.iptvextra.extv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/** Dibujo vectorial propio de cada botón (sin iconfonts ni imágenes). */
class IconButton extends View {
  /**
   * These are the valid values for icon; any other value reaches the default case, which draws
   * only the circle.
   */
  static final int BACK = 0, REW = 1, PLAY = 2, PAUSE = 3, FWD = 4,
                   STAR = 5, STAR_ON = 6, FULL = 7, FULL_EXIT = 8, UP = 9, DOWN = 10;

  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  /**
   * A circle of radius 7.5 centred at (12,12) in glyph units, shared by the rewind and forward
   * arcs.
   */
  private final RectF arc = new RectF(4.5f, 4.5f, 19.5f, 19.5f);
  private int icon;

  IconButton(Context context, int icon, String description) {
    super(context);
    this.icon = icon;
    setContentDescription(description);
    setFocusable(true);
    setClickable(true);
  }

  void icon(int icon, String description) {
    // The new glyph appears only after invalidate, because onDraw reads icon only when it draws.
    this.icon = icon;
    setContentDescription(description);
    invalidate();
  }

  @Override protected void onFocusChanged(boolean gained, int dir, Rect rect) {
    super.onFocusChanged(gained, dir, rect);
    invalidate();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    boolean handled = super.onTouchEvent(event);
    // super updates the pressed state; the redraw makes the pressed circle colour show.
    invalidate();
    return handled;
  }

  /** Traza una polilínea con puntos crudos del viewBox 24x24. */
  private void line(float... points) {
    // Points come as x,y pairs, and each call starts a new subpath in the shared path.
    path.moveTo(points[0], points[1]);
    for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
  }

  @Override protected void onDraw(Canvas canvas) {
    float w = getWidth();
    float h = getHeight();
    float s = Math.min(w, h);

    boolean focused = isFocused();
    p.setStyle(Paint.Style.FILL);
    // Opaque white when focused, translucent white while pressed, translucent black otherwise.
    p.setColor(focused ? 0xFFFFFFFF : isPressed() ? 0x66FFFFFF : 0x80000000);
    canvas.drawCircle(w / 2f, h / 2f, s / 2f, p);

    // The dark glyph contrasts with the white focused circle; yellow marks STAR_ON.
    int color = focused ? 0xFF07090F : icon == STAR_ON ? 0xFFFFC83D : 0xFFFFFFFF;

    // El glifo ocupa el 56% del círculo, en coordenadas 24x24 centradas.
    float u = s * 0.56f / 24f;
    canvas.save();
    // For example, with s=100, u≈2.33, so the glyph spans about 56 px and glyph point (12,12)
    // lands on the view centre.
    canvas.translate(w / 2f - 12 * u, h / 2f - 12 * u);
    canvas.scale(u, u);

    p.setColor(color);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(1.8f);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    // The path is reused on every draw, so the previous glyph must be cleared.
    path.reset();
    switch (icon) {
      case BACK:
        line(15, 5, 8, 12, 15, 19);
        break;
      case REW:
        // A sweep of -313° leaves a 47° gap at the top left for the arrow head; FWD mirrors this
        // with a positive sweep.
        path.addArc(arc, 180, -313);
        line(4.5f, 3.8f, 4.5f, 7.8f, 8.5f, 7.8f);
        break;
      case PLAY:
        p.setStyle(Paint.Style.FILL);
        line(7, 4.5f, 7, 19.5f, 19.5f, 12);
        path.close();
        break;
      case PAUSE:
        p.setStrokeWidth(3.2f);
        line(7.5f, 5, 7.5f, 19);
        line(16.5f, 5, 16.5f, 19);
        break;
      case FWD:
        path.addArc(arc, 0, 313);
        line(19.5f, 3.8f, 19.5f, 7.8f, 15.5f, 7.8f);
        break;
      case STAR:
      case STAR_ON:
        if (icon == STAR_ON) p.setStyle(Paint.Style.FILL_AND_STROKE);
        // Ten vertices, 36° apart, alternate between outer radius 8.8 and inner radius 4, starting
        // at the top; i=0 gives (12, 3.8).
        for (int i = 0; i < 10; i++) {
          double angle = i * Math.PI / 5 - Math.PI / 2;
          double radius = i % 2 == 0 ? 8.8 : 4;
          float x = (float) (Math.cos(angle) * radius + 12);
          float y = (float) (radius * Math.sin(angle) + 12.6);
          if (i == 0) path.moveTo(x, y);
          else path.lineTo(x, y);
        }
        path.close();
        break;
      case FULL:
        line(4, 9, 4, 4, 9, 4);
        line(15, 4, 20, 4, 20, 9);
        line(20, 15, 20, 20, 15, 20);
        line(9, 20, 4, 20, 4, 15);
        break;
      case FULL_EXIT:
        line(9, 4, 9, 9, 4, 9);
        line(20, 9, 15, 9, 15, 4);
        line(15, 20, 15, 15, 20, 15);
        line(4, 15, 9, 15, 9, 20);
        break;
      case UP:
        line(6, 15, 12, 9, 18, 15);
        break;
      case DOWN:
        line(6, 9, 12, 15, 18, 9);
        break;
      default:
        break;
    }
    canvas.drawPath(path, p);

    // The "10" label is filled after the arc and is still drawn inside the scaled glyph space.
    if (icon == REW || icon == FWD) {
      p.setStyle(Paint.Style.FILL);
      p.setTextSize(7.5f);
      p.setTypeface(Typeface.DEFAULT_BOLD);
      p.setTextAlign(Paint.Align.CENTER);
      canvas.drawText("10", 12, 14.8f, p);
    }

    canvas.restore();
  }
}
