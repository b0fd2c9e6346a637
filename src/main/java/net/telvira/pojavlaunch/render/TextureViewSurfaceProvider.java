/*
 * Creates an opaque TextureView to render into and passes its surface-texture lifecycle to a
 * SurfaceCallback through a private adapter. When a texture becomes available, the adapter wraps
 * it in a new Surface. Destruction and resize events are passed straight on to the callback. Frame
 * updates are counted so that InjectInstall.posMojangScreen runs once, on the second frame.
 */
package net.telvira.pojavlaunch.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import net.telvira.pojavlaunch.warriors.InjectInstall;

public class TextureViewSurfaceProvider implements SurfaceProvider<TextureView> {
    @NonNull
    @Override
    public TextureView create(
            @NonNull Context context,
            @NonNull SurfaceCallback callback
    ) {
        final TextureView textureView = new TextureView(context);
        // Opaque with full alpha, so the view is drawn without blending against whatever lies
        // behind it.
        textureView.setOpaque(true);
        textureView.setAlpha(1.0f);
        textureView.setSurfaceTextureListener(new CallbackAdapter(callback));
        return textureView;
    }

    private static class CallbackAdapter implements TextureView.SurfaceTextureListener {
        private final SurfaceCallback mCallback;

        /**
         * Counts frame updates and stops at 2; in the code shown, only onSurfaceTextureUpdated
         * changes it.
         */
        public int updates;

        private CallbackAdapter(@NonNull SurfaceCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture tex, int width, int height) {
            mCallback.onSurfaceAvailable(new Surface(tex));
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture tex) {
            mCallback.onSurfaceDestroyed();
            // Returning true lets the TextureView release the SurfaceTexture itself, so nothing
            // may render into it after this call.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture tex, int width, int height) {
            mCallback.onSurfaceResized();
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            // Only the first two frame updates are counted
            if (updates >= 2) return;
            // The first update raises the count to 1, the second to 2 and fires the injection, and
            // later updates return early.
            updates++;

            // The second frame update triggers the injection once
            if (updates > 1) InjectInstall.posMojangScreen();
        }
    }
}
