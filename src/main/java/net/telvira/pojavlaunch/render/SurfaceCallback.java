/*
 * Events of the game's drawing surface, passed from a SurfaceProvider's view to its user:
 * available, destroyed and resized.
 */
package net.telvira.pojavlaunch.render;

import android.view.Surface;

public interface SurfaceCallback {
    void onSurfaceAvailable(Surface surface);

    void onSurfaceDestroyed();

    void onSurfaceResized();
}
