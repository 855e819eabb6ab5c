/*
 * Builds the main menu's entries and draws each entry as a button image. buildMenu first counts
 * the consecutive "menuN" string keys, then lays out the array with GameList entries first, the
 * menuN entries next and a help entry last. Text is looked up per language with a plain-key
 * fallback. renderButton draws the label and optional subtitle twice into one image, in the top
 * style and then the bottom style.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

    public String link;
    public String title;
    public String label;
    public String description;
    public String subtitle;
    public String iconPath;
    public int type;

    private MenuItem(String title, String label, String subtitle, String description, String icon, String link) {
        this.title = title;
        this.label = label;
        this.subtitle = subtitle;
        this.description = description;
        this.iconPath = "/screens/" + icon;
        this.link = link;

        // type becomes 1 with an icon, 2 without; buildMenu then overrides it to 0 for GameList
        // entries and 3 for help.
        if (icon != null) {
            this.type = 1;
        }

        else {
            this.type = 2;
        }
    }

    public final AnimatedSprite renderButton(TextStyle top, TextStyle bottom, TextStyle subtitleStyle, TextStyle selectedSubtitleStyle, int width, int height) {
        // The image is twice the button height: the top half uses the top style and the bottom
        // half the bottom style.
        Image img = Image.createImage(width, height * 2);
        Graphics g = img.getGraphics();

        // A negative background colour skips the fill, leaving that half unpainted inside the
        // outline.
        if (top.backgroundColor >= 0) {
            g.setColor(top.backgroundColor);
            g.fillRect(1, 1, width - 2, height - 2);
        }
        if (bottom.backgroundColor >= 0) {
            g.setColor(bottom.backgroundColor);
            g.fillRect(1, height + 1, width - 2, height - 2);
        }

        top.drawString(g, label, 5, 0);
        bottom.drawString(g, label, 5, height);

        if (subtitle != null && subtitle.length() > 0) {
            // The subtitle starts after the label plus one space, measured with the top style, so
            // both halves share the same x.
            int x = 5 + (top.stringWidth(label) + top.charWidth(' '));

            subtitleStyle.drawString(g, subtitle, x, 5);
            selectedSubtitleStyle.drawString(g, subtitle, x, height + 5);
        }

        g.setColor(0);
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawRect(0, height, width - 1, height - 1);

        return new AnimatedSprite(img, 1, 2, 0, 0);
    }

    /**
     * Tries the key with "." and the current language appended, and falls back to the bare key
     * when that returns null.
     */
    private static String lookupText(String key) {
        String result = Engine.getString(key + "." + GameCatalog.getLanguage());

        if (result == null) {
            result = Engine.getString(key);
        }

        return result;
    }

    public static MenuItem[] buildMenu() {
        int count;
        String key;

        // Counts menu1, menu2 and so on up to the first key with no text; a gap ends the count.
        for (count = 0; (key = lookupText("menu" + (count + 1))) != null; count++);

        // For example, 2 GameList entries and keys menu1..menu2 give count 4 and an array of 5:
        // games at 0-1, menu1 and menu2 at 2-3, help at 4.
        count = count + GameList.entries.length;

        MenuItem[] items = new MenuItem[count + 1];

        items[items.length - 1] = new MenuItem("help", GameCatalog.helpTitle, null, null, null, null);
        items[items.length - 1].type = 3;

        for (int i = 0; i < GameList.entries.length; i++) {
            GameInfo info = (GameInfo) GameCatalog.games.get(GameList.entries[i]);
            items[i] = new MenuItem(GameList.entries[i], info.name, null, info.description,
                    GameList.entries[i] + ".png",
                    lookupText(GameList.entries[i] + ".link"));
            items[i].type = 0;
        }

        for (int i = GameList.entries.length; i < items.length - 1; i++) {
            String menuKey = "menu" + ((i - GameList.entries.length) + 1);
            String value = lookupText(menuKey);

            // "www" entries take their label from the .title key and have no icon. Any other value
            // must name a game in GameCatalog, or its slot stays null.
            if (!"www".equals(value)) {
                GameInfo info = (GameInfo) GameCatalog.games.get(value);

                if (info == null) {
                    System.out.println("No such game: " + value);
                }
                else {
                    items[i] = new MenuItem(value, info.name, null, info.description,
                            value + ".png",
                            lookupText(menuKey + ".link"));
                }
            }
            else {
                items[i] = new MenuItem(value,
                        lookupText(menuKey + ".title"),
                        null, null, null,
                        lookupText(menuKey + ".link"));
            }
        }

        return items;
    }
}
