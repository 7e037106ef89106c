/*
 * Declares a utility class that has no fields or methods.
 */
package cn.calnovo.sj.util;

public class RxUtil {
}
