/*
 * Converts loosely typed map values, treating null as an empty string or as zero.
 */
package cn.calnovo.sj.util;

public class MapUtil {

    public static String toString(Object object) {
        return object == null ? "" : object.toString();
    }
    public static int toInt(Object object) {
        // Text that is not an integer makes Integer.parseInt throw NumberFormatException.
        return object == null ? 0 : Integer.parseInt(object.toString());
    }

}
