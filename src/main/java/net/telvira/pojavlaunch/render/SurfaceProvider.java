package net.telvira.pojavlaunch.render;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/** Makes the view that the game draws on, telling the callback about its surface. */
public interface SurfaceProvider<T extends View> {
    @NonNull
    T create(@NonNull Context context, @NonNull SurfaceCallback callback);
}
