import javax.microedition.lcdui.Graphics;

public final class TimedScreen
{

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
    public TimedScreen(GameCanvas gamecanvas, int i)
    {
        pageTotal = 0;
        currentPage = 0;
        cursor = 0;
        highlight = 0;
        pageStart = 0;
        itemCount = 0;
        columns = 0;
        rows = 0;
        dirtyFlags = 0;
        parentId = 0;
        itemId = 0;
        itemArg = 0;
        skipCount = 0;
        exitRequested = false;
        atBottom = false;
        overflowing = false;
        textX = 0;
        textY = 0;
        scrollOffset = 0;
        animating = false;
        scrollDirection = 1;
        activeState = 1;
        overlayVisible = false;
        contentX = 0;
        contentWidth = 0;
        fitsWidthFlag = true;
        owner = gamecanvas;
        screenMode = i;
        ((GameBase) (owner)).loadSet(45);
        switch(screenMode)
        {
        case 0:
            // Page records must be read before item records. Item reading adjusts page counts and
            // loadTables fills in page start offsets. Both tables come from the same resource,
            // with item data at the offset passed third.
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
            owner.loadFonts();
            ((GameBase) (owner)).loadSet(19);
            viewWidth = ((GameBase) (owner)).allocId(688, -1, 1, false);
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
        owner.resetKeys();
        owner.layoutScreen();
        GameCanvas.loadSharedFont();
    }

    private void loadTables(int i, int j, int k)
    {
        GameCanvas.recordBuffer = ((GameBase) (owner)).loadResource(j);
        GameCanvas.readPos = k;
        switch(i)
        {
        case 1:
            pageTable = readTable(1, 4, 6);
            break;

        case 0:
            int ai[] = readTable(0, 5, 5);
            itemTable = new int[ai.length - skipCount * 5];
            System.arraycopy(ai, 0, itemTable, 0, itemTable.length);
            // each page's first item follows the items of the page before it
            for(int l = 1; l < pageTable.length / 6; l++)
                pageTable[l * 6 + 1] = (byte)(pageTable[(l - 1) * 6 + 1] + pageTable[(l - 1) * 6 + 2]);

            break;
        }
        GameCanvas.recordBuffer = null;
    }

    /**
     * Reads one table from GameCanvas.recordBuffer. The header int divided by j gives the record
     * count; for example, 20 with j = 5 gives 4 records. Each record holds j ints and is padded
     * with k - j zeros. With i == 0 the rows are item rows, and pageTable must already be loaded.
     */
    private int[] readTable(int i, int j, int k)
    {
        GameCanvas.readByte();
        int l = readInt() / j;
        int ai[] = new int[l * k];
        int i1 = 0;
        for(int j1 = 0; j1 < l; j1++)
        {
            boolean flag = false;
            for(int k1 = 0; k1 < j; k1++)
                if(i == 0)
                {
                    if(k1 != 0)
                    {
                        ai[i1++] = readInt();
                        continue;
                    }
                    int l1 = readInt();
                    int i2 = readInt();
                    // item 204 is left out of its page while GameCanvas.muted is off
                    if(l1 == 204 && !GameCanvas.muted)
                    {
                        int j2;
                        // Finds the page whose id matches the item's parent so that page's item
                        // count drops by one. This keeps the page start offsets computed later in
                        // line with the trimmed item table.
                        for(j2 = 0; j2 < pageTable.length && pageTable[j2 * 6] != i2; j2++);
                        pageTable[j2 * 6 + 2]--;
                        skipCount++;
                        // Fields 0 and 1 are already read, so this steps over the other three
                        // 4-byte ints of the skipped record. i1 does not advance, so the record
                        // leaves one unused 5-int slot at the end of ai, and loadTables trims that
                        // slot using skipCount.
                        GameCanvas.readPos += 12;
                        flag = true;
                        break;
                    } else
                    {
                        // Fields 0 and 1 were both consumed by the two reads above, so the loop
                        // skips field 1.
                        k1++;
                        ai[i1++] = l1;
                        ai[i1++] = i2;
                    }
                } else
                {
                    ai[i1++] = readInt();
                }

            if(!flag)
            {
                for(int k2 = 0; k2 < k - j; k2++)
                    ai[i1++] = 0;

            }
        }

        return ai;
    }

    private static int readInt()
    {
        // Big-endian 32-bit read. Only the top byte is left unmasked, because its sign-extension
        // bits are shifted out.
        return (GameCanvas.readByte() << 24) + ((GameCanvas.readByte() & 0xff) << 16) + ((GameCanvas.readByte() & 0xff) << 8) + (GameCanvas.readByte() & 0xff);
    }

    /**
     * In mode 3 with a saved path, the stack arrays are the same arrays held by the owner, not
     * copies. The depth points at the last saved entry. Otherwise the stack holds at most one
     * entry per page.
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
     * Pushes the current page id, the chosen item's type and the scroll position. In mode 3, the
     * listed item types also hand the stack arrays to the owner. Because the arrays are shared,
     * later pushes and pops change the owner's saved path as well.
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
     * Returns -1 before any tables are loaded, as with the no-argument constructor.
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

    private int itemTypeAt(int i)
    {
        if(itemTable != null)
            return itemTable[(pageStart + i) * 5];
        else
            return -1;
    }

    /**
     * Returns the offset of the item of type j among the items whose parent is i. For example, if
     * page i owns items 10 to 14 and item 12 has type j, it returns 2. It returns 0 when there is
     * no match.
     */
    private int findItemIndex(int i, int j)
    {
        int k = 0;
        int l = -1;
        for(int i1 = 0; i1 < itemTable.length / 5; i1++)
            if(itemTable[i1 * 5 + 1] == i)
            {
                if(l == -1)
                    l = i1;
                if(itemTable[i1 * 5] == j)
                    return i1 - l;
            }

        return k;
    }

    private Object[] copyLabels(int i)
    {
        Object aobj[] = new Object[pageTable[i * 6 + 5]];
        System.arraycopy(itemStrings, pageTable[i * 6 + 4], aobj, 0, pageTable[i * 6 + 5]);

        return aobj;
    }

    private int labelIndexAt(int i)
    {
        return itemTable[(pageStart + i) * 5 + 4];
    }

    /**
     * Returns the smaller of i and the current page's item count. With 12 items and i = 9 it
     * returns 9.
     */
    private int itemsInWidth(int i)
    {
        int j = 0;
        int k = 0;
        int l = i;
        for(int i1 = 0; i1 < pageTable[currentPage * 6 + 2] && ++j <= l; i1++)
            k++;

        return k;
    }

    private int pageRowCount(int i)
    {
        int j;
        for(j = 0; pageTable[j] != i; j++);
        return pageTable[j + 2];
    }

    /**
     * Called every frame. While the open or close animation runs, it advances the animation and
     * ignores keys. Otherwise it handles queued keys at once, and held keys only after 400 of
     * accumulated frameTime.
     */
    public final void update()
    {
        if(animating)
        {
            scrollTicks += GameCanvas.frameTime;
            int i = owner.gaugeSprite.frameHeight(2);
            int j = headerLabels.length * i + pageRowCount(currentPageId()) * owner.dimFont.lineHeight + (i - owner.gaugeSprite.frameHeight(0)) + ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1);
            visibleCount = pageRowCount(currentPageId());
            int k = visibleCount * owner.dimFont.lineHeight + (i >> 1);
            // Total height of the stacked headers plus the open list. Above 416 the headers are
            // drawn compressed and the list loses rows until everything fits.
            overflowing = owner.headerCompressed = j > 416;
            if(owner.headerCompressed)
            {
                int i1 = 0;
                for(; j > 416; i1++)
                {
                    visibleCount = pageRowCount(currentPageId()) - i1;
                    j = headerLabels.length * (i - owner.gaugeSprite.frameHeight(0)) + visibleCount * owner.dimFont.lineHeight + i + ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1);
                }

                k = visibleCount * owner.dimFont.lineHeight + i;
                indicatorY = i >> 1;
            } else
            {
                atBottom = false;
                indicatorY = i;
            }
            // The list opens over 600 of accumulated frameTime and the header height changes over
            // 300. For example, k = 200 at 300 gives an offset of 100.
            int j1 = (k * scrollTicks) / 600;
            int k1 = (i * scrollTicks) / 300;
            switch(scrollDirection)
            {
            case -1:
                // Closing runs in two phases. The list shrinks to zero first, then the compressed
                // header grows back from half to full height. The back action fires when the list
                // reaches zero.
                if(atBottom)
                {
                    indicatorY = (i >> 1) + k1;
                    if(indicatorY > i)
                    {
                        scrollTicks = 0;
                        owner.headerCompressed = overflowing = false;
                        animating = false;
                        indicatorY = i;
                    }
                } else
                {
                    scrollOffset = k - j1;
                    if(scrollOffset <= 0)
                    {
                        scrollTicks = 0;
                        scrollOffset = 0;
                        atBottom = true;
                        if(!owner.headerCompressed)
                            animating = false;
                        applyPending(16, -1, -1);
                    }
                }
                break;

            case 1:
                // Opening runs the reverse order: the header shrinks first, then the list grows.
                // In the non-compressed case atBottom is cleared every frame above, so the header
                // phase is skipped.
                if(atBottom)
                {
                    indicatorY = i - k1;
                    if(indicatorY < i >> 1)
                    {
                        scrollTicks = 0;
                        atBottom = false;
                    }
                } else
                {
                    scrollOffset = j1;
                    if(scrollOffset > k)
                    {
                        scrollTicks = 0;
                        scrollOffset = k;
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
                GameCanvas.holdTime += GameCanvas.frameTime;
                if(GameCanvas.holdTime <= 400)
                    return;
                // Falls through to reset holdTime, so a held key repeats once per 400 of hold.
                handleKeys(GameCanvas.keysDown);
            }
            GameCanvas.holdTime = 0;
        }
    }

    /**
     * The switch first applies per-screen guards, and a return drops the key. Remaining keys build
     * a set of action bits for applyPending: 1 runs the chosen item, 4 moves the cursor, 0x10 goes
     * back.
     */
    private void handleKeys(int i)
    {
        switch(screenId)
        {
        case 0:
            if((i & 0x2050) != 0)
            {
                GameCanvas.difficultyLevel = cursor;
                owner.loadText();
                owner.setState((byte)4);
            }
            break;

        case 200:
            if((i & 0x2050) != 0)
                switch(currentItemType())
                {
                case 204:
                    exitRequested = true;
                    ((GameBase) (owner)).stopSound();
                    Bootstrap.navigator.enterScreen(0, null);
                    return;
                }
            // header 1 never opens while GameCanvas.muted is on; paint greys it
            if(cursor == 1 && GameCanvas.muted && (i & 0x2050) != 0)
                return;
            // The first press opens the list. atBottom is set so the header shrinks before the
            // list grows.
            if(activeState == 1 && (i & 0x2050) != 0)
            {
                activeState = 0;
                scrollTicks = 0;
                animating = true;
                scrollDirection = 1;
                atBottom = true;
            }
            break;

        case 300: 
        case 500: 
        case 800: 
        case 1600: 
            if(activeState == 0)
            {
                // Back on an open list starts the close animation and returns. The real back step
                // is issued by update once the list has closed.
                if((i & 0x1000a0) != 0)
                {
                    activeState = 1;
                    scrollTicks = 0;
                    animating = true;
                    scrollDirection = -1;
                    return;
                }
                // Choosing an item is blocked under the same conditions that make paint draw it
                // dimmed.
                if((i & 0x2050) != 0)
                    switch(currentItemType())
                    {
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
            int j = currentItemType();
            if((i & 0x2050) != 0)
                if(!owner.isUnlocked(j))
                    return;
                else
                    GameCanvas.currentGame = j;
            break;

        // Every key in 0x10403, navigation included, is ignored while this condition holds.
        case 600: 
            if((i & 0x10403) != 0 && owner.isUnseen(GameCanvas.currentGame))
                return;
            break;

        case 1700: 
            if((i & 0x10403) != 0 && !owner.recordLoaded)
                return;
            break;

        case 1000: 
        case 1100: 
        case 1200: 
        case 1400: 
        case 1500: 
            // On these screens the keys in 0x1000a0 do nothing. Back is only reached through their
            // items.
            if((i & 0x1000a0) != 0)
                return;
            break;
        }
        dirtyFlags = 0;
        parentId = 0;
        itemId = 0;
        itemArg = 0;
        if((i & 0x1000a0) != 0)
            dirtyFlags |= 0x10;
        if(itemCount != 0)
        {
            if((i & 0x2050) != 0)
                if(itemTable[(pageStart + cursor) * 5 + 2] == 1)
                {
                    pushPage();
                    int k = itemTable[(pageStart + cursor) * 5 + 3];
                    enterScreen(k, 0);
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
                        pushPage();
                        break;
                    }
                    dirtyFlags |= 1;
                    parentId = itemTable[(pageStart + cursor) * 5 + 1];
                    itemId = itemTable[(pageStart + cursor) * 5];
                    itemArg = itemTable[(pageStart + cursor) * 5 + 3];
                }
            if((i & 0x10002) != 0)
            {
                // On page 400 the cursor moves a whole row of columns and stops at the edges.
                // Lists wrap around at both ends.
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
                    if(currentPageId() == 200)
                        highlight = cursor;
                }
                dirtyFlags |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
            if((i & 0x401) != 0)
            {
                if(currentPageId() == 400)
                {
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
                dirtyFlags |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
            if((i & 0x1004) != 0 && currentPageId() == 400)
            {
                if(cursor > 0)
                    cursor--;
                dirtyFlags |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
            if((i & 0x4008) != 0 && currentPageId() == 400)
            {
                if(cursor < itemCount - 1)
                    cursor++;
                dirtyFlags |= 4;
                parentId = itemTable[(pageStart + cursor) * 5 + 1];
                itemId = itemTable[(pageStart + cursor) * 5];
                itemArg = itemTable[(pageStart + cursor) * 5 + 3];
            }
        }
        if(dirtyFlags != 0)
            applyPending(dirtyFlags, parentId, itemId);
    }

    /**
     * Processes action bits in a fixed order: 2 reloads labels and layout, 4 keeps the cursor
     * visible and updates the info overlay, 0x10 pops back, 1 runs item k. Nested calls with 16
     * start a fresh pass after the back bit has already been checked.
     */
    private void applyPending(int i, int j, int k)
    {
        if((i & 2) != 0)
        {
            itemLabels = copyLabels(currentPage);
            if(screenMode == 3)
                headerLabels = copyLabels(0);
            switch(j)
            {
            case 800: 
            case 1600: 
                visibleCount = pageRowCount(j);
                textX = GameCanvas.sharedSprite.frameWidth(0) + ((GameBase) (owner)).textSize(owner.labelIdC, -1, 0, 0) + 16;
                break;

            case 300: 
            case 500: 
                visibleCount = pageRowCount(j);
                textX = GameCanvas.sharedSprite.frameWidth(0) + ((GameBase) (owner)).textSize(owner.labelIdC, -1, 0, 0) + 16;
                break;

            case 400: 
                int ai[] = owner.hintSprite.frameOffsets;
                // The grid fits as many cells as the area allows and centres the leftover space.
                // Width 330 with 60-wide cells gives 5 columns and a left inset of 15.
                columns = owner.panelWidth / ai[2];
                rows = (owner.panelHeight - panelHeight - 3 * GameCanvas.sharedSprite.frameOffsets[3]) / ai[2];
                textX = owner.panelX + (owner.panelWidth - columns * ai[2] >> 1);
                textY = owner.panelY + (owner.panelHeight - panelHeight - rows * ai[2] >> 1);
                visibleCount = itemsInWidth(columns * rows);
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
                // List rows must fit between two arrow heights and the optional title. textY
                // centres the rows plus the title, and the title sits one arrow height above the
                // first row.
                listRows = (owner.panelHeight - (GameCanvas.sharedSprite.frameOffsets[3] << 1) - (titleView == null ? 0 : titleView.height())) / owner.menuFont.lineHeight;
                visibleCount = itemsInWidth(listRows);
                textY = owner.panelY + (owner.panelHeight - visibleCount * owner.menuFont.lineHeight + (titleView == null ? 0 : titleView.height()) >> 1);
                if(titleView != null)
                    titleView.setTop((textY - titleView.height()) - GameCanvas.sharedSprite.frameOffsets[3]);
                break;
            }
        }
        if((i & 4) != 0)
        {
            // Moves the window by the least needed to show the cursor. With 5 visible rows, cursor
            // 5 and firstVisible 0, firstVisible becomes 1. Grids scroll a whole row at a time.
            if(cursor >= firstVisible + visibleCount)
                if(j == 400)
                    firstVisible += columns;
                else
                    firstVisible = cursor - visibleCount + 1;
            else
            if(cursor < firstVisible)
                if(j == 400)
                    firstVisible -= columns;
                else
                    firstVisible = cursor;
            if(overlayVisible)
            {
                int l = 0;
                noteMode = false;
                String s = "";
                switch(k)
                {
                case 304:
                    l = 348;
                    break;

                case 300: 
                    if(owner.getRemainingCount() != 0)
                    {
                        l = 133;
                        s = (new StringBuffer()).append(" ").append(owner.getRemainingCount()).toString();
                    } else
                    if(owner.countFlagBits(2) == 1)
                        l = 225;
                    else
                        l = 89;
                    break;

                case 1601: 
                    l = 309;
                    break;

                case 301: 
                    if(owner.countFlagBits(1) >= 3)
                        l = 224;
                    else
                        l = 88;
                    break;

                case 302: 
                    l = 87;
                    break;

                case 500: 
                    l = 82;
                    break;

                case 303: 
                    l = 340;
                    noteMode = true;
                    break;

                case 200: 
                    l = 86;
                    break;

                case 204: 
                    l = 335;
                    noteMode = true;
                    break;

                case 201: 
                    l = 92;
                    break;

                case 202: 
                    l = 81;
                    break;

                case 203: 
                    l = 90;
                    break;

                case 502: 
                    l = 91;
                    break;

                case 501: 
                    l = 83;
                    break;

                case 800: 
                    l = 84;
                    break;

                case 801: 
                    l = 93;
                    break;

                case 1602: 
                    l = 326;
                    break;

                case 1600: 
                    l = 85;
                    break;

                default:
                    break;
                }
                // In note mode the overlay spans the full 352 width. Otherwise it sits in the
                // panel to the right of the image at panelX.
                int l1 = (GameCanvas.sharedSprite.frameWidth(0) >> 1) + 1;
                if(l != 0)
                    if(noteMode)
                        overlay = new MenuItem(owner.menuFont, ((GameBase) (owner)).getString(l), l1, (GameCanvas.sharedSprite.frameHeight(0) >> 1) + l1, 352 - (l1 << 1), ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1) - (l1 << 1), 3, true);
                    else
                        overlay = new MenuItem(owner.menuFont, (new StringBuffer()).append(((GameBase) (owner)).getString(l)).append(s).toString(), panelX + l1, (GameCanvas.sharedSprite.frameHeight(0) >> 1) + l1, panelWidth - (l1 << 1), ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1) - (l1 << 1), 3, true);
            }
            // The disabled items use setSoftKeys(-1, 1), following the same rules as the guards in
            // handleKeys.
            if(screenId == 300)
                switch(k)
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
            if(screenId == 400 && k >= 400 && k <= 414)
                if(!owner.isUnlocked(k))
                    GameCanvas.setSoftKeys(-1, 1);
                else
                    GameCanvas.setSoftKeys(0, 1);
        }
        if((i & 0x10) != 0)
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
                scrollToItem(pageIds[stackDepth - 1]);
                break;

            case 400: 
                owner.releaseHintSprite();
                scrollToItem(pageIds[stackDepth - 1]);
                break;
            }
            // Restores the parent page with its scroll and its cursor on the item that was chosen.
            // enterScreen resets firstVisible when that index is 0. stackDepth drops only after
            // the entry has been read.
            if(stackDepth > 0)
            {
                firstVisible = pageScrolls[stackDepth - 1];
                enterScreen(pageIds[stackDepth - 1], findItemIndex(pageIds[stackDepth - 1], pageTypes[stackDepth - 1]));
                // Open-list pages need their open height recomputed for the restored page.
                if(screenId == 300 || screenId == 800)
                    scrollToItem(pageIds[stackDepth - 1]);
                stackDepth--;
            }
        }
        if((i & 1) != 0)
        {
            String s1 = null;
            switch(k)
            {
            default:
                break;

            case 1800: 
                owner.puzzleScreen.setState((byte)2);
                break;

            case 1302: 
                ((GameBase) (owner)).stopSound();
                owner.responseOk = false;
                owner.setState((byte)33);
                break;

            case 1602: 
                ((GameBase) (owner)).stopSound();
                owner.responseOk = false;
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
                ((GameBase) (owner)).stopSound();
                owner.setState((byte)48);
                break;

            case 1000: 
                enterScreen(200, highlight);
                break;

            case 100:
            case 101:
                owner.setSound(k == 101);
                owner.setState((byte)6);
                break;

            case 300: 
                owner.lastLevel = 2;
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
                // Item types 600 and 601 map to menuMode 0 and 1.
                owner.lastLevel = k - 600;
                owner.setState((byte)11);
                break;

            case 700: 
            case 701: 
            case 702: 
                owner.hardMode = false;
                // Item types 700 to 702 map to menuIndex 0 to 2.
                owner.slotIndex = k - 700;
                owner.setState((byte)16);
                break;

            case 1701: 
                owner.loadRecord(5, owner.currentSlot);
                owner.hardMode = true;
                owner.slotIndex = owner.deckData[0] - 5;
                owner.setState((byte)16);
                break;

            case 903: 
                s1 = (new StringBuffer()).append(((GameBase) (owner)).getString(343)).append("\n\n").append(((GameBase) (owner)).getString(344)).toString();
                break;

            case 801: 
                owner.clearCache();
                s1 = (new StringBuffer()).append(owner.getAppProperty("MIDlet-Name")).append("\n\n").append(owner.getAppProperty("MIDlet-Version")).append("\n").append(((GameBase) (owner)).getString(68)).append("\n\n").append(((GameBase) (owner)).getString(222)).toString();
                break;

            case 900: 
                s1 = (new StringBuffer()).append(((GameBase) (owner)).getString(61)).append(owner.getAppProperty("MIDlet-Name")).append(((GameBase) (owner)).getString(62)).toString();
                break;

            case 908: 
                s1 = ((GameBase) (owner)).getString(327);
                break;

            case 902: 
                s1 = ((GameBase) (owner)).getString(67);
                break;

            case 901: 
                s1 = ((GameBase) (owner)).getString(548);
                break;

            case 904: 
                s1 = ((GameBase) (owner)).getString(547);
                break;

            case 909: 
                s1 = ((GameBase) (owner)).getString(347);
                break;

            case 907: 
                s1 = (new StringBuffer()).append("").append(((GameBase) (owner)).getString(64)).toString();
                s1 = (new StringBuffer()).append(s1).append("\n\n\n").toString();
                s1 = (new StringBuffer()).append(s1).append(((GameBase) (owner)).getString(71)).toString();
                s1 = (new StringBuffer()).append(s1).append("\n\n\n").toString();
                s1 = (new StringBuffer()).append(s1).append(((GameBase) (owner)).getString(65)).toString();
                s1 = (new StringBuffer()).append(s1).append("\n\n\n").toString();
                s1 = (new StringBuffer()).append(s1).append(((GameBase) (owner)).getString(332)).toString();
                break;

            case 905: 
                s1 = ((GameBase) (owner)).getString(70);
                break;

            case 906: 
                s1 = ((GameBase) (owner)).getString(66);
                break;

            case 1100: 
                // Both sound items change the setting only when it differs, then go back one
                // level.
                if(owner.resumeEnabled)
                {
                    owner.setSound(false);
                    ((GameBase) (owner)).stopSound();
                }
                applyPending(16, parentId, itemId);
                break;

            case 1101: 
                if(!owner.resumeEnabled)
                {
                    owner.setSound(true);
                    owner.resumeGame(0);
                }
                applyPending(16, parentId, itemId);
                break;

            case 1001: 
                owner.exiting = true;
                owner.flushPending();
                break;

            case 1400: 
            case 1500: 
                applyPending(16, parentId, itemId);
                break;

            case 1801: 
                owner.deckData = null;
                // The save bytes are followed by one extra byte holding lastIndex.
                owner.deckData = new byte[owner.puzzleScreen.serialize().length + 1];
                for(int i1 = 0; i1 < owner.deckData.length - 1; i1++)
                    owner.deckData[i1] = owner.puzzleScreen.serialize()[i1];

                owner.deckData[owner.deckData.length - 1] = (byte)owner.puzzleScreen.undoCount;
                owner.saveRecord(5, owner.currentSlot);
                owner.recordLoaded = true;
                owner.puzzleScreen.setState((byte)5);
                break;

            case 1600: 
                owner.setState((byte)15);
                break;
            }
            // Any item type from 1200 to 1299 starts the game at the cursor position, after saving
            // record 0.
            if(k >= 1200 && k < 1300)
            {
                GameCanvas.difficultyLevel = (byte)cursor;
                owner.saveRecord(0, owner.currentSlot);
                owner.loadText();
                owner.restoreSave();
                owner.setState((byte)9);
            }
            // Any action that built text shows it in the message panel.
            if(s1 != null)
            {
                owner.menuView = owner.createMenuItem(s1, owner.menuFont);
                owner.setState((byte)42);
            }
        }
    }

    public final void paint(Graphics g)
    {
        switch(currentPageId())
        {
        case 200:
        case 300: 
        case 500: 
        case 800: 
        case 1600: 
            int i = owner.gaugeSprite.frameHeight(2);
            int k = 0;
            // Headers stack from y = 416 upward. When compressed, each header uses the animated
            // indicatorY height instead of the full frame height.
            int i1 = 416 - headerLabels.length * i;
            k = i;
            if(overflowing)
            {
                k = indicatorY;
                i1 = 416 - headerLabels.length * indicatorY;
            }
            if(overlayVisible)
            {
                int i2 = GameCanvas.sharedSprite.frameHeight(0) >> 1;
                if(noteMode)
                    owner.drawDialogBox(g, -1, 4, i2, 344, ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1));
                else
                {
                    ((GameBase) (owner)).drawText(g, viewWidth, -1, i2, i2, 20);
                    owner.drawDialogBox(g, 0, panelX, i2, panelWidth, ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1));
                }
                if(overlay != null)
                    overlay.paint(g);
            }
            i1 -= scrollOffset;
            for(int j2 = 0; j2 < headerLabels.length; j2++)
            {
                // While GameCanvas.muted is on, header 1 never opens. It is drawn in the greyed
                // style instead.
                if(highlight == j2 && (j2 != 1 || !GameCanvas.muted))
                {
                    if(scrollOffset > 0)
                    {
                        owner.drawBar(g, i1, scrollOffset + (i << 2), (String)headerLabels[j2], -1, true, false);
                        int paneHeight = scrollOffset + (i << 1);
                        int paneY = i1 + (i * 3 >> 1);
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

                            owner.gaugeSprite.drawFrame(g, 8, contentX + contentWidth, paneY + row * tileSize, 24);
                        }

                        int k2 = i1 + (i * 3 >> 1);
                        int k3 = k2;
                        for(int l3 = firstVisible; l3 < firstVisible + visibleCount; l3++)
                        {
                            int i4 = labelIndexAt(l3);
                            boolean flag = false;
                            // Same disabling rules as the guards in handleKeys, so disabled items
                            // look dimmed.
                            if(screenId == 300 && (itemTypeAt(i4) == 301 && owner.countFlagBits(1) >= 3 || itemTypeAt(i4) == 300 && owner.countFlagBits(2) == 1 || itemTypeAt(i4) == 303 && !owner.isUnlocked(415)))
                                flag = true;
                            if(cursor == l3 && activeState == 0 && !animating)
                            {
                                ((GameBase) (owner)).drawText(g, owner.labelIdC, -1, textX - 4, k2 + (owner.menuFont.lineHeight >> 1), 10);
                                if(flag)
                                    owner.dimFont.drawText(g, (String)itemLabels[i4], textX, k2, 20);
                                else
                                    GameCanvas.titleFont.drawText(g, (String)itemLabels[i4], textX, k2, 20);
                            } else
                            if(flag)
                                owner.dimFont.drawText(g, (String)itemLabels[i4], textX, k2, 20);
                            else
                            if(i4 == 0 && currentPageId() == 300)
                                owner.accentFont.drawText(g, (String)itemLabels[i4], textX, k2, 20);
                            else
                                owner.menuFont.drawText(g, (String)itemLabels[i4], textX, k2, 20);
                            // Label 0 on page 300 gets a two-line underline under its text.
                            if(i4 == 0 && currentPageId() == 300)
                            {
                                g.setColor(4828830);
                                g.fillRect(textX, (k2 + GameCanvas.titleFont.lineHeight) - 2, GameCanvas.titleFont.stringWidth((String)itemLabels[i4], 0), 1);
                                g.setColor(9095100);
                                g.fillRect(textX, (k2 + GameCanvas.titleFont.lineHeight) - 1, GameCanvas.titleFont.stringWidth((String)itemLabels[i4], 0), 1);
                            }
                            k2 += owner.menuFont.lineHeight;
                        }

                        if(itemCount > visibleCount)
                        {
                            int k1 = owner.gaugeSprite.frameWidth(6);
                            ((GameBase) (owner)).drawText(g, owner.labelIdA, -1, contentX - (k1 >> 1), k3, 33);
                            ((GameBase) (owner)).drawText(g, owner.labelIdB, -1, contentX - (k1 >> 1), k2, 17);
                        }
                    } else
                    {
                        owner.drawBar(g, i1, k << 1, (String)headerLabels[j2], -1, true, false);
                    }
                    // The open pane pushes the following headers down by its height.
                    i1 += scrollOffset;
                } else
                if(j2 == 1 && GameCanvas.muted)
                {
                    if(highlight == j2)
                        owner.drawBar(g, i1, k << 1, (String)headerLabels[j2], -1, true, true);
                    else
                        owner.drawBar(g, i1, k << 1, (String)headerLabels[j2], -1, false, true);
                } else
                {
                    owner.drawBar(g, i1, k << 1, (String)headerLabels[j2], -1, false, false);
                }
                i1 += k;
            }

