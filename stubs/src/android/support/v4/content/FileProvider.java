// Stand-in for the support library's FileProvider (com.android.support:support-core-utils), which
// is not served here: only getUriForFile, giving a content:// URI of the authority for the file.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    /**
     * Uses the raw file path, while FileProvider maps it through its configured roots and throws
     * for files outside them.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getPath()).build();
    }
}
