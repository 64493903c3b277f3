package it.gp.radiosound.androidauto.util;

import android.support.v4.media.MediaMetadataCompat;

public class MediaIds {
    /**
     * For example, "a" and "b" give "a/b".
     */
    public static final String combine(String parent, String child) {
        return parent + "/" + child;
    }

    public static final String combineWithMediaId(String parent, String child, MediaMetadataCompat mediaMetadataCompat) {
        // Gives parent/child followed by '|' and the item's MEDIA_ID, for
        // example "a/b|42".
        return parent + "/" + child + "|" + mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    public static final String[] splitPath(String mediaId) {
        String[] stringArray;
        String path = mediaId;
        // Everything from the first pipe on is dropped before the path is split.
        if (mediaId.indexOf('|') >= 0) {
            path = mediaId.split("\\|")[0];
        }
        // A path that starts with a slash yields the whole path and a null child.
        if (path.indexOf('/') == 0) {
            stringArray = new String[]{path, null};

         return stringArray;
        }

        // Splits at the first slash only, so "a/b/c" gives ["a", "b/c"]. With no slash there is
        // one element, and getChild returns null.
        stringArray = path.split("/", 2);

        return stringArray;
    }

    public static final String getChild(String mediaId) {
        String[] stringArray = MediaIds.splitPath(mediaId);
        if (stringArray != null && stringArray.length == 2) {
                return stringArray[1];
        }
        return null;
    }

    public static final String getAfterPipe(String mediaId) {
        // Splits at the first pipe only, so "a|b|c" gives "b|c". Returns null when there is no
        // pipe.
        String[] stringArray = mediaId.split("\\|", 2);
        if (stringArray.length == 2) {
            return stringArray[1];
        }
        return null;
    }
}
