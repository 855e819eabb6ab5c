/*
 * Builds ListScreen pages into a fixed array of 78 slots indexed by page number and keeps a
 * history stack for navigation. The constructor fills two slots, and initPages builds most others
 * in groups separated by game.loadPhase calls. Several item lists depend on game state such as
 * demo mode, purchase status, the product table, player name and language. setPage and showPage
 * release the previous page's images, activate the new page and push it onto the history unless
 * told to skip; goBack returns to the previous entry, or shuts the game down from two specific
 * pages.
 */
package unnamed;

import java.util.Vector;

public final class PageNavigator implements FrameListener {

    public GameCanvas2 game;
    public ListScreen currentPage;
    public Vector pageHistory;
    public ListScreen[] pages;

    public PageNavigator(GameCanvas2 game) {
        this.game = game;
        pageHistory = new Vector();
        // Slots that are never built stay null, so showPage needs a slot that has been filled.
        pages = new ListScreen[78];
        pages[19] = new ListScreen(game, (short)2, (short)3, (short)3, (short)2, 2);
        ListScreen pl5 = new ListScreen(game, (short)5, new short[] {
            6, 7, 8, 9, 10
        }, (short)3, (short)4, 0);
        pages[17] = pl5;
    }

    public final void initPages() {
        // buildMenuPage reads mode, gameOver and loadComplete, so the menu page reflects the game
        // state at the time of this call.
        buildMenuPage();
        game.loadPhase();
        pages[1] = new ListScreen(game, (short)11, (short)49, (short)3, (short)2, 2);
        ListScreen pl171 = new ListScreen(game, (short)171, new short[] {
            167, 168
        }, (short)3, (short)4, 0);
        pl171.variant = 32;
        pages[75] = pl171;
        ListScreen pl172 = new ListScreen(game, (short)172, new short[] {
            167, 168
        }, (short)3, (short)4, 0);
        pl172.variant = 33;
        pages[76] = pl172;
        pages[77] = new ListScreen(game, (short)172, (short)96, (short)6, (short)4, 2);
        pages[3] = new ListScreen(game, (short)84, (short)83, (short)3, (short)2, 2);
        pages[2] = new ListScreen(game, (short)85, (short)87, (short)3, (short)2, 2);
        game.loadPhase();
        buildSecondaryPage();
        ListScreen pl184 = new ListScreen(game, (short)184, (short)3, (short)4, 8);
        pl184.variant = 3;
        pages[8] = pl184;
        game.loadPhase();

        // The product pages in slots 14 and 16 exist only when there are products; otherwise those
        // slots stay null.
        if (game.productCount > 0) {
            short[] a = new short[game.productCount * 3];
            // k keeps its last value for entries of an unknown type
            int k = 0;
            // Each product adds three consecutive ids: 153 to 155 for TET, 156 to 158 for SIM and
            // 159 to 161 for HAP.
            for (int j = 0; j < game.productCount * 3; j += 3) {
                if (game.productTable[j / 3][2].equals("TET"))
                    k = 0;
                else if (game.productTable[j / 3][2].equals("SIM"))
                    k = 3;
                else if (game.productTable[j / 3][2].equals("HAP"))
                    k = 6;
                a[j] = (short)(153 + k);
                a[j + 1] = (short)(154 + k);
                a[j + 2] = (short)(155 + k);
            }

            ListScreen pl14 = new ListScreen(game, (short)95, a, (short)3, (short)4, 10);
            pl14.imageSpecs = new short[game.productCount][];
            // Each product gets one image spec: 172, 173 or 174 for TET, SIM or HAP, paired with
            // 1.
            for (int j = 0; j < game.productCount; j++) {
                if (game.productTable[j][2].equals("TET"))
                    k = 0;
                else if (game.productTable[j][2].equals("SIM"))
                    k = 1;
                else if (game.productTable[j][2].equals("HAP"))
                    k = 2;
                pl14.imageSpecs[j] = (new short[] {
                    (short)(172 + k), 1
                });
            }

            // choiceIndex is set to 1 only when the first product row has a null first column.
            if (game.productTable[0][0] == null) {
                pl14.choiceIndex = 1;
            }
            pages[14] = pl14;
            pages[16] = new ListScreen(game, (short)95, (short)96, (short)6, (short)4, 2);
        }

        pages[15] = new ListScreen(game, (short)95, (short)162, (short)3, (short)2, 2);
        game.loadPhase();
        ListScreen pl132 = new ListScreen(game, (short)132, new short[] {
            45, 47
        }, (short)3, (short)4, 0);
        pages[11] = pl132;
        ListScreen pl1322 = new ListScreen(game, (short)132, new short[10], (short)3, (short)4, 7);
        pages[12] = pl1322;
        ListScreen pl1323 = new ListScreen(game, (short)132, new short[10], (short)3, (short)4, 7);
        pages[13] = pl1323;
        game.loadPhase();
        pages[21] = new ListScreen(game, (short)264, (short)279, (short)6, (short)4, 2);

        // Demo mode gets a fixed three-item list. Otherwise the list holds 45 and 47, then 182 or
        // 185 (chosen by menuOpen) when not purchased, then 51 and 133, giving four or five items.
        if (GameApp.demoMode) {
            pages[6] = new ListScreen(game, (short)53, new short[] {
                45, 51, 133
            }, (short)3, (short)4, 0);
        } else {
            Vector ilist = new Vector();
            ilist.addElement(new Short((short)45));
            ilist.addElement(new Short((short)47));

            if (!game.purchased) {
                ilist.addElement(new Short(game.menuOpen ? (short)182 : (short)185));
            }

            ilist.addElement(new Short((short)51));
            ilist.addElement(new Short((short)133));
            short[] a = new short[ilist.size()];
            for (int j = 0; j < ilist.size(); j++) {
                a[j] = ((Short)ilist.elementAt(j)).shortValue();
            }

            ListScreen pl6 = new ListScreen(game, (short)53, a, (short)3, (short)4, 0);
            pages[6] = pl6;
        }

        game.loadPhase();
    }