            break;

        case 400:
            owner.drawBackground(g);
            int j = textY;
            int i3 = textX;
            int l1 = 0;
            int ai[] = GameCanvas.sharedSprite.frameOffsets;
            int i4;
            // Clamps the last drawn cell to the item count. The cell frame index equals the item
            // index.
            if(firstVisible + visibleCount > itemCount)
                i4 = itemCount;
            else
                i4 = firstVisible + visibleCount;
            for(int j4 = firstVisible; j4 < i4; j4++)
            {
                if(cursor == j4)
                {
                    l1 = labelIndexAt(j4);
                    // Locked items get selector frame 16 and unlocked items frame 15.
                    if(owner.isUnlocked(l1 + 400))
                        owner.hintSprite.drawFrameOffset(g, 15, i3, j, 0);
                    else
                        owner.hintSprite.drawFrameOffset(g, 16, i3, j, 0);
                }
                owner.hintSprite.drawFrameOffset(g, j4 + 0, i3, j, 0);
                if((j4 + 1 - firstVisible) % columns == 0)
                {
                    j += owner.hintSprite.frameOffsets[3];
                    i3 = textX;
                } else
                {
                    i3 += owner.hintSprite.frameOffsets[2];
                }
            }

            if(itemCount > visibleCount)
            {
                if(firstVisible >= columns)
                    GameCanvas.drawSmallIcon(g, 352 - ai[2] >> 1, textY - (3 * ai[3] >> 1));
                if(i4 <= itemCount - 1)
                    GameCanvas.drawTinyIcon(g, 352 - ai[2] >> 1, j + (ai[3] >> 1));
            }
            g.setColor(16756038);
            owner.drawButton(g, 16422712, owner.panelX + (owner.panelWidth >> 1) + 2, owner.panelY + owner.panelHeight - panelHeight, owner.panelWidth - 4, panelHeight, 17);
            MenuItem menuitem = owner.menuView;
            // The info panel text follows the cursor cell each frame. If the cursor cell is not
            // drawn, label 0 is used.
            menuitem.setup(menuitem.font, (String)itemLabels[l1], menuitem.left, menuitem.top, menuitem.width, menuitem.height, menuitem.align, true, menuitem.wrapped);
            g.setColor(0xffffff);
            // The level number is shown only when every description line fit in two thirds of the
            // width. A level of -1 shows as 0.
            if(fitsWidthFlag)
            {
                g.fillRect(owner.panelX + (2 * owner.panelWidth) / 3 + 8, owner.panelY + owner.panelHeight - panelHeight + 8, 4, panelHeight - 16);
                owner.trophySprite.drawFrame(g, owner.getLevel(l1) == -1 ? 0 : (int)owner.getLevel(l1), owner.panelX + (2 * owner.panelWidth) / 3 + 16 + 4 + ((owner.panelWidth - ((owner.panelX + (2 * owner.panelWidth) / 3 + 16 + 4) - owner.trophySprite.frameWidth(1 + owner.getLevel(l1)))) >> 1), owner.panelY + owner.panelHeight - (panelHeight >> 1), 3);
            }
            owner.menuView.paint(g);
            break;

