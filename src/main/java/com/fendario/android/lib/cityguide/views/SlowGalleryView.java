/*
 * A Gallery that flings at half the given speed and paints a progress line through the selected
 * item. On each draw the line runs from the left edge to the selected item's centre (except for
 * the first item) and from that centre to the right edge (except for the last). Each visible child
 * shows one of three marker images depending on which side of the middle child it lies. Touch
 * callbacks store gesture coordinates in public static fields, and a single tap resets them to
 * zero.
 */
package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fendario.android.lib.cityguide.R;

public class SlowGalleryView extends Gallery {

  /**
   * Static, so every instance writes the same values and other classes can read them; the
   * callbacks here only write.
   */
  public static float prevVisiblePosition;
  public static float startX;
  public static float startY;
  public static float endX;
  public static float endY;

  public SlowGalleryView(Context context) {
    super(context);
  }

  public SlowGalleryView(Context context, AttributeSet attrs){
    super(context, attrs);
  }

  public SlowGalleryView (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Halving both velocities shortens each fling; true is returned whatever the superclass
    // reports.
    super.onFling(e1, e2, velocityX * .50f, velocityY * .50f);
    // After a fling the end point is set to the horizontal centre of the gallery.
    endX = getWidth() / 2;
    return true;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    startX = e.getX();
    startY = e.getY();
    return super.onDown(e);
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    endX = e2.getX();
    endY = e2.getY();

    return super.onScroll(e1, e2, distanceX, distanceY);
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    // A tap clears all four coordinates so no earlier gesture's values remain.
    startX = 0;
    startY = 0;
    endX = 0;
    endY = 0;
    return super.onSingleTapUp(e);
  }

  @Override
  protected void onDraw(Canvas canvas) {

    // A new 15-pixel-wide paint on each draw, recoloured before each of the two lines.
    Paint paint = new Paint();
    paint.setStrokeWidth(15);

    int galleryWidth = getWidth();
    int galleryHeight = getHeight();

    View view = getSelectedView();
    int position = getPositionForView(view);
    // The right segment, from the selected item's centre to the right edge, is skipped for the
    // last item.
    if ((position < (getCount() - 1))) {
      paint.setColor(getResources().getColor(R.color.tour_stop_right_progress_bar));
      canvas.drawLine(((view.getLeft() + view.getRight()) / 2), (galleryHeight / 2), galleryWidth,
          (galleryHeight / 2), paint);
    }

    // The middle child index: with 5 children x is 2, so children 0 and 1 show the "after" image,
    // child 2 shows "now", and children 3 and 4 show "before".
    int x = getChildCount() / 2;
    for (int i = 0; i < getChildCount(); i++) {
      ImageView tourStopIndexImageViewAfter = (ImageView) getChildAt(i).findViewById(R.id
          .tourStopIndexImageViewAfter);
      ImageView tourStopIndexImageViewNow = (ImageView) getChildAt(i).findViewById(R.id
          .tourStopIndexImageViewNow);
      ImageView tourStopIndexImageViewBefore = (ImageView) getChildAt(i).findViewById(R.id
          .tourStopIndexImageViewBefore);

      if (i < x) {
        if (tourStopIndexImageViewAfter != null) {
          tourStopIndexImageViewAfter.setVisibility(View.VISIBLE);
        }
        if (tourStopIndexImageViewNow != null) {
          tourStopIndexImageViewNow.setVisibility(View.INVISIBLE);
        }
        if (tourStopIndexImageViewBefore != null) {
          tourStopIndexImageViewBefore.setVisibility(View.INVISIBLE);
        }
      }
      else if (i>x){
        if (tourStopIndexImageViewAfter != null) {
          tourStopIndexImageViewAfter.setVisibility(View.INVISIBLE);
        }
        if (tourStopIndexImageViewNow != null) {
          tourStopIndexImageViewNow.setVisibility(View.INVISIBLE);
        }
        if (tourStopIndexImageViewBefore != null) {
          tourStopIndexImageViewBefore.setVisibility(View.VISIBLE);
        }
      }
      else{
        if (tourStopIndexImageViewAfter != null) {
          tourStopIndexImageViewAfter.setVisibility(View.INVISIBLE);
        }
        if (tourStopIndexImageViewNow != null) {
          tourStopIndexImageViewNow.setVisibility(View.VISIBLE);
        }
        if (tourStopIndexImageViewBefore != null) {
          tourStopIndexImageViewBefore.setVisibility(View.INVISIBLE);
        }
      }
    }

    // The left segment is skipped for the first item; both lines are painted before super.onDraw,
    // and since children are drawn after onDraw, they appear behind the items.
    if (position > 0) {
      paint.setColor(getResources().getColor(R.color.tour_stop_left_progress_bar));
      canvas.drawLine(0, (galleryHeight / 2), ((view.getLeft() + view.getRight()) / 2),
          (galleryHeight / 2), paint);
    }
    super.onDraw(canvas);
  }
}
