/*
 * Builds an animated menu. A header slides down, banner images for the GameList entries fill the
 * first slots, and text buttons from MenuItem.buildMenu slide in from the left. A scroll track and
 * thumb are added when there are more buttons than fit on one page. Up and down keys move the
 * selection with wrap-around; selectIndex switches sprite frames and pages the visible buttons,
 * and activateItem opens a link, shows an exit screen or pushes a TextBox.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

    /**
     * Slots 0 to GameList.entries.length-1 hold banners and the rest hold buttons, matching
     * menuItems, so selectedIndex indexes both arrays.
     */
    private AnimatedSprite[] items;
    private AnimatedSprite scrollThumb;
    private AnimatedSprite scrollTrack;

    private int selectedIndex;
    private int itemsPerPage;
    private int listTop;

    private MenuItem[] menuItems;

    public final void buildMenu() {
        setBackground(Engine.loadImage("background.png"));
        itemsPerPage = Engine.getIntSetting("alt.items.per.page", 4);

        Image headerImg = Engine.loadImage("header.png");
        AnimatedSprite logo = new AnimatedSprite(headerImg, 0, -40);
        logo.startMoveWithEasing(0, 0, 0, 500, 2);
        addSprite(logo);

        menuItems = MenuItem.buildMenu();
        items = new AnimatedSprite[menuItems.length];

        int nonBannerCount = menuItems.length - GameList.entries.length;

        TextStyle textStyle = new TextStyle("menu-font");
        TextStyle selectStyle = new TextStyle("menu-select-font");
        TextStyle subStyle = new TextStyle("menu-subtitle-font");
        TextStyle subSelectStyle = new TextStyle("menu-subtitle-select-font");

        // The list block is anchored above y=293 at 20 pixels per row. With 6 buttons and 4 per
        // page, listTop is 293-80=213; with 2 buttons it is 253.
        listTop = 293 - 20 * Math.min(nonBannerCount, itemsPerPage);

        int y = listTop;
        for (int i = GameList.entries.length; i < menuItems.length; i++) {
            AnimatedSprite btn = menuItems[i].renderButton(textStyle, selectStyle, subStyle, subSelectStyle, 232, 21);
            // Each button slides from x -236 to 4 on its own row over 500 time units with
            // ease-in-out.
            btn.setMotion(-236, y, 4, y, 0, 500, 3);
            // Only the first page of buttons starts visible.
            boolean visible = (i - GameList.entries.length) < itemsPerPage;
            btn.setVisible(visible);
            addSprite(btn);
            y += 20;
            items[i] = btn;
        }

        if (nonBannerCount > itemsPerPage) {
            int sx = 236;

            scrollThumb = new AnimatedSprite("scroll-thumb.png", sx, listTop);
            scrollThumb.setAnchor(Graphics.RIGHT | Graphics.TOP);
            // Anchored at its right edge, the thumb slides in from the left until that edge
            // reaches x=236.
            scrollThumb.setMotion(-4, listTop, sx, listTop, 0, 500, 3);

            // The track spans a whole page of rows plus one pixel: 81 pixels for 4 per page.
            int thumbH = 20 * itemsPerPage + 1;
            Image bgImg = Image.createImage(scrollThumb.width(), thumbH);
            Graphics g = bgImg.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, scrollThumb.width(), thumbH);

            scrollTrack = new AnimatedSprite(bgImg, sx, listTop);
            scrollTrack.setAnchor(Graphics.RIGHT | Graphics.TOP);
            scrollTrack.setMotion(-4, listTop, sx, listTop, 0, 500, 3);
            addSprite(scrollTrack);
            addSprite(scrollThumb);
        }

        if (GameList.entries.length > 0) {
            // spread the banners evenly between the header and the list
            int availH = listTop - logo.height();
            // The banners share the gap between header and list with equal spacing. For a 40-pixel
            // header, listTop 213 and two 30-pixel banners, availH is 173 and the gap is
            // (173-60)/3=37, so the banners sit at 77 and 144.
            int nextY = logo.height();

            for (int i = 0; i < GameList.entries.length; i++) {
                String imgName = new StringBuffer().append("banner").append(i).append(".png").toString();
                // Each banner image holds two frames side by side; frame 1 is shown while it is
                // selected.
                AnimatedSprite ad = new AnimatedSprite(imgName, 2, 1, 0, 0);
                int adY = nextY + (availH - GameList.entries.length * ad.height()) / (GameList.entries.length + 1);
                ad.setMotion(240, adY, 120, adY, 0, 500, 3);
                ad.setAnchor(Graphics.HCENTER | Graphics.TOP);
                addSprite(ad);
                nextY = adY + ad.height();
                items[i] = ad;
            }
        }

        TextStyle softStyle = new TextStyle("softkey-font");
        TextStyle softSelect = new TextStyle("softkey-select-font");

        AnimatedSprite okKey = TextStyle.renderLabel(Texts.selectLabel, softStyle, softSelect);
        setSelectSoftkey(okKey);

        AnimatedSprite backKey = TextStyle.renderLabel(Texts.backLabel, softStyle, softSelect);
        setBackSoftkey(backKey);

        selectIndex(0);
    }

    public final void release() {
        super.release();
        scrollThumb = null;
        scrollTrack = null;
        items = null;
    }

    private void selectIndex(int idx) {
        // The old item is drawn in frame 0 and the new one in frame 1. selectedIndex starts at 0,
        // so the first call from buildMenu touches only item 0.
        items[selectedIndex].setFrame(0);
        selectedIndex = idx;
        items[selectedIndex].setFrame(1);

        int nonBannerCount = menuItems.length - GameList.entries.length;

        // Paging applies only when a button, not a banner, is selected and the buttons overflow
        // one page. totalButtons then exceeds itemsPerPage, so totalPages is at least 2.
        if (selectedIndex >= GameList.entries.length && nonBannerCount > itemsPerPage) {
            int totalButtons = items.length - GameList.entries.length;
            int totalPages = (totalButtons + itemsPerPage - 1) / itemsPerPage;
            int buttonIdx = selectedIndex - GameList.entries.length;
            int currentPage = buttonIdx / itemsPerPage;
            // The start is clamped so the last page stays full. With 6 buttons and 4 per page,
            // page 1 starts at min(2, 4)=2 and shows buttons 2 to 5.
            int start = Math.min(totalButtons - itemsPerPage, currentPage * itemsPerPage);

            int y = listTop;
            for (int i = 0; i < totalButtons; i++) {
                AnimatedSprite btn = items[i + GameList.entries.length];
                boolean visible = i >= start && i < start + itemsPerPage;
                if (visible) {
                    btn.setVisible(true);
                    // The visible buttons are repacked from listTop and snap to their rows on the
                    // next advance.
                    btn.setTargetY(y);
                    y += 20;
                } else {
                    btn.setVisible(false);
                }
            }

            int travel = scrollTrack.height() - scrollThumb.height();
            // The thumb moves over the track's spare height. A track of 81 with a thumb of 20
            // gives a travel of 61, so with 2 pages page 1 puts the thumb at listTop+61.
            int thumbY = listTop + travel * currentPage / (totalPages - 1);
            scrollThumb.setTargetY(thumbY);
        }
    }

    public final void handleKey(int i) {
        // Keys 17 or 2 move up, 18 or 8 move down, 12, 5 or 13 select, and 14 goes back; they are
        // checked in that order, so up wins when several are pressed.
        if (!Engine.isKeyPressed(17) && !Engine.isKeyPressed(2)) {
            if (!Engine.isKeyPressed(18) && !Engine.isKeyPressed(8)) {
                if (!Engine.isKeyPressed(12) && !Engine.isKeyPressed(5) && !Engine.isKeyPressed(13)) {
                    if (Engine.isKeyPressed(14)) {
                        setBackPressed(true);
                        Engine.back();
                    }
                } else {
                    setSelectPressed(true);
                    activateItem();
                }
            } else {
                // Wraps from the last item to item 0; the up branch adds items.length first so
                // index 0 wraps to the last item.
                selectIndex((selectedIndex + 1) % items.length);
            }
        } else {
            selectIndex((selectedIndex + items.length - 1) % items.length);
        }
    }

    private void activateItem() {
        // Type 2 opens the item's link and type 3 shows the exit screen. Every other type pushes a
        // TextBox over the whole item list, starting at index 0 when a banner is selected.
        if (menuItems[selectedIndex].type == 2) {
            setSelectPressed(false);
            Engine.openUrl(menuItems[selectedIndex].link);
        } else if (menuItems[selectedIndex].type == 3) {
            Engine.showScreen(new ExitScreen());
        } else {
            TextBox h1 = new TextBox(super.host, menuItems, selectedIndex);
            if (selectedIndex < GameList.entries.length) {
                h1.startIndex = 0;
            }
            Engine.pushScreen(h1);
        }
    }
}
