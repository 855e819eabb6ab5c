package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The games and texts of one language, read from /nav/<lang>.txt: the select label, the back
 * label and the help title on the first three lines, then one game a line as id|name|description,
 * where a leading + marks a featured game.
 */
public final class GameCatalog {

    public static final Hashtable games = new Hashtable();
    public static String helpTitle;

    private static String language;

    public static void setLocale(String lang) {
        language = lang;
        Vector lines = Engine.readLines("/nav/" + lang + ".txt");
        Texts.selectLabel = (String) lines.elementAt(0);
        Texts.backLabel = (String) lines.elementAt(1);
        helpTitle = (String) lines.elementAt(2);
        Vector featured = new Vector();
        for (int i = 3; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            int a = s.indexOf('|');
            if (a < 0) {
                continue;
            }
            int b = s.indexOf('|', a + 1);
            String id = s.substring(s.charAt(0) == '+' ? 1 : 0, a);
            if (s.charAt(0) == '+') {
                featured.addElement(id);
            }
            games.put(id, new GameInfo(s.substring(a + 1, b), s.substring(b + 1)));
        }
        GameList.entries = new String[featured.size()];
        featured.copyInto(GameList.entries);
    }

    public static String getLanguage() {
        return language;
    }
}
