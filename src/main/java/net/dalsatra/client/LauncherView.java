package net.dalsatra.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.io.InputStream;

/**
 * Launcher screen drawn straight onto a Canvas:
 *  - the artwork (assets/launcher/bg.jpg), scaled to fill the view;
 *  - the logo (assets/launcher/logo.png), or the title in assets/launcher/title.ttf with a shadow;
 *  - the status text, loading bar, details, client version and release notes.
 */
final class LauncherView extends View {
    private static final int FAIL = 0xFFE07A6A;

    private final Matrix bgMatrix = new Matrix();
    private Bitmap background, logo;
    private Typeface titleFace = Typeface.SERIF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();

    private String title = "";
    private String line = "";
    /** Second line under the bar (percent + megabytes, or a multi-line message). */
    private String detail = "";
    /** Release notes: bottom left. */
    private String notes = "";
    /** Client version: bottom right, always visible. */
    private String version = "";
    /** Progress 0..1; -1: indeterminate */
    private float target = -1, shown;
    private boolean failed;
    /** Launcher palette: gold title and bar, light status text. */
    private static final int GOLD = 0xFFE8C98A;
    private static final int GOLD_LIGHT = 0xFFF6E2B0;
    private static final int GOLD_DEEP = 0xFFB8893A;
    private static final int TEXT = 0xFFF0ECE2;
    private static final int SOFT = 0xFFB9B6A8;
    /**
     * Time origin for the marquee phase.
     */
    private long start = System.currentTimeMillis();

    LauncherView(Context context, String title, String version) {
        super(context);
        this.title = title;
        this.version = version;
        setClickable(true); // swallow touches, so nothing reaches the views underneath.
        try (InputStream is = context.getAssets().open("launcher/bg.jpg")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // 2 bytes per pixel instead of 4.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            background = BitmapFactory.decodeStream(is, null, opts);
        } catch (Exception ignored) {
            background = null;
        }
        // Missing/corrupt logo: the title text is drawn instead.
        try (InputStream is = context.getAssets().open("launcher/logo.png")) {
            logo = BitmapFactory.decodeStream(is);
        } catch (Exception ignored) {
            logo = null;
        }
        try {
            titleFace = Typeface.createFromAsset(context.getAssets(), "launcher/title.ttf");
        } catch (Exception ignored) {
            titleFace = Typeface.SERIF;
        }
    }

    void setTitle(String s) {
        // Skips the redraw when the title is unchanged. Null is ignored and the old title stays.
        if (s == null || s.equals(title)) {
            return;
        }
        title = s;
        invalidate();
    }

    void setNotes(String s) {
        notes = s == null ? "" : s;
        invalidate();
    }

    void setProgress(String text, long done, long total) {
        failed = false;
        line = text == null ? "" : text;
        if (total > 0) {
            // Clamped to 0..1. For example, done 150 and total 100 give 1.
            target = Math.max(0f, Math.min(1f, done / (float) total));
            detail = Updater.megabytes(done) + " / " + Updater.megabytes(total) + " MB";
        } else {
            // A total of 0 or less means the size is unknown, so the marquee is shown.
            target = -1f;
            detail = ""; // without progress the marquee is shown instead
        }
        invalidate();
    }

    void setFailed(String headline, String reason) {
        failed = true;
        line = headline;
        detail = reason == null ? "" : reason;
        // A failure also marks progress as unknown, so the detail is drawn as a multi-line
        // message.
        target = -1f;
        invalidate();
    }

    void leave() {
        // Fades out over 350 ms, then becomes GONE. The visibility check in onDraw then stops the
        // redraw loop.
        animate().alpha(0f).setDuration(350).withEndAction(new Runnable() {
            public void run() {
                setVisibility(GONE);
            }
        }).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // centerCrop: the image fills the whole view.
        if (background == null || w <= 0 || h <= 0) {
            return;
        }
        // Uses the larger of the two ratios so both sides cover the view. For example, a 1000x500
        // image in a 500x500 view gives s=1, and the image is shifted by -250 on x.
        float s = Math.max(w / (float) background.getWidth(), h / (float) background.getHeight());
        bgMatrix.setScale(s, s);
        bgMatrix.postTranslate((w - background.getWidth() * s) * 0.5f,
                (h - background.getHeight() * s) * 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Everything below is scaled by `u` (1% of the view height).
        final float u = h / 100f;
        canvas.drawColor(0xFF0B0D0C); // dark backdrop behind the artwork
        // Resets the shader, style and alpha that the previous frame left on the shared paint.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        if (background != null) {
            canvas.drawBitmap(background, bgMatrix, paint);
        }
        // Vertical darkening band so the texts stay legible over the artwork:
        // light down to 38%, soft transition down to 74%, dark at the bottom.
        paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] {0x55000000, 0x22000000, 0xD8050605, 0xF2050605},
                new float[] {0f, 0.38f, 0.74f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // Title: the logo if present, otherwise the title text with a shadow in gold.
        paint.setTypeface(titleFace);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11.5f * u);
        paint.setLetterSpacing(0.1f);
        final float cx = w * 0.5f;
        float titleY = 52f * u;
        if (logo != null) {
            // Scaled to the box height keeping its aspect ratio, clamped to half the width.
            float maxH = 58f * u;
            // For example, a 400x200 logo with h=1000 (u=10): maxH=580 gives a width of 1160,
            // clamped to w/2 on a 1000-wide view, so dw=500 and dh=250.
            float dw = Math.min(w * 0.5f, maxH * logo.getWidth() / (float) logo.getHeight());
            float dh = dw * logo.getHeight() / logo.getWidth();
            // The bottom edge sits at titleY + 6u, and the logo grows upwards from there.
            rect.set(cx - dw * 0.5f, titleY + 6f * u - dh,
                    cx + dw * 0.5f, titleY + 6f * u);
            paint.setColor(0xFFFFFFFF);
            canvas.drawBitmap(logo, null, rect, paint);
            // Moves the divider a little lower under the logo.
            titleY += 4f * u;
        } else {
            paint.setShadowLayer(2.2f * u, 0, 0.5f * u, 0xE0000000);
            paint.setColor(GOLD);
            canvas.drawText(title, cx, titleY, paint);
            paint.clearShadowLayer();
        }
        paint.setLetterSpacing(0f);
        // Gold divider under the title, fading out at both ends.
        float dv = 22f * u;
        float dy = titleY + 4.2f * u;
        paint.setShader(new LinearGradient(cx - dv, 0, cx + dv, 0,
                new int[] {0x00E8C98A, 0xD0E8C98A, 0x00E8C98A}, null, Shader.TileMode.CLAMP));
        // At least 1 px high, so it stays visible on short views.
        canvas.drawRect(cx - dv, dy, cx + dv, dy + Math.max(1f, u * 0.18f), paint);
        paint.setShader(null);

