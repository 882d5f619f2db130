/*
 * Drives the app's screens as a table-driven state machine on top of the AppCanvas loop. setState
 * reads a state record from resource entry 1 to set the display mode, arrows, title, menu items
 * and their action codes. handleAction turns a chosen action either into a new state or, with bit
 * 7 set, into a state-specific operation such as entering a level or toggling a setting. update
 * consumes the single key stored by setPendingKey and advances the loading screen, the menus or
 * the running Level, and render draws the matching screen. Settings and level scores live in the
 * static settings array, loaded from the "Ms" record at class load and written back by saveData.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends AppCanvas {
    //MODE: 0=list mode, 1=long-text mode, 2=animation mode, 3=in-game
    public int mode = 2;
    /**
     * The running level; null outside a game, and tested by several states to decide where to
     * return.
     */
    public Level game;
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Sprite cursor;
    public Sprite title;
    public Sprite border;
    public Sprite arrows;
    public Sprite logo;
    public Sprite background;
    /**
     * Progress units needed to leave the loading state; progress grows by at most progressTarget
     * >> 5 (78) per frame.
     */
    public int progressTarget = 2500;
    public int progress;
    /**
     * Milliseconds since the last state change or cursor move; bit 9 drives the cursor blink.
     */
    public int blinkTimer;
    /**
     * Text currently drawn above the menu; update compares it with the wanted text so that a
     * change forces a full redraw.
     */
    public String subtitle;
    /**
     * Last key pressed since the previous update; 0 means none.
     */
    public static int pendingKey;
    /**
     * Holds the resource path until the constructor replaces it with the loaded resource data.
     */
    public static Object resourceData = Game.getResPath("II");
    public static String texts;
    //[6]=music, [7]=vibration, [12 + n]=score of level n
    public static final int[] settings = new int[33 + 31 + 10];

    static { //load saved settings
        int i;
        byte codes[];
        settings[7] = 1;
        settings[6] = 1;
        // Slot 5 is filled from Game.nextRand(0x200) and is kept only if no saved record
        // overwrites it.
        settings[5] = Game.nextRand(0x200);
        // A saved record is used only when it has exactly 4 bytes per setting (296 bytes); any
        // other length keeps the defaults.
        if((codes = Game.recordData("Ms", null)) != null && codes.length == settings.length << 2) {
            i = settings.length;
            while(--i >= 0)
                settings[i] = (int)Game.readNumber(codes, i << 2, 4);
        }
        musicEnabled = settings[6] != 0;
        vibrateEnabled = settings[7] != 0;
        extendedList = false;
    }

    public MainCanvas(MIDlet midlet) {
        super(midlet);
        // Replaces the path with the resource contents that every later Game.load and readEntry
        // call indexes.
        resourceData = Game.readResource((String) resourceData);
        // Starts in state 3, the staged loading screen.
        setState(3);
    }

    public final void render(Graphics graphics, boolean redrawAll) {
        graphics.setFont(font);

        if(mode == 3) { //in-game
            game.render(graphics, redrawAll);

        } else if(mode == 2) { //loading

            // In loading mode a full redraw paints the static screen, and partial frames paint
            // only what changes.
            if(redrawAll) {
                if(state == 3 || state == 2) {
                    Game.fillClip(graphics, 0xFFFFFFFF);
                    Sprite sprite = Game.load(resourceData, 11, 1, 4);
                    // Centers the sprite on the 128-pixel-wide screen.
                    int tx = (128 - sprite.width) >> 1;

                    sprite.paintFrame(tx, 2, 0);
                    sprite.paintFrame(tx, 17, 1);
                    if(state == 3) {
                        sprite.paintFrame(tx, 133, 3);
                        sprite.paintFrame(tx, 75, 2);
                    } else {
                        graphics.setColor(0xC0);
                        sprite.paintFrame(tx, 143, 2);

                        graphics.drawString(getText(20), 64, 100, Graphics.HCENTER | Graphics.BASELINE);
                    }

                } else if(state == 1) {  //MAIN MENU draw separately
                    // On a full redraw nothing is drawn for state 1; the whole main menu is
                    // painted by the partial branch on every frame.
                    return;
                }

            } else { //redraw changes
                if(state == 3) { //loading progress bar

                    graphics.setColor(0xFF000077);
                    graphics.fillRect(31, 151, 66, 7);
                    graphics.setColor(0xFFFFFFFF);
                    graphics.fillRect(32, 152, 64, 5);
                    graphics.setColor(0xFFFF6B00);
                    // Fill width is progress * 64 / (progressTarget - 50), capped at 64: with the
                    // default target, progress 1225 gives 32 pixels and 2450 fills the bar.
                    graphics.fillRect(32, 152, Math.min(64, (progress << 6) / (progressTarget - 50)), 5);

                } else if(state == 1) {

                    // Tiles the 32-pixel background 4 by 5 times to cover 128 by 160.
                    for(int x = 4; --x >= 0; ) {
                        for(int y = 5; --y >= 0; )
                            background.paint(x << 5, y << 5);
                    }

                    if(logo == null)
                        logo = Game.loadData(resourceData, 12);
                    logo.paint((128 - logo.width) >> 1,
                            (160 - logo.height) >> 1);

                    graphics.setColor(0);
                    graphics.drawString(getText(19) + 5, 126, 2, Graphics.RIGHT | Graphics.TOP);

                    // The prompt appears once 3500 ms have passed in this state, drawn black first
                    // and then white one pixel up and left, so the black copy shows as a shadow.
                    if(lastTime - stateStartTime > 3500) {
                        graphics.drawString(getText(28), 64, 156, Graphics.HCENTER | Graphics.BOTTOM);
                        graphics.setColor(0xffffffff);
                        graphics.drawString(getText(28), 63, 155, Graphics.HCENTER | Graphics.BOTTOM);
                    }

                }

            }

        } else { //MENU modes (0, 1)
            // Menu sprites are loaded on the first menu frame only; a null cursor marks them as
            // not yet loaded.
            if(cursor == null) { //UI sprites not inited
                cursor = Game.load(resourceData, 4, 1, 2);
                title = Game.loadData(resourceData, 5);
                border = Game.load(resourceData, 6, 2, 1);
                arrows = Game.load(resourceData, 3, 2, 1);
            }

            if(redrawAll) {
                for(int x = 4; --x >= 0; ) {
                    for(int y = 5; --y >= 0; )
                        background.paint(x << 5, y << 5);
                }
                // The title bitmap is placed so that its bottom edge sits at y = 24.
                int topLine = 24 - title.height;
                title.paint(0, topLine);
                //draw borders
                for(int y = 6; --y >= 0; ) {
                    // Six 24-pixel border segments per side, from y = 24 to y = 144, at x = 0 and
                    // x = 122.
                    topLine = 24 + y * 24;
                    border.paintFrame(0, topLine, 0);
                    border.paintFrame(122, topLine, 1);
                }

            }
            // Drawn on every frame, not only on full redraws, over a black copy offset by one
            // pixel.
            if(subtitle != null) {
                //draw title shadow
                graphics.setColor(0);
                graphics.drawString(subtitle, 65, 23 - title.height, Graphics.HCENTER | Graphics.BOTTOM);
                //draw title
                graphics.setColor(titleColor);
                graphics.drawString(subtitle, 64, 22 - title.height, Graphics.HCENTER | Graphics.BOTTOM);
            }


            int y = 0, rows = 7;
            if(mode == 0) { //list
                y = 24; rows = 7;
                // With 7 or fewer items the list is moved down: 3 items give y = 24 + (127 - 54) /
                // 3 = 48.
                if(items.length <= rows) {
                    rows = items.length;
                    y += (127 - rows*18) / 3;

                } else {
                    //keep the selection visible
                    if(scrollTop < selected - rows + 1)
                        scrollTop = selected - rows + 1;
                    else if(scrollTop > selected)
                        scrollTop = selected;
                }

                // Each row is 18 pixels; the selected row's cursor switches frame every 512 ms
                // through blinkTimer, and its text moves 2 pixels right.
                for (int i = 0; i < rows; i++) {
                    int itemPos = i + scrollTop;
                    boolean selectedItem = selected == itemPos;

                    cursor.paintFrame(5, y, selectedItem ? blinkTimer>>9 & 1 :1);  //cursor before text
                    graphics.setColor(selectedItem ? selectedColor  : textColor);
                    graphics.drawString(items[itemPos], 20+(selectedItem ? 2 : 0),
                            y, Graphics.LEFT | Graphics.TOP);
                    y += 18;
                }

            } else { //9-row pages of text
                y = 25;
                graphics.setColor(textColor);
                // In text mode selected is the first visible line, so paging changes selected by
                // 9.
                scrollTop = selected;
                rows = 9;
                for (int i = scrollTop; i < scrollTop + rows; i++) {
                    if (i < items.length)
                        graphics.drawString(items[i], leftAligned ? 8 : 64,
                                y + 14 * (i - scrollTop),
                                leftAligned ? (Graphics.LEFT | Graphics.TOP) : (Graphics.HCENTER | Graphics.TOP) );
                }
            }
            //ARROWS
            if(leftArrow > 0 || rightArrow > 0) {
                // Arrow values 1 to 3 choose frames 0 to 2; 0 hides the arrow.
                if(leftArrow > 0)
                    arrows.paintFrame(0, 151, leftArrow-1);
                if(rightArrow > 0)
                    arrows.paintFrame(104, 151, rightArrow-1);
            }
            // Scroll bar on a 126-pixel track at x = 125: with 20 items, 7 rows and scrollTop 5
            // the thumb starts at 25 + 31 = 56 and is 1 + 44 = 45 pixels tall.
            if(items.length > rows) { //draw scroll position
                graphics.setColor(textColor);
                graphics.fillRect(125, 25, 2, 126);
                graphics.setColor(0xFFFF0000);
                graphics.fillRect(125, 25 + 126 * scrollTop / items.length,
                        2, 1 + 126 * rows  / items.length);
            }

        }
    }

    //////// UPDATE
    public final void update(int deltaTime) {
        blinkTimer += deltaTime;
        // The key is consumed here, so each press is handled by at most one update.
        int keyCode = pendingKey;
        pendingKey = 0;

        if(mode == 3) {//in-game
            game.update(deltaTime, keyCode);

        } else if(mode == 2) { //loading screen

            // Capped at progressTarget >> 5 = 78 per frame, so reaching 2500 takes at least 33
            // frames even with long deltas.
            progress += Math.min(deltaTime, progressTarget >> 5);
            if(state == 3) { //loading screen, resources are loaded in stages
                // Second stage, once progress reaches two thirds (1666 with the default target):
                // level tiles, digits and seven 3-byte layout values from entry 0; the null check
                // on Level.tiles keeps this from loading twice.
                if (progress >= (progressTarget << 1) / 3 && Level.tiles == null) {
                    Level.tiles = Game.load(resourceData, 14, 8, 2);
                    Level.digits = Game.load(resourceData, 13, 10, 1);
                    byte[] defsXY = Game.readEntry(resourceData, 0);
                    for (int i = 7; --i >= 0;) {
                        Level.layout[i] = (int) Game.readNumber(defsXY, i*3, 3);
                    }
                }
                // First stage at one third (833): the background and the music tracks, which also
                // starts the player thread.
                if(progress >= progressTarget / 3 && background == null) {
                    background = Game.loadData(resourceData, 7);
                    loadMusic(Game.getResPath("S0"));
                }

                // Leaving requires both full progress and 2500 ms since the state began.
                boolean loadedEveryTime = this.progress >= this.progressTarget;
                boolean timeEnded = lastTime - stateStartTime > 2500;
                if (loadedEveryTime && timeEnded) {
                    handleAction(nextState);
                }

            } else if(state == 1) {

                // State 1 waits for a confirm key before moving to its next state.
                if(keyCode != 0 && isConfirmKey(keyCode) )
                    handleAction(nextState);

            } else if(state == 2) { //end game
                // The end screen stays 2500 ms, then shuts down music and ends the run loop, which
                // destroys the MIDlet.
                if (lastTime - stateStartTime > 2500) {
                    stopMusic(true);
                    running = false;
                }
            }
        } else { //menu modes

            String subName = stateTitle;
            // In state 5 the subtitle switches between the state title and text 29 followed by the
            // score total.
            if(state == 5) {
                if((elapsed >> 12 & 1) != 0) //alternates every 4096 ms
                    subName = getText(29) + sumSettings();
            }
            // True when exactly one of the two is null, or both are set and differ; a change needs
            // a full redraw because only that repaints the area behind the old subtitle.
            if(subName == null ? subtitle != null : subtitle == null || subName.compareTo(subtitle) != 0) {
                subtitle = subName;
                redraw = true;
            }

            //Remap number keys
            if(keyCode != 0) {
                if(keyCode == KEY_NUM2) keyCode = KEY_UP;
                if(keyCode == KEY_NUM8) keyCode = KEY_DOWN;
                if(keyCode == KEY_NUM1) keyCode = KEY_SOFT_LEFT;
                if(keyCode == KEY_NUM3) keyCode = KEY_SOFT_RIGHT;

                // UP/DOWN
                if(keyCode == KEY_UP || keyCode == KEY_DOWN) {
                    redraw = true;
                    blinkTimer = 0;
                    if(mode == 0) {
                        if(items.length > 0) {
                            // List mode moves one item, and the selection becomes the result of
                            // Game.mod on the new index and the item count.
                            selected = Game.mod(selected + (keyCode == KEY_UP ? -1 : 1),
                                    items.length);
                        }
                    }
                    else if(items.length > 9) {
                        // Text mode pages by 9 lines, clamped to 0 and to items.length - 9: with
                        // 20 lines, paging down from 9 gives 18, capped at 11.
                        selected = keyCode == KEY_UP ? selected - 9 : selected + 9;
                        selected = keyCode == KEY_UP ? Math.max(selected, 0) :
                                Math.min(selected, items.length - 9);
                    }
                }
                if(keyCode == KEY_SOFT_RIGHT)
                    handleAction(nextState);
                // The left action is only available while a left arrow is shown; list mode uses
                // the selected item's action, text mode always the first one.
                if(leftArrow != 0 && (isConfirmKey(keyCode) || keyCode == KEY_SOFT_LEFT)) {
                    handleAction(itemValues[ mode == 0 ? selected : 0 ]);
                }

            }


        }
    }

    public final void setPendingKey(boolean press, int keyCode) {
        // Only presses are kept; if several arrive before the next update, the last one wins.
        if(press)
            pendingKey = keyCode;
    }

    /**     |    TEXT MANAGEMENT
     #
     */

    public static final String getText(int id) {
        // Entry 2 is decoded once and cached in texts.
        if(texts == null) {
            texts = Game.decodeText(Game.readEntry(resourceData, 2));
        }
        return Game.tableText(texts, id);
    }

    public static int state;
    public static int nextState;
    public static int prevState;
    //Lists of items
    public static String items[];
    public static int itemValues[]; //action of each item
    public static int selected;
    public static int scrollTop;
    public static int rightArrow;
    public static int leftArrow;
    public static long stateStartTime;
    public static int textColor;
    public static int selectedColor;
    public static int titleColor;
    public static String stateTitle;
    public static boolean leftAligned;
    public static boolean extendedList;
    public static byte[] stateData;

    //MISC OPERATIONS
    public final void setItems(String[] menuItems) {
        // Only text mode rewraps lines to 112 pixels; in any other mode the argument is ignored
        // and items keeps its value.
        if(mode == 1 && menuItems.length > 0) {//long text mode
            items = Game.wrapString(menuItems, font, 112);
        }
    }
    public final void removeItem(int n) {
        // Builds arrays one entry shorter, copying entries before n unchanged and shifting the
        // rest down, so items and itemValues stay paired.
        String itemsNew[] = new String[items.length - 1];
        int sel[] = new int[itemsNew.length];
        for(int i = itemsNew.length; --i >= 0;) {
            int offset = i < n ? 0 : 1;
            itemsNew[i] = items[i + offset];
            sel[i] = itemValues[i + offset];
        }
        items = itemsNew;
        itemValues = sel;
    }

    //////// states
    public final void setState(int newState) {
        prevState = state;
        state = newState;
        redraw = true;
        blinkTimer = 0;
        // Each state record has 4 header bytes (count, title text id, next state, flags), then
        // count text ids and count action codes; the loop below adds up record sizes, so with
        // counts 3 and 0 before it, state 2 starts at offset 10 + 4 = 14.
        int cmdsOffset = 0;

        if(stateData == null) {
            stateData = Game.readEntry(resourceData, 1);
        }
        //skip the records of the preceding states
        for (int i = state; --i >= 0; ) {
            //first byte = item count, each item takes two bytes after the 4-byte header
            cmdsOffset += (stateData[cmdsOffset] << 1) + 4;
        }
        scrollTop = 0;
        selected = 0;
        // Taken from the last frame time, which the timed states later compare against lastTime.
        stateStartTime = lastTime;
        leftAligned = true;
        nextState = stateData[cmdsOffset + 2] & 0xFF; //Next state byte

        // Flags byte: the low 4 bits are the mode, bits 4-5 the left arrow and bits 6-7 the right
        // arrow, so 0x51 gives mode 1 with both arrows on frame 0.
        int cmdFlags = stateData[cmdsOffset + 3];
        mode = cmdFlags & 0xF;
        leftArrow = cmdFlags >> 4 & 3;
        rightArrow = cmdFlags >> 6 & 3;

        //init localized name
        byte textId = stateData[cmdsOffset + 1];
        // The id is a signed byte, so only ids 1 to 127 give a title.
        stateTitle = textId > 0 ? getText(textId).toUpperCase() : null;

        textColor = mode == 1 ? 0xFFCCFF00 : 0xFF00FF00;
        selectedColor = 0xFFFFFF20;
        titleColor = 0xFF55AAAA;

        //make pairs text + value
        byte count = stateData[cmdsOffset + 0];
        // Text ids follow the header and action codes follow the text ids; both are read unsigned.
        if(count > 0) {
            items = new String[count];
            itemValues = new int[count];
            for (int i = count; --i >= 0;) {
                items[i] = getText(stateData[cmdsOffset + 4 + i] & 0xFF);
                itemValues[i] = stateData[cmdsOffset + 4 + i + count] & 0xFF;
            }
            // Rewraps the texts when the state is in text mode.
            setItems(items);
        } else {
            items = null;
            itemValues = null;
        }
        switch(newState) {
            case 1: //MM
                playMusic(true);
                break;
            case 5:
                titleColor = 0xFFFF6600;
                // Music is stopped only when coming from the main menu.
                if(prevState == 1)
                    playMusic(false);
                break;
            case 6: //in-game
                if(game.total > 0) {
                    // Appends the collected and total counts of the running level to the first
                    // item.
                    items[0] += " ("+game.collected+"/"+game.total+")";
                }
                break;
            case 7:
                setItems(new String[]{ Game.tableText(Game.decodeText(Game.readEntry(resourceData, 8)), 0) });
                break;
            case 8:
                items[1] += settings[4] + 1;
                // Without a "Z1" record the first item is removed together with its action.
                if(!Game.hasRecords("Z1")) {
                    removeItem(0);
                }
                break;
            case 9: //SETTINGS
                items[0] += getText(settings[6] == 0 ? 0x00 : 0x01);
                items[1] += getText(settings[7] == 0 ? 0x00 : 0x01);
                break;
            case 10: //level list
                // The list has 61 rows or settings[4] + 1; row i shows level levelCount - i with
                // its score from settings[12 + level] and gets action 127 + level, which has bit 7
                // set: with levelCount 3, rows 1 and 2 show levels 2 and 1 with actions 129 and
                // 128, and row 0 gets 130.
                int levelCount = extendedList ? 61 : settings[4] + 1;
                items = new String[levelCount];
                itemValues = new int[levelCount];
                for(int i = levelCount; --i >= 0; ) {
                    items[i] = i == 0 ? getText(0x8) + levelCount
                            : getText(0x5) + (levelCount - i) +" ("+ settings[12 + levelCount - i] +")";
                    itemValues[i] = 127 + levelCount - i;
                }
                break;
            case 12:
                items[1] += 5;
                if(Level.about() != null) {
                    setItems(Level.about());
                }
                leftAligned = false;
                break;
            case 16: //level details
                // Player data is passed only when coming from the in-game state.
                setItems(Level.info(Level.number % 100, prevState == 6
                        ? game.player : null));
                leftAligned = false;
                textColor = 0xFF00FFEE;
                break;
        }

    }


    //PROCESS SELECTION:
    public final void handleAction(int action) {
        // Cleared first; setState rebuilds it for the new state.
        items = null;
        // Bit 7 clear means the action is a state number; bit 7 set means a command for the
        // current state, with the bit removed, so 129 becomes 1.
        if((action & (1 << 7)) == 0) {
            setState(action);
        } else {
            action ^= 1 << 7;

            switch(state) {
                case 5:
                    // With no "Z1" record and settings[4] not above 0, this leads straight to the
                    // details of level 0; otherwise to state 8.
                    if(!Game.hasRecords("Z1") && settings[4] <= 0) {
                        Level.number = 0;
                        setState(16);
                        return;
                    } else {
                        setState(8);
                        return;
                    }

                case 6: //in-game
                    // Nonzero actions are passed negated to enterLevel, where values of -2 and
                    // below act on the running level; 0 leaves the game and returns to state 5.
                    if(action != 0) {
                        enterLevel(-action);

                    } else {
                        Level.release();
                        game = null;
                        setState(5);
                    }

                    break;
                case 7:
                    setState(game != null ? 6 : 5);
                    break;
                case 8:
                    if(action == 0) {
                        // -1 is above -2, so enterLevel creates a new Level and loads number -1
                        // with byte 0.
                        enterLevel(-1);
                        return;

                    } else {
                        Level.number = settings[4];
                        setState(16);
                    }

                    break;
                case 9: //SETTINGS
                    if(action != 0) { //toggle an option
                        // The action is the settings index to flip; the state is rebuilt to show
                        // the new labels, the cursor is restored and the settings are saved.
                        settings[action] ^= 1;
                        int selIndex = selected;
                        setState(state);//redraw
                        selected = selIndex;
                        saveData();
                    } else
                        setState(game != null ? 6 : 5);
                    break;
                case 10: //level selector
                    // A level below settings[4] gets 100 added. enterLevel later splits this into
                    // number % 100 and number / 100, so 105 becomes 5 and 1.
                    if(action < settings[4])
                        action += 100;
                    Level.number = action;
                    setState(16);
                    break;
                case 11: //progress reset
                    for(int i = settings.length; --i >= 0;) {
                        if((i <= 4 || i >= 13)) { //keep entries 5..12
                            settings[i] = 0;
                        }
                    }
                    saveData();
                    Game.deleteStore("Z1");
                    Level.number = 0;
                    // state is set to 1 so that setState records 1 as prevState, which the details
                    // screen returns to.
                    state = 1;
                    setState(16);
                    return;
                case 16: //entering in-game
                    if(game == null) {
                        // In the details screen, action 0 starts the level and any other action
                        // returns to the previous state, mapping 13 to 1; during a game it returns
                        // to state 6.
                        if(action == 0)
                            enterLevel(Level.number);
                        else {
                            setState(prevState == 13 ? 1 : prevState);
                        }
                    } else
                        setState(6);
                    break;
            }

        }
    }

    ////////LEVEL LOADING
    public final void enterLevel(int number) {
        // Switches to state 4 before loading or resuming.
        setState(4);
        // Numbers above -2 load a level using number % 100 and number / 100 as a byte, so -1 gives
        // -1 and 0; a nonzero result from load discards the level and shows state 15.
        if(number > -2) {
            game = new Level(this);
            if (game.load(number % 100, (byte)(number / 100)) != 0) {
                Level.release();
                game = null;
                setState(15);
            }

        } else {
            // -3 saves the running level first and shows state 14 if saving fails; every number of
            // -2 or below then resumes the level.
            if (number == -3) {
                if(!game.save())
                    setState(14);
            }
            Level.resume(true);
            redraw = true;
        }
    }

    //////// PERSIST DATA
    public static final void saveData() {
        AppCanvas.musicEnabled = settings[6] != 0;
        AppCanvas.vibrateEnabled = settings[7] != 0;
        // 4 bytes per setting, the same layout the static initializer checks for when loading.
        byte[] codes = new byte[settings.length << 2];
        for(int i = settings.length; --i >= 0;)
            Game.writeNumber(codes, i << 2, 4, settings[i]);
        Game.recordData("Ms", codes);
    }

    public static final int sumSettings() { //sum of level scores
        int ratingTotal = 0;
        // Adds settings[13] to settings[72], the scores of levels 1 to 60.
        int levelCount = 60;
        for(int i = levelCount; --i >= 0;)
            ratingTotal += settings[i + 13];
        return ratingTotal;
    }

    public static final boolean isConfirmKey(int keyCode) {
        // Used both to leave the main menu and to trigger the left action in menus.
        return keyCode == KEY_NUM5 || keyCode == -5
                || keyCode == -10;
    }

    /**
     * Negative key codes that the menus compare against, after the number keys 2, 8, 1 and 3 have
     * been mapped onto them.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

}
