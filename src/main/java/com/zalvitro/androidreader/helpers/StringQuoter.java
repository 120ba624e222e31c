package com.zalvitro.androidreader.helpers;

/**
 * Utility methods for string manipulation
 */
public class StringQuoter {
    /**
     * Encloses the argument in quote (") signs. Escapes all quote signs already present in the string and
     * also the result of encoding quote sign to URI
     * @param s the input string
     * @return quoted string
     */
    public static String quote(String s) {
        // For example, a"b becomes "a\"b" with the outer quotes, and %22 becomes %5C%22 so that an
        // escaped quote survives URI decoding.
        return "\"" + s.replace("\"", "\\\"").replace("%22", "%5C%22") +"\"";
    }

}