    /**
     * Items 2 and 52 are always first, so the two toggles set below at index 0 and 1 always exist.
     * Item 123 and item 86 are added outside demo mode. Item 149 needs no player name, no demo,
     * tafEnabled and the language "en"; the null test runs before equals.
     */
    public final void buildSecondaryPage() {
        Vector vector = new Vector();
        boolean isDemo = GameApp.demoMode;
        vector.addElement(new Short((short)2));
        vector.addElement(new Short((short)52));

        if (!isDemo) {
            vector.addElement(new Short((short)123));
        }

        if (game.playerName == null && !isDemo && game.tafEnabled) {
            if (game.display2.language != null && game.display2.language.equals("en")) {
                vector.addElement(new Short((short)149));
            }
        }

        if (!isDemo) {
            vector.addElement(new Short((short)86));
        }

        short[] array = new short[vector.size()];

        for (int i = 0; i < vector.size(); i++) {
            array[i] = ((Short)vector.elementAt(i)).shortValue();
        }

        ListScreen pl7 = new ListScreen(game, (short)56, array, (short)3, (short)4, 0);
        pl7.itemData[0] = (new short[] {
            58, 57
        });
        // Each toggle stores 1 for on and 0 for off, indexing into its pair 58, 57.
        pl7.itemValues[0] = game.display2.musicOn ? 1 : 0;
        pl7.itemData[1] = (new short[] {
            58, 57
        });
        pl7.itemValues[1] = game.display2.vibrateOn ? 1 : 0;
        pages[7] = pl7;
    }

