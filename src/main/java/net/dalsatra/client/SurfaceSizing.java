package net.dalsatra.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * How big the surface is allowed to be, and turned how.
 */
final class SurfaceSizing {

    /** Aspect from which a tall display is turned. */
    static final float UPRIGHT_RATIO = 1.65f;

    final int surfaceWidth;
    final int surfaceHeight;
    final int renderWidth;
    final int renderHeight;
    final boolean turned;

    private SurfaceSizing(int surfaceW, int surfaceH, int renderW,
            int renderH, boolean turned) {
        this.surfaceWidth = surfaceW;
        this.surfaceHeight = surfaceH;
        this.renderWidth = renderW;
        this.renderHeight = renderH;
        this.turned = turned;
    }

    static SurfaceSizing of(int displayW, int displayH, int renderHeight,
            boolean mayTurn, int defaultRenderHeight,
            int maxSurfaceHeight, int minRenderWidth, int floorRenderWidth,
            int surfacePixels) {
        // The display turns only when turning is allowed and the display is at least 1.65
        // times as tall as it is wide. Example: 1080x2400 has a ratio of 2.22, so it turns.
        boolean turned = mayTurn && displayH > displayW
                && displayH >= displayW * UPRIGHT_RATIO;
        int nativeW = turned ? displayH : displayW;
        int nativeH = turned ? displayW : displayH;

        // The height is capped and the width follows the aspect. Example: native 2400x1080 with a
        // cap of 720 gives 1600x720.
        int surfaceH = Math.min(maxSurfaceHeight, nativeH);
        int surfaceW = Math.round((float) surfaceH / nativeH * nativeW);
        // The render height never exceeds the surface height, and the render width keeps the
        // surface aspect.
        int renderH = Math.min(renderHeight, surfaceH);
        int renderW = Math.round(surfaceW * (renderH / (float) surfaceH));

        // This applies only when the default render height is in use; an explicit height is left
        // as given.
        if (renderHeight == defaultRenderHeight
                && renderW < minRenderWidth) {
            // Too narrow at the default height: size the surface by a pixel
            // budget at the display's aspect and raise the render height so
            // its width reaches the floor.
            surfaceH = Math.min(nativeH, Math.round((float) Math.sqrt(
                    surfacePixels / ((float) nativeW / nativeH))));
            surfaceW = Math.round(nativeW * ((float) surfaceH / nativeH));
            // Never lower than the default height.
            renderH = Math.max(defaultRenderHeight,
                    Math.round(floorRenderWidth / (float) surfaceW * surfaceH));
            renderW = Math.round(surfaceW * (renderH / (float) surfaceH));
        }

        return new SurfaceSizing(surfaceW, surfaceH, renderW, renderH,
                turned);
    }

    /**
     * Test overrides from userdata/surface-test.txt: a "view W H" line and a
     * "noturn" line. Returns {width, height, noturn ? 1 : 0}, or null when the
     * file is absent or unreadable.
     */
    static int[] testFile(File root) {
        if (root == null) {
            return null;
        }
        try {
            File file = new File(root, "userdata/surface-test.txt");
            if (!file.isFile()) {
                return null;
            }
            int viewWidth = 0;
            int viewHeight = 0;
            int noTurn = 0;
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] t = line.trim().split("\\s+");
                    // Lines of any other shape are ignored. A later "view" line overrides an
                    // earlier one.
                    if (t.length == 3 && t[0].equals("view")) {
                        // A number that does not parse sends the whole file to the catch, which
                        // returns null.
                        viewWidth = Integer.parseInt(t[1]);
                        viewHeight = Integer.parseInt(t[2]);
                    } else if (t.length == 1 && t[0].equals("noturn")) {
                        noTurn = 1;
                    }
                }
            } finally {
                in.close();
            }
            // A width and height of 0 mean no "view" line was found.
            return new int[] {viewWidth, viewHeight, noTurn};
        } catch (Throwable e) {
            return null;
        }
    }
}
