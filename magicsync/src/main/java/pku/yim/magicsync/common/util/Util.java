/*
 * Checks that a string is a UUID in 8-4-4-4-12 hexadecimal form, either case; null gives false.
 */
package pku.yim.magicsync.common.util;

import java.util.regex.Pattern;

public class Util {
    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    public static boolean isValidUUID(String uuid) {
        return uuid != null && UUID_PATTERN.matcher(uuid).matches();
    }
}