        // Status text above the bar.
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(3.5f * u);
        paint.setColor(failed ? FAIL : TEXT);
        // Top y of the bar, 76% of the way down the view.
        float barTop = 76f * u;
        // Half the bar width. The bar spans cx - barW to cx + barW, so it is at most 54% of the
        // view width or 112u.
        float barW = Math.min(w * 0.27f, 56f * u);
        float barH = 1.25f * u;

        // Status text on top, bar under it, details below. Without progress a fixed-width
        // section slides across the bar.
        canvas.drawText(line, cx, barTop - 3.2f * u, paint);
        float bx = cx - barW;
        // Right edge of the bar.
        float barRight = barW + cx;
        float r = barH * 0.5f;
        boolean animating = false;
        if (!failed) {
            rect.set(bx, barTop, barRight, barTop + barH);
            // Empty bar track.
            paint.setColor(0xB0100F0D);
            canvas.drawRoundRect(rect, r, r, paint);
            // Thin gold edge.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 0.12f * u));
            paint.setColor(0x80E8C98A);
            canvas.drawRoundRect(rect, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
            float fillX;
            if (target >= 0) {
                // Ease the shown progress towards the target.
                shown += (target - shown) * 0.18f;
                // Snaps to the target once within 0.2%, so the redraw loop can stop.
                if (Math.abs(target - shown) < 0.002f) {
                    shown = target;
                    animating = false;
                } else {
                    animating = true;
                }
                fillX = bx + (barRight - bx) * shown;
            } else {
                // No progress: a fixed-width section slides left to right over the bar.
                float phase = (System.currentTimeMillis() - start) % 1600L / 1600f;
                float seg = (barRight - bx) * 0.28f;
                // The section enters fully from the left edge and leaves fully at the right edge.
                float segStart = bx + (barRight - bx + seg) * phase - seg;
                // Clipped to the track on both ends. From here on, bx is the fill's left edge.
                bx = Math.max(bx, segStart);
                fillX = Math.min(barRight, segStart + seg);
                // Reset so the easing starts from 0 once progress becomes known.
                shown = 0f;
                animating = true;
            }
            // Skips fills shorter than the corner radius.
            if (fillX - bx > r) {
                rect.set(bx, barTop, fillX, barTop + barH);
                // Gold fill with a small lit tip at its end.
                paint.setShader(new LinearGradient(bx, 0, fillX, 0, GOLD_DEEP, GOLD_LIGHT,
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, r, r, paint);
                paint.setShader(null);
                paint.setColor(0x50FFF3D0);
                canvas.drawCircle(fillX - r, barTop + r, barH * 1.5f, paint);
                paint.setColor(0xFFFFF6DC);
                canvas.drawCircle(fillX - r, barTop + r, r * 0.9f, paint);
            }
        }

        // Line under the bar: with progress -> percent + megabytes; otherwise every line of
        // the detail message.
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(2.7f * u);
        paint.setColor(SOFT);
        float dtop = barTop + barH + 4.4f * u;
        if (failed || target < 0) {
            // Empty lines still advance by 3.6u, so blank lines in the message keep their spacing.
            for (String part : detail.split("\n")) {
                if (!part.isEmpty()) {
                    canvas.drawText(part, cx, dtop, paint);
                }
                dtop += 3.6f * u;
            }
        } else {
            // The percentage follows the eased value, not the target.
            canvas.drawText(Math.round(shown * 100) + "%   \u00b7   " + detail,
                    cx, dtop, paint);
        }

        // Version bottom right; release notes bottom left, hidden on failure.
        paint.setTextSize(2.4f * u);
        paint.setColor(0xA0B9B6A8);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(version, w - 3.5f * u, h - 3.2f * u, paint);
        if (!notes.isEmpty() && !failed) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(notes, 3.5f * u, h - 3.2f * u, paint);
        }

        // Redraws only while something moves. The loop stops once progress settles or the view is
        // no longer visible.
        if (animating && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation(); // keep animating the bar
        }
    }

}
