/*
 * Runs a board-game hub screen as a state machine keyed by byte codes: setState does the one-time
 * setup for a state, update handles keys and animation each frame, and draw paints whatever the
 * current state shows. Setup runs through states 0, 14 and 2, which load sprites, build seven
 * character looks and parse one packed resource into per-piece step pages and per-cell dialogue
 * tables, then lands on the board (4) or an intro dialog. From the board the player scrolls (12),
 * plays the current step's scene dialog (7), hands off to a mini-game (8), sees the result (9) and
 * an optional follow-up dialog (13), until the last piece leads to states 10 and 15. Progress,
 * active pieces and move counts live on the host GameCanvas, and state 4 saves them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BoardScene
{
    public static boolean enabled = false;
    private MenuItem dialog;
    private GameCanvas host;
    private byte state;
    /**
     * State before the last setState call; state 11 returns to it when the quit question is
     * cancelled, which re-runs that state's setup.
     */
    private byte previousState;
    private Sprite background = null;
    /**
     * Scene pictures for the current cell, with slot 1 optional; states 7 and 13 build them from
     * spriteIds, and they are dropped on entering state 4 or on starting the mini-game.
     */
    private Sprite[] overlaySprites = null;
    private Sprite panelSprite = null;
    private Sprite effectSprite = null;
    private Sprite meterSprite = null;
    /**
     * Start of each of the eight pages inside pageData. These are bytes, and so is the loader's
     * write index, so all page data must fit within 128 bytes for the offsets to stay
     * non-negative.
     */
    private byte[] pageOffsets = null;
    /**
     * One byte per step: the low nibble is the scene row and the high nibble the column, which
     * must be 0 or 1 because it indexes two-entry arrays.
     */
    private byte[] pageData = null;
    /**
     * Two bytes per page, split by getBits in state 9 into a target piece, a mode and a second
     * piece.
     */
    private byte[] pageMeta = null;
    /**
     * Cell being played: the row picks one of 15 scenes and the column one of its two levels;
     * loadCurrentCell sets both.
     */
    private int selectedRow = -1;
    private int selectedCol = 0;
    /**
     * Screen position of the background's top-left corner, x then y; computeViewOffset clamps it
     * to zero or less before adding the bar sizes.
     */
    private int[] viewOffset = new int[2];
    /**
     * Pixel distance of the running scroll; state 12 interpolates from dragStartOffset by these
     * amounts.
     */
    private int dragDistanceX;
    private int dragDistanceY;
    private int[] dragStartOffset = new int[2];
    /**
     * Length of the scroll in milliseconds, never below 600 (see prepareScroll).
     */
    private long dragDuration = 0L;
    private long dragStartTime = 0L;
    /**
     * Net count of manual scroll steps away from the centered view: direction 0 subtracts one and
     * any other direction adds one. While it is nonzero, state 4 keeps the scrolled view instead
     * of recentering.
     */
    private int dragSteps = 0;
    /**
     * Primary dialogue entries for every cell in the chosen text variant, each holding a character
     * mask, a box type and a string id; a cell owns entryCounts[row][col] rows starting at
     * startIndex[row][col].
     */
    private int[][] cellTable = new int[120][3];
    private byte[][] startIndex = new byte[15][2];
    private byte[][] entryCounts = new byte[15][2];
    /**
     * Same layout as the primary tables, for the follow-up dialogue played in state 13 after the
     * mini-game.
     */
    private int[][] altCellTable = new int[120][3];
    private byte[][] altStartIndex = new byte[15][2];
    private byte[][] altEntryCounts = new byte[15][2];
    /**
     * Index of the next entry within the current cell; loadCell reads it and advances it by one.
     */
    private byte entryOffset = 0;
    /**
     * Mini-game screen taken from the host; state 8 forwards update and render to it.
     */
    private MatchScreen subScene = null;
    /**
     * Result compared against getSelectionLimit in state 9; entering the board resets it to -1.
     */
    public static int lastSelection = -1;
    private MenuItem messageBox = null;
    /**
     * Set once the last step of piece 7 is completed, so that the follow-up dialog leads to the
     * ending (10) instead of the board.
     */
    private boolean finished = false;
    /**
     * True when bit 0 of the player's packed looks is 0; it picks the text variant used for the
     * tables, the intro, the ending and the fixed looks of characters 4 and 5.
     */
    private boolean useFemaleText;
    /**
     * Maps tags such as "<Boy 1>" to string ids; id 0 stands for the player's name.
     */
    private Hashtable placeholderMap;
    private Avatar avatar;
    private int avatarWidth;
    private int avatarHeight;
    /**
     * Layout computed in state 14: the x of the two portrait panels, their shared top y, the
     * avatar inset inside a panel, and the top y and height of the message box.
     */
    private int firstSlotX;
    private int secondSlotX;
    private int baseY;
    private int avatarOffsetX;
    private int avatarOffsetY;
    private int messageY;
    private int panelHeight;
    /**
     * Dialog box style of the current entry, passed to drawDialogBox.
     */
    private int boxType;
    /**
     * Per row, picture frame ids for column 0 (indices 0 and 1) and column 1 (indices 2 and 3); -1
     * means no picture.
     */
    private int[][] spriteIds;
    /**
     * Character index (0 to 6) shown in the left and right portrait panels, or -1 for an empty
     * panel; slotLooks holds the matching packed looks.
     */
    private int[] slotIndices;
    private int[] slotLooks;
    /**
     * Packed look for each character index 0 to 6, filled in state 14; index 6 is the chosen
     * partner and stays -1 until host.partnerChoice is set.
     */
    private int[] characterLooks;
    /**
     * True while the partner pick is open; the keys then toggle host.partnerChoice, and
     * selectorSprite marks the current pick.
     */
    private boolean awaitingSwap;
    private String promptText;
    /**
     * Width of the banner behind promptText, or -1 until state 4 sets it.
     */
    private int promptWidth;
    private boolean hasTopBar;
    /**
     * Set by computeViewOffset when the screen is taller or wider than the background: the height
     * of the band above it, and half the width gap, used as the width of each side bar.
     */
    private int topBarHeight;
    private boolean hasSideBars;
    private int sideBarWidth;
    private int[] sideBarSizes;
    /**
     * Direction of a manual scroll (0 or 2), or -1 for the automatic pan between the two active
     * pieces; when the scroll ends, state 12 uses it to decide what to change.
     */
    private int dragDirection;
    private Sprite selectorSprite;

    /**
     * Starts in state 0, whose setup chains on through states 14 and 2, so the host must already
     * be able to load sprites, records and resources when this object is built.
     */
    public BoardScene(GameCanvas host)
    {
        spriteIds = null;
        slotIndices = new int[] {
            -1, -1
        };
        slotLooks = new int[] {
            -1, -1
        };
        characterLooks = new int[7];
        placeholderMap = new Hashtable();
        awaitingSwap = false;
        promptText = null;
        promptWidth = -1;
        hasTopBar = false;
        topBarHeight = 0;
        hasSideBars = false;
        sideBarWidth = 0;
        sideBarSizes = null;
        dragDirection = -1;
        selectorSprite = null;
        this.host = host;
        setState((byte)0);
    }

    /**
     * Clears the references to the scene pictures, background, dialog and portrait panel; the
     * meter, effect and selector sprites stay referenced.
     */
    public final void release()
    {
        overlaySprites = null;
        background = null;
        dialog = null;
        panelSprite = null;
    }

    /**
     * Threshold that lastSelection must exceed for the mini-game to count as won: 4 for column 0,
     * 3 for column 1, and -3 with the cheat, which any result of -2 or more passes, including the
     * reset value -1. State 9 also uses it to pick the failure text, 234 plus the limit, so 238 or
     * 237.
     */
    private int getSelectionLimit()
    {
        if(host.cheatActivated)
        {
            return -3;
        }

        return selectedCol == 0 ? 4 : 3;
    }

    /**
     * Records the old state, then runs the one-time setup for the new one. Several setups call
     * setState again (0 to 14 to 2, and 2 to 4 when hintOn is set), so previousState ends up as
     * the state just before the last call in the chain. States 8 and 12 have no setup here; their
     * callers prepare the fields they need.
     */
    public final void setState(byte newState)
    {
        previousState = state;
        state = newState;
        switch(newState)
        {
            case 7:
                // Only state 7 reads the row and column for the focused piece's current step;
                // state 13 replays the cell that is already selected.
                host.resetKeys();
                loadCurrentCell();

                // fall through

            case 13:
            {
                // Column 0 uses pictures 0 and 1 of the row, column 1 uses pictures 2 and 3.
                int picture = selectedCol == 0 ? 0 : 2;
                overlaySprites = new Sprite[2];
                if(spriteIds[selectedRow][picture] != -1)
                {
                    overlaySprites[0] = new Sprite(875, spriteIds[selectedRow][picture], (byte)0);
                }
                if(spriteIds[selectedRow][picture + 1] != -1)
                {
                    overlaySprites[1] = new Sprite(875, spriteIds[selectedRow][picture + 1], (byte)0);
                }
                // The dialogue starts at the cell's first entry. State 7 reads the primary table
                // and state 13 the alternate one.
                entryOffset = 0;
                loadCell(selectedRow, selectedCol, newState != 7);
                break;
            }

            case 9:
            {
                // Clearing dragSteps makes the next entry into state 4 recenter the view on the
                // current piece.
                dragSteps = 0;
                host.resetKeys();
                GameCanvas.setSoftKeys(0, -1);
                host.playMusic(4);
                // The mini-game released the dialog frame sprite when it closed.
                host.loadCursorSprite();
                String s = "";
                // Win check. Example without the cheat, column 1: a lastSelection of 4 beats the
                // limit 3 and wins, while 3 loses and shows string 237 between strings 534 and
                // 535.
                if(lastSelection > getSelectionLimit())
                {
                    // The unlock notice names the scene (35 plus row) and the level (51 or 53). It
                    // appears only while hasSaveFlag is unset, and for column 0 only while game
                    // 400 plus row is still locked.
                    if(!host.hasSaveFlag && (!host.isUnlocked(selectedRow + 400) || selectedCol == 1))
                    {
                        s = new StringBuffer().append(s).append(host.getString(529)).toString();
                        s = new StringBuffer().append(s).append(host.getString(35 + selectedRow)).toString();
                        s = new StringBuffer().append(s).append(host.getString(530)).toString();
                        s = new StringBuffer().append(s).append(selectedCol == 0 ? host.getString(51) : host.getString(53)).toString();
                        s = new StringBuffer().append(s).append(host.getString(531)).append("\n").append("\n").toString();
                    }
                    s = new StringBuffer().append(s).append(selectedCol == 0 ? host.getString(532) : host.getString(533)).toString();
                } else
                {
                    s = new StringBuffer().append(s).append(host.getString(534)).toString();
                    s = new StringBuffer().append(s).append(host.getString(234 + getSelectionLimit())).toString();
                    s = new StringBuffer().append(s).append(host.getString(535)).toString();
                }
                dialog = host.createDialogItem(s, host.bodyFont, 0, 3);
                break;
            }

            case 2:
            {
                // The resource is read in order: eight pages, each a length byte, that many step
                // bytes and two meta bytes; then four counts and the entries for each of the 15
                // rows and 2 columns; then 15 rows of four picture ids.
                GameCanvas.recordBuffer = host.loadResource(268);
                GameCanvas.readPos = 0;
                byte entryIndex;
                byte altIndex;
                byte dataIndex;
                byte metaIndex;
                int k;
                int total;
                k = total = entryIndex = altIndex = dataIndex = metaIndex = 0;
                pageOffsets = new byte[8];
                int length;
                int n;
                // first pass only measures the total page data size
                do
                {
                    if(k >= 8)
                    {
                        break;
                    }
                    length = GameCanvas.readByte();
                    total += length;
                    for(n = 0; n < length; n++)
                    {
                        GameCanvas.readByte();
                    }

                    for(n = 0; n < 2; n++)
                    {
                        GameCanvas.readByte();
                    }

                    k++;
                } while(true);
                // altIndex is still 0 here, so this rewinds to the start of the resource for the
                // second pass.
                GameCanvas.readPos = altIndex;
                pageData = new byte[total];
                pageMeta = new byte[16];
                for(k = 0; k < 8; k++)
                {
                    length = GameCanvas.readByte();
                    // Example: page lengths 5 and 3 give offsets 0 and 5, so page 1's steps are
                    // pageData[5] to pageData[7].
                    pageOffsets[k] = dataIndex;
                    for(n = 0; n < length; n++)
                    {
                        pageData[dataIndex++] = GameCanvas.readByte();
                    }

                    for(n = 0; n < 2; n++)
                    {
                        pageMeta[metaIndex++] = GameCanvas.readByte();
                    }

                }

                // each cell entry takes 6 bytes; the set for the other text variant is skipped
                for(k = 0; k < 15; k++)
                {
                    for(int j = 0; j < 2; j++)
                    {
                        // Counts for this cell in stream order: primary female and male variants,
                        // then alternate female and male; the entries follow in that same order.
                        byte femaleCount = GameCanvas.readByte();
                        byte maleCount = GameCanvas.readByte();
                        byte altFemaleCount = GameCanvas.readByte();
                        byte altMaleCount = GameCanvas.readByte();
                        // Entries of all cells share one running index, which must stay below the
                        // table size of 120.
                        startIndex[k][j] = entryIndex;
                        if(useFemaleText)
                        {
                            entryCounts[k][j] = femaleCount;
                            for(n = 0; n < femaleCount; n++)
                            {
                                cellTable[entryIndex][0] = GameCanvas.readByte();
                                cellTable[entryIndex][1] = GameCanvas.readByte();
                                cellTable[entryIndex++][2] = GameCanvas.readInt();
                            }

                            // (c << 2) + (c << 1) equals 6c, so three unused entries move readPos
                            // 18 bytes.
                            GameCanvas.readPos += (maleCount << 2) + (maleCount << 1);
                        } else
                        {
                            GameCanvas.readPos += (femaleCount << 2) + (femaleCount << 1);
                            entryCounts[k][j] = maleCount;
                            for(n = 0; n < maleCount; n++)
                            {
                                cellTable[entryIndex][0] = GameCanvas.readByte();
                                cellTable[entryIndex][1] = GameCanvas.readByte();
                                cellTable[entryIndex++][2] = GameCanvas.readInt();
                            }

                        }
                        altStartIndex[k][j] = altIndex;
                        if(useFemaleText)
                        {
                            altEntryCounts[k][j] = altFemaleCount;
                            for(n = 0; n < altFemaleCount; n++)
                            {
                                altCellTable[altIndex][0] = GameCanvas.readByte();
                                altCellTable[altIndex][1] = GameCanvas.readByte();
                                altCellTable[altIndex++][2] = GameCanvas.readInt();
                            }

                            GameCanvas.readPos += (altMaleCount << 2) + (altMaleCount << 1);
                        } else
                        {
                            GameCanvas.readPos += (altFemaleCount << 2) + (altFemaleCount << 1);
                            altEntryCounts[k][j] = altMaleCount;
                            for(n = 0; n < altMaleCount; n++)
                            {
                                altCellTable[altIndex][0] = GameCanvas.readByte();
                                altCellTable[altIndex][1] = GameCanvas.readByte();
                                altCellTable[altIndex++][2] = GameCanvas.readInt();
                            }

                        }
                    }

                }

                spriteIds = new int[15][];
                for(k = 0; k < 15; k++)
                {
                    // readByte returns a signed byte, so a stored -1 marks a missing picture.
                    spriteIds[k] = (new int[] {
                        GameCanvas.readByte(), GameCanvas.readByte(), GameCanvas.readByte(), GameCanvas.readByte()
                    });
                }

                if(host.partnerChoice != -1)
                {
                    // Restores a partner picked on an earlier visit by copying the look of
                    // character 4 or 5 into slot 6.
                    characterLooks[6] = characterLooks[4 + host.partnerChoice];
                }
                // computeViewOffset measures the background, which state 0 loaded before this
                // chain began.
                computeViewOffset(host.activePieces[host.activeIndex], viewOffset);
                placeholderMap.put("<Girl 1>", new Integer(545));
                placeholderMap.put("<Girl 2>", new Integer(546));
                placeholderMap.put("<Boy 1>", new Integer(543));
                placeholderMap.put("<Boy 2>", new Integer(544));
                placeholderMap.put("<Friend Boy>", new Integer(541));
                placeholderMap.put("<Friend Girl>", new Integer(542));
                // Id 0 is treated specially: expandPlaceholders inserts the player's name instead
                // of looking up a string.
                placeholderMap.put("<Player name>", new Integer(0));
                // Every entry into state 4 sets hintOn, so the intro dialog shows only until the
                // board is first reached, and again after the ending clears the flag.
                if(host.hintOn)
                {
                    setState((byte)4);
                } else
                {
                    host.resetKeys();
                    GameCanvas.setSoftKeys(0, 1);
                    String intro = host.getString(useFemaleText ? 349 : 416);
                    dialog = host.createDialogItem(intro, host.bodyFont, 0, 3);
                }
                host.playMusic(4);
                break;
            }

            case 14:
            {
                // Record 3 for this slot is loaded before the looks are built; state 4 saves it
                // again.
                host.loadRecord(3, host.currentSlot);
                panelSprite = new Sprite(875, 15, (byte)0);
                avatar = new Avatar(host, 15);
                new Avatar(host, 15);
                avatarWidth = avatar.spriteWidth();
                avatarHeight = avatar.spriteHeight();
                int width = panelSprite.frameWidth(15);
                int height = panelSprite.frameHeight(15);
                panelHeight = 156;
                // Splits the 352 pixel width into margins of m, 2m and m around two panels.
                // Example: panels 100 wide give m = 38, so the panels start at x 38 and 214 and
                // end 38 pixels from the right.
                int marginX = 352 - (width << 1) >> 2;
                // Example: screen height 416 and panel height 100 give marginY = 160 >> 3 = 20, so
                // messageY is 60, the 156 pixel box ends at 216, and the portraits start at baseY
                // 236.
                int marginY = GameCanvas.screenHeight - panelHeight - height >> 3;
                firstSlotX = marginX;
                secondSlotX = marginX + (marginX << 1) + width;
                messageY = (marginY << 1) + marginY;
                baseY = (marginY << 2) + panelHeight;
                avatarOffsetX = width - avatarWidth >> 1;
                avatarOffsetY = height - avatarHeight >> 1;
                // Fixed cast of seven: 0 is the player, 1 and 2 are fixed looks drawn with effect
                // frames, 3 is a random look, 4 and 5 are the two partner candidates, and 6 is the
                // chosen partner.
                for(int character = 0; character < 7; character++)
                {
                    int value = -1;
                    switch(character)
                    {
                        case 0:
                            value = host.packedFields[host.currentSlot];
                            break;

                        case 1:
                            if(effectSprite == null)
                            {
                                effectSprite = new Sprite(895);
                            }
                            value = 32;
                            break;

                        case 2:
                            if(effectSprite == null)
                            {
                                effectSprite = new Sprite(895);
                            }
                            value = 8192;
                            break;

                        case 3:
                        {
                            // a random look that differs from the player in every part, kept once chosen
                            int looks;
                            // Bit 0 matches the player's own bit 0, since useFemaleText is true
                            // exactly when that bit is 0; each of fields 1 to 4 is redrawn until
                            // it differs from the player's.
                            if(host.randomLooks == -1)
                            {
                                int playerLooks = host.packedFields[host.currentSlot];
                                avatar.packedValue = 0;
                                avatar.packedValue |= useFemaleText ? 0 : 1;
                                int current = Avatar.extractField((byte)1, playerLooks);
                                int part;
                                do
                                {
                                    part = GameUtils.randomInRange(0, 2);
                                } while(part == current);
                                avatar.setValueField((byte)1, part);
                                current = Avatar.extractField((byte)2, playerLooks);
                                do
                                {
                                    part = GameUtils.randomInRange(0, 2);
                                } while(part == current);
                                avatar.setValueField((byte)2, part);
                                current = Avatar.extractField((byte)3, playerLooks);
                                do
                                {
                                    part = GameUtils.randomInRange(0, 2);
                                } while(part == current);
                                avatar.setValueField((byte)3, part);
                                current = Avatar.extractField((byte)4, playerLooks);
                                do
                                {
                                    part = GameUtils.randomInRange(0, 2);
                                } while(part == current);
                                avatar.setValueField((byte)4, part);
                                looks = avatar.packedValue;
                            } else
                            {
                                looks = host.randomLooks;
                            }
                            value = looks;
                            host.randomLooks = value;
                            break;
                        }

                        case 4:
                            value = useFemaleText ? 65825 : 73760;
                            break;

                        case 5:
                            value = useFemaleText ? 131105 : 135456;
                            break;

                        case 6:
                            value = -1;
                            break;
                    }
                    characterLooks[character] = value;
                }

                // Setup continues straight into loading the board data.
                setState((byte)2);
                break;
            }

            case 4:
                // Swaps the loaded interface sprites for the cursor and the board's header.
                host.loadCursorSprite();
                host.releaseHeaderSprite();
                host.releaseButtonSprite();
                host.loadHeaderSprite(-1);
                // The banner names the scene of the current step: the low nibble of its page byte
                // plus 35, the same string used in the unlock notice.
                promptText = host.getString(35 + getNibble(readPageByte(currentPiece(), host.pieceProgress[currentPiece()]), 0));
                promptWidth = host.titleFont.stringWidth(promptText);
                // The banner is 1.5 times the text width; for example 200 becomes 300, while 240
                // would become 360 and is cut to 342.
                promptWidth += promptWidth >> 1;
                if(promptWidth > 352)
                {
                    promptWidth = 342;
                }
                host.hintOn = true;
                // Scene pictures from states 7 or 13 are released before the references are
                // dropped.
                if(overlaySprites != null)
                {
                    overlaySprites[0].release();
                    overlaySprites[0] = null;
                    if(overlaySprites[1] != null)
                    {
                        overlaySprites[1].release();
                        overlaySprites[1] = null;
                    }
                }
                overlaySprites = null;
                // Progress is written each time the board is shown.
                host.saveRecord(0, host.currentSlot);
                host.saveRecord(3, host.currentSlot);
                GameCanvas.setSoftKeys(0, 1);
                // After manual scrolling, the view stays where the player left it.
                if(dragSteps == 0)
                {
                    computeViewOffset(host.activePieces[host.activeIndex], viewOffset);
                }
                lastSelection = -1;
                break;

            case 10:
            {
                GameCanvas.setSoftKeys(0, -1);
                String ending = "";
                if(useFemaleText)
                {
                    // The ending text depends on whether the chosen partner's look equals
                    // candidate 4's (537) or not (536).
                    ending = expandPlaceholders(host.getString(characterLooks[6] == characterLooks[4] ? 537 : 536));
                } else
                {
                    ending = expandPlaceholders(host.getString(characterLooks[6] == characterLooks[4] ? 537 : 536));
                }
                // Resets host progress for a fresh run that starts from piece 0 in slot 0;
                // hasSaveFlag also stops later unlock notices in state 9.
                host.hasSaveFlag = true;
                dialog = host.createDialogItem(ending, host.bodyFont, 0, 3);
                host.activePieces = (new byte[] {
                    0, -1
                });
                host.hintOn = false;
                host.activeIndex = 0;
                host.pieceProgress = new byte[8];
                host.moveCount = 0;
                break;
            }

            case 11:
            {
                host.resetKeys();
                GameCanvas.setSoftKeys(0, 1);
                String question = new StringBuffer().append(host.playerNames[host.currentSlot]).append(host.getString(345)).toString();
                dialog = host.createDialogItem(question, host.bodyFont, 0, 3);
                break;
            }

            case 15:
            {
                GameCanvas.setSoftKeys(0, -1);
                String closing = host.getString(540);
                dialog = host.createDialogItem(closing, host.bodyFont, 0, 3);
                break;
            }

            case 0:
                // The background and meter sprites must exist before state 14 chains on, because
                // later states measure them.
                GameCanvas.subState = 0;
                host.loadSet(39);
                background = new Sprite(840);
                meterSprite = new Sprite(890);
                // Bit 0 of the player's packed looks picks the text variant: 0 means the female
                // texts.
                useFemaleText = (host.packedFields[host.currentSlot] & 1) == 0;
                setState((byte)14);
                break;
        }
    }

    /**
     * Runs one frame of input or animation for the current state. keys stays 0 when the host
     * reports no key flag, so key-driven states do nothing that frame, while state 12 still
     * animates and state 8 still updates the mini-game.
     */
    public final void update()
    {
        int keys = 0;
        if(host.hasKeyFlag())
        {
            keys = GameCanvas.keyFlags;
        }
        switch(state)
        {
            default:
                break;

            case 11:
                // Confirm quits; the back keys return to the state where the question was opened,
                // re-running that state's setup.
                if((keys & 0x2050) != 0)
                {
                    host.quitToMenu();
                }
                if((keys & 0x1000a0) != 0)
                {
                    setState(previousState);
                }
                break;

            case 8:
                subScene.update();
                break;

            // Board: confirm plays the current step's scene, the two horizontal key groups scroll,
            // and back opens the quit question.
            case 4:
                if((keys & 0x2050) != 0)
                {
                    setState((byte)7);
                }
                if((keys & 0x4008) != 0)
                {
                    // Leftmost allowed offset, where the background's right edge meets the right
                    // bar. Example: a 600 wide background with no bars gives -248; from -230, -252
                    // is not above -237, so no further move starts.
                    int minOffsetX = 352 - sideBarWidth - background.frameWidth(16);
                    if((viewOffset[0] - 22) > (minOffsetX + 11))
                    {
                        beginMove(2);
                    }
                }
                if((keys & 0x1004) != 0)
                {
                    // Scrolls back only while the view is more than 11 pixels left of its origin:
                    // -20 moves, because -20 + 22 = 2 is below 11, but -10 does not.
                    if((viewOffset[0] + 22) < 11)
                    {
                        beginMove(0);
                    }
                }
                if((keys & 0xa0) != 0)
                {
                    setState((byte)11);
                }
                break;

            case 2:
                if(dialog != null)
                {
                    dialog.handleKey(keys);
                }
                // Intro: confirm goes to the board and back opens the quit question.
                if((keys & 0x2050) != 0)
                {
                    setState((byte)4);
                }
                if((keys & 0x1000a0) != 0)
                {
                    setState((byte)11);
                }
                break;

            case 12:
            {
                long elapsed;
                // The scroll ends once the elapsed time passes the duration; the view keeps its
                // last interpolated position.
                if((elapsed = (System.currentTimeMillis() - dragStartTime)) > dragDuration)
                {
                    if(dragDirection != -1)
                    {
                        // A manual step only updates the step count; an automatic pan moves the
                        // focus to the other active piece, and the next state 4 recenters on it.
                        dragSteps += dragDirection == 0 ? -1 : 1;
                    }
                    else
                    if(dragSteps == 0 && bothSlotsActive())
                    {
                        host.activeIndex ^= 1;
                    }
                    setState((byte)4);
                    break;
                }
                // Linear interpolation in 8.8 fixed point. With elapsed = 300, dragDuration = 600 and
                // dragDistanceX = 22, (300 << 8) / 600 = 128, and 128 * 22 >> 8 = 11 pixels. The int
                // casts assume the elapsed time and duration fit in an int.
                viewOffset[0] = dragStartOffset[0] + (((int)elapsed << 8) / (int)dragDuration * dragDistanceX >> 8);
                viewOffset[1] = dragStartOffset[1] + (((int)elapsed << 8) / (int)dragDuration * dragDistanceY >> 8);
                break;
            }

            case 7:
            case 13:
                // While the partner pick is open, the toggle keys swap between candidates 0 and 1.
                if(awaitingSwap && (keys & 0x500c) != 0)
                {
                    host.partnerChoice ^= 1;
                }
                if(dialog != null)
                {
                    dialog.handleKey(keys);
                }
                if(messageBox != null)
                {
                    messageBox.handleKey(keys);
                }
                // Confirm first closes any open partner pick, then shows the cell's next entry.
                // Once the entries run out, state 7 launches the mini-game and state 13 goes to
                // the ending or the board.
                if((keys & 0x2050) != 0)
                {
                    if(awaitingSwap)
                    {
                        awaitingSwap = false;
                        characterLooks[6] = characterLooks[4 + host.partnerChoice];
                        selectorSprite = null;
                    }
                    if(entryOffset < (state == 7 ? entryCounts[selectedRow][selectedCol] : altEntryCounts[selectedRow][selectedCol]))
                    {
                        loadCell(selectedRow, selectedCol, state != 7);
                    } else
                    if(state == 7)
                    {
                        setState((byte)8);
                        overlaySprites[0].release();
                        if(overlaySprites[1] != null)
                        {
                            overlaySprites[1].release();
                        }
                        overlaySprites = null;
                        loadCurrentCell();
                        // The mini-game id is 400 plus the row and its level is the column; state
                        // 9 checks the same id with isUnlocked.
                        int gameId = 400 + selectedRow;
                        host.lastLevel = selectedCol;
                        host.startGame(gameId, (byte)4);
                        // The started game becomes host.screen, which state 8 then drives.
                        subScene = host.screen;
                        setState((byte)8);
                    } else
                    if(finished)
                    {
                        setState((byte)10);
                    } else
                    {
                        setState((byte)4);
                    }
                }
                // Back skips the scene only before the mini-game; the follow-up dialog in state 13
                // has no skip.
                if((keys & 0xa0) != 0 && state == 7)
                {
                    setState((byte)4);
                }
                break;

            case 15:
                if((keys & 0x2050) != 0)
                {
                    host.quitToMenu();
                }
                break;

            case 9:
                if(dialog != null)
                {
                    dialog.handleKey(keys);
                }
                // Confirm after a win advances the current piece; after a loss the board returns
                // with the same step, so that scene is played again.
                if((keys & 0x2050) != 0)
                {
                    if(lastSelection > getSelectionLimit())
                    {
                        // Steps at half the page length (rounded down) and at its end are
                        // checkpoints that read move data. Example: with length 6, steps 2 and 5
                        // are checkpoints, since progress + 1 then equals 3 or 6.
                        if(host.pieceProgress[currentPiece()] + 1 == (getPageLength(currentPiece()) >> 1) || host.pieceProgress[currentPiece()] + 1 == getPageLength(currentPiece()))
                        {
                            if(host.pieceProgress[currentPiece()] < getPageLength(currentPiece()))
                            {
                                host.pieceProgress[currentPiece()]++;
                            }
                            // Finishing the last step of piece 7 ends the run after that cell's
                            // follow-up dialog.
                            if(currentPiece() == 7 && host.pieceProgress[currentPiece()] == getPageLength(currentPiece()))
                            {
                                commitCell();
                                finished = true;
                                setState((byte)13);
                                break;
                            }
                            int piece = currentPiece();
                            // The meta byte is taken at pageOffsets[piece] >> 1 plus progress >>
                            // 2. Its bits 0 to 2 give the target piece, bits 3 and 4 a mode, and
                            // bits 5 to 7 a second piece.
                            int metaBase = pageOffsets[piece] >> 1;
                            byte meta = pageMeta[metaBase + (host.pieceProgress[piece] >> 2)];
                            byte target;
                            // Two targets can take the limited move of tryApplyMove instead: piece
                            // 2 while piece 5 has no progress, up to moveCount 2, and piece 4 once
                            // piece 7 has progress, up to moveCount 8.
                            if((target = getBits(meta, 0)) == 2 && host.pieceProgress[5] == 0)
                            {
                                if(tryApplyMove(2, target))
                                {
                                    break;
                                }
                            } else
                            if(target == 4 && host.pieceProgress[7] > 0)
                            {
                                if(tryApplyMove(8, target))
                                {
                                    break;
                                }
                            } else
                            {
                                host.activePieces[host.activeIndex] = target;
                            }
                            host.moveCount++;
                            commitCell();
                            byte mode;
                            // Mode 3 clears the slot that is not focused, leaving one piece; modes
                            // 1 and 2 put the second piece in slot 0 if it is empty, otherwise in
                            // slot 1.
                            if((mode = getBits(meta, 1)) == 3)
                            {
                                host.activePieces[host.activeIndex != 0 ? 0 : 1] = -1;
                                host.activeIndex = 0;
                            } else
                            if(mode != 0)
                            {
                                host.activePieces[host.activePieces[0] == -1 ? 0 : 1] = getBits(meta, 2);
                            }
                            // Keeps the focus on a filled slot: 0 when only slot 0 is used, 1 when
                            // slot 0 is empty.
                            if(host.activePieces[0] != -1)
                            {
                                if(host.activePieces[1] == -1)
                                {
                                    host.activeIndex = 0;
                                }
                            } else
                            {
                                host.activeIndex = 1;
                            }
                        } else
                        {
                            commitCell();
                            host.pieceProgress[currentPiece()]++;
                        }
                        // Cells with no follow-up entries return straight to the board.
                        if(altEntryCounts[selectedRow][selectedCol] == 0)
                        {
                            setState((byte)4);
                            break;
                        } else
                        {
                            setState((byte)13);
                            break;
                        }
                    } else
                    {
                        setState((byte)4);
                        break;
                    }
                }
                break;

            case 10:
                if((keys & 0x2050) != 0)
                {
                    setState((byte)15);
                }
                break;
        }
    }

    /**
     * Paints the fill colour in any bars, the background at viewOffset, a frame over each piece
     * that is not active, a blinking highlight on the focused piece, the step meters and the scene
     * banner. With hideBoard, only the fills, the background and any highlight are drawn, as the
     * dialog states need.
     */
    private void drawScene(Graphics g, boolean hideBoard, boolean blinkCurrent)
    {
        if(hasTopBar)
        {
            g.setColor(0xb7d8fc);
            g.fillRect(0, 0, 352, topBarHeight);
        }
        if(hasSideBars)
        {
            g.setColor(0xb7d8fc);
            // Side bars are sky-coloured for sideBarSizes[1] pixels below the vertical offset and
            // green beneath that, so both move with the view.
            g.fillRect(0, viewOffset[1], sideBarWidth, sideBarSizes[1] + 1);
            g.fillRect(352 - sideBarWidth - 1, viewOffset[1], sideBarWidth + 1, sideBarSizes[1] + 1);
            g.setColor(0x90b64e);
            g.fillRect(0, sideBarSizes[1] + 1 + viewOffset[1], sideBarWidth + 1, GameCanvas.screenHeight);
            g.fillRect(352 - sideBarWidth - 1, sideBarSizes[1] + 1 + viewOffset[1], sideBarWidth + 1, GameCanvas.screenHeight);
        }
        background.drawFrame(g, 16, viewOffset[0], viewOffset[1], 0);
        for(int i = 0; i < 8; i++)
        {
            if(i != host.activePieces[0] && i != host.activePieces[1] && !hideBoard)
            {
                background.drawFrameOffset(g, 8 + i, viewOffset[0], viewOffset[1], 0);
            }
            // The highlight shows only when the millisecond clock modulo 1000 is above 500, so it
            // blinks once per second.
            if(host.activePieces[host.activeIndex] != -1 && blinkCurrent && (System.currentTimeMillis() % 1000L > 500L))
            {
                background.drawFrameOffset(g, 0 + host.activePieces[host.activeIndex], viewOffset[0], viewOffset[1], 0);
            }
            if(!hideBoard)
            {
                drawMeter(g, 0);
                drawMeter(g, 1);
            }
        }

        if(!hideBoard)
        {
            // The banner is centered on the 352 pixel width and is 1.5 line heights tall; anchor
            // 20 is TOP|LEFT and 17 is TOP|HCENTER, with x 176 at the middle.
            host.drawButton(g, 0xeff7fb, 352 - promptWidth >> 1, 0, promptWidth, host.titleFont.lineHeight + (host.titleFont.lineHeight >> 1), 20);
            host.titleFont.drawText(g, promptText, 176, host.titleFont.lineHeight >> 2, 17);
        }
    }

    /**
     * Draws the step meter of the piece in one slot, at the offsets of frame 17 plus the piece: a
     * bar of left cap, filler tiles and right cap, then one mark per step, filled for completed
     * steps, with a cursor on the focused slot's next step.
     */
    private void drawMeter(Graphics g, int slot)
    {
        if(host.activePieces[slot] == -1)
        {
            return;
        }
        int x = background.frameOffsetX(17 + host.activePieces[slot]) + viewOffset[0];
        int y = background.frameOffsetY(17 + host.activePieces[slot]) + viewOffset[1];
        int length = getPageLength(host.activePieces[slot]);
        // Example: a mark 12 pixels wide and filler tiles 4 wide give 3 tiles per mark, so the
        // marks sit 20 pixels apart (12 + 2 × 4).
        int tilesPerMark = meterSprite.frameWidth(2) / meterSprite.frameWidth(4);
        // pad centers the marks vertically in the bar, and the cursor insets center frame 0 around
        // a mark.
        int pad = meterSprite.frameHeight(4) - meterSprite.frameHeight(2) >> 1;
        int cursorInsetX = meterSprite.frameWidth(0) - meterSprite.frameWidth(2) >> 1;
        int cursorInsetY = meterSprite.frameHeight(0) - meterSprite.frameHeight(2) >> 1;
        // Each step takes (tilesPerMark + 2) filler tiles, less 2 at the end. The filler runs fill the
        // bar behind the step marks.
        int filler = length * (tilesPerMark + 2) - 2;
        // With length 4 and 3 tiles per mark, 18 filler tiles follow the left cap before the right
        // cap closes the bar.
        meterSprite.drawFrame(g, 3, x, y, 0);
        int tileX = x + meterSprite.frameWidth(3);
        for(int n = 0; n < filler; n++)
        {
            meterSprite.drawFrame(g, 4, tileX, y, 0);
            tileX += meterSprite.frameWidth(4);
        }
        meterSprite.drawFrame(g, 5, tileX, y, 0);
        tileX = x + meterSprite.frameWidth(3);
        for(int step = 0; step < length; step++)
        {
            meterSprite.drawFrame(g, step < host.pieceProgress[host.activePieces[slot]] ? 1 : 2, tileX, y + pad, 0);
            // Only the focused slot shows the cursor, on its first unfinished step; a finished
            // page has no step at that index, so it shows none.
            if(host.activeIndex == slot && step == host.pieceProgress[host.activePieces[slot]])
            {
                meterSprite.drawFrame(g, 0, tileX - cursorInsetX, (y + pad) - cursorInsetY, 0);
                meterSprite.drawFrame(g, 6, tileX, y + pad, 0);
            }
            tileX += meterSprite.frameWidth(2) + (meterSprite.frameWidth(4) << 1);
        }
    }

    /**
     * Paints for the current state. Dialog states draw the background without board marks beneath
     * their dialog, the board and scroll states show the full board, and state 8 hands painting to
     * the mini-game.
     */
    public final void draw(Graphics g)
    {
        switch(state)
        {
            default:
                break;

            case 11:
                drawScene(g, true, false);
                drawAvatar(g);
                host.drawDialogPanel(g, false);
                dialog.paintAligned(g, 5);
                break;

            case 8:
                host.drawBackground(g);
                subScene.render(g);
                break;

            case 4:
            case 12:
                drawScene(g, false, true);
                break;

            case 9:
                drawScene(g, true, false);
                host.drawDialogPanel(g, false);
                dialog.paintAligned(g, 5);
                break;

            case 10:
            case 15:
                drawScene(g, true, false);
                drawAvatar(g);
                host.drawDialogPanel(g, false);
                dialog.paintAligned(g, 5);
                break;

            case 2:
                drawScene(g, true, false);
                drawAvatar(g);
                host.drawDialogPanel(g, false);
                dialog.paintAligned(g, 5);
                break;

            case 13:
            case 7:
            {
                drawScene(g, true, false);
                int row = selectedRow;
                int picture = selectedCol == 0 ? 0 : 2;
                int x = 0;
                // these scene pictures are aligned to the right edge
                switch(spriteIds[row][picture])
                {
                case 1:
                case 3:
                case 5:
                case 8:
                case 9:
                case 13:
                    x = 1;
                    break;

                default:
                    x = 0;
                    break;
                }
                // Example: a right-aligned frame 200 wide starts at x 152, and the others start at
                // 0. Anchor 36 (BOTTOM|LEFT) rests the picture on the bottom edge of the screen.
                if(x != 0)
                {
                    x = 352 - overlaySprites[0].frameWidth(spriteIds[row][picture]);
                } else
                {
                    x = 0;
                }
                overlaySprites[0].drawFrame(g, spriteIds[row][picture], x, GameCanvas.screenHeight, 36);
                if(overlaySprites[1] != null)
                {
                    // The second picture is placed by the difference between the two frames'
                    // offsets, measured from the first picture's top-left corner.
                    int height = overlaySprites[0].frameHeight(spriteIds[row][picture]);
                    overlaySprites[1].drawFrameOffset(g, spriteIds[row][picture + 1], x + Math.abs(overlaySprites[0].frameOffsetX(spriteIds[row][picture]) - overlaySprites[1].frameOffsetX(spriteIds[row][picture + 1])), (GameCanvas.screenHeight - height) + Math.abs(overlaySprites[0].frameOffsetY(spriteIds[row][picture]) - overlaySprites[1].frameOffsetY(spriteIds[row][picture + 1])), 20);
                }
                host.drawDialogBox(g, boxType, 8, messageY, 336, panelHeight);
                messageBox.paintAligned(g, 5);
                drawSlotSprites(g, firstSlotX, baseY, 0);
                drawSlotSprites(g, secondSlotX, baseY, 1);
                break;
            }
        }
    }

    /**
     * Draws the player's own look in the right panel for the intro, ending and quit dialogs.
     */
    private void drawAvatar(Graphics g)
    {
        panelSprite.drawFrame(g, 15, secondSlotX, baseY, 0);
        avatar.paintTiles(g, secondSlotX + avatarOffsetX, baseY + avatarOffsetY, host.packedFields[host.currentSlot]);
    }

    /**
     * Draws one scene portrait when its slot is filled: the panel, the partner selector when this
     * slot is the current pick, the packed look, and effect frames for character 1 (frame 1) and
     * character 2 (frames 1 and 0).
     */
    private void drawSlotSprites(Graphics g, int x, int y, int slot)
    {
        if(slotLooks[slot] != -1)
        {
            panelSprite.drawFrame(g, 15, x, y, 0);
            if(awaitingSwap && host.partnerChoice == slot)
            {
                selectorSprite.drawFrameOffset(g, 15, x, y, 0);
            }
            avatar.paintTiles(g, x + avatarOffsetX, y + avatarOffsetY, slotLooks[slot]);
            if(slotIndices[slot] == 1)
            {
                effectSprite.drawFrameOffset(g, 1, x + avatarOffsetX, y + avatarOffsetY, 0);
            }
            if(slotIndices[slot] == 2)
            {
                effectSprite.drawFrameOffset(g, 1, x + avatarOffsetX, y + avatarOffsetY, 0);
                effectSprite.drawFrameOffset(g, 0, x + avatarOffsetX, y + avatarOffsetY, 0);
            }
        }
    }

    /**
     * Decodes the focused piece's current step byte into the scene row (low nibble) and column
     * (high nibble); 0x15 gives row 5, column 1.
     */
    private void loadCurrentCell()
    {
        int piece = currentPiece();
        byte cell = readPageByte(piece, host.pieceProgress[piece]);
        selectedRow = getNibble(cell, 0);
        selectedCol = getNibble(cell, 1);
    }

    /**
     * Records the played cell on the host: unlocks its row and marks its row and column as seen.
     */
    private void commitCell()
    {
        host.unlock(selectedRow, false);
        host.setSeenFlag(selectedRow, selectedCol);
    }

    private boolean tryApplyMove(int maxMoves, byte target)
    {
        // The move is taken only while moveCount is at most maxMoves. Past that, the piece moves to the
        // target as usual and the caller goes on.
        if(host.moveCount > maxMoves)
        {
            host.activePieces[host.activeIndex] = target;
            return false;
        }
        // On a taken move the focused slot empties, the focus passes to the other slot and the
        // cell is committed; the next state is already set, so the caller must stop.
        host.activePieces[host.activeIndex] = -1;
        host.activeIndex ^= 1;
        host.moveCount++;
        commitCell();
        if(altEntryCounts[selectedRow][selectedCol] == 0)
        {
            setState((byte)4);
        } else
        {
            setState((byte)13);
        }
        return true;
    }

    /**
     * Starts a scroll; direction 0 raises the view's x by 22 and direction 2 lowers it by 21. With
     * one active piece it always scrolls manually. With two, slot is 0 when the focused piece's
     * frame lies left of or level with the other's, otherwise 2. If no manual steps are pending
     * and dir differs from slot, it pans to the other piece instead, or switches focus at once
     * when both views coincide.
     */
    private void beginMove(int dir)
    {
        int slot;
        dragDirection = -1;
        switch(slot = bothSlotsActive() ? background.frameOffsetX(host.activePieces[host.activeIndex]) - background.frameOffsetX(host.activePieces[host.activeIndex ^ 1]) <= 0 ? 0 : 2 : 1)
        {
            case 1:
                prepareScroll(true, dir);
                dragDirection = dir;
                setState((byte)12);
                return;
            case 0:
            case 2:
                if(dragSteps == 0 && slot != dir)
                {
                    prepareScroll(false, -1);
                    if(dragDistanceX == 0 && dragDistanceY == 0)
                    {
                        host.activeIndex ^= 1;
                        setState((byte)4);
                        return;
                    } else
                    {
                        setState((byte)12);
                        return;
                    }
                }
                dragDirection = dir;
                prepareScroll(true, dir);
                setState((byte)12);
                return;
            default:
                return;
        }
    }

    /**
     * Number of steps in a page: the gap to the next page's offset, or for page 7 the rest of
     * pageData. Offsets 0 and 5 make page 0 five steps long.
     */
    private int getPageLength(int page)
    {
        if(page != 7)
        {
            return pageOffsets[page + 1] - pageOffsets[page];
        } else
        {
            return pageData.length - pageOffsets[page];
        }
    }

    private byte readPageByte(int page, int step)
    {
        byte offset = pageOffsets[page];
        return pageData[offset + step];
    }

    /**
     * Piece in the focused slot, or -1 when that slot is empty.
     */
    private int currentPiece()
    {
        return host.activePieces[host.activeIndex];
    }

    /**
     * Field 0 is bits 0 to 3 and field 1 is bits 4 to 7, so 0x15 gives 5 and 1; any other field
     * gives 0.
     */
    private static byte getNibble(byte value, int field)
    {
        switch(field)
        {
            default:
                return 0;

            case 0:
                return (byte)(value & 0xf);

            case 1:
                return (byte)((value >> 4) & 0xf);
        }
    }

    /**
     * Splits a meta byte into bits 0 to 2, bits 3 and 4, and bits 5 to 7. Example: 0x5A (0101
     * 1010) gives 2, 3 and 2.
     */
    private static byte getBits(byte value, int field)
    {
        switch(field)
        {
            default:
                return 0;

            case 0:
                return (byte)(value & 7);

            case 1:
                return (byte)((value >> 3) & 3);

            case 2:
                return (byte)((value >> 5) & 7);
        }
    }

    private boolean bothSlotsActive()
    {
        byte count = 0;
        if(host.activePieces[0] != -1)
        {
            count++;
        }
        if(host.activePieces[1] != -1)
        {
            count++;
        }
        return count == 2;
    }

    /**
     * Sets up the state 12 animation. A manual scroll starts from the current view and moves 22
     * pixels for dir 0 or -21 otherwise; an automatic one goes from the focused piece's centered
     * view to the other slot's. The duration is 15 ms per pixel along the longer axis, never less
     * than 600: 22 pixels give 330, which is raised to 600, while a 100 pixel pan takes 1500.
     */
    private void prepareScroll(boolean manual, int dir)
    {
        int target[] = new int[2];

        if(!manual)
        {
            computeViewOffset(host.activePieces[host.activeIndex], dragStartOffset);
        } else
        {
            System.arraycopy(viewOffset, 0, dragStartOffset, 0, 2);
        }
        if(!manual)
        {
            computeViewOffset(host.activePieces[host.activeIndex != 0 ? 0 : 1], target);
        }
        if(!manual)
        {
            dragDistanceX = target[0] - dragStartOffset[0];
            dragDistanceY = target[1] - dragStartOffset[1];
        } else
        {
            dragDistanceX = dir != 0 ? -21 : 22;
            dragDistanceY = 0;
        }
        dragDuration = Math.abs(dragDistanceX) > Math.abs(dragDistanceY) ? Math.abs(dragDistanceX) : Math.abs(dragDistanceY);
        dragDuration *= 15L;
        if(dragDuration < 600L)
        {
            dragDuration = 600L;
        }
        dragStartTime = System.currentTimeMillis();
    }

    /**
     * Writes into offset the view position that centers a piece's frame in the area beside any
     * bars, then clamps it so no gap shows past the background. As a side effect it also sets the
     * bar fields that drawScene and state 4 read.
     */
    private void computeViewOffset(int piece, int offset[])
    {
        int areaWidth = 352;
        int areaHeight = GameCanvas.screenHeight;
        int bgHeight = background.frameHeight(16);
        int bgWidth = background.frameWidth(16);
        hasTopBar = areaHeight - bgHeight > 0;
        hasSideBars = 352 - bgWidth > 0;
        if(hasTopBar)
        {
            topBarHeight = areaHeight - bgHeight > 0 ? areaHeight - bgHeight : 0;
            areaHeight -= topBarHeight;
        }
        if(hasSideBars)
        {
            sideBarSizes = background.frameBounds;
            sideBarWidth = 352 - bgWidth > 0 ? 352 - bgWidth : 0;
            areaWidth = 352 - sideBarWidth;
            // Each side gets half of the gap; areaWidth was already reduced by the full gap.
            sideBarWidth >>= 1;
        }
        int pieceX = background.frameOffsetX(piece + 0);
        int pieceY = background.frameOffsetY(piece + 0);
        int pieceWidth = background.frameWidth(piece + 0);
        int pieceHeight = background.frameHeight(piece + 0);
        int x = -pieceX + ((areaWidth - pieceWidth) >> 1);
        int y = -pieceY + ((areaHeight - pieceHeight) >> 1);
        // Example: area 352, background 600, and a piece at x 500 that is 80 wide. Centering gives
        // -364, which would leave 116 pixels uncovered on the right, so x becomes -248. The x > 0
        // clamp runs last, so with a narrow background the left edge wins.
        if((x + bgWidth) < areaWidth)
        {
            x += areaWidth - (x + bgWidth);
        }
        if((y + bgHeight) < areaHeight)
        {
            y += areaHeight - (y + bgHeight);
        }
        if(x > 0)
        {
            x = 0;
        }
        if(y > 0)
        {
            y = 0;
        }
        offset[0] = x + sideBarWidth;
        offset[1] = y + topBarHeight;
    }

    /**
     * Replaces each tag from left to right with its string, or with the player's name for id 0.
     * The text from the first '<' to the first '>' is taken as the key, so every tag must be a key
     * of placeholderMap, and inserted text that contains '<' is expanded again.
     */
    private String expandPlaceholders(String s)
    {
        String result = s;
        int start;
        for(start = result.indexOf("<"); start != -1; start = result.indexOf("<"))
        {
            int end = result.indexOf(">") + 1;
            String key = result.substring(start, end);
            StringBuffer buffer = new StringBuffer(result);
            buffer.delete(start, end);
            int id = ((Integer)placeholderMap.get(key)).intValue();
            buffer.insert(start, id == 0 ? host.playerNames[host.currentSlot] : host.getString(id));
            result = buffer.toString();
        }

        return result;
    }

    /**
     * Shows the entry at entryOffset from the primary or alternate table, fills the two portrait
     * slots from its character mask and advances entryOffset.
     */
    private void loadCell(int row, int col, boolean alt)
    {
        byte start = alt ? altStartIndex[row][col] : startIndex[row][col];
        // bit mask of the characters shown; at most two slots are filled
        int mask = alt ? altCellTable[start + entryOffset][0] : cellTable[start + entryOffset][0];
        boolean firstSet = false;
        byte count = 0;
        slotIndices[0] = slotIndices[1] = -1;
        slotLooks[0] = slotLooks[1] = -1;
        // Character 0 always takes the left slot when present. Example: mask 9 (bits 0 and 3)
        // fills slots with 0 and 3; mask 8 fills only 3, which the step below moves to the right
        // slot; mask 0 leaves both slots empty.
        if((mask & 1) != 0)
        {
            firstSet = true;
            slotIndices[count++] = 0;
        }
        for(int k = firstSet ? 1 : 0; k < 7; k++)
        {
            if((mask & (1 << k)) != 0)
            {
                slotIndices[count++] = k;
            }
            if(count == 2)
            {
                break;
            }
        }

        // A lone character other than the player moves to the right panel, leaving the left one
        // empty.
        if(slotIndices[1] == -1 && slotIndices[0] != 0)
        {
            slotIndices[1] = slotIndices[0];
            slotIndices[0] = -1;
        }
        slotLooks[0] = slotIndices[0] != -1 ? characterLooks[slotIndices[0]] : -1;
        slotLooks[1] = slotIndices[1] != -1 ? characterLooks[slotIndices[1]] : -1;
        boxType = alt ? altCellTable[start + entryOffset][1] : cellTable[start + entryOffset][1];
        int textId = alt ? altCellTable[start + entryOffset++][2] : cellTable[start + entryOffset++][2];
        String s = host.getString(textId);
        s = expandPlaceholders(s);
        // The text area sits 4 pixels inside the dialog box drawn at messageY and is 328 wide and
        // panelHeight - 12 tall.
        messageBox = new MenuItem(host.bodyFont, s, 12, messageY + 4, 328, (panelHeight - 8) - 4, 3);
        // On this one cell, after its second line, the player picks a partner. partnerChoice then
        // toggles with the keys until confirm copies the choice into characterLooks[6].
        if(row == 8 && col == 1 && alt && entryOffset == 2)
        {
            host.partnerChoice = 0;
            selectorSprite = new Sprite(875, 16, (byte)0);
            awaitingSwap = true;
        }
    }

}
