/*
 * Drives the game's menu and state-change logic as a FrameListener. Most paint, input and
 * lifecycle hooks are empty. handleEvent reads the key flags in i and the action code in j. It
 * first passes keys to the current page, then either acts directly or routes an item id through
 * handleCommand. handleCommand changes pages through the PageNavigator, switches language, opens
 * store links or shuts the game down. onTransition and onStateChange form a per-state pair: for
 * states 2, 3 and 12, one loads an image that the other drops. loadResources must run before
 * paintProgress, because it builds the images and bar geometry that the painter reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import shell.core.Main;

public class MenuScreen2
    implements FrameListener
{

    /**
     * Caches game.gameState as controller and game.audioController as overlay, so controller and
     * game.gameState are the same object unless the canvas later replaces its gameState.
     */
    public MenuScreen2(GameCanvas2 gamecanvas2)
    {
        game = gamecanvas2;
        controller = gamecanvas2.gameState;
        overlay = gamecanvas2.audioController;
        items = new Vector();
    }

    public void onPress(int i, int j)
    {
    }

    public void setColors(int ai[])
    {
    }

    public void onHide()
    {
    }

    public void onEnter()
    {
    }

    public void onExit()
    {
    }

    public void paintBackground(Graphics g)
    {
    }

    public void paintForeground(Graphics g)
    {
    }

    public void paintOverlay(Graphics g)
    {
    }

    public void paintHud(Graphics g)
    {
    }

    public void update()
    {
    }

    public void scrollTo(int i)
    {
    }

    public void onSoftKey(int i)
    {
    }

    /**
     * Always allows leaving this listener.
     */
    public boolean canLeave()
    {
        return true;
    }

    /**
     * The count has no lower bound here; onTransition state 12 resets it to 0, and onTransition
     * state 8 treats any nonzero value as a reason to pick page variant 4.
     */
    public void tickCooldown()
    {
        game.pendingIndex--;
    }

    public void onPause()
    {
    }

    public void onCommand(int i)
    {
    }

    public void handleCommand(int i)
    {
        // This guard applies to every command, including ids that arrive through a page variant
        // rather than the item list, and it returns silently when the selection points past the
        // item ids.
        if(controller.currentPage.selectedItem >= controller.currentPage.itemIds.length)
            return;
        // Runs before any command is dispatched, so pages[17] must already be built whenever a
        // command is handled.
        controller.pages[17].itemStyle = 4;
        switch(i)
        {

            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                // When the current page's right soft key is 6, only the language is set and no
                // page is rebuilt.
                if(game.gameState.currentPage.rightSoftKey == 6)
                {
                    game.setLanguage((short)i);
                    return;
                }
                // lastInput is saved here and restored at the end, so the value 6 set below lasts
                // only while the pages are rebuilt and re-entered.
                int j = game.lastInput;
                game.startLoading(16);
                game.setLanguage((short)i);
                game.finishLoading();
                if(game.mode == 3)
                {
                    game.lastInput = 6;
                    game.mode = 3;
                }
                // Rebuilds the language-dependent page, steps back two pages and shows settings
                // page 7 again, with its left soft key forced to 6.
                controller.buildSecondaryPage();
                game.gameState.goBack();
                game.gameState.goBack();
                game.gameState.showPage(7);
                game.gameState.currentPage.leftSoftKey = 6;
                game.lastInput = j;
                return;

            case 12: // '\f'
            case 166: // '¦'
                game.resume();
                return;

            case 4: // '\004'
                controller.showPage(17);
                return;

            // Scans every product slot; when i matches 155 + 3k, the same branch as case 152 runs.
            // After a match the loop keeps scanning, and the break then leaves the switch.
            default:
                // product commands are numbered 155, 158, 161, ...
                for(int k = 0; k < game.productCount; k++)
                    if(i == 155 + 3 * k)
                    {
                        if(game.gameOver)
                        {
                            openProduct();
                            game.shutdown();
                        } else
                        {
                            ListScreen screen = new ListScreen(game, (short)95, (short)96, (short)6, (short)4, 2);
                            controller.setPage(screen);
                        }
                        continue;
                    }

                break;

            case 53: // '5'
                controller.showPage(6);
                return;

            case 80: // 'P'
                controller.showPage(0);
                return;

            case 51: // '3'
            {
                // A ListScreen built from string ids 51 and 136, with two literal texts attached
                // before it is shown.
                ListScreen screen1 = new ListScreen(game, (short)51, (short)136, (short)6, (short)4, 2);
                screen1.setTexts(new String[] {
                    "*", "#"
                });
                controller.setPage(screen1);
                return;
            }

            case 182: 
                // If this test fails, control falls through into case 296 and handles the command
                // as 296 would.
                if(controller.currentPage.menuKind != 6 && game.initialized)
                {
                    ListScreen screen2 = new ListScreen(game, (short)295, (short)296, (short)3, (short)2, 2);
                    controller.setPage(screen2);
                    return;
                }
            case 296: 
                // On pages of kind 6, only an informational ListScreen is shown; its body is 193
                // while menuOpen is set, else 194 with the level name.
                if(controller.currentPage.menuKind == 6)
                {
                    ListScreen screen6;
                    if(game.menuOpen)
                    {
                        screen6 = new ListScreen(game, (short)182, (short)193, (short)6, (short)4, 2);
                        controller.setPage(screen6);
                        return;
                    }
                    screen6 = new ListScreen(game, (short)182, (short)194, (short)6, (short)4, 2);
                    screen6.setText(game.levelName);
                    controller.setPage(screen6);
                    return;
                }
                // The demo build stops at page 76. Otherwise sprites are cleared and the menu page
                // is rebuilt for state 2.
                game.initialized = false;
                if(GameApp.demoMode)
                {
                    controller.showPage(76);
                    return;
                }
                game.sprites.removeAllElements();
                game.selectLast();
                if(game.mode != 2)
                {
                    game.setState(2);
                    controller.buildMenuPage();
                    return;
                } else
                {
                    // When already in mode 2, mode is set to 4 only while buildMenuPage and
                    // resetToPage(0) run, and is then restored to 2.
                    game.mode = 4;
                    controller.buildMenuPage();
                    controller.resetToPage(0);
                    game.mode = 2;
                    update();
                    return;
                }

            case 45: // '-'
                // On kind 11 pages, page 12 is reused if it was built earlier; otherwise a
                // ListScreen with ids 132/163 is shown in its place.
                if(controller.currentPage.menuKind == 11)
                {
                    if(controller.pages[12] != null)
                    {
                        controller.showPage(12);
                        controller.currentPage.leftSoftKey = 6;
                        controller.currentPage.rightSoftKey = 4;
                        return;
                    }
                    ListScreen screen3 = new ListScreen(game, (short)132, (short)163, (short)6, (short)4, 2);
                    controller.setPage(screen3);
                    return;
                }
                if(controller.currentPage.menuKind == 6)
                {
                    ListScreen screen4 = new ListScreen(game, (short)45, (short)134, (short)6, (short)4, 2);
                    controller.setPage(screen4);
                    return;
                }
                if(GameApp.demoMode)
                {
                    game.display2.lives = 2;
                    game.setState(0);
                    game.prepareScene(0);
                    return;
                }
                // In modes 0 and 3, selectedMode is recorded and confirmation page 3 is shown with
                // string 45. handleEvent action 3 later reads selectedMode back to reset stats.
                if(game.mode == 0 || game.mode == 3)
                {
                    game.selectedMode = 0;
                    controller.pages[3].setText(game.strings[45]);
                    controller.showPage(3);
                    return;
                }
                // With 15 or more entries in nameList, page 21 is shown instead of starting.
                if(game.nameList.size() >= 15)
                {
                    controller.showPage(21);
                    return;
                }
                // hasSound chooses the state to enter, 3 or 0, but the scene is prepared for 0 in
                // both cases.
                if(game.display2.hasSound)
                    game.setState(3);
                else
                    game.setState(0);
                game.gameState.buildMenuPage();
                game.prepareScene(0);
                return;

            case 47: // '/'
                // Follows the same pattern as case 45, but uses page 13, page-kind text 135,
                // string 47 and selectedMode 1.
                if(controller.currentPage.menuKind == 11)
                {
                    if(controller.pages[13] != null)
                    {
                        controller.showPage(13);
                        controller.currentPage.leftSoftKey = 6;
                        controller.currentPage.rightSoftKey = 4;
                        return;
                    }
                    ListScreen screen5 = new ListScreen(game, (short)132, (short)163, (short)6, (short)4, 2);
                    controller.setPage(screen5);
                    return;
                }
                if(controller.currentPage.menuKind == 6)
                {
                    ListScreen screen7 = new ListScreen(game, (short)47, (short)135, (short)6, (short)4, 2);
                    controller.setPage(screen7);
                    return;
                }
                if(GameApp.demoMode)
                    controller.showPage(76);
                else
                if(game.mode == 1)
                {
                    game.selectedMode = 1;
                    controller.pages[3].setText(game.strings[47]);
                    controller.showPage(3);
                } else
                {
                    game.setState(1);
                    game.prepareScene(1);
                }
                return;

            case 95: // '_'
                controller.showPage(14);
                controller.currentPage.updateSoftKeys();
                return;

            case 133: 
                ListScreen screen8 = new ListScreen(game, (short)133, (short)137, (short)6, (short)4, 2);
                controller.setPage(screen8);
                return;

            case 167: 
            {
                // When the configured link is absent, break leaves the switch with no action. A
                // platformRequest failure is swallowed.
                String s = ConfigReader.get("spore.link");
                System.out.println((new StringBuffer()).append("buy uri:").append(s).toString());
                if(s == null)
                    break;
                try
                {
                    Main.midlet.platformRequest(s);
                    return;
                }
                catch(Exception exception)
                {
                    return;
                }
            }

            case 132: 
                controller.showPage(11);
                return;

            case 152: 
                // Shares its behaviour with the product-id loop in the default branch: after game
                // over the chosen store link is opened and the game shuts down; before that, a
                // ListScreen with ids 95/96 is shown.
                if(game.gameOver)
                {
                    openProduct();
                    game.shutdown();
                } else
                {
                    ListScreen screen9 = new ListScreen(game, (short)95, (short)96, (short)6, (short)4, 2);
                    controller.setPage(screen9);
                }
                return;

            case 56: // '8'
                // Page 7's two toggles are filled from the current music and vibrate settings, as
                // 1 or 0, every time it is opened.
                controller.pages[7].leftSoftKey = 6;
                controller.pages[7].itemValues[0] = game.display2.musicOn ? (byte)1 : (byte)0;
                controller.pages[7].itemValues[1] = game.display2.vibrateOn ? (byte)1 : (byte)0;
                controller.showPage(7);
                return;

            case 86: // 'V'
                controller.showPage(2);
                return;

            case 54: // '6'
                ListScreen screen10 = new ListScreen(game, (short)54, (short)55, (short)6, (short)4, 2);
                controller.setPage(screen10);
                return;

            case 168: 
                // On pages of kind 76 this command only steps back; anywhere else it shuts the
                // game down.
                if(controller.currentPage.menuKind == 76)
                    controller.goBack();
                else
                    game.shutdown();
                return;

            case 149: 
                // The constructed object is discarded, so only its constructor's effects matter.
                new StringTable();
                return;

            case 185: 
                ListScreen screen11 = new ListScreen(game, (short)185, (short)194, (short)6, (short)4, 2);
                screen11.setText(game.levelName);
                controller.setPage(screen11);
                return;

            case 11: // '\013'
                controller.showPage(1);
                return;

            case 49: // '1'
                if(GameApp.demoMode)
                {
                    game.shutdown();
                    return;
                } else
                {
                    game.shutdown();
                    return;
                }
        }
    }

    /**
     * i holds input flag bits and j holds the current page's action code. Bits 0x20000, 0x1000 or
     * 0x20 take the confirm path; bits 0x40000 or 0x40 take the back path.
     */
    public void handleEvent(int i, int j)
    {
        // Pages with mode 6 and variant 2, and pages with mode 9, receive keys through
        // handleKeyInput. For these, a press carrying bit 0x40 is consumed by the page and never
        // reaches the back path.
        if(controller.currentPage.mode == 6 && controller.currentPage.variant == 2 || controller.currentPage.mode == 9)
        {
            if(i != 0)
            {
                controller.currentPage.handleKeyInput(i);
                if((i & 0x40) != 0)
                    return;
            }
        } else
        if(i != 0)
            controller.currentPage.onKey(i);
        if((i & 0x20000) != 0 || (i & 0x1020) != 0)
            switch(j)
            {
            case 17: // '\021'
                // The selected item's id is dispatched and preferences are saved. The soft key is
                // checked afterwards, on whatever page handleCommand left current.
                handleCommand(controller.currentPage.itemIds[controller.currentPage.selectedItem]);
                game.display2.savePrefs();
                if(controller.currentPage.rightSoftKey == 6)
                {
                    controller.buildSecondaryPage();
                    controller.currentPage.rightSoftKey = 4;
                    controller.resetToPage(19);
                }
                return;

            case 15: // '\017'
                // Replays the current page's variant as a command. selectCurrent stores a product
                // id in pages[15].variant, which is how that id reaches handleCommand.
                handleCommand(controller.currentPage.variant);
                return;

            case 12: // '\f'
            case 13: // '\r'
                if(controller.currentPage.leftSoftKey == 5)
                {
                    game.setState(4);
                    return;
                }
                break;

            case 14: // '\016'
                selectCurrent();
                return;

            case 2: // '\002'
                game.resetGame();
                return;

            case 3: // '\003'
                // selectedMode 0 starts a fresh game: speed is 1 in the demo build and 5
                // otherwise. selectedMode 1 clears difficulty and both scores. Either way the
                // state named by selectedMode is entered.
                if(game.selectedMode == 0)
                {
                    game.display2.hasSound = false;
                    game.display2.lives = 0;
                    if(game.mode == 0)
                        ((LevelScreen)this).stepImages = null;
                    if(GameApp.demoMode)
                        game.display2.speed = 1;
                    else
                        game.display2.speed = 5;
                    game.display2.resetStats(0);
                    game.startLevel(0);
                } else
                if(game.selectedMode == 1)
                {
                    game.display2.difficulty = 0;
                    game.display2.score = 0;
                    game.display2.bestScore = 0;
                    game.display2.resetStats(1);
                }
                game.display2.savePrefs();
                game.setState(game.selectedMode);
                game.prepareScene(game.selectedMode);
                return;

            case 19: // '\023'
                game.display2.musicOn = true;
                game.state = 2;
                game.resetTimers();
                return;

            default:
                handleCommand(controller.currentPage.itemIds[controller.currentPage.selectedItem]);
                return;
            }
        else
        if((i & 0x40000) != 0 || (i & 0x40) != 0)
            switch(j)
            {
            case 0: // '\0'
                // In mode 4, back shows page 5 instead of popping the page stack.
                if((i & 0x40) != 0 || (i & 0x40000) != 0)
                    if(game.mode == 4)
                    {
                        controller.showPage(5);
                        return;
                    }
                controller.goBack();
                return;

            case 12: // '\f'
            case 13: // '\r'
                if(controller.currentPage.rightSoftKey == 4)
                {
                    controller.goBack();
                    return;
                }
                break;

            case 19: // '\023'
                game.display2.musicOn = false;
                game.state = 2;
                game.resetTimers();
                return;

            // In mode 4, bit 0x40 jumps to page 1 and any other back input pops one page; outside
            // mode 4 the game resumes.
            case 5: // '\005'
                System.out.println((new StringBuffer()).append("game.mode = ").append(game.mode).toString());
                if(game.mode == 4)
                {
                    if((i & 0x40) != 0)
                        controller.showPage(1);
                    else
                        controller.goBack();
                    return;
                }
                game.resume();
                return;

            default:
                // Pages whose right soft key is 6 ignore back here.
                if(controller.currentPage.rightSoftKey != 6)
                    controller.goBack();
                return;
            }
    }

    /**
     * Acts only on pages whose left soft key is 3. It turns the selection into a product command
     * id: with a nonzero choiceIndex, selectedItem 2 gives 155 + 3·2 = 161; with choiceIndex 0 the
     * id is 152.
     */
    public final void selectCurrent()
    {
        if(controller.currentPage.leftSoftKey != 3)
            return;
        int i;
        if(controller.currentPage.choiceIndex != 0)
            i = 155 + 3 * controller.currentPage.selectedItem;
        else
            i = 152;
        // A missing link in productTable, or any call made before game over once loading has
        // completed, shows page 16. The id is stored only after game over.
        if(game.productTable[controller.currentPage.selectedItem][controller.currentPage.choiceIndex] == null || !game.gameOver && game.loadComplete)
        {
            controller.showPage(16);
            return;
        }
        if(game.gameOver)
        {
            controller.pages[15].variant = i;
            controller.showPage(15, true);
        }
    }

    /** The "wap" store opens the link chosen on the product page (14) before the game ends. */
    private void openProduct()
    {
        // Reads the selection and choice that selectCurrent also used, both from page 14. Any
        // failure of platformRequest is ignored.
        ListScreen page = controller.pages[14];
        try
        {
            Main.midlet.platformRequest(game.productTable[page.selectedItem][page.choiceIndex]);
        }
        catch(Exception exception) { }
    }

    /**
     * Undoes what onTransition set up for the same state id: it drops the images for 2, 3 and 12,
     * stops the bar animation for 8 and releases overlay item 24 for 10.
     */
    public void onStateChange(int i)
    {
        switch(i)
        {
        case 12: // '\f'
            game.backgroundImage = null;
            break;

        case 8: // '\b'
            game.animating = false;
            game.barScroller.start(0, 0, 0L, GameCanvas2.frameTime);
            break;

        case 7: // '\007'
            if(game.state != 4)
            {
                // Unless the state is 4, the player is restored to its base size from
                // damageTable[0][3], speed 2 and no target, then re-added to the sprite list
                // before the state is reset.
                game.player.size = game.damageTable[0][3];
                game.player.speed = 2;
                game.player.target = null;
                game.sprites.addElement(game.player);
                game.resetState();
            }
            break;

        case 2: // '\002'
            game.introImage = null;
            break;

        case 11: // '\013'
            break;

        case 10: // '\n'
            overlay.queueRelease(24);
            break;

        case 3: // '\003'
            game.outroImage = null;
            break;

        // Besides the speed rescale, this step clears pending items and restarts the frame clock.
        // It stores the encoded player as the nickname unless lastInput is 6, the value
        // handleCommand holds only while rebuilding pages after a language change.
        case 6: // '\006'
            // The player's maxSpeed is rescaled from stats[0] only when savedFlags lacks bit 0x40 and
            // the player has it.
            if((game.savedFlags & 0x40) == 0 && (game.player.flags & 0x40) != 0)
                game.player.maxSpeed = GameCanvas2.fixedMultiply(game.player.stats[0], 332);
            game.pendingItems.removeAllElements();
            game.lastFrameTime = System.currentTimeMillis();
            if(game.lastInput != 6)
            {
                game.display2.nickname = game.encodeBoard(game.player);
                game.display2.savePrefs();
            }
            break;

        case 4: // '\004'
            game.lastFrameTime = System.currentTimeMillis();
            // Drops the images held by the current page and by the canvas, and shows the top bar
            // again.
            controller.currentPage.releaseImages();
            game.releaseImages();
            game.topBarHidden = false;
            game.barScroller.start(0, 0, 0L, GameCanvas2.frameTime);
            break;
        }
    }

    /**
     * Clears pages from firstIndex up to, but not including, lastIndex. With both at their default
     * of 0 nothing is cleared.
     */
    public final void clearItems()
    {
        for(int i = firstIndex; i < lastIndex; i++)
            controller.pages[i] = null;

    }

    public void onTransition(int i)
    {
        // The cheater flag is reset on every transition, whatever the state id.
        game.cheater = false;
        switch(i)
        {
        case 12: // '\f'
            // Entering state 12 resets the cooldown counter and the sprite list, loads background
            // image 79 and queues overlay action 26.
            game.pendingIndex = 0;
            game.sprites.removeAllElements();
            game.handleEvent(game.player, 0, 0);
            game.backgroundImage = GameCanvas2.loadSporeImage(79);
            game.resetScroll();
            overlay.queueAction(26, true);
            break;

        case 11: // '\013'
            overlay.releaseAll();
            overlay.queueItem(23);
            // The demo build shuts down on reaching state 11. The full build starts the bar
            // scroller from 256 with a 3000 argument.
            if(GameApp.demoMode)
            {
                game.shutdown();
                return;
            } else
            {
                game.barScroller.start(256, 0, 3000L, GameCanvas2.frameTime);
                return;
            }

        case 10: // '\n'
            overlay.releaseAll();
            overlay.queueItem(24);
            items.removeAllElements();
            game.pendingItems.removeAllElements();
            // bonusUntil is 5600 after frameTime, and the fade's last two arguments put a 1400
            // span ending at it. For example, frameTime 10000 gives bonusUntil 15600 and a fade
            // start of 14200.
            game.bonusUntil = GameCanvas2.frameTime + 5600L;
            // The text anchor starts one screen width (240) off to the left and moves to x 0 at
            // the same height.
            game.textAnchor = new Point(-240, 160);
            game.textAnchor.moveTo(0, 160, 6);
            game.fadeOut.x = GameCanvas2.toFixed(0x100);
            game.fadeOut.start(0, 0, 1400L, game.bonusUntil - 1400L);
            break;

        case 8: // '\b'
            game.animating = true;
            game.barScroller.start(100, 0, 0L, GameCanvas2.frameTime);
            int j;
            // Picks the variant of page 5 to show: 6 in mode 1; otherwise 4 when pendingIndex is
            // nonzero and 2 when it is zero.
            if(game.mode != 1)
                j = game.pendingIndex != 0 ? 4 : 2;
            else
                j = 6;
            // Assigned directly rather than through showPage, so no page navigation takes place.
            // Every sprite then becomes aggressive, and control falls through into case 5.
            controller.currentPage = new ListScreen(game, (short)5, (short)j);
            for(int k = 0; k < game.sprites.size(); k++)
            {
                Unit unit = (Unit)game.sprites.elementAt(k);
                unit.aggressive = true;
            }

        case 5: // '\005'
            // Also reached from case 8; in state 5 it replaces the current page again with page 6,
            // variant 1.
            if(game.state == 5)
                controller.currentPage = new ListScreen(game, (short)6, (short)1);
            break;

        case 7: // '\007'
            if(game.chaseActive)
            {
                // When a chase was active, the level comes from the difficulty, or from lives in
                // mode 0.
                game.level = game.mode != 0 ? game.display2.difficulty : game.display2.lives;
                game.chaseActive = false;
            }
            // Setting shownWidth to 0 makes paintProgress regrow the filled bar from the left.
            shownWidth = 0;
            // Groups levels in threes and wraps after six groups: level 11 gives 11/3 = 3, and
            // level 20 gives 6 % 6 = 0. Control then falls through to release the overlay, as
            // state 0 does.
            game.phase2 = (game.level / 3) % 6;
        case 0: // '\0'
            overlay.releaseAll();
            break;

        case 2: // '\002'
            overlay.queueAction(27, true);
            game.introImage = GameCanvas2.loadSporeImage(4);
            // Drops page 19 while loading intro image 4.
            controller.pages[19] = null;
            break;

        case 3: // '\003'
            game.outroImage = GameCanvas2.loadSporeImage(13);
            break;

        default:
            break;

        case 4: // '\004'
            if(controller.currentPage.menuKind == 5)
                game.animating = false;
            break;
        }
    }

    /**
     * Picks a level with randomBelow(18), then for each of the 38 unit types spawns the number of
     * units stored in column 18 of that type's tileData row. Each unit gets a random map position,
     * a random heading below 256 and its maximum speed.
     */
    public void initLevel()
    {
        game.loadPhase();
        game.handleEvent(game.player, 0, 0);
        game.level = game.randomBelow(18);
        game.loadLevel();
        game.sprites.removeAllElements();
        for(int i = 0; i < 38; i++)
        {
            byte byte0 = game.tileData[i][18];
            for(int j = 0; j < byte0; j++)
            {
                Unit unit = new Unit(game, i, game.randomBelow(game.mapWidth), game.randomBelow(game.mapHeight));
                unit.targetAngle = unit.angle = game.randomBelow(256);
                unit.speed = unit.maxSpeed;
                game.sprites.addElement(unit);
            }

            game.clearImages();
        }

        game.selectLast();
        // Offsets the camera by 120 and 160 in fixed point, half of the 240x320 area used for
        // clipping, so the active sprite starts centred.
        game.camera.x = game.activeSprite.position.x - GameCanvas2.toFixed(120);
        game.camera.y = game.activeSprite.position.y - GameCanvas2.toFixed(160);
        game.animating = true;
        game.barScroller.x = 0;
    }

    /**
     * Must run before paintProgress, because it sets the bar geometry. For example, a strip image
     * 9 wide gives stripWidth 5·8+1 = 41; with left and end images 10 and 12 wide, barWidth =
     * 240−(41+10+12+4) = 173, barLeft 10 and barRight 183.
     */
    public final void loadResources(int ai[])
    {
        meter = new SpriteStrip(104, 4);
        meter.intervalMs = 100;
        // The meter strip starts at frame level % 3 and advances every 100 ms, timed from 0.
        meter.frame = game.level % 3;
        meter.lastFrameTime = 0L;
        endImage = GameCanvas2.loadSporeImage(103);
        cursorImage = GameCanvas2.loadSporeImage(26);
        leftImage = GameCanvas2.buildTintedImage(1, ai);
        stripImage = GameCanvas2.buildTintedImage(97, ai);
        glowImage = GameCanvas2.loadSporeImage(98);
        stripe = new SpriteStrip(102, 3, ai);
        stripWidth = 5 * (stripImage.getWidth() - 1) + 1;
        barWidth = 240 - (stripWidth + leftImage.getWidth() + endImage.getWidth() + 4);
        barLeft = leftImage.getWidth();
        barRight = barLeft + barWidth;
    }

    /**
     * i is a percentage of barWidth. With barWidth 173 and i 50, the target is 86, and shownWidth
     * grows by one per call up to it. A lower i snaps it straight down.
     */
    public final void paintProgress(Graphics g, int i)
    {
        int j = (barWidth * i) / 100;
        shownWidth++;
        if(shownWidth > j)
            shownWidth = j;
        // The track is drawn first with arguments 2 and then 1 across the whole bar; then the clip
        // narrows to shownWidth so the pass with 0 shows only the filled part.
        g.setClip(barLeft, 0, barWidth, 320);
        for(int k = barLeft; k < barRight; k += stripe.frameWidth)
        {
            stripe.drawFrameAligned(g, k, 2, 2, 20);
            stripe.drawFrameAligned(g, k, 2, 1, 20);
        }

        g.setClip(barLeft, 0, shownWidth, 320);
        for(int l = barLeft; l < barRight; l += stripe.frameWidth)
            stripe.drawFrameAligned(g, l, 2, 0, 20);

        g.setClip(0, 0, 240, 320);
        g.drawImage(endImage, barRight, 2, 20);
        g.setClip(0, 0, 240, 320);
        // Anchor 10 is RIGHT|VCENTER. With a strip image 9 wide, the five glow images end at x
        // 237, 229, 221, 213 and 205.
        for(int i1 = 0; i1 < 5; i1++)
            g.drawImage(glowImage, 240 - (stripImage.getWidth() - 1) * i1 - 3, endImage.getHeight() >> 1, 10);

    }

    /**
     * Set once in the constructor and shared by every method; controller is the canvas's gameState
     * and overlay is its audioController.
     */
    public GameCanvas2 game;
    public PageNavigator controller;
    public ItemQueue overlay;
    /**
     * Bounds of the page range that clearItems nulls, with lastIndex exclusive.
     */
    public int firstIndex;
    public int lastIndex;
    /**
     * Current filled width of the progress bar, in pixels; onTransition state 7 resets it and
     * paintProgress grows it.
     */
    public int shownWidth;
    /**
     * Bar geometry computed by loadResources and read by paintProgress.
     */
    public int barWidth;
    public int barLeft;
    public int barRight;
    public int stripWidth;
    /**
     * Emptied when state 10 is entered.
     */
    public Vector items;
    public Image leftImage;
    public Image endImage;
    public Image cursorImage;
    public Image stripImage;
    public Image glowImage;
    public SpriteStrip stripe;
    public SpriteStrip meter;
    public int selectedIndex;
    public short tileRows[][] = new short[2][];
    public boolean ready;

}
