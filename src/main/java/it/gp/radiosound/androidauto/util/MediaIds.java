package it.gp.radiosound.androidauto.util;

import android.support.v4.media.MediaMetadataCompat;

public class MediaIds {
    /**
     * For example, "a" and "b" give "a/b".
     */
    public static final String combine(String string2, String string3) {
        return string2 + "/" + string3;
    }

    public static final String combineWithMediaId(String string2, String string3, MediaMetadataCompat mediaMetadataCompat) {
        // Gives parent/child followed by '|' and the value h returns for the MEDIA_ID key, for
        // example "a/b|42".
        return string2 + "/" + string3 + "|" + mediaMetadataCompat.getString("android.media.metadata.MEDIA_ID");
    }

    public static final String[] splitPath(String string2) {
        String[] stringArray;
        String string3 = string2;
        // 124 is '|'. Everything from the first pipe on is dropped before the path is split.
        if (string2.indexOf(124) >= 0) {
            string3 = string2.split("\\|")[0];
        }
        // 47 is '/'. A path that starts with a slash yields the whole path and a null child.
        if (string3.indexOf(47) == 0) {
            stringArray = new String[]{string3, null};

         return stringArray;
        }

        // Splits at the first slash only, so "a/b/c" gives ["a", "b/c"]. With no slash there is
        // one element, and getChild returns null.
        stringArray = string3.split("/", 2);

        return stringArray;
    }

    public static final String getChild(String string2) {
        String[] stringArray = MediaIds.splitPath(string2);
        if (stringArray != null && stringArray.length == 2) {
                return stringArray[1];
        }
        return null;
    }

    public static final String getAfterPipe(String string2) {
        // Splits at the first pipe only, so "a|b|c" gives "b|c". Returns null when there is no
        // pipe.
        String[] stringArray = string2.split("\\|", 2);
        if (stringArray.length == 2) {
            return stringArray[1];
        }
        return null;
    }
}