        default:
            owner.drawBackground(g);
            if(titleView != null)
                titleView.paint(g);
            int k1 = textY;
            for(int l2 = firstVisible; l2 < firstVisible + visibleCount; l2++)
            {
                int l4 = labelIndexAt(l2);
                if(cursor == l2)
                {
                    ((GameBase) (owner)).drawText(g, owner.labelIdC, -1, (352 - owner.menuFont.stringWidth((String)itemLabels[l4], 0) >> 1) - 4, k1 + (owner.menuFont.lineHeight >> 1), 10);
                    // Lists are centred at 176, half the 352 width used elsewhere. Anchor 17 is
                    // TOP | HCENTER.
                    GameCanvas.titleFont.drawText(g, (String)itemLabels[l4], 176, k1, 17);
                } else
                if(screenId == 600 && l2 == firstVisible + 1 && owner.isUnseen(GameCanvas.currentGame))
                    owner.dimFont.drawText(g, (String)itemLabels[l4], 176, k1, 17);
                else
                if(screenId == 1700 && l2 == firstVisible + 1 && !owner.recordLoaded)
                    owner.dimFont.drawText(g, (String)itemLabels[l4], 176, k1, 17);
                else
                    owner.menuFont.drawText(g, (String)itemLabels[l4], 176, k1, 17);
                k1 += owner.menuFont.lineHeight;
            }

