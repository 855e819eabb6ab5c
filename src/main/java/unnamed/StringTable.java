/*
 * Holds two static string arrays, names and labels, with no logic.
 */
package unnamed;

public final class StringTable {

    public static String[] names;

    public static String[] labels;
}
