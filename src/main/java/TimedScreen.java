/*
 * Runs a table-driven menu: each mode reads a page table and an item table from one resource, and
 * start turns the item text ids into label strings and per-page label ranges before the first
 * screen is entered. Callers construct it, call start once, then call update and paint each frame.
 * update either advances the open or close animation of the stacked header list, or turns key bits
 * into cursor moves and action bits that applyPending executes: relayout, scrolling, going back,
 * or the chosen item's effect on the owning GameCanvas. A stack of page ids, item types and scroll
 * positions records the path for going back, and in mode 3, for certain item types, that stack is
 * handed to the owner so a later mode 3 instance resumes at the same place.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedScreen
{

    /**
     * Builds an instance with no tables loaded; only the scroll direction, closed state and width
     * flag get their defaults, and currentPageId and currentItemType return -1 while the tables
     * are null.
     */
    public TimedScreen()
    {
        scrollDirection = 1;
        activeState = 1;
        fitsWidthFlag = true;
    }

    /**
     * screenMode selects which resource the page and item tables are read from. Mode 3 also
     * loads the bar sprites and its own image.
     */
    public TimedScreen(GameCanvas canvas, int mode)
    {
        // Every field is reset before the tables are read, since readTable adds to skipCount and
        // loadTables trims the item table by it.
        pageTotal = 0;
        currentPage = 0;
        cursor = 0;
        highlight = 0;
        pageStart = 0;
        itemCount = 0;
        columns = 0;
        rows = 0;
        pendingActions = 0;
        parentId = 0;
        itemId = 0;
        itemArg = 0;
        skipCount = 0;
        exitRequested = false;
        headerPhase = false;
        overflowing = false;
        textX = 0;
        textY = 0;
        openHeight = 0;
        animating = false;
        scrollDirection = 1;
        activeState = 1;
        overlayVisible = false;
        contentX = 0;
        contentWidth = 0;
        fitsWidthFlag = true;
        owner = canvas;
        screenMode = mode;
        // Set 45 is loaded in every mode before the switch; a mode with no case here, such as 2,
        // loads no tables and leaves pageTable and itemTable null.
        owner.loadSet(45);
        switch(screenMode)
        {
        case 0:
            // The page table must be read before the item table: reading items lowers page item
            // counts for skipped records and then rebuilds each page's first-item index.
            loadTables(1, 914, 0);
            loadTables(0, 914, 21);
            initPageArrays();
            break;

        case 1:
            loadTables(1, 915, 0);
            loadTables(0, 915, 21);
            initPageArrays();
            break;

        case 3:
            // Mode 3 is the header-list menu: it needs the bar sprites, the top image that
            // imageSize measures in layout and paint, and two extra fonts for the open list,
            // dimFont for row heights and greyed rows and accentFont for the first row of page
            // 300.
            owner.loadBarSprites();
            owner.loadSet(19);
            topImage = owner.allocId(688, -1, 1, false);
            owner.dimFont = new BitmapFont(917, 918, 919);
            owner.accentFont = new BitmapFont(917, 918, 923);
            loadTables(1, 913, 0);
            loadTables(0, 913, 261);
            initPageArrays();
            break;

        case 4:
            loadTables(1, 916, 0);
            loadTables(0, 916, 21);
            initPageArrays();
            break;
        }
        // Label strings are still unset at this point, so start must run before update or paint.
        owner.resetKeys();
        owner.layoutScreen();
        GameCanvas.loadSharedSprite();
    }

    /**
     * Loads the resource, places the shared read position at offset, and fills pageTable (table 1)
     * or itemTable (table 0) from GameCanvas.recordBuffer.
     */
    private void loadTables(int table, int resourceId, int offset)
    {
        GameCanvas.recordBuffer = owner.loadResource(resourceId);
        GameCanvas.readPos = offset;
        switch(table)
        {
        case 1:
            pageTable = readTable(1, 4, 6);
            break;

        case 0:
            int readRows[] = readTable(0, 5, 5);
            // For example, 10 item records with one skipped read into 50 ints, and the copy keeps
            // the first 45.
            itemTable = new int[readRows.length - skipCount * 5];
            System.arraycopy(readRows, 0, itemTable, 0, itemTable.length);
            // each page's first item follows the items of the page before it
            for(int page = 1; page < pageTable.length / 6; page++)
                pageTable[page * 6 + 1] = (byte)(pageTable[(page - 1) * 6 + 1] + pageTable[(page - 1) * 6 + 2]);

            break;
        }
        // The buffer is dropped after each table, so every read needs loadTables to load the
        // resource again.
        GameCanvas.recordBuffer = null;
    }

    /**
     * Reads one table from GameCanvas.recordBuffer. The header int divided by fields gives the
     * record count; for example, 20 with fields = 5 gives 4 records. Each record holds fields ints
     * and is padded with stride - fields zeros. With table == 0 the rows are item rows, and
     * pageTable must already be loaded.
     */
    private int[] readTable(int table, int fields, int stride)
    {
        // One leading byte is passed over before the header int that holds the total field count.
        GameCanvas.readByte();
        int count = readInt() / fields;
        int values[] = new int[count * stride];
        int pos = 0;
        for(int record = 0; record < count; record++)
        {
            boolean skipped = false;
            for(int field = 0; field < fields; field++)
                if(table == 0)
                {
                    if(field != 0)
                    {
                        values[pos++] = readInt();
                        continue;
                    }
                    // Field 0 reads two ints at once, type and parent, because the skip test needs
                    // both; the field++ below accounts for the second one.
                    int type = readInt();
                    int parent = readInt();
                    // item 204 is left out of its page while GameCanvas.muted is off
                    if(type == 204 && !GameCanvas.muted)
                    {
                        int page;
                        // Finds the page whose id equals the item's parent so that its item count,
                        // field 2, drops by one.
                        for(page = 0; page < pageTable.length && pageTable[page * 6] != parent; page++);
                        pageTable[page * 6 + 2]--;
                        skipCount++;
                        // Fields 0 and 1 are already read, so this steps over the other three
                        // 4-byte ints of the skipped record. pos does not advance, so the record
                        // leaves one unused 5-int slot at the end of values, and loadTables trims
                        // that slot using skipCount.
                        GameCanvas.readPos += 12;
                        skipped = true;
                        break;
                    } else
                    {
                        field++;
                        values[pos++] = type;
                        values[pos++] = parent;
                    }
                } else
                {
                    values[pos++] = readInt();
                }

            if(!skipped)
            {
                // Only the page table pads: its two zero ints per record become the label offset
                // and label count that start fills in. Item rows have stride equal to fields, so
                // this loop runs zero times for them.
                for(int pad = 0; pad < stride - fields; pad++)
                    values[pos++] = 0;

            }
        }

        return values;
    }

    private static int readInt()
    {
        // Builds a big-endian signed 32-bit int from four bytes; only the first byte keeps its
        // sign and the other three are masked to 0 to 255, so the bytes 0xFF, 0xFF, 0xFF, 0xFE
        // give -2.
        return (GameCanvas.readByte() << 24) + ((GameCanvas.readByte() & 0xff) << 16) + ((GameCanvas.readByte() & 0xff) << 8) + (GameCanvas.readByte() & 0xff);
    }

    /**
     * Sizes the navigation stack to the page count, or, in mode 3 with a saved path, reuses the
     * owner's saved arrays. The depth is one less than saved because start re-enters the top saved
     * entry as the current page rather than keeping it on the stack.
     */
    private void initPageArrays()
    {
        if(owner.hasSavedPath && screenMode == 3)
        {
            pageTotal = owner.savedPageIds.length;
            pageIds = owner.savedPageIds;
            pageTypes = owner.savedPageTypes;
            pageScrolls = owner.savedPageScrolls;
            stackDepth = owner.savedDepth - 1;
        } else
        {
            pageTotal = pageTable.length / 6;
            pageIds = new int[pageTotal];
            pageTypes = new int[pageTotal];
            pageScrolls = new int[pageTotal];
            stackDepth = 0;
        }
    }

    /**
     * Records the current page id, the chosen item's type and the scroll position so that a later
     * back action returns to the same row. In mode 3, for the listed item types, the array
     * references themselves are given to the owner, so later pushes on this instance write into
     * the same arrays the owner holds.
     */
    private void pushPage()
    {
        pageIds[stackDepth] = pageTable[currentPage * 6];
        pageTypes[stackDepth] = itemTable[(pageStart + cursor) * 5];
        pageScrolls[stackDepth] = firstVisible;
        stackDepth++;
        if(screenMode == 3)
            switch(itemTable[(pageStart + cursor) * 5])
            {
            case 204:
            case 300: 
            case 301: 
            case 302: 
            case 303: 
            case 304: 
            case 400: 
            case 401: 
            case 402: 
            case 403: 
            case 404: 
            case 405: 
            case 406: 
            case 407: 
            case 408: 
            case 409: 
            case 410: 
            case 411: 
            case 412: 
            case 413: 
            case 414: 
            case 501: 
            case 801: 
            case 900: 
            case 901: 
            case 902: 
            case 903: 
            case 904: 
            case 905: 
            case 906: 
            case 907: 
            case 908: 
            case 909: 
            case 1302: 
            case 1600: 
            case 1601: 
            case 1602: 
                owner.hasSavedPath = true;
                owner.savedPageIds = pageIds;
                owner.savedPageTypes = pageTypes;
                owner.savedPageScrolls = pageScrolls;
                owner.savedDepth = stackDepth;
                break;
            }
    }

    /**
     * Id field of the current page, or -1 before the tables exist; paint and the key handling
     * switch on this value.
     */
    private int currentPageId()
    {
        if(pageTable != null)
            return pageTable[currentPage * 6];
        else
            return -1;
    }

    private int currentItemType()
    {
        if(itemTable != null)
            return itemTable[(pageStart + cursor) * 5];
        else
            return -1;
    }

    /**
     * Item type at offset index within the current page, read at itemTable row pageStart + index.
     */
    private int itemTypeAt(int index)
    {
        if(itemTable != null)
            return itemTable[(pageStart + index) * 5];
        else
            return -1;
    }

    /**
     * Returns the offset of the item of the given type among the items whose parent is pageId.
     * For example, if page pageId owns items 10 to 14 and item 12 has that type, it returns 2. It
     * returns 0 when there is no match.
     */
    private int findItemIndex(int pageId, int type)
    {
        // first marks the page's first item so the result is relative to the page; the offset
        // matches a cursor position only when the page's items sit consecutively in itemTable, as
        // loadTables' running first-item index also assumes.
        int first = -1;
        for(int item = 0; item < itemTable.length / 5; item++)
            if(itemTable[item * 5 + 1] == pageId)
            {
                if(first == -1)
                    first = item;
                if(itemTable[item * 5] == type)
                    return item - first;
            }

        // With no match the result is 0, so going back and restoring a saved path then land on the
        // first row.
        return 0;
    }

    /**
     * Cuts the page's labels from itemStrings at its label offset (field 4) with its label count
     * (field 5); start sets both, so this gives the page's labels only after start has run.
     */
    private Object[] copyLabels(int page)
    {
        Object labels[] = new Object[pageTable[page * 6 + 5]];
        System.arraycopy(itemStrings, pageTable[page * 6 + 4], labels, 0, pageTable[page * 6 + 5]);

        return labels;
    }

    /**
     * After start, field 4 holds the item's position within its page, which is the index into
     * itemLabels.
     */
    private int labelIndexAt(int index)
    {
        return itemTable[(pageStart + index) * 5 + 4];
    }

    /**
     * Returns the smaller of limit and the current page's item count. With 12 items and limit = 9
     * it returns 9.
     */
    private int itemsFitting(int limit)
    {
        // tried counts the items examined and ends the loop once it passes limit; a limit of 0 or
        // less returns 0.
        int tried = 0;
        int count = 0;
        for(int item = 0; item < pageTable[currentPage * 6 + 2] && ++tried <= limit; item++)
            count++;

        return count;
    }

    /**
     * Walks pageTable one int at a time until an int equals pageId and returns the int two places
     * later; when the match is a page id field, that is the page's item count.
     */
    private int pageRowCount(int pageId)
    {
        int pos;
        for(pos = 0; pageTable[pos] != pageId; pos++);
        return pageTable[pos + 2];
    }

    /**
     * Called once per frame. While animating it only advances the list opening or closing and
     * ignores keys; otherwise it handles a waiting key event, or repeats a held key once its hold
     * time passes 400 of accumulated frameTime.
     */
    public final void update()
    {
        if(animating)
        {
            // scrollTicks adds up frameTime since the current phase began; each phase sets it back
            // to 0 when it completes.
            scrollTicks += GameCanvas.frameTime;
            int barHeight = owner.gaugeSprite.frameHeight(2);
            // Height needed with every header at full bar height, all rows of the current page,
            // the gap between bar frames 2 and 0, and the top image's height.
            int totalHeight = headerLabels.length * barHeight + pageRowCount(currentPageId()) * owner.dimFont.lineHeight + (barHeight - owner.gaugeSprite.frameHeight(0)) + owner.imageSize(topImage, -1, 0, 1);
            visibleCount = pageRowCount(currentPageId());
            int listHeight = visibleCount * owner.dimFont.lineHeight + (barHeight >> 1);
            // Total height of the stacked headers plus the open list. Above the screen height the
            // headers are drawn compressed and the list loses rows until everything fits.
            overflowing = owner.headerCompressed = totalHeight > GameCanvas.screenHeight;
            if(owner.headerCompressed)
            {
                // Each pass drops one more row and recomputes with the headers compressed,
                // stopping at the first row count that fits. For example, 5 headers at 32, rows of
                // 20, a bar of 40, an image of 60 and screenHeight 400 leave a 10-row page with 7
                // rows: 160 + 140 + 40 + 60 = 400.
                int dropped = 0;
                for(; totalHeight > GameCanvas.screenHeight; dropped++)
                {
                    visibleCount = pageRowCount(currentPageId()) - dropped;
                    totalHeight = headerLabels.length * (barHeight - owner.gaugeSprite.frameHeight(0)) + visibleCount * owner.dimFont.lineHeight + barHeight + owner.imageSize(topImage, -1, 0, 1);
                }

                // When compressed, the list gets a full bar of extra height instead of half a bar,
                // and the headers' target height becomes half a bar.
                listHeight = visibleCount * owner.dimFont.lineHeight + barHeight;
                headerHeight = barHeight >> 1;
            } else
            {
                headerPhase = false;
                headerHeight = barHeight;
            }
            // The list opens over 600 of accumulated frameTime and the header height changes over
            // 300. For example, listHeight = 200 at 300 gives an offset of 100.
            int listStep = (listHeight * scrollTicks) / 600;
            int headerStep = (barHeight * scrollTicks) / 300;
            // Direction -1 closes the list first and then grows the header back, 1 shrinks the
            // header and then grows the list, and 0 only stops the animation.
            switch(scrollDirection)
            {
            case -1:
                if(headerPhase)
                {
                    // Grows the compressed header back from half a bar; once it passes the full
                    // bar the animation ends and both compressed flags are cleared.
                    headerHeight = (barHeight >> 1) + headerStep;
                    if(headerHeight > barHeight)
                    {
                        scrollTicks = 0;
                        owner.headerCompressed = overflowing = false;
                        animating = false;
                        headerHeight = barHeight;
                    }
                } else
                {
                    // The list shrinks at the same rate it grows; at 0, headerPhase starts the
                    // header regrowth, which only runs while the headers are compressed.
                    openHeight = listHeight - listStep;
                    if(openHeight <= 0)
                    {
                        scrollTicks = 0;
                        openHeight = 0;
                        headerPhase = true;
                        if(!owner.headerCompressed)
                            animating = false;
                        // The -1 arguments only reach the back branch of applyPending, which reads
                        // screenId and the stack rather than pageId or itemType.
                        applyPending(16, -1, -1);
                    }
                }
                break;

            case 1:
                // Opening runs the reverse order: the header shrinks first, then the list grows.
                // In the non-compressed case headerPhase is cleared every frame above, so the
                // header phase is skipped.
                if(headerPhase)
                {
                    // For example, barHeight 40 and scrollTicks 225 give headerStep 30 and
                    // headerHeight 10, which is below 20, so the list phase starts.
                    headerHeight = barHeight - headerStep;
                    if(headerHeight < barHeight >> 1)
                    {
                        scrollTicks = 0;
                        headerPhase = false;
                    }
                } else
                {
                    // openHeight grows linearly with scrollTicks and is clamped to listHeight once
                    // it passes it, which ends the animation.
                    openHeight = listStep;
                    if(openHeight > listHeight)
                    {
                        scrollTicks = 0;
                        openHeight = listHeight;
                        animating = false;
                    }
                }
                break;

            case 0:
                animating = false;
                break;

            default:
                return;
            }    
        } else
        if(owner.hasKeyFlag())
            handleKeys(GameCanvas.keyFlags);
        else
        {
            GameCanvas.keysDown = GameUtils.readKeyFlags(owner, (byte)1);
            if(GameCanvas.keysDown != 0)
            {
                // holdTime builds up while any key is held; at 400 or less nothing happens, and
                // above it the keys are handled and holdTime is reset, so a held key repeats after
                // each further 400 of frameTime. Releasing all keys also resets it.
                GameCanvas.holdTime += GameCanvas.frameTime;
                if(GameCanvas.holdTime <= 400)
                    return;
                handleKeys(GameCanvas.keysDown);
            }
            GameCanvas.holdTime = 0;
        }
    }

    /**
     * Per-screen guards run first and may refuse a key by returning early. The key bits then
     * become action bits for applyPending: 0x10 for the bits in 0x1000a0, 1 when the selected item
     * has kind 0, and 4 for cursor moves. An item of kind 1 instead pushes the page and enters the
     * screen named in its field 3.
     */
    private void handleKeys(int keys)
    {
        switch(screenId)
        {
        case 0:
            if((keys & 0x2050) != 0)
            {
                // On screen 0 the cursor position becomes the language index, and handling then
                // continues with the common code below.
                GameCanvas.language = cursor;
                owner.loadText();
                owner.setState((byte)4);
            }
            break;

        // Selecting item 204 on screen 200 leaves through Bootstrap.navigator and returns before
        // the common handling, so no action bits are produced.
        case 200:
            if((keys & 0x2050) != 0)
                switch(currentItemType())
                {
                case 204:
                    exitRequested = true;
                    owner.stopSound();
                    Bootstrap.navigator.enterScreen(0, null);
                    return;
                }
            // header 1 never opens while GameCanvas.muted is on; paint greys it
            if(cursor == 1 && GameCanvas.muted && (keys & 0x2050) != 0)
                return;
            // The first press opens the list. headerPhase is set so the header shrinks before the
            // list grows.
            if(activeState == 1 && (keys & 0x2050) != 0)
            {
                activeState = 0;
                scrollTicks = 0;
                animating = true;
                scrollDirection = 1;
                headerPhase = true;
            }
            break;

        case 300: 
        case 500: 
        case 800: 
        case 1600: 
            // These guards apply only while the list is open (activeState 0); with the list closed
            // these screens go straight to the common handling.
            if(activeState == 0)
            {
                // Back on an open list starts the close animation and returns. The real back step
                // is issued by update once the list has closed.
                if((keys & 0x1000a0) != 0)
                {
                    activeState = 1;
                    scrollTicks = 0;
                    animating = true;
                    scrollDirection = -1;
                    return;
                }
                if((keys & 0x2050) != 0)
                    switch(currentItemType())
                    {
                    // Selection is refused for item 300 when countFlagBits(2) is 1, for item 301
                    // when countFlagBits(1) is 3, and for item 303 while 415 is locked.
                    case 300: 
                        if(owner.countFlagBits(2) == 1)
                            return;
                        break;

                    case 301: 
                        if(owner.countFlagBits(1) == 3)
                            return;
                        break;

                    case 303: 
                        if(!owner.isUnlocked(415))
                            return;
                        break;
                    }
            }
            break;

        case 400: 
            // On the grid screen a locked item refuses selection; an unlocked one becomes
            // GameCanvas.currentGame before the common handling runs its action.
            int type = currentItemType();
            if((keys & 0x2050) != 0)
                if(!owner.isUnlocked(type))
                    return;
                else
                    GameCanvas.currentGame = type;
            break;

        case 600: 
            // The cursor-move bits are refused on screen 600 while the current game is unseen, and
            // on screen 1700 while no record is loaded; paint greys the second visible row in the
            // same cases.
            if((keys & 0x10403) != 0 && owner.isUnseen(GameCanvas.currentGame))
                return;
            break;

        case 1700: 
            if((keys & 0x10403) != 0 && !owner.recordLoaded)
                return;
            break;

        case 1000: 
        case 1100: 
        case 1200: 
        case 1400: 
        case 1500: 
            // On these screens the back bits are ignored, so they can only be left through an
            // item.
            if((keys & 0x1000a0) != 0)
                return;
            break;
        }
        // Clearing these first means a key with no effect leaves pendingActions at 0, and
        // applyPending is then skipped.
        pendingActions = 0;
        parentId = 0;
        itemId = 0;
        itemArg = 0;
        if((keys & 0x1000a0) != 0)
            pendingActions |= 0x10;
        if(itemCount != 0)
        {
            // Field 2 is the item kind: 1 opens the screen named by field 3, and 0 runs the item
            // through action bit 1 with its parent, type and argument.
            if((keys & 0x2050) != 0)
                if(itemTable[(pageStart + cursor) * 5 + 2] == 1)
                {
                    pushPage();
                    int target = itemTable[(pageStart + cursor) * 5 + 3];
                    enterScreen(target, 0);
                } else
                if(itemTable[(pageStart + cursor) * 5 + 2] == 0)
                {
                    switch(currentItemType())
                    {
                    case 204:
                    case 300: 
                    case 301: 
                    case 304: 
                    case 801: 
                    case 900: 
                    case 901: 
                    case 902: 
                    case 903: 
                    case 904: 
                    case 905: 
                    case 906: 
                    case 907: 
                    case 908: 
                    case 909: 
                    case 1302: 
                    case 1600: 
                    case 1601: 
                    case 1602: 
                        // For these types the page is pushed before the action runs, so the way
                        // back is on the stack; in mode 3 pushPage also hands the path to the
                        // owner for them.
                        pushPage();
                        break;
                    }
                    pendingActions |= 1;
                    parentId = itemTable[(pageStart + cursor) * 5 + 1];
                    itemId = itemTable[(pageStart + cursor) * 5];
                    itemArg = itemTable[(pageStart + cursor) * 5 + 3];
                }
            if((keys & 0x10002) != 0)
            {
                // On grid page 400, down moves one row and stops at the last full row: with 15
                // items in 4 columns, cursor 12 stays because 12 is not below 11. Other lists
                // wrap, taking cursor itemCount - 1 to 0.
                if(currentPageId() == 400)
                {
                    if(cursor < itemCount - columns)
                        cursor += columns;
                } else
                {
                    if(cursor < itemCount - 1)
                        cursor++;
                    else
                        cursor = 0;
                    // On page 200 highlight follows the cursor, so the header drawn as selected
                    // and the return point used by item 1000 stay in step.
                    if(currentPageId() == 200)
                        highlight = cursor;
                }
                // Bit 4 makes applyPending scroll the window to the new cursor and refresh the
                // overlay and soft keys for the newly selected item.
                pendingActions |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
            if((keys & 0x401) != 0)
            {
                if(currentPageId() == 400)
                {
                    // Up on the grid moves a whole row only if one exists above; the list form
                    // wraps from 0 to itemCount - 1.
                    if(cursor >= columns)
                        cursor -= columns;
                } else
                {
                    if(cursor > 0)
                        cursor--;
                    else
                        cursor = itemCount - 1;
                    if(currentPageId() == 200)
                        highlight = cursor;
                }
                pendingActions |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
            // Left and right only move on the grid page, one cell at a time, and stop at its ends
            // without wrapping.
            if((keys & 0x1004) != 0 && currentPageId() == 400)
            {
                if(cursor > 0)
                    cursor--;
                pendingActions |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
            if((keys & 0x4008) != 0 && currentPageId() == 400)
            {
                if(cursor < itemCount - 1)
                    cursor++;
                pendingActions |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
        }
        // parentId is passed as pageId, so the layout and scroll rules follow the selected item's
        // parent page.
        if(pendingActions != 0)
            applyPending(pendingActions, parentId, itemId);
    }

    /**
     * Processes action bits in a fixed order: 2 reloads labels and layout, 4 keeps the cursor
     * visible and updates the info overlay, 0x10 pops back, 1 runs item itemType. Nested calls
     * with 16 start a fresh pass after the back bit has already been checked.
     */
    private void applyPending(int actions, int pageId, int itemType)
    {
        // Bit 2 reads currentPage, so the caller must select the page before requesting it; pageId
        // then picks the layout.
        if((actions & 2) != 0)
        {
            itemLabels = copyLabels(currentPage);
            if(screenMode == 3)
                headerLabels = copyLabels(0);
            switch(pageId)
            {
            case 800: 
            case 1600: 
                // Header-list pages start with every row visible until openList or update trims
                // visibleCount; textX leaves room for the sprite edge and the arrow image.
                visibleCount = pageRowCount(pageId);
                textX = GameCanvas.sharedSprite.frameWidth(0) + owner.imageSize(owner.rightArrowId, -1, 0, 0) + 16;
                break;

            case 300: 
            case 500: 
                visibleCount = pageRowCount(pageId);
                textX = GameCanvas.sharedSprite.frameWidth(0) + owner.imageSize(owner.rightArrowId, -1, 0, 0) + 16;
                break;

            case 400: 
                // Grid cells are square with side cell[2]. For example, panelWidth 320 and side 48
                // give 6 columns and a left margin of 16; rows use the panel height left after the
                // static info panel and three arrow heights.
                int cell[] = owner.hintSprite.frameOffsets;
                columns = owner.panelWidth / cell[2];
                rows = (owner.panelHeight - panelHeight - 3 * GameCanvas.sharedSprite.frameOffsets[3]) / cell[2];
                textX = owner.panelX + (owner.panelWidth - columns * cell[2] >> 1);
                textY = owner.panelY + (owner.panelHeight - panelHeight - rows * cell[2] >> 1);
                visibleCount = itemsFitting(columns * rows);
                break;

            case 0: 
            case 100: 
            case 600: 
            case 700: 
            case 900: 
            case 1000: 
            case 1100: 
            case 1200: 
            case 1300: 
            case 1400: 
            case 1500: 
            case 1700: 
            case 1800: 
                // Rows that fit under the title with one arrow height kept at top and bottom:
                // panelHeight 200, arrow height 10, no title and line height 20 give 9 rows. textY
                // then centres the rows plus the title, and the title sits one arrow height above
                // the rows.
                listRows = (owner.panelHeight - (GameCanvas.sharedSprite.frameOffsets[3] << 1) - (titleView == null ? 0 : titleView.height())) / owner.menuFont.lineHeight;
                visibleCount = itemsFitting(listRows);
                textY = owner.panelY + (owner.panelHeight - visibleCount * owner.menuFont.lineHeight + (titleView == null ? 0 : titleView.height()) >> 1);
                if(titleView != null)
                    titleView.setTop((textY - titleView.height()) - GameCanvas.sharedSprite.frameOffsets[3]);
                break;
            }
        }
        // Bit 4 keeps the cursor inside the visible window. A list moves just enough: with
        // firstVisible 0, visibleCount 5 and cursor 5 it becomes 1, and a wrap from the last row
        // to 0 sets it to 0. The grid moves one row of columns at a time.
        if((actions & 4) != 0)
        {
            if(cursor >= firstVisible + visibleCount)
                if(pageId == 400)
                    firstVisible += columns;
                else
                    firstVisible = cursor - visibleCount + 1;
            else
            if(cursor < firstVisible)
                if(pageId == 400)
                    firstVisible -= columns;
                else
                    firstVisible = cursor;
            if(overlayVisible)
            {
                // The overlay text depends on the selected item type; types not listed keep textId
                // 0 and leave the previous overlay in place.
                int textId = 0;
                noteMode = false;
                String suffix = "";
                switch(itemType)
                {
                case 304:
                    textId = 348;
                    break;

                case 300: 
                    // Item 300 shows today's speed after its text when getTodaySpeed is non-zero,
                    // and otherwise one of two texts depending on countFlagBits(2).
                    if(owner.getTodaySpeed() != 0)
                    {
                        textId = 133;
                        suffix = (new StringBuffer()).append(" ").append(owner.getTodaySpeed()).toString();
                    } else
                    if(owner.countFlagBits(2) == 1)
                        textId = 225;
                    else
                        textId = 89;
                    break;

                case 1601: 
                    textId = 309;
                    break;

                case 301: 
                    if(owner.countFlagBits(1) >= 3)
                        textId = 224;
                    else
                        textId = 88;
                    break;

                case 302: 
                    textId = 87;
                    break;

                case 500: 
                    textId = 82;
                    break;

                case 303: 
                    textId = 340;
                    noteMode = true;
                    break;

                case 200: 
                    textId = 86;
                    break;

                case 204: 
                    textId = 335;
                    noteMode = true;
                    break;

                case 201: 
                    textId = 92;
                    break;

                case 202: 
                    textId = 81;
                    break;

                case 203: 
                    textId = 90;
                    break;

                case 502: 
                    textId = 91;
                    break;

                case 501: 
                    textId = 83;
                    break;

                case 800: 
                    textId = 84;
                    break;

                case 801: 
                    textId = 93;
                    break;

                case 1602: 
                    textId = 326;
                    break;

                case 1600: 
                    textId = 85;
                    break;

                default:
                    break;
                }
                int inset = (GameCanvas.sharedSprite.frameWidth(0) >> 1) + 1;
                // Note-mode texts fill a 352-wide box from the left edge, while the others fill
                // the panel to the right of the top image; both are as tall as the top image minus
                // the insets.
                if(textId != 0)
                    if(noteMode)
                        overlay = new MenuItem(owner.menuFont, owner.getString(textId), inset, (GameCanvas.sharedSprite.frameHeight(0) >> 1) + inset, 352 - (inset << 1), owner.imageSize(topImage, -1, 0, 1) - (inset << 1), 3, true);
                    else
                        overlay = new MenuItem(owner.menuFont, (new StringBuffer()).append(owner.getString(textId)).append(suffix).toString(), panelX + inset, (GameCanvas.sharedSprite.frameHeight(0) >> 1) + inset, panelWidth - (inset << 1), owner.imageSize(topImage, -1, 0, 1) - (inset << 1), 3, true);
            }
            // The disabled items use setSoftKeys(-1, 1), following the same rules as the guards in
            // handleKeys.
            if(screenId == 300)
                switch(itemType)
                {
                default:
                    GameCanvas.setSoftKeys(0, 1);
                    break;

                case 301: 
                    if(owner.countFlagBits(1) >= 3)
                        GameCanvas.setSoftKeys(-1, 1);
                    else
                        GameCanvas.setSoftKeys(0, 1);
                    break;

                case 300: 
                    if(owner.countFlagBits(2) == 1)
                        GameCanvas.setSoftKeys(-1, 1);
                    else
                        GameCanvas.setSoftKeys(0, 1);
                    break;

                case 303: 
                    if(!owner.isUnlocked(415))
                        GameCanvas.setSoftKeys(-1, 1);
                    else
                        GameCanvas.setSoftKeys(0, 1);
                    break;
                }
            else
            if(screenId == 400 && itemType >= 400 && itemType <= 414)
                if(!owner.isUnlocked(itemType))
                    GameCanvas.setSoftKeys(-1, 1);
                else
                    GameCanvas.setSoftKeys(0, 1);
        }
        // Bit 16 is the back action. Screen 200 goes to screen 1000, and the listed screens first
        // reopen the list of the page on top of the stack; after that, if the stack is not empty,
        // its top entry is restored and popped.
        if((actions & 0x10) != 0)
        {
            switch(screenId)
            {
            case 200:
                enterScreen(1000, 0);
                break;

            case 700: 
            case 900: 
            case 1100: 
            case 1200: 
            case 1300: 
            case 1700: 
                openList(pageIds[stackDepth - 1]);
                break;

            case 400: 
                owner.releaseHintSprite();
                openList(pageIds[stackDepth - 1]);
                break;
            }
            if(stackDepth > 0)
            {
                // The scroll is restored before enterScreen, which keeps it unless the found item
                // index is 0, in which case firstVisible goes back to 0.
                firstVisible = pageScrolls[stackDepth - 1];
                enterScreen(pageIds[stackDepth - 1], findItemIndex(pageIds[stackDepth - 1], pageTypes[stackDepth - 1]));
                // Header-list pages 300 and 800 come back with their list already open.
                if(screenId == 300 || screenId == 800)
                    openList(pageIds[stackDepth - 1]);
                stackDepth--;
            }
        }
        // Bit 1 runs the selected item: itemType picks a state change on the owner, a nested back
        // action, a save, or a text message that is shown afterwards.
        if((actions & 1) != 0)
        {
            String message = null;
            switch(itemType)
            {
            default:
                break;

            case 1800: 
                owner.puzzleScreen.setState((byte)2);
                break;

            case 1302: 
                owner.stopSound();
                owner.responseOk = false;
                owner.setState((byte)33);
                break;

            case 1602: 
                owner.stopSound();
                owner.responseOk = false;
                // Item 1602 goes to state 28 when playerName is empty and to state 35 otherwise.
                owner.setState(owner.playerName.equals("") ? (byte)28 : (byte)35);
                break;

            case 1401: 
                owner.setState((byte)20);
                break;

            case 1501: 
                owner.setState((byte)21);
                break;

            case 1601: 
                owner.setState((byte)49);
                break;

            case 304:
                owner.stopSound();
                owner.setState((byte)48);
                break;

            case 1000: 
                // Item 1000 returns to screen 200 with the cursor on the header last highlighted
                // there.
                enterScreen(200, highlight);
                break;

            case 100:
            case 101:
                // Item 101 turns sound on and item 100 turns it off, and both then go to state 6.
                owner.setSound(itemType == 101);
                owner.setState((byte)6);
                break;

            case 300: 
                owner.lastLevel = 2;
                // owner.picked becomes the current game before state 14.
                GameCanvas.currentGame = owner.picked;
                owner.setState((byte)14);
                break;

            case 301: 
                owner.lastLevel = 0;
                owner.setState((byte)12);
                break;

            case 600: 
            case 601: 
                owner.releaseHintSprite();
                // Item types 600 and 601 map to lastLevel 0 and 1.
                owner.lastLevel = itemType - 600;
                owner.setState((byte)11);
                break;

            case 700: 
            case 701: 
            case 702: 
                owner.hardMode = false;
                // Item types 700 to 702 map to slotIndex 0 to 2.
                owner.slotIndex = itemType - 700;
                owner.setState((byte)16);
                break;

            case 1701: 
                owner.loadRecord(5, owner.currentSlot);
                owner.hardMode = true;
                owner.slotIndex = owner.deckData[0] - 5;
                owner.setState((byte)16);
                break;

            case 903: 
                message = (new StringBuffer()).append(owner.getString(343)).append("\n\n").append(owner.getString(344)).toString();
                break;

            case 801: 
                owner.clearCache();
                message = (new StringBuffer()).append(owner.getAppProperty("MIDlet-Name")).append("\n\n").append(owner.getAppProperty("MIDlet-Version")).append("\n").append(owner.getString(68)).append("\n\n").append(owner.getString(222)).toString();
                break;

            case 900: 
                message = (new StringBuffer()).append(owner.getString(61)).append(owner.getAppProperty("MIDlet-Name")).append(owner.getString(62)).toString();
                break;

            case 908: 
                message = owner.getString(327);
                break;

            case 902: 
                message = owner.getString(67);
                break;

            case 901: 
                message = owner.getString(548);
                break;

            case 904: 
                message = owner.getString(547);
                break;

            case 909: 
                message = owner.getString(347);
                break;

            case 907: 
                message = (new StringBuffer()).append("").append(owner.getString(64)).toString();
                message = (new StringBuffer()).append(message).append("\n\n\n").toString();
                message = (new StringBuffer()).append(message).append(owner.getString(71)).toString();
                message = (new StringBuffer()).append(message).append("\n\n\n").toString();
                message = (new StringBuffer()).append(message).append(owner.getString(65)).toString();
                message = (new StringBuffer()).append(message).append("\n\n\n").toString();
                message = (new StringBuffer()).append(message).append(owner.getString(332)).toString();
                break;

            case 905: 
                message = owner.getString(70);
                break;

            case 906: 
                message = owner.getString(66);
                break;

            case 1100: 
                // The sound items change the setting only when it differs, then go back through a
                // nested call that uses the parentId and itemId fields set by handleKeys.
                if(owner.soundOn)
                {
                    owner.setSound(false);
                    owner.stopSound();
                }
                applyPending(16, parentId, itemId);
                break;

            case 1101: 
                if(!owner.soundOn)
                {
                    owner.setSound(true);
                    owner.playMusic(0);
                }
                applyPending(16, parentId, itemId);
                break;

            case 1001: 
                owner.exiting = true;
                owner.exitGame();
                break;

            case 1400: 
            case 1500: 
                applyPending(16, parentId, itemId);
                break;

            case 1801: 
                owner.deckData = null;
                // The save bytes are followed by one extra byte holding hintsLeft.
                owner.deckData = new byte[owner.puzzleScreen.serialize().length + 1];
                for(int i = 0; i < owner.deckData.length - 1; i++)
                    owner.deckData[i] = owner.puzzleScreen.serialize()[i];

                owner.deckData[owner.deckData.length - 1] = (byte)owner.puzzleScreen.hintsLeft;
                // The data is saved as record 5 and recordLoaded is set, which lets the cursor
                // move past the first row on screen 1700.
                owner.saveRecord(5, owner.currentSlot);
                owner.recordLoaded = true;
                owner.puzzleScreen.setState((byte)5);
                break;

            case 1600: 
                owner.setState((byte)15);
                break;
            }
            // Any item type from 1200 to 1299 is a language choice: the cursor index becomes the
            // language, which is saved and reloaded before state 9.
            if(itemType >= 1200 && itemType < 1300)
            {
                GameCanvas.language = (byte)cursor;
                owner.saveRecord(0, owner.currentSlot);
                owner.loadText();
                owner.saveLanguage();
                owner.setState((byte)9);
            }
            if(message != null)
            {
                // Message items build menuView from the composed text and then switch to state 42.
                owner.menuView = owner.createMenuItem(message, owner.menuFont);
                owner.setState((byte)42);
            }
        }
    }

    /**
     * Draws one of three layouts chosen by the current page id: stacked header bars with an
     * opening list, the icon grid of page 400, or a centred text list.
     */
    public final void paint(Graphics g)
    {
        switch(currentPageId())
        {
        case 200:
        case 300: 
        case 500: 
        case 800: 
        case 1600: 
            int barHeight = owner.gaugeSprite.frameHeight(2);
            int barStep = 0;
            // Headers stack from the screen bottom upward. When compressed, each header uses the animated
            // headerHeight instead of the full frame height.
            int barY = GameCanvas.screenHeight - headerLabels.length * barHeight;
            barStep = barHeight;
            if(overflowing)
            {
                barStep = headerHeight;
                barY = GameCanvas.screenHeight - headerLabels.length * headerHeight;
            }
            if(overlayVisible)
            {
                int margin = GameCanvas.sharedSprite.frameHeight(0) >> 1;
                if(noteMode)
                    owner.drawDialogBox(g, -1, 4, margin, 344, owner.imageSize(topImage, -1, 0, 1));
                else
                {
                    owner.drawImage(g, topImage, -1, margin, margin, 20);
                    owner.drawDialogBox(g, 0, panelX, margin, panelWidth, owner.imageSize(topImage, -1, 0, 1));
                }
                if(overlay != null)
                    overlay.paint(g);
            }
            // Moving the start up by openHeight makes room for the open list; it is added back
            // after the highlighted header, so the headers below it sit under the list.
            barY -= openHeight;
            for(int header = 0; header < headerLabels.length; header++)
            {
                // Header 1 is never drawn open while muted; it goes to the greyed branch instead.
                if(highlight == header && (header != 1 || !GameCanvas.muted))
                {
                    if(openHeight > 0)
                    {
                        // The highlighted bar is drawn tall enough to frame the list, and the pane
                        // behind the rows starts one and a half bars below barY.
                        owner.drawBar(g, barY, openHeight + (barHeight << 2), (String)headerLabels[header], -1, true, false);
                        int paneHeight = openHeight + (barHeight << 1);
                        int paneY = barY + (barHeight * 3 >> 1);
                        // fill the opened list area with tiles of frame 8
                        int tileCols = contentWidth / owner.gaugeSprite.frameHeight(8);
                        int tileRows = paneHeight / owner.gaugeSprite.frameWidth(8);
                        int tileSize = owner.gaugeSprite.frameWidth(8);
                        g.setColor(12886016);
                        g.fillRect(contentX - 1, paneY - 1, contentWidth + 2, paneHeight + 1);
                        for(int row = 0; row < tileRows + 1; row++)
                        {
                            for(int col = 0; col < tileCols; col++)
                                owner.gaugeSprite.drawFrame(g, 8, contentX + col * tileSize, paneY + row * tileSize, 20);

                            // One more tile per row is drawn against the right edge to cover what
                            // whole-tile columns leave uncovered.
                            owner.gaugeSprite.drawFrame(g, 8, contentX + contentWidth, paneY + row * tileSize, 24);
                        }

                        int rowY = barY + (barHeight * 3 >> 1);
                        int listTop = rowY;
                        for(int row = firstVisible; row < firstVisible + visibleCount; row++)
                        {
                            int label = labelIndexAt(row);
                            boolean dimmed = false;
                            // Label indices equal row positions within the page, so
                            // itemTypeAt(label) gives the row's item type; these greyed rules are
                            // the same ones applyPending uses for the -1 soft key.
                            if(screenId == 300 && (itemTypeAt(label) == 301 && owner.countFlagBits(1) >= 3 || itemTypeAt(label) == 300 && owner.countFlagBits(2) == 1 || itemTypeAt(label) == 303 && !owner.isUnlocked(415)))
                                dimmed = true;
                            // The selection arrow and the bright font appear only once the list is
                            // open and the animation has stopped.
                            if(cursor == row && activeState == 0 && !animating)
                            {
                                owner.drawImage(g, owner.rightArrowId, -1, textX - 4, rowY + (owner.menuFont.lineHeight >> 1), 10);
                                if(dimmed)
                                    owner.dimFont.drawText(g, (String)itemLabels[label], textX, rowY, 20);
                                else
                                    GameCanvas.titleFont.drawText(g, (String)itemLabels[label], textX, rowY, 20);
                            } else
                            if(dimmed)
                                owner.dimFont.drawText(g, (String)itemLabels[label], textX, rowY, 20);
                            else
                            if(label == 0 && currentPageId() == 300)
                                owner.accentFont.drawText(g, (String)itemLabels[label], textX, rowY, 20);
                            else
                                owner.menuFont.drawText(g, (String)itemLabels[label], textX, rowY, 20);
                            // The first row of page 300 is underlined with two one-pixel lines of
                            // different colours, sized with titleFont.
                            if(label == 0 && currentPageId() == 300)
                            {
                                g.setColor(4828830);
                                g.fillRect(textX, (rowY + GameCanvas.titleFont.lineHeight) - 2, GameCanvas.titleFont.stringWidth((String)itemLabels[label], 0), 1);
                                g.setColor(9095100);
                                g.fillRect(textX, (rowY + GameCanvas.titleFont.lineHeight) - 1, GameCanvas.titleFont.stringWidth((String)itemLabels[label], 0), 1);
                            }
                            rowY += owner.menuFont.lineHeight;
                        }

                        // Scroll arrows bracket the list when the page has more rows than fit.
                        if(itemCount > visibleCount)
                        {
                            int arrowWidth = owner.gaugeSprite.frameWidth(6);
                            owner.drawImage(g, owner.upArrowId, -1, contentX - (arrowWidth >> 1), listTop, 33);
                            owner.drawImage(g, owner.downArrowId, -1, contentX - (arrowWidth >> 1), rowY, 17);
                        }
                    } else
                    {
                        owner.drawBar(g, barY, barStep << 1, (String)headerLabels[header], -1, true, false);
                    }
                    barY += openHeight;
                } else
                if(header == 1 && GameCanvas.muted)
                {
                    if(highlight == header)
                        owner.drawBar(g, barY, barStep << 1, (String)headerLabels[header], -1, true, true);
                    else
                        owner.drawBar(g, barY, barStep << 1, (String)headerLabels[header], -1, false, true);
                } else
                {
                    owner.drawBar(g, barY, barStep << 1, (String)headerLabels[header], -1, false, false);
                }
                barY += barStep;
            }

            break;

        case 400:
            owner.drawBackground(g);
            // Cells fill left to right from textX, textY and wrap after every columns cells
            // counted from firstVisible; with 4 columns and firstVisible 4, cells 4 to 7 share a
            // row.
            int cellY = textY;
            int cellX = textX;
            int selected = 0;
            int arrow[] = GameCanvas.sharedSprite.frameOffsets;
            int end;
            if(firstVisible + visibleCount > itemCount)
                end = itemCount;
            else
                end = firstVisible + visibleCount;
            for(int cell = firstVisible; cell < end; cell++)
            {
                // The selected cell gets a backing frame, 15 when item selected + 400 is unlocked
                // and 16 when it is locked; selected also names the label shown in the info panel
                // and stays 0 if the cursor is outside the window.
                if(cursor == cell)
                {
                    selected = labelIndexAt(cell);
                    if(owner.isUnlocked(selected + 400))
                        owner.hintSprite.drawFrameOffset(g, 15, cellX, cellY, 0);
                    else
                        owner.hintSprite.drawFrameOffset(g, 16, cellX, cellY, 0);
                }
                // The frame number equals the cell's item position, so the sprite frames follow
                // the order of the grid items.
                owner.hintSprite.drawFrameOffset(g, cell + 0, cellX, cellY, 0);
                if((cell + 1 - firstVisible) % columns == 0)
                {
                    cellY += owner.hintSprite.frameOffsets[3];
                    cellX = textX;
                } else
                {
                    cellX += owner.hintSprite.frameOffsets[2];
                }
            }

            if(itemCount > visibleCount)
            {
                // The up arrow shows only when at least one row is scrolled off the top, and the
                // down arrow only when items remain past end.
                if(firstVisible >= columns)
                    GameCanvas.drawSmallIcon(g, 352 - arrow[2] >> 1, textY - (3 * arrow[3] >> 1));
                if(end <= itemCount - 1)
                    GameCanvas.drawTinyIcon(g, 352 - arrow[2] >> 1, cellY + (arrow[3] >> 1));
            }
            g.setColor(16756038);
            owner.drawButton(g, 16422712, owner.panelX + (owner.panelWidth >> 1) + 2, owner.panelY + owner.panelHeight - panelHeight, owner.panelWidth - 4, panelHeight, 17);
            MenuItem info = owner.menuView;
            // menuView keeps the geometry set in enterScreen and only takes the selected item's
            // label.
            info.setup(info.font, (String)itemLabels[selected], info.left, info.top, info.width, info.height, info.align, true, info.clipped);
            g.setColor(0xffffff);
            // When every wrapped line fits two-thirds of the panel, the right third shows a
            // divider and a trophy frame for the item's level, using frame 0 when getLevel returns
            // -1.
            if(fitsWidthFlag)
            {
                g.fillRect(owner.panelX + (2 * owner.panelWidth) / 3 + 8, owner.panelY + owner.panelHeight - panelHeight + 8, 4, panelHeight - 16);
                owner.trophySprite.drawFrame(g, owner.getLevel(selected) == -1 ? 0 : owner.getLevel(selected), owner.panelX + (2 * owner.panelWidth) / 3 + 16 + 4 + ((owner.panelWidth - ((owner.panelX + (2 * owner.panelWidth) / 3 + 16 + 4) - owner.trophySprite.frameWidth(1 + owner.getLevel(selected)))) >> 1), owner.panelY + owner.panelHeight - (panelHeight >> 1), 3);
            }
            owner.menuView.paint(g);
            break;

        default:
            owner.drawBackground(g);
            if(titleView != null)
                titleView.paint(g);
            // Rows are centred on x 176 from textY and the selected one gets titleFont with the
            // arrow at the left of its text; on screens 600 and 1700 the second visible row is
            // greyed in the cases where handleKeys blocks cursor moves.
            int rowY = textY;
            for(int row = firstVisible; row < firstVisible + visibleCount; row++)
            {
                int label = labelIndexAt(row);
                if(cursor == row)
                {
                    owner.drawImage(g, owner.rightArrowId, -1, (352 - owner.menuFont.stringWidth((String)itemLabels[label], 0) >> 1) - 4, rowY + (owner.menuFont.lineHeight >> 1), 10);
                    GameCanvas.titleFont.drawText(g, (String)itemLabels[label], 176, rowY, 17);
                } else
                if(screenId == 600 && row == firstVisible + 1 && owner.isUnseen(GameCanvas.currentGame))
                    owner.dimFont.drawText(g, (String)itemLabels[label], 176, rowY, 17);
                else
                if(screenId == 1700 && row == firstVisible + 1 && !owner.recordLoaded)
                    owner.dimFont.drawText(g, (String)itemLabels[label], 176, rowY, 17);
                else
                    owner.menuFont.drawText(g, (String)itemLabels[label], 176, rowY, 17);
                rowY += owner.menuFont.lineHeight;
            }

            if(itemCount > visibleCount)
            {
                GameCanvas.drawSmallIcon(g, 352 - GameCanvas.sharedSprite.frameOffsets[2] >> 1, textY - GameCanvas.sharedSprite.frameOffsets[3]);
                GameCanvas.drawTinyIcon(g, 352 - GameCanvas.sharedSprite.frameOffsets[2] >> 1, rowY);
            }
            break;
        }
    }

    /**
     * Must be called once after construction and before update or paint: it replaces the label
     * text ids with strings and fills the page label counts, which add up rather than reset.
     * firstScreen is used only when no saved path is resumed.
     */
    public final void start(int firstScreen)
    {
        int parent = itemTable[1];
        int index = 0;
        itemStrings = new Object[itemTable.length / 5];
        // itemStrings follows item order, while field 4 becomes the position within the parent
        // group; parents 200, 200, 300 give positions 0, 1, 0.
        for(int item = 0; item < itemTable.length / 5; item++)
        {
            int itemParent;
            if((itemParent = itemTable[item * 5 + 1]) != parent)
            {
                parent = itemParent;
                index = 0;
            }
            itemStrings[item] = owner.getString(itemTable[item * 5 + 4]);
            itemTable[item * 5 + 4] = index;
            index++;
        }

        int offset = 0;
        // Each page gets the running total as its label offset (field 4) and the number of items
        // with its id as parent as its label count (field 5). With the example above, page 200
        // gets offset 0 and count 2 and page 300 gets offset 2 and count 1, which lines up with
        // itemStrings only when pages and their items appear in the same order.
        for(int page = 0; page < pageTable.length / 6; page++)
        {
            pageTable[page * 6 + 4] = (byte)offset;
            for(int item = 0; item < itemTable.length / 5; item++)
                if(itemTable[item * 5 + 1] == pageTable[page * 6])
                    pageTable[page * 6 + 5]++;

            offset += pageTable[page * 6 + 5];
        }

        scrollTicks = 0;
        if(screenMode == 3)
        {
            // The open list sits between margins of the bar edge plus 4 within a 352 width, and
            // the overlay panel starts to the right of the top image.
            int barEdge = owner.gaugeSprite.frameWidth(0);
            headerLabels = copyLabels(0);
            contentX = barEdge + 4;
            contentWidth = 352 - 2 * contentX;
            panelX = owner.imageSize(topImage, -1, 0, 0) + GameCanvas.sharedSprite.frameHeight(0);
            panelWidth = 348 - panelX;
            activeState = 1;
        }
        // Resuming a saved mode 3 path sets highlight to the header of the root entry, marks the
        // list open, and enters the top saved page with its chosen item selected; the flag is then
        // cleared so the next instance starts fresh.
        if(owner.hasSavedPath && screenMode == 3)
        {
            highlight = findItemIndex(owner.savedPageIds[0], owner.savedPageTypes[0]);
            activeState = 0;
            firstVisible = owner.savedPageScrolls[owner.savedDepth - 1];
            enterScreen(owner.savedPageIds[owner.savedDepth - 1], findItemIndex(owner.savedPageIds[owner.savedDepth - 1], owner.savedPageTypes[owner.savedDepth - 1]));
            // Screens 400 and 900 get no open list when resumed.
            if(screenId != 400 && screenId != 900)
                openList(owner.savedPageIds[owner.savedDepth - 1]);
            owner.hasSavedPath = false;
        } else
        {
            enterScreen(firstScreen, 0);
        }
    }

    /**
     * Makes screen id current with cursor startCursor. A cursor of 0 also resets the scroll.
     * Screen 1200 takes its cursor from GameCanvas.language.
     */
    private void enterScreen(int id, int startCursor)
    {
        // overlayVisible is cleared first and set again only by the header-list screens, and it
        // decides whether the cursor sprite is loaded or released.
        screenId = id;
        overlayVisible = false;
        if(startCursor == 0)
            firstVisible = 0;
        switch(screenId)
        {
        case 200:
            overlayVisible = true;
            GameCanvas.setSoftKeys(0, 1);
            break;

        case 300: 
        case 500: 
        case 800: 
        case 1600: 
            overlayVisible = true;
            GameCanvas.setSoftKeys(0, 1);
            break;

        case 400: 
            owner.clearCache();
            owner.loadHintSprite();
            owner.loadTrophySprite();
            owner.loadButtonSprite(468);
            owner.buttonFont = new BitmapFont(921, 922, 927);
            int maxLines = 0;
            fitsWidthFlag = true;
            // The 15 texts at ids 35 to 49 are wrapped at two-thirds of panelWidth to size the
            // info panel for the tallest one and to learn whether every line fits that width.
            for(int game = 0; game < 15; game++)
            {
                String lines[] = GameUtils.wrapText(owner.buttonFont, (2 * owner.panelWidth) / 3, owner.getString(game + 35), true);
                int lineCount = lines.length;
                maxLines = lineCount > maxLines ? lineCount : maxLines;
                for(int line = 0; line < lineCount; line++)
                    if(owner.buttonFont.stringWidth(lines[line], 0) > (2 * owner.panelWidth) / 3)
                        fitsWidthFlag = false;

            }

            // panelHeight is static, so every instance shares it. With line height 14 and 3 lines
            // the text needs 44; against a trophy frame of 50 the panel is 66 tall, and otherwise
            // it is 58.
            if(owner.buttonFont.lineHeight * maxLines + 2 < owner.trophySprite.frameHeight(0))
                panelHeight = owner.trophySprite.frameHeight(0) + 16;
            else
                panelHeight = owner.buttonFont.lineHeight * maxLines + 16;
            owner.menuView = new MenuItem(owner.buttonFont, "", owner.panelX + 5, (owner.panelY + owner.panelHeight) - panelHeight, fitsWidthFlag ? (2 * owner.panelWidth) / 3 : owner.panelWidth - 10, panelHeight, 3);
            break;

        case 900: 
            owner.clearCache();
            GameCanvas.setSoftKeys(0, 1);
            break;

        case 1300: 
            owner.clearCache();
            GameCanvas.setSoftKeys(0, 1);
            break;

        case 1200: 
            owner.clearCache();
            // Screen 1200 ignores the requested cursor and starts on the current language.
            startCursor = GameCanvas.language;
            GameCanvas.setSoftKeys(0, -1);
            break;

        case 0:
        case 100:
        case 1000: 
        case 1100: 
        case 1400: 
        case 1500: 
        case 1800: 
            owner.clearCache();
            GameCanvas.setSoftKeys(0, -1);
            break;

        case 700: 
            owner.clearCache();
            break;

        case 1700: 
            owner.clearCache();
            break;

        default:
            overlay = null;
            GameCanvas.setSoftKeys(0, 1);
            break;
        }
        if(overlayVisible)
            owner.loadCursorSprite();
        else
            owner.releaseCursorSprite();
        int newCursor = startCursor;
        // Finds the page whose id is screenId; if none matches, currentPage, itemCount and
        // pageStart keep the previous page's values. The cursor is clamped to the last item, so an
        // empty page leaves cursor at -1.
        for(int page = 0; page < pageTotal; page++)
            if(pageTable[page * 6] == screenId)
            {
                currentPage = page;
                itemCount = pageTable[page * 6 + 2];
                pageStart = pageTable[page * 6 + 1];
                if(newCursor >= itemCount)
                    newCursor = itemCount - 1;
                cursor = newCursor;
            }

        int titleId;
        // Field 3 is a title text id, and -1 means no title, in which case the list layout in
        // applyPending reserves no title space.
        if((titleId = pageTable[currentPage * 6 + 3]) != -1)
            titleView = new MenuItem(owner.menuFont, owner.getString(titleId), owner.panelX, 0, owner.panelWidth, 208, 17);
        else
            titleView = null;
        // Action 6 combines relayout (2) with scrolling and the overlay update (4) for the first
        // selected item; empty pages skip both.
        if(itemCount != 0)
            applyPending(6, screenId, currentItemType());
    }

    /**
     * Sets the list of page pageId to fully open and recomputes the compressed header state. It
     * uses the same height formula as update.
     */
    private void openList(int pageId)
    {
        // Unlike update, this opens the list at once with no animation; when the headers are not
        // compressed, visibleCount stays as applyPending set it.
        int barHeight = owner.gaugeSprite.frameHeight(2);
        int shownRows = pageRowCount(pageId);
        openHeight = shownRows * owner.dimFont.lineHeight + (barHeight >> 1);
        int totalHeight = headerLabels.length * barHeight + pageRowCount(currentPageId()) * owner.dimFont.lineHeight + (barHeight - owner.gaugeSprite.frameHeight(0)) + owner.imageSize(topImage, -1, 0, 1);
        overflowing = owner.headerCompressed = totalHeight > GameCanvas.screenHeight;
        if(owner.headerCompressed)
        {
            overflowing = true;
            int dropped = 0;
            for(; totalHeight > GameCanvas.screenHeight; dropped++)
            {
                shownRows = pageRowCount(pageId) - dropped;
                totalHeight = headerLabels.length * (barHeight - owner.gaugeSprite.frameHeight(0)) + shownRows * owner.dimFont.lineHeight + barHeight + owner.imageSize(topImage, -1, 0, 1);
            }

            headerHeight = barHeight >> 1;
            openHeight = shownRows * owner.dimFont.lineHeight + barHeight;
            visibleCount = shownRows;
        } else
        {
            headerHeight = barHeight;
        }
    }

    /**
     * Navigation stack holding, for each entry below stackDepth, the page id, chosen item type and
     * firstVisible; pushPage writes entries and the back action reads and pops them.
     */
    private int pageIds[];
    private int pageTypes[];
    private int pageScrolls[];
    private int stackDepth;
    private int pageTotal;
    private int currentPage;
    /**
     * Cursor position within the current page's items; adding pageStart gives its row in
     * itemTable.
     */
    private int cursor;
    /**
     * Index of the header selected on page 200; paint draws the open list under this header.
     */
    private int highlight;
    private int pageStart;
    private int itemCount;
    private int columns;
    private int rows;
    private int listRows;
    private int pendingActions;
    private int parentId;
    private int itemId;
    private int itemArg;
    /**
     * Number of item records dropped while reading, which loadTables uses to trim the item table.
     */
    private int skipCount;
    /**
     * Set when item 204 leaves the menu through the navigator.
     */
    public boolean exitRequested;
    /**
     * Six ints per page: id, first item index, item count, title text id or -1, label offset and
     * label count; start fills in the last two.
     */
    private int pageTable[];
    /**
     * Five ints per item: type, parent page id, kind, target or argument, and label index (a text
     * id until start runs).
     */
    private int itemTable[];
    private Object itemStrings[];
    private MenuItem overlay;
    /**
     * Height of the info panel under the grid, shared by all instances and set when screen 400 is
     * entered.
     */
    private static int panelHeight;
    private MenuItem titleView;
    /**
     * True while the header part of an open or close animation runs rather than the list part.
     */
    private boolean headerPhase;
    /**
     * Set when the headers and open list do not fit screenHeight, and paint then stacks the
     * headers at headerHeight.
     */
    private boolean overflowing;
    private boolean noteMode;
    private int textX;
    private int textY;
    /**
     * Current pixel height of the open list, 0 when closed.
     */
    private int openHeight;
    /**
     * First row of the visible window, counted in page positions.
     */
    private int firstVisible;
    private int visibleCount;
    private int contentX;
    private int contentWidth;
    private int headerHeight;
    private boolean animating;
    /**
     * 1 while opening and -1 while closing, read by update.
     */
    private int scrollDirection;
    /**
     * 1 while the header list is closed and 0 while it is open.
     */
    private int activeState;
    private Object headerLabels[];
    private Object itemLabels[];
    private boolean overlayVisible;
    /**
     * Accumulated frameTime of the current animation phase.
     */
    private int scrollTicks;
    private int panelX;
    private int panelWidth;
    /**
     * Mode passed to the constructor; it selects the resource and, when 3, the header-list layout
     * and path saving.
     */
    private int screenMode;
    /**
     * Id of the screen entered last; the key guards and back handling switch on it.
     */
    private int screenId;
    private GameCanvas owner;
    /**
     * True when every wrapped grid info text fits two-thirds of the panel, in which case paint
     * shows the trophy.
     */
    private boolean fitsWidthFlag;
    private int topImage;
}
