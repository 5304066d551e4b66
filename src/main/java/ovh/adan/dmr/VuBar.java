/*
 * Draws a level meter as a rounded background bar plus a gradient fill whose width is level times
 * the view width. setLevel clamps its input, skips tiny changes and requests a redraw through
 * postInvalidateOnAnimation, which may be called off the UI thread. level is volatile, so such
 * writes are seen by onDraw.
 */
package ovh.adan.dmr;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class VuBar extends View {
    private volatile float level;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Shader shader;

    public VuBar(Context c) {
        super(c);
        bgPaint.setColor(Color.parseColor("#16161B"));
    }

    @Override public void onSizeChanged(int w, int h, int ow, int oh) {
        // The gradient spans the full width with yellow at 0.6, so a fill up to level 0.6 ends on
        // yellow, and red shows only near 1.
        shader = new LinearGradient(0, 0, w, 0,
                new int[]{Color.parseColor("#22DD55"), Color.parseColor("#FFD400"), Color.parseColor("#FF2A2A")},
                new float[]{0f, 0.60f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override public void onDraw(Canvas canvas) {
        // A radius of half the height makes both ends fully round.
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, bgPaint);

        if (level <= 0) return; // rien à afficher -> pas de remplissage

        fgPaint.setShader(shader);
        rect.set(0, 0, w * level, h);
        canvas.drawRoundRect(rect, r, r, fgPaint);
    }

    public void setLevel(float v) {
        v = RangesKt.coerceIn(v, 0f, 1f);
        // évite l'overdraw : on ne redessine que si > 1% de variation
        if (Math.abs(v - level) < 0.01f && v != 0f) return;
        level = v;
        postInvalidateOnAnimation(); // frame-synced, pas forcé à 60 Hz
    }
}
