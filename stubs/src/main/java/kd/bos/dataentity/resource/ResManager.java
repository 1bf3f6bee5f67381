// Stand-in for the host platform's ResManager: the stand-in runs in one language, so a text is its given default.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /** The default text as given; the callers fill in placeholders themselves. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    /** The default text with %1, %2 ... replaced by the args (from the last, so %1 does not eat %10). */
    public static String loadResFormat(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = args.length - 1; i >= 0; i--) {
            result = result.replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return result;
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
