// Stand-in for the Spigot server API (not the real Bukkit): colour-code translation.
package org.bukkit;

public enum ChatColor {
    /**
     * There are no colour constants here, unlike Bukkit's ChatColor.
     */
    ;

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00a7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }
}
