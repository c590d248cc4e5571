/*
 * Draws an on-screen joystick and attack button over the game view and turns touches into native
 * input calls. On each finger down, the controls get the first chance at the touch. A finger the
 * controls do not take becomes the single free pointer: it starts PENDING and then becomes a tap,
 * a left drag (over UI, after moving or holding), a camera drag, or, once a second free finger
 * lands, a pinch. Camera drags and pinches do not reach native directly. They set targets
 * (turnToX/turnToY, zoomLeft) that the tick runnable eases toward on animation frames, and tick
 * stops posting itself once neither job remains. View pixels go to surface coordinates through
 * sx/sy, and surface-unit layout values come back to pixels through px, both using the Host's
 * scale and offset.
 */
package net.dalsatra.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Touch navigation: left stick and attack button, camera/click by tap or drag, pinch to zoom.
final class TouchControls extends View {

    /**
     * Supplies the scale and vertical offset between this view and the game surface, and receives
     * callbacks; tapped gets a y already converted by sy.
     */
    interface Host {
        float offsetY();

        float scaleX();

        float scaleY();

        void keyboard();

        void tapped(int y);
    }

    /**
     * freeMode holds one of these for the free finger, and NONE also marks an unowned pointer id.
     * SPENT makes later moves of that finger do nothing until it lifts.
     */
    private static final int NONE = -1, PENDING = 0, LEFT_DRAG = 1, CAMERA_DRAG = 2, PINCH = 3, SPENT = 4;
    /**
     * HOLD_MS is both the long-press delay and the longest press that still counts as a tap.
     */
    private static final long HOLD_MS = 450, DOUBLE_TAP_MS = 350;
    /**
     * Easing time constants in seconds: each frame closes 1 - exp(-dt/τ) of the gap, so at dt
     * 0.016 a turn closes about 30% and zoom about 20% per frame.
     */
    private static final float TURN_EASE = 0.045f, ZOOM_EASE = 0.07f;
    /**
     * Surface units measured from the view edges; px converts them at draw and hit-test time, and
     * setCovered sends them to native once.
     */
    private static final float STICK_FROM_LEFT = 180, STICK_FROM_BOTTOM = 150, ATTACK_FROM_RIGHT = 150, ATTACK_FROM_BOTTOM = 122;
    /**
     * Same relative path is used inside the mod zip and under the mod folder.
     */
    private static final String MODULE_ART = "mobile-ui/client/mobileui/mobileui/hud/";

    private final Host host;
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A pointer id is stored in at most one of these per down event; freeMode starts SPENT so
     * moves before any free down are ignored.
     */
    private int stickId = NONE, attackId = NONE, freeId = NONE, pinchId = NONE, freeMode = SPENT;
    /**
     * View-pixel position of the free finger's down; it anchors camera targets, taps and the
     * long-press drag.
     */
    private float startX, startY, lastTouchY;
    private long startTime, lastTouchTime, lastTapTime;
    private float lastTapX, lastTapY;
    private boolean autoAttack, spaceDown, pointsSent, inGame;
    private float stickX, stickY;
    /**
     * Bit mask of COVER_STICK and COVER_ATTACK; a set bit hides that control and stops it from
     * taking touches.
     */
    private int covered;
    /**
     * turnEnding is set when a camera-drag finger lifts, so tick finishes the turn once the target
     * is reached; ticking keeps tick from being posted twice.
     */
    private boolean turning, turnEnding, ticking;
    private long tickTime;
    private float turnX, turnY, turnToX, turnToY;
    /**
     * zoomLeft is pending wheel units not yet sent; pinchSpan is the previous distance between the
     * two pinch fingers.
     */
    private float zoomLeft, pinchSpan;
    private float cameraSensitivity = 1.8f;

    // Positions are given in game surface coordinates and converted to this view's
    // pixel size at draw/hit-test time.

