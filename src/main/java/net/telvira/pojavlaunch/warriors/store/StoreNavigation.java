/*
 * Swaps the visible store screen for another fragment while keeping the main navigation. swap
 * places the new fragment into whichever container the activity currently has and records the
 * change on the back stack, so Back returns to the previous screen.
 */
package net.telvira.pojavlaunch.warriors.store;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.fenvetia.redewarriors.R;

/**
 * Troca de tela dentro da aba da loja sem sair da navegação principal.
 */
public final class StoreNavigation {
    private StoreNavigation() { }

    public static void swap(@NonNull FragmentActivity activity, @NonNull Class<? extends Fragment> fragmentClass,
                            @NonNull String tag, @Nullable Bundle args) {
        int containerId = resolveContainerId(activity);
        // The back stack entry is named after the fragment class, and replace builds the fragment
        // from its class with the given arguments and tag.
        activity.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .addToBackStack(fragmentClass.getName())
                .replace(containerId, fragmentClass, args, tag)
                .commit();
    }

    private static int resolveContainerId(@NonNull FragmentActivity activity) {
        // The dedicated store container is used when the activity's layout has it; otherwise the
        // main fragment container is used.
        if (activity.findViewById(R.id.warriors_store_container) != null) {
            return R.id.warriors_store_container;
        }
        return R.id.container_fragment;
    }
}
