/*
 * Turns touches into an opaque colour and draws the current choice. onTouchEvent writes the shared
 * hsv array, requests a redraw and passes the converted colour to the listener. onDraw reads the
 * same array to tint the square by hue and to place both markers. setColor only loads the array,
 * so it never calls the listener. Which region a gesture edits is decided on its down event and
 * kept for the rest of that gesture.
 */
package xrg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Opaque colour picker: saturation (left to right) and value (top to bottom) in the upper square,
 * hue in the bar below it. Only a touch reports a colour; setColor does not.
 */
public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Hue in degrees, then saturation and value in 0..1, so the picker starts on white.
     */
    private final float[] hsv = new float[] {0f, 0f, 1f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener listener;
    // Set when a touch starts in the hue bar, so a drag keeps changing the hue
    private boolean trackingHue;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    // The hue bar takes the bottom sixth of the view
    private float squareHeight() {
        return getHeight() * 5 / 6f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a 480-pixel height the square is 400 tall, the gap is 20 and the hue bar spans 420
        // to 480.
        float width = getWidth(), top = squareHeight(), gap = getHeight() / 24f;
        int hue = Color.HSVToColor(new float[] {hsv[0], 1f, 1f});
        paint.setStyle(Paint.Style.FILL);
        // White-to-hue across is multiplied by white-to-black down, so the top right is the pure
        // hue, the top left white and the whole bottom edge black.
        paint.setShader(new ComposeShader(new LinearGradient(0, 0, width, 0, Color.WHITE, hue, Shader.TileMode.CLAMP),
                new LinearGradient(0, 0, 0, top, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP), PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0, 0, width, top, paint);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // The stops fall at 0, 60 ... 300, and 6 * 60 % 360 = 0, so the bar starts and ends on
            // the same red.
            hues[i] = Color.HSVToColor(new float[] {i * 60f % 360f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, 0, width, 0, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, top + gap, width, getHeight(), paint);
        // Markers: a ring at the picked saturation/value, a line at the picked hue
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gap / 3);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[1] * width, (1 - hsv[2]) * top, gap, paint);
        paint.setColor(Color.BLACK);
        canvas.drawLine(hsv[0] / 360f * width, top + gap, hsv[0] / 360f * width, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.min(Math.max(event.getX() / getWidth(), 0f), 1f);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            trackingHue = event.getY() > squareHeight();
            // Keeps a surrounding scroll view from taking the drag
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (trackingHue) {
            // The cap keeps the hue below 360, the upper end of the range HSV hues use.
            hsv[0] = Math.min(x * 360f, 359.9f);
        } else {
            hsv[1] = x;
            // Value rises upward: y = 0 gives 1, and a y at or below the square's bottom gives 0.
            hsv[2] = 1 - Math.min(Math.max(event.getY() / squareHeight(), 0f), 1f);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv));
        }
        return true;
    }
}