            if(itemCount > visibleCount)
            {
                GameCanvas.drawSmallIcon(g, 352 - GameCanvas.sharedSprite.frameOffsets[2] >> 1, textY - GameCanvas.sharedSprite.frameOffsets[3]);
                GameCanvas.drawTinyIcon(g, 352 - GameCanvas.sharedSprite.frameOffsets[2] >> 1, k1);
            }
            break;
        }
    }

    /**
     * Runs once after both tables are loaded. It turns each item's text id (field 4) into a string
     * in itemStrings and replaces the id with the item's index within its run of same-parent
     * items. It then fills each page's label offset (field 4) and label count (field 5). Field 5
     * is added to, and field 4 no longer holds text ids afterwards, so a second call would give
     * wrong tables.
     */
    public final void startTimer(int i)
    {
        int j = itemTable[1];
        int k = 0;
        itemStrings = new Object[itemTable.length / 5];
        for(int l = 0; l < itemTable.length / 5; l++)
        {
            int i1;
            if((i1 = itemTable[l * 5 + 1]) != j)
            {
                j = i1;
                k = 0;
            }
            itemStrings[l] = ((GameBase) (owner)).getString(itemTable[l * 5 + 4]);
            // For example, parents 200, 200, 300 give indices 0, 1, 0.
            itemTable[l * 5 + 4] = k;
            k++;
        }

        int j1 = 0;
        for(int k1 = 0; k1 < pageTable.length / 6; k1++)
        {
            // Label offsets are running totals. Pages with 3 and 4 labels get offsets 0 and 3.
            pageTable[k1 * 6 + 4] = (byte)j1;
            for(int l1 = 0; l1 < itemTable.length / 5; l1++)
                if(itemTable[l1 * 5 + 1] == pageTable[k1 * 6])
                    pageTable[k1 * 6 + 5]++;

            j1 += pageTable[k1 * 6 + 5];
        }

        int i2 = pageTable[currentPage * 6 + 5];
        scrollTicks = 0;
        if(screenMode == 3)
        {
            int j2 = owner.gaugeSprite.frameWidth(0);
            headerLabels = copyLabels(0);
            contentX = j2 + 4;
            contentWidth = 352 - 2 * contentX;
            panelX = ((GameBase) (owner)).textSize(viewWidth, -1, 0, 0) + GameCanvas.sharedSprite.frameHeight(0);
            panelWidth = 348 - panelX;
            activeState = 1;
        }
        // Restores the menu path saved by pushPage. The top-level highlight comes from the first
        // saved entry, and the screen jumps straight to the deepest saved page with its scroll.
        // The flag is cleared so the restore happens only once.
        if(owner.hasSavedPath && screenMode == 3)
        {
            highlight = findItemIndex(owner.savedPageIds[0], owner.savedPageTypes[0]);
            activeState = 0;
            firstVisible = owner.savedPageScrolls[owner.savedDepth - 1];
            enterScreen(owner.savedPageIds[owner.savedDepth - 1], findItemIndex(owner.savedPageIds[owner.savedDepth - 1], owner.savedPageTypes[owner.savedDepth - 1]));
            if(screenId != 400 && screenId != 900)
                scrollToItem(owner.savedPageIds[owner.savedDepth - 1]);
            owner.hasSavedPath = false;
        } else
        {
            enterScreen(i, 0);
        }
    }

    /**
     * Makes screen i current with cursor j. A cursor of 0 also resets the scroll. Screen 1200
     * takes its cursor from GameCanvas.difficultyLevel.
     */
    private void enterScreen(int i, int j)
    {
        screenId = i;
        overlayVisible = false;
        if(j == 0)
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
            owner.loadPanelFont(468);
            owner.buttonFont = new BitmapFont(921, 922, 927);
            int i1 = 0;
            fitsWidthFlag = true;
            // Measures the 15 description texts to size the info panel to the tallest one. If any
            // line is wider than two thirds of the area, the panel takes the full width and the
            // level number is hidden.
            for(int l2 = 0; l2 < 15; l2++)
            {
                String as1[] = GameUtils.wrapText(owner.buttonFont, (2 * owner.panelWidth) / 3, ((GameBase) (owner)).getString(l2 + 35), true);
                int l1 = as1.length;
                i1 = l1 > i1 ? l1 : i1;
                for(int j3 = 0; j3 < l1; j3++)
                    if(owner.buttonFont.stringWidth(as1[j3], 0) > (2 * owner.panelWidth) / 3)
                        fitsWidthFlag = false;

            }

            // The panel is never shorter than the number font plus margins. panelHeight is static,
            // so it is shared by all instances.
            if(owner.buttonFont.lineHeight * i1 + 2 < owner.trophySprite.frameHeight(0))
                panelHeight = owner.trophySprite.frameHeight(0) + 16;
            else
                panelHeight = owner.buttonFont.lineHeight * i1 + 16;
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
            j = GameCanvas.difficultyLevel;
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
            owner.loadCursorFont();
        else
            owner.releaseCursorFont();
        int k1 = j;
        int j2 = screenId;
        // Finds the page row whose id is screenId. If none matches, currentPage keeps its earlier
        // value.
        for(int j3 = 0; j3 < pageTotal; j3++)
            if(pageTable[j3 * 6] == j2)
            {
                currentPage = j3;
                itemCount = pageTable[j3 * 6 + 2];
                pageStart = pageTable[j3 * 6 + 1];
                if(k1 >= itemCount)
                    k1 = itemCount - 1;
                cursor = k1;
            }

        int k2;
        // A title text id of -1 means the page has no title.
        if((k2 = pageTable[currentPage * 6 + 3]) != -1)
            titleView = new MenuItem(owner.menuFont, ((GameBase) (owner)).getString(k2), owner.panelX, 0, owner.panelWidth, 208, 17);
        else
            titleView = null;
        if(itemCount != 0)
            applyPending(6, screenId, currentItemType());
    }

    /**
     * Sets the list of page i to fully open and recomputes the compressed header state. It uses
     * the same height formula as update.
     */
    private void scrollToItem(int i)
    {
        int j = owner.gaugeSprite.frameHeight(2);
        int k = pageRowCount(i);
        scrollOffset = k * owner.dimFont.lineHeight + (j >> 1);
        int l = headerLabels.length * j + pageRowCount(currentPageId()) * owner.dimFont.lineHeight + (j - owner.gaugeSprite.frameHeight(0)) + ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1);
        overflowing = owner.headerCompressed = l > 416;
        if(owner.headerCompressed)
        {
            overflowing = true;
            int i1 = 0;
            for(; l > 416; i1++)
            {
                k = pageRowCount(i) - i1;
                l = headerLabels.length * (j - owner.gaugeSprite.frameHeight(0)) + k * owner.dimFont.lineHeight + j + ((GameBase) (owner)).textSize(viewWidth, -1, 0, 1);
            }

            indicatorY = j >> 1;
            scrollOffset = k * owner.dimFont.lineHeight + j;
            visibleCount = k;
        } else
        {
            indicatorY = j;
        }
    }

    private int pageIds[];
    private int pageTypes[];
    private int pageScrolls[];
    private int stackDepth;
    private int pageTotal;
    private int currentPage;
    private int cursor;
    private int highlight;
    private int pageStart;
    private int itemCount;
    private int columns;
    private int rows;
    private int listRows;
    private int dirtyFlags;
    private int parentId;
    private int itemId;
    private int itemArg;
    private int skipCount;
    public boolean exitRequested;
    /**
     * Six ints per page: id, first item index, item count, title text id or -1, label offset,
     * label count.
     */
    private int pageTable[];
    /**
     * Five ints per item: type, parent page id, kind, target or argument, and label index (a text
     * id until startTimer runs).
     */
    private int itemTable[];
    private Object itemStrings[];
    private MenuItem overlay;
    private static int panelHeight;
    private MenuItem titleView;
    private boolean atBottom;
    private boolean overflowing;
    private boolean noteMode;
    private int textX;
    private int textY;
    private int scrollOffset;
    private int firstVisible;
    private int visibleCount;
    private int contentX;
    private int contentWidth;
    private int indicatorY;
    private boolean animating;
    private int scrollDirection;
    private int activeState;
    private Object headerLabels[];
    private Object itemLabels[];
    private boolean overlayVisible;
    private int scrollTicks;
    private int panelX;
    private int panelWidth;
    private int screenMode;
    private int screenId;
    private GameCanvas owner;
    private boolean fitsWidthFlag;
    private int viewWidth;
}
