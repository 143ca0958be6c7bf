/*
 * Wraps FileProvider.getUriForFile with the fixed authority "com.DrariRex.fileprovider", which
 * must match the declared provider.
 */
package com.DrariRex;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class GetUri extends FileProvider {
    public Uri getFileUri(Context context, File file) {
        return getUriForFile(context, "com.DrariRex.fileprovider", file);
    }

}
