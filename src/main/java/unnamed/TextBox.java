package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The detail view of a game item: its name, screenshot and description. Select opens the game's
 * link, up and down page to the previous and next game item from startIndex on, Back returns.
 */
public final class TextBox extends BaseScreen {

    /** The first item that paging reaches: the first button, or 0 when opened from a banner. */
    public int startIndex = GameList.entries.length;

    private final MenuItem[] items;
    private int index;
    private final TextStyle style = new TextStyle("menu-font");

    public TextBox(GameScreen host, MenuItem[] items, int index) {
        this.host = host;
        this.items = items;
        this.index = index;
    }

    public void buildMenu() {
        setBackground(Engine.loadImage("background.png"));
        AnimatedSprite shot = new AnimatedSprite(Engine.loadImage(items[index].iconPath), 120, 30);
        shot.setAnchor(17);
        addSprite(shot);
        TextStyle softStyle = new TextStyle("softkey-font");
        TextStyle softSelect = new TextStyle("softkey-select-font");
        setSelectSoftkey(TextStyle.renderLabel(Texts.selectLabel, softStyle, softSelect));
        setBackSoftkey(TextStyle.renderLabel(Texts.backLabel, softStyle, softSelect));
    }

    public void handleKey(int keys) {
        if (Engine.isKeyPressed(14)) {
            Engine.back();
        } else if (Engine.isKeyPressed(12) || Engine.isKeyPressed(5) || Engine.isKeyPressed(13)) {
            Engine.openUrl(items[index].link);
        } else {
            int step = Engine.isKeyPressed(17) || Engine.isKeyPressed(2) ? -1 : Engine.isKeyPressed(18) || Engine.isKeyPressed(8) ? 1 : 0;
            for (int i = index + step; step != 0 && i >= startIndex && i < items.length; i += step) {
                // Only types 0 and 1 are games.
                if (items[i].type < 2) {
                    index = i;
                    release();
                    buildMenu();
                    redraw = true;
                    return;
                }
            }
        }
    }

    void paint(Graphics g) {
        super.paint(g);
        style.drawString(g, items[index].label, 8, 8);
        // The description is wrapped at spaces to the screen width.
        String s = items[index].description;
        int y = 120;
        int start = 0;
        int end = 0;
        while (start < s.length()) {
            int next = s.indexOf(' ', end + 1);
            if (next < 0) {
                next = s.length();
            }
            if (end > start && style.stringWidth(s.substring(start, next)) > host.getWidth() - 16) {
                style.drawString(g, s.substring(start, end), 8, y);
                y += 16;
                start = end + 1;
            } else if ((end = next) == s.length()) {
                style.drawString(g, s.substring(start), 8, y);
                start = end;
            }
        }
    }
}
