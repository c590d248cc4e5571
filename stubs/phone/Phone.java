/*
 * Stand-in for the phone, and the start of the app here: a Robolectric run on a landscape phone
 * that starts the game's server stand-in on port 8080 with stubs/site (where the shipped
 * update-url.txt and notify-url.txt point), opens GameActivity as the launcher would, does the
 * phone's part for the surface, keeps the game going a few seconds (-Dphone.seconds, default 3),
 * draws the window into target/phone/screen.png and prints the data root and the engine
 * stand-in's log.txt. Run with: mvn -q test -Dtest=Phone
 *
 * Its static methods are the phone's part for the tests too.
 */
package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.dalsatra.client.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Phone {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer(new File("stubs/site"), 8080);
        try {
            File root = root();
            ActivityController<GameActivity> game = start(null);
            boolean started = until(() -> log(root).startsWith("start") || failure(game.get()) != null, 120_000);
            System.out.println(started && failure(game.get()) == null ? "the client started"
                    : "the launcher shows: " + failure(game.get()));
            // The player is in game, so the touch controls show over the game's surface.
            Files.write(new File(root, "stand-in.txt").toPath(), "ingame 1\n".getBytes(StandardCharsets.UTF_8));
            until(() -> false, Long.getLong("phone.seconds", 3) * 1000);
            File picture = new File("target/phone/screen.png");
            picture.getParentFile().mkdirs();
            View window = game.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("data root: " + root);
            System.out.println("screen: " + picture.getAbsolutePath());
            System.out.println("log.txt of the engine stand-in:\n" + log(root));
            game.pause().stop().destroy();
            assertTrue(started);
        } finally {
            server.stop();
        }
    }

    /** The app's data root, where the engine stand-in keeps log.txt and reads stand-in.txt. */
    public static File root() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** The engine stand-in's log.txt, or "" while there is none. */
    public static String log(File root) {
        try {
            return new String(Files.readAllBytes(new File(root, "log.txt").toPath()), StandardCharsets.UTF_8);
        } catch (Exception none) {
            return "";
        }
    }

    /** Opens GameActivity with the intent, or the launcher's when null (create, start, resume, shown), and hands it its surface. */
    public static ActivityController<GameActivity> start(Intent intent) {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).create().start().resume().visible();
        idle(50);
        surface(game.get());
        return game;
    }

    /**
     * The phone's part for the surface: surfaceCreated, then surfaceChanged with exactly the
     * size that the activity asked for with setFixedSize.
     */
    public static void surface(Activity activity) {
        SurfaceView view = find(activity.getWindow().getDecorView());
        Holder holder = new Holder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, holder.width, holder.height);
        }
    }

    /** Advances the main looper in small steps while background work runs, until done or the time is up. */
    public static boolean until(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Moves the main looper's clock on by that many milliseconds, running what falls due. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The failure the launcher shows, or null while it shows none. */
    public static String failure(GameActivity game) {
        Object launcher = field(game, "launcher");
        return (boolean) field(launcher, "failed") ? (String) field(launcher, "detail") : null;
    }

    /** A private field's value, as the phone's screen would show it. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The surface holder of the phone: it keeps the size the activity asks for. */
    private static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        int width;
        int height;

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