    // Eases the camera drag towards its target and feeds pending zoom as wheel steps.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // dt is clamped to 1–50 ms so a stalled frame cannot make the easing jump in one step.
            float dt = Math.min(0.05f, Math.max(0.001f, (now - tickTime) / 1000f));
            tickTime = now;
            if (turning) {
                float amount = 1 - (float) Math.exp(-dt / TURN_EASE);
                turnX += (turnToX - turnX) * amount;
                turnY += (turnToY - turnY) * amount;
                // Within half a pixel on both axes counts as reached; the turn finishes only after
                // the lift, otherwise the eased point is sent with phase 0.
                boolean reached = Math.abs(turnToX - turnX) < 0.5f && Math.abs(turnToY - turnY) < 0.5f;
                if (turnEnding && reached)
                    finishTurn();
                else
                    pointer(0, turnX, turnY);
            }
            if (zoomLeft != 0) {
                // Example: zoomLeft 240 with dt 0.016 gives round(240 × 0.2043) = 49 sent and 191
                // left.
                int delta = Math.round(zoomLeft * (1 - (float) Math.exp(-dt / ZOOM_EASE)));
                // A rounded step of zero becomes one unit in the remaining direction, so small
                // remainders still drain.
                if (delta == 0)
                    delta = zoomLeft > 0 ? 1 : -1;
                // Prevents overshoot; for zoomLeft 0.4 the one-unit step is too large, round gives
                // 0, and the fraction is dropped below.
                if (Math.abs(delta) > Math.abs(zoomLeft))
                    delta = Math.round(zoomLeft);
                if (delta == 0)
                    zoomLeft = 0;
                else {
                    GameActivity.nativeWheel(delta);
                    zoomLeft -= delta;
                }
            }
            // Reposts while a turn or zoom remains; clearing ticking lets startTicking post again
            // later.
            if (turning || zoomLeft != 0)
                postOnAnimation(this);
            else
                ticking = false;
        }
    };

    private void startTicking() {
        if (ticking)
            return;
        ticking = true;
        // Resetting tickTime makes the first dt measure only from now, not from the last run.
        tickTime = SystemClock.uptimeMillis();
        postOnAnimation(tick);
    }

    private void finishTurn() {
        if (!turning)
            return;
        turnEnding = false;
        turning = false;
        // Phase 4 is sent at the target rather than the eased point, so the end position is exact.
        pointer(4, turnToX, turnToY);
    }

    /**
     * View-pixel y of the last down not taken by a control.
     */
    float lastTouchY() {
        return lastTouchY;
    }

    boolean recentTouch(long milliseconds) {
        // Compared against MotionEvent event time, which uses the same uptime clock.
        return SystemClock.uptimeMillis() - lastTouchTime < milliseconds;
    }

    void setCameraSensitivity(float value) {
        // Example: 5 becomes 4 and 0.1 becomes 0.25.
        cameraSensitivity = Math.max(.25f, Math.min(4f, value));
    }

    private static final int CAM_PAD = 0;
    private int topCount() {
        return CAM_PAD;
    }

    private boolean inputEnabled = true;
    private int opacity = 255;
    private Bitmap attackUp, attackDown, stickBase, stickKnobUp, stickKnobDown;
    /**
     * -1 cannot match a computed stamp, so the first loadArt always decodes.
     */
    private long artStamp = -1;
    /**
     * Reused by disc so drawing allocates no rectangle per frame.
     */
    private final RectF target = new RectF();

    TouchControls(Context c, Host host) {
        super(c);
        this.host = host;
        loadArt();
        paint.setFilterBitmap(true);
        setContentDescription(Words.t("Mozgáskar és támadás", "Joystick and attack"));
    }

    void setOpacity(float value) {
        // Clamped to 0.2–1 and mapped to alpha; 0.5 gives round(127.5) = 128.
        int next = Math.round(Math.max(.2f, Math.min(1f, value)) * 255);
        if (next != opacity) {
            opacity = next;
            invalidate();
        }
    }

    void setInGame(boolean value) {
        if (value == inGame)
            return;
        inGame = value;
        // Entering the game reloads art (skipped when the mod stamp is unchanged); leaving
        // releases every held input so nothing stays pressed.
        if (inGame)
            loadArt();
        if (!inGame)
            release();

        invalidate();
    }

    private boolean playing() {
        return inputEnabled && inGame;
    }

    // Holds the attack key while the button is pressed, or in auto-attack while the stick is idle.
    private void syncAttack() {
        // && binds tighter than ||, so a held attack button always wins; auto-attack applies only
        // while playing and no finger holds the stick.
        boolean next = attackId != NONE || autoAttack && playing() && stickId == NONE;
        // Native gets key 57 only on a change, so repeated calls send nothing extra.
        if (next != spaceDown) {
            spaceDown = next;
            GameActivity.nativeKey(57, spaceDown);
            invalidate();
        }
    }

    void setAutoAttack(boolean value) {
        autoAttack = value;
        syncAttack();
    }

    private static final int COVER_STICK = 1, COVER_ATTACK = 2;
    private boolean stickShown() {
        return playing() && (covered & COVER_STICK) == 0;
    }

    private boolean attackShown() {
        return playing() && (covered & COVER_ATTACK) == 0;
    }

    void setCovered(int value) {
        // Runs once, after layout and once the scale is known, sending control centres in surface
        // units: height converted by scaleY, width by scaleX.
        if (!pointsSent && getWidth() > 0 && host.scaleX() > 0) {
            pointsSent = true;
            GameActivity.nativeControlPoints(Math.round(STICK_FROM_LEFT),
                Math.round(getHeight() * host.scaleY() - STICK_FROM_BOTTOM),
                Math.round(getWidth() * host.scaleX() - ATTACK_FROM_RIGHT),
                Math.round(getHeight() * host.scaleY() - ATTACK_FROM_BOTTOM));
        }
        if (value == covered)
            return;
        covered = value;
        // Covering a control drops its finger: the stick is released at native, while the attack
        // id is cleared and syncAttack lets go of the key.
        if ((covered & COVER_STICK) != 0 && stickId != NONE)
            stickRelease();
        if ((covered & COVER_ATTACK) != 0 && attackId != NONE)
            attackId = NONE;
        syncAttack();
        invalidate();
    }

    // Loads the HUD art from a mod folder or zip, falling back to the bundled assets.
    private void loadArt() {
        Context context = getContext();
        // May be null, in which case only the bundled assets are tried.
        File dir = context.getExternalFilesDir(null);
        File zipFile = dir == null ? null : new File(dir, "mods/mobile-ui.zip");
        File folder = dir == null ? null : new File(dir, "mods/mobile-ui/" + MODULE_ART);
        // Sum of the zip's and folder's modification times, or 0 when neither exists; an unchanged
        // stamp with art already loaded skips the reload.
        long stamp = (zipFile != null && zipFile.isFile() ? zipFile.lastModified() : 0)
            + (folder != null && folder.isDirectory() ? folder.lastModified() : 0);
        if (stamp == artStamp && attackUp != null)
            return;
        artStamp = stamp;
        ZipFile zip = null;
        // A zip that fails to open is ignored, and the folder or assets are used instead.
        try {
            if (zipFile != null && zipFile.isFile())
                zip = new ZipFile(zipFile);
        } catch (IOException | SecurityException ignored) {
        }
        try {
            attackUp = art(context, folder, zip, "attack_up");
            attackDown = art(context, folder, zip, "attack_down");
            stickBase = art(context, folder, zip, "stick_base");
            stickKnobUp = art(context, folder, zip, "stick_knob_up");
            stickKnobDown = art(context, folder, zip, "stick_knob_down");
            // Radii reset to defaults before reading controls.txt, so a removed key reverts.
            attackLayoutRadius = 58;
            stickLayoutRadius = 78;
            String config = text(folder, zip, "controls.txt");
            // Reads key=value lines; malformed or non-numeric lines are skipped, and values are
            // clamped, e.g. stick_radius = 130 becomes 110.
            if (config != null) for (String line : config.split("\n")) {
                String[] value = line.trim().split("=", 2);
                if (value.length != 2)
                    continue;
                float number;
                try {
                    number = Float.parseFloat(value[1].trim());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if ("attack_radius".equals(value[0].trim())) attackLayoutRadius = Math.max(40, Math.min(100, number));
                else if ("stick_radius".equals(value[0].trim())) stickLayoutRadius = Math.max(50, Math.min(110, number));
            }
        } finally {
            // Closed only after every bitmap and the config are read, since they all use the zip.
            if (zip != null)
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
        }
        invalidate();
    }

    /**
     * A folder file wins over the zip entry; any I/O or permission error yields null.
     */
    private static String text(File folder, ZipFile zip, String name) {
        try {
            InputStream input = null;
            if (folder != null && new File(folder, name).isFile())
                input = new FileInputStream(new File(folder, name));
            else if (zip != null) {
                ZipEntry entry = zip.getEntry(MODULE_ART + name);
                if (entry != null)
                    input = zip.getInputStream(entry);
            }
            if (input == null)
                return null;
            try (InputStream stream = input) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                // Stops once 4096 bytes are buffered, though the last chunk can carry it up to
                // 1023 bytes past that.
                while ((length = stream.read(buffer)) > 0 && output.size() < 4096)
                    output.write(buffer, 0, length);
                return output.toString("UTF-8");
            }
        } catch (IOException | SecurityException ignored) {
            return null;
        }
    }

    private float attackLayoutRadius = 58;
    private float stickLayoutRadius = 78;

    /**
     * Tries the folder PNG, then the zip entry, then the bundled hud/ asset; an undecodable file
     * falls through to the next source, and a null result makes disc draw a circle.
     */
    private static Bitmap art(Context context, File folder, ZipFile zip, String name) {
        String file = name + ".png";
        if (folder != null) {
            File local = new File(folder, file);
            if (local.isFile()) {
                Bitmap bitmap = BitmapFactory.decodeFile(local.getPath());
                if (bitmap != null)
                    return bitmap;
            }
        }
        if (zip != null) {
            ZipEntry entry = zip.getEntry(MODULE_ART + file);
            if (entry != null)
                try (InputStream input = zip.getInputStream(entry)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap != null)
                        return bitmap;
                } catch (IOException ignored) {
                }
        }
        try (InputStream input = context.getAssets().open("hud/" + file)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
            return null;
        }
    }

    private void disc(Canvas canvas, Bitmap bitmap, float cx, float cy, float radius, int fallbackColor) {
        if (bitmap != null) {
            // The bitmap is scaled into a square of side 2×radius around the centre.
            target.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setAlpha(opacity);
            canvas.drawBitmap(bitmap, null, target, paint);
            // Alpha is restored so later draws with the shared paint are unaffected.
            paint.setAlpha(255);
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fallbackColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xaac8aa68);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    // Convert game layout coordinates back to this view's touchable pixels.
    private float px(float landCoordinate) {
        // Both axes divide by scaleX; before the scale is known (≤ 0) values pass through, e.g.
        // scaleX 2 turns 180 units into 90 px.
        float sx = host.scaleX();
        return sx > 0 ? landCoordinate / sx : landCoordinate;
    }

    private float stickCenterX() {
        return px(STICK_FROM_LEFT);
    }

    private float stickCenterY() {
        return getHeight() - px(STICK_FROM_BOTTOM);
    }

    private float stickRadius() {
        return px(stickLayoutRadius);
    }

    private float attackX() {
        return getWidth() - px(ATTACK_FROM_RIGHT);
    }

    private float attackY() {
        return getHeight() - px(ATTACK_FROM_BOTTOM);
    }

    private float attackRadius() {
        return px(attackLayoutRadius);
    }

    /**
     * These buttons use dp from the top-right corner, 46 dp apart, not surface units.
     */
    private float topX(int index) {
        return getWidth() - (30 + CAM_PAD * 46 + index * 46) * density;
    }

    private float topY() {
        return 30 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextAlign(Paint.Align.CENTER);
        String[] topLabels = { "Esc", "\u2328" };
        for (int i = 0; i < topCount(); i++)
            circle(canvas, topX(i), topY(), 17 * density, topLabels[i], 0x66201a18, 11);
        if (stickShown()) {
            float cx = stickCenterX(), cy = stickCenterY(), radius = stickRadius();
            disc(canvas, stickBase, cx, cy, radius, 0x55221c1a);
            // stickX/stickY have length at most 1, so the knob moves up to 62% of the base radius
            // and is drawn at 40% of it.
            disc(canvas, stickId == NONE ? stickKnobUp : stickKnobDown,
                cx + stickX * radius * .62f, cy + stickY * radius * .62f,
                radius * .40f, stickId == NONE ? 0x884c3029 : 0xcc714438);
        }
        if (attackShown())
            disc(canvas, spaceDown ? attackDown : attackUp, attackX(), attackY(), attackRadius(),
                spaceDown ? 0xcc7a2a20 : 0x77401a16);
    }

    private void circle(Canvas c, float cx, float cy, float r, String label, int fill, float size) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(0xaac8aa68);
        c.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe8d9b0);
        paint.setTextSize(size * density);
        // Baseline lowered by 0.36 of the text size to roughly centre the label.
        c.drawText(label, cx, cy + size * density * .36f, paint);
    }

    private void stick(float x, float y) {
        // Offset normalised by the radius; the grab area reaches 1.35× the radius, so raw values
        // can exceed 1.
        float dx = (x - stickCenterX()) / stickRadius();
        float dy = (y - stickCenterY()) / stickRadius();
        float magnitude = (float) Math.hypot(dx, dy);
        float scale = Math.max(1, magnitude);
        // Only the drawn knob is clamped to the unit circle; native gets the raw dx, dy.
        stickX = dx / scale;
        stickY = dy / scale;
        // 22% of the radius is a dead zone: a finger 0.1 r from the centre reports the stick as
        // inactive.
        GameActivity.nativeStick(magnitude > .22f, dx, dy);
        invalidate();
    }

    private void stickRelease() {
        GameActivity.nativeStick(false, 0, 0);
        stickX = 0;
        stickY = 0;
        stickId = NONE;
        syncAttack();
        invalidate();
    }

    // Convert view pixels to the game's drawn surface coordinates.
    private int sx(float x) {
        return Math.round(x * host.scaleX());
    }

    private int sy(float y) {
        // Example: offsetY 40, scaleY 2 and y 140 give 200.
        return Math.round((y - host.offsetY()) * host.scaleY());
    }

    private void pointer(int phase, float x, float y) {
        GameActivity.nativePointer(phase, sx(x), sy(y));
    }

    private void cameraMove(float x, float y) {
        // Example: start 100, finger 150, sensitivity 1.8 gives a target of 190, which tick then
        // eases toward.
        turnToX = startX + (x - startX) * cameraSensitivity;
        turnToY = startY + (y - startY) * cameraSensitivity;
        startTicking();
    }

    private void endFree(float x, float y) {
        removeCallbacks(hold);
        // Left drag ends with phase 2; camera drag sets its final target and leaves tick to finish
        // it; other modes send nothing.
        if (freeMode == LEFT_DRAG)
            pointer(2, x, y);
        else if (freeMode == CAMERA_DRAG) {
            turnToX = startX + (x - startX) * cameraSensitivity;
            turnToY = startY + (y - startY) * cameraSensitivity;
            turnEnding = true;
            startTicking();
        }
        // SPENT makes further moves of this finger do nothing.
        freeMode = SPENT;
    }

    void release() {
        if (stickId != NONE)
            stickRelease();
        attackId = NONE;
        // The key is released directly, not through syncAttack, so even in auto-attack it stays up
        // until the next syncAttack call.
        if (spaceDown) {
            spaceDown = false;
            GameActivity.nativeKey(57, false);
        }
        if (freeId != NONE)
            endFree(startX, startY);
        // Forces any turn that endFree left easing to finish now at its target; zoomLeft is then
        // cleared so tick stops.
        finishTurn();
        zoomLeft = 0;
        freeId = NONE;
        pinchId = NONE;
        freeMode = SPENT;
        invalidate();
    }

    /**
     * Hit-tests the top buttons, then the stick, then attack; a control that already has a finger
     * cannot be taken again, and a false result makes the touch a free pointer.
     */
    private boolean onControl(float x, float y, int id) {
        for (int i = 0; i < topCount(); i++) {
            if (Math.hypot(x - topX(i), y - topY()) < 23 * density) {
                if (i == 0) {
                    // Key 1 is pressed and released at once.
                    GameActivity.nativeKey(1, true);
                    GameActivity.nativeKey(1, false);
                } else
                    host.keyboard();
                return true;
            }
        }
        if (!playing())
            return false;
        // Grab distance is 1.35× the drawn radius, so touches just outside the base still take the
        // stick.
        if (stickShown() && stickId == NONE && Math.hypot(x - stickCenterX(), y - stickCenterY()) < stickRadius() * 1.35f) {
            stickId = id;
            syncAttack();
            stick(x, y);
            return true;
        }
        if (attackShown() && attackId == NONE && Math.hypot(x - attackX(), y - attackY()) < attackRadius()) {
            attackId = id;
            syncAttack();
            invalidate();
            return true;
        }
        return false;
    }

    // A long press over UI turns into a left-button drag.
    private final Runnable hold = new Runnable() {
        @Override
        public void run() {
            // Fires HOLD_MS after the down and acts only if the finger is still PENDING and native
            // reports UI under it.
            if (freeId != NONE && freeMode == PENDING && GameActivity.nativeOverUi()) {
                freeMode = LEFT_DRAG;
                pointer(6, startX, startY);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        long now = event.getEventTime();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (onControl(x, y, id))
                return true;
            // Only touches not taken by a control update lastTouchY and lastTouchTime.
            lastTouchY = y;
            lastTouchTime = now;
            if (freeId == NONE) {
                // A new free finger first ends any turn still easing from the previous drag.
                finishTurn();
                freeId = id;
                freeMode = PENDING;
                startX = x;
                startY = y;
                startTime = now;
                // The down is sent as phase 0 at once, and the hold timer is restarted.
                pointer(0, x, y);
                removeCallbacks(hold);
                postDelayed(hold, HOLD_MS);
            } else if (pinchId == NONE && freeMode != LEFT_DRAG) {
                int first = event.findPointerIndex(freeId);
                if (first < 0)
                    return true;
                endFree(event.getX(first), event.getY(first));
                pinchId = id;
                freeMode = PINCH;
                pinchSpan = (float) Math.hypot(x - event.getX(first), y - event.getY(first));
            }
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            for (int p = 0; p < event.getPointerCount(); p++) {
                int pid = event.getPointerId(p);
                float px = event.getX(p), py = event.getY(p);
                if (pid == stickId)
                    stick(px, py);
                else if (pid == freeId) {
                    // Past 10 dp the mode is decided by whether native reports UI under the
                    // pointer at that moment.
                    if (freeMode == PENDING && Math.hypot(px - startX, py - startY) > 10 * density) {
                        removeCallbacks(hold);
                        if (GameActivity.nativeOverUi()) {
                            freeMode = LEFT_DRAG;
                            pointer(1, startX, startY);
                        } else {
                            freeMode = CAMERA_DRAG;
                            pointer(3, startX, startY);
                            turning = true;
                            turnEnding = false;
                            // Easing starts with position and target at the down point, so the
                            // first cameraMove pulls from there.
                            turnX = turnToX = startX;
                            turnY = turnToY = startY;
                        }
                    }
                    if (freeMode == LEFT_DRAG)
                        pointer(0, px, py);
                    else if (freeMode == CAMERA_DRAG)
                        cameraMove(px, py);
                    else if (freeMode == PINCH) {
                        // Zoom is computed when the free finger's entry is reached, using the
                        // pinch finger's position from the same event.
                        int first = event.findPointerIndex(pinchId);
                        if (first >= 0) {
                            float span = (float) Math.hypot(px - event.getX(first), py - event.getY(first));
                            if (pinchSpan > 10 * density && span > 10 * density) {
                                // Each 7% change in span is 120 wheel units: 100 → 107 px adds
                                // 120, and doubling adds about 1229.
                                zoomLeft += (float) (Math.log(span / pinchSpan) / Math.log(1.07)) * 120;
                                startTicking();
                            }
                            // The span updates even when under 10 dp, so a tiny span cannot
                            // produce a huge ratio later.
                            pinchSpan = span;
                        }
                    }
                }
            }
            return true;
        }

        // A cancelled gesture drops every held input.
        if (action == MotionEvent.ACTION_CANCEL) {
            release();
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            if (id == stickId)
                stickRelease();
            else if (id == attackId) {
                attackId = NONE;
                syncAttack();
                invalidate();
            } else if (id == pinchId) {
                // Lifting the pinch finger leaves the free finger's id set but SPENT, so its moves
                // are ignored until it lifts.
                pinchId = NONE;
                freeMode = SPENT;
            } else if (id == freeId) {
                removeCallbacks(hold);
                // A tap is a PENDING finger lifted within HOLD_MS; it is a double tap if within
                // 350 ms and 28 dp of the previous tap's lift point.
                if (freeMode == PENDING && now - startTime < HOLD_MS) {
                    boolean doubleTap = now - lastTapTime < DOUBLE_TAP_MS
                        && Math.hypot(x - lastTapX, y - lastTapY) < 28 * density;
                    // Both phases use the down position, while the next double-tap check compares
                    // against this lift position.
                    pointer(doubleTap ? 5 : 1, startX, startY);
                    pointer(2, startX, startY);
                    host.tapped(sy(startY));
                    // Zeroing after a double tap keeps a third quick tap from counting as another
                    // double.
                    lastTapTime = doubleTap ? 0 : now;
                    lastTapX = x;
                    lastTapY = y;
                } else
                    endFree(x, y);
                // Free-gesture state is cleared whichever way the gesture ended.
                freeId = NONE;
                freeMode = SPENT;
                pinchId = NONE;
            }
            return true;
        }
        return true;
    }
}
