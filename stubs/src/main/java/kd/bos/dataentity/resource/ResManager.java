// Stand-in for the platform's resource manager: no translations, so the default text comes back.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
