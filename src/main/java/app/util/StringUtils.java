/*
 * Compares two strings by value, treating two nulls as equal and one null as unequal.
 */
package app.util;

public class StringUtils {

    public static boolean equalsSafe(String s1, String s2) {
        if (s1 == s2) {
            return true;
        } else if (s1 == null || s2 == null) {
            return false;
        } else {
            return s1.equals(s2);
        }
    }

}