    public final void buildTitlePage() {
        short[] array;
        // The fourth constructor argument is 1 in mode 4 and 4 otherwise.
        int j = game.mode == 4 ? 1 : 4;
        Vector vector = new Vector();
        vector.addElement(new Short((short)45));

        if (game.display2.hasVibration) {
            vector.addElement(new Short((short)47));
        }

        if (!game.purchased) {
            vector.addElement(new Short((short)182));
        }

        array = new short[vector.size()];

        for (int i = 0; i < array.length; i++) {
            array[i] = ((Short)vector.elementAt(i)).shortValue();
        }

        // Item 47 is included only when the display reports vibration, and item 182 only when not
        // purchased.
        ListScreen pl0 = new ListScreen(game, (short)82, array, (short)3, (short)j, 0);
        pl0.variant = 22;
        pages[0] = pl0;
    }

    public final void buildMenuPage() {
        Vector vector = new Vector();
        boolean isDemo = GameApp.demoMode;

        // Item 12 is offered only for a mode that is non-negative and not 4.
        if (game.mode != 4 && game.mode >= 0) {
            vector.addElement(new Short((short)12));
        }

        vector.addElement(new Short((short)80));
        vector.addElement(new Short((short)56));

        if (!isDemo) {
            vector.addElement(new Short((short)132));
        }

        vector.addElement(new Short((short)53));
        vector.addElement(new Short((short)54));

        // Item 95 needs products and either a finished game or a completed load; item 11 always
        // comes last.
        if (game.gameOver || game.loadComplete) {
            if (game.productCount > 0) {
                vector.addElement(new Short((short)95));
            }
        }

        vector.addElement(new Short((short)11));
        short[] array = new short[vector.size()];

        for (int i = 0; i < vector.size(); i++) {
            array[i] = ((Short)vector.elementAt(i)).shortValue();
        }

        ListScreen pl5 = new ListScreen(game, (short)81, array, (short)3, (short)4, 0);
        pages[5] = pl5;
    }

    /**
     * The history push is skipped when flag is true. viewIndex is reset after activate, and
     * menuKind is set to -1 so a page shown through setPage(ListScreen) carries no slot number;
     * showPage then overwrites it.
     */
    private void setPage(ListScreen listscreen, boolean flag) {
        if (currentPage != null) {
            currentPage.releaseImages();
        }

        currentPage = listscreen;

        if (!flag) {
            pageHistory.addElement(currentPage);
        }

        currentPage.activate();
        listscreen.viewIndex = 0;
        currentPage.menuKind = -1;
    }

    public final void showPage(int i, boolean skipHistory) {
        setPage(pages[i], skipHistory);
        currentPage.menuKind = i;
    }

    public final void setPage(ListScreen listscreen) {
        setPage(listscreen, false);
    }

    public final void showPage(int i) {
        showPage(i, false);
    }

    /**
     * Clearing the history first leaves the shown page as its only entry, which is the case goBack
     * checks for page 75 or 77. The state changes to 4 unless it is 0.
     */
    public final void resetToPage(int i) {
        game.barScroller.start(100, 0, 0L, GameCanvas2.frameTime);
        pageHistory.removeAllElements();
        showPage(i);
        currentPage.menuKind = i;

        if (game.state != 0) {
            game.state = 4;
        }
    }

    public final void goBack() {
        // With at least two entries, the current page is popped if it is on top and the new top is
        // shown without being pushed again. For a history of A then B with B current, B is removed
        // and A becomes current. Pages in mode 8 are reloaded with loadPage instead of being
        // activated.
        if (pageHistory.size() > 1) {
            if (currentPage.equals(pageHistory.lastElement())) {
                pageHistory.removeElementAt(pageHistory.size() - 1);
            }

            currentPage.releaseImages();
            currentPage = (ListScreen)pageHistory.lastElement();

            if (currentPage.mode == 8) {
                currentPage.loadPage();
            } else {
                currentPage.activate();
            }
        } else if (currentPage.menuKind == 75 || currentPage.menuKind == 77) {
            game.shutdown();
        } else if (pageHistory.size() == 1 && !currentPage.equals(pageHistory.lastElement())) {
            currentPage.releaseImages();
            currentPage = (ListScreen)pageHistory.lastElement();

            if (currentPage.mode == 8) {
                currentPage.loadPage();
            } else {
                currentPage.activate();
            }
        }
    }
}
