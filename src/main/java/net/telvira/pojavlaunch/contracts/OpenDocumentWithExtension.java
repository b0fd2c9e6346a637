/*
 * Activity result contract that picks a file through the system document picker, filtered by the
 * MIME type the platform maps to the given extension. The input object is ignored. createIntent
 * builds an openable ACTION_OPEN_DOCUMENT request, and parseResult returns the picked Uri, or
 * null.
 */
package net.telvira.pojavlaunch.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Opens a document with the given extension; the result is its Uri, or null when none was picked. */
public class OpenDocumentWithExtension extends ActivityResultContract<Object, Uri> {
    private final String mExtension;

    public OpenDocumentWithExtension(String extension) {
        mExtension = extension;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Object input) {
        // The extension is given without a dot, for example "jar"; an unknown extension maps to
        // null, and the filter then falls back to all types.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExtension);
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime != null ? mime : "*/*");
    }

    @Nullable
    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A cancelled pick or a missing result intent yields null.
        if (resultCode != Activity.RESULT_OK || intent == null) return null;
        return intent.getData();
    }
}
