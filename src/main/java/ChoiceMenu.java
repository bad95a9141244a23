import javax.microedition.lcdui.Graphics;

/**
 * Scrollable choice menu whose items array is a flat table of strings. It holds header numbers,
 * then rows read with a fixed stride, which is the current value of columnCount.
 */
public final class ChoiceMenu {

    public  GameCanvas  canvas;
    public  int 		columnCount;
    public  int	 		rowHeight;
    public  Sprite 		frameSprite;
    public  BitmapFont	textFont;
    public  int 		tableX;
    private int 		rowCount;
    public  String[]	items = { "" }; // NOI18N
    public  int 		tableWidth;
    public  int 		waitTime;
    public  int 		offset;
    public  int			arrowWidth;
    public  int			arrowHeight;
    public  int 		stage;

    private String[] 	titles;
    private String[] 	options;
    private String[] 	values;
    private String[][] 	groups;

    public boolean 		loaded;
    public  Sprite 		tabSprite;
    public  Sprite 		headingSprite;
    public  Sprite 		markSprite;
    private int 		iconId;
    public	String		title	= ""; // NOI18N
    public	CodeGen 		request;

    public boolean scrollable	= false;

    public int menuType;
    public int kind;
    public int viewMode = 1;
    private int lastIndex;
    public int itemCount;
    public int barTop;
    public int cellIndex;
    public int tabTop;
    public int tabFrames[] = new int[]{1,11,7,9};
    public int activeTabFrames[] = new int[]{0,10,6,8};
    private int leftHeadingWidth = 0;
    private int midHeadingWidth = 0;
    public int pageRows;
    public int tableY;
    public int tableHeight;
    public int contentRight;
    public int innerRight;
    public int buttonTextWidth;
    public int tabWidth;
    public int buttonWidth;
    public int listHeight;
    public int tabHeight;
    public int innerLeft;
    public int rightWidth;
    public int gap;
    public int midWidth;
    public int leftWidth;
    public int barWidth;
    public int rowCapacity;

    /**
     * The constructor ends on page 5, which creates the request. Page 6 reads its rows, so page 5
     * must come first.
     */
    public ChoiceMenu(GameCanvas canvas) {
        this.canvas = canvas;
        this.canvas.clearCache();
        this.canvas.responseOk = false;
        this.canvas.releaseBarSprites();
        GameCanvas.subState = 0;
        this.canvas.loadHeaderSprite(-1);
        this.canvas.loadButtonSprite(467);
        this.canvas.layoutScreen();
        this.canvas.loadPanelSprite();
        tabSprite 	= new Sprite(752);
        headingSprite 	= new Sprite(787);
        markSprite  = new Sprite(778);
        frameSprite = new Sprite(794);
        iconId = this.canvas.allocId(280, -1,1, false);
        textFont  = new BitmapFont(937,938);
        this.canvas.loadSet(32);
        this.canvas.loadHeaderSprite(467);
        this.canvas.loadMenuIcons();
        this.canvas.loadSet(33);
        this.canvas.loadBarSprites();
        this.canvas.loadTrackSprites();
        this.canvas.menuView = this.canvas.createMenuItem(new StringBuffer().append(this.canvas.getString(322)).append("\n\n").append(this.canvas.getString(249)).toString(), this.canvas.bodyFont);
        GameCanvas.setSoftKeys(-1, -1);
        barWidth = 211;
        setStage(5);
    }

    public final void setStage(int newStage) {
        stage = newStage;
        switch (newStage) {
            // There is no break after the command, so page 0 falls through and also calls
            // setMenu(0, 0, 1) like pages 1 to 3.
            case 0:
                GameCanvas.setSoftKeys(-1, 1);
            case 1:
            case 2:
            case 3:
                setMenu(newStage, 0, 1);
                break;
            case 5:
                request 	= new CodeGen(canvas);
                request.addText(canvas.playerName);
                request.addRandom(36, 56);
                request.addText(canvas.playerName);
                request.addRandom(33, 53);
                request.addText(canvas.playerName);
                request.addRandom(32, 52);
                request.addText(Integer.toString(0));
                request.addText(canvas.playerName);
                request.addRandom(34, 54);
                request.addText(Integer.toString(1));
                request.addText(canvas.playerName);
                request.addRandom(34, 54);
                request.build();
                waitTime = 0;
                break;

            case 6:
                // Rows are copied out only when the load succeeds. setMenu type 3 reads
                // groups[group], so it needs a prior successful load here, and group must be 0 or 1.
                loaded = request.check(3);
                if(loaded){
                    GameCanvas.setSoftKeys(0, -1);
                    titles 	= request.getRow(0);
                    options = request.getRow(1);
                    values 	= request.getRow(2);
                    groups 	= new String[2][];
                    groups[0] = request.getRow(3);
                    groups[1] = request.getRow(4);
                }else{
                    GameCanvas.setSoftKeys(-1, 1);
                }
                // The info box shows the list title whether or not loading succeeded.
                canvas.menuView = canvas.createMenuItem(request.message(), canvas.bodyFont);
                break;

        }
    }

    /**
     * type picks the source rows, group which of the two group lists type 3 shows, and mode the
     * view mode. Mode 0 reads a second header (count and lastIndex) that follows the first table,
     * and restores the scroll offset from it.
     */
    public final void setMenu(int type, int group, int mode) {
        int shift = 0;

        menuType = type;
        columnCount = 3;
        offset = 0;
        kind = group;
        viewMode = mode;

        switch (type) {

            case 1:
                title = canvas.getString(306);
                items = options;
                leftHeadingWidth	= headingSprite.frameWidth(2);
                midHeadingWidth 	= headingSprite.frameWidth(1);
                break;

            case 2:
                title = canvas.getString(307);
                items = values;
                leftHeadingWidth	= headingSprite.frameWidth(3);
                midHeadingWidth 	= headingSprite.frameWidth(1);
                break;

            case 3:
                title = canvas.getString(308);
                items = groups[group];
                leftHeadingWidth	= headingSprite.frameWidth(0);
                midHeadingWidth 	= headingSprite.frameWidth(1);
                break;

            case 0:
                title = canvas.getString(305);
                items = titles;
                // Type 0 rows are wider. Their count sits at items[5], and widths are read with
                // stride columnCount + 1, which is 5, or 6 in mode 0.
                columnCount ++;
                rowCount = Integer.parseInt(items[(columnCount + 1)]);
                if(mode==0){
                    shift = ((columnCount + 1) * rowCount);
                    itemCount = rowCount;
                    shift += 2;
                    rowCount = Integer.parseInt(items[columnCount + shift]);
                    lastIndex = Integer.parseInt(items[columnCount + shift + 1]);
                    columnCount++;
                }
                // Columns are sized right to left. Each is at least as wide as its heading frame,
                // and the right one also leaves room for a space plus string 303.
                rightWidth 	= max(max(widestItem(9 + shift, rowCount, columnCount + 1), widestItem(10 + shift, rowCount, columnCount + 1))+GameCanvas.lineFont.stringWidth(new StringBuffer().append(" ").append(canvas.getString(303)).toString()), headingSprite.frameWidth(0));
                midWidth 	= max(widestItem(8 + shift, rowCount, columnCount + 1), headingSprite.frameWidth(3));
                leftWidth 	= max(widestItem(7 + shift, rowCount, columnCount + 1), headingSprite.frameWidth(2));

                // Each column's left edge, minus gap, is the next column's right edge.
                contentRight	= tableX + tableWidth - 8;
                innerRight		= contentRight - rightWidth - gap;
                innerLeft		= innerRight   - midWidth   - gap;
                break;

        }

        // initialize the level properties.
        int countShift = 0;
        if(type != 0){
            rowCount = Integer.parseInt(items[(columnCount)]);

            if(mode==0){
                shift = (columnCount * rowCount);
                itemCount = rowCount;
                // In mode 0 the first table takes columnCount * count entries and the second
                // header follows it. With columnCount 3 and items[3] = 2, the header is read from
                // items[10] and items[11].
                rowCount = Integer.parseInt(items[shift + columnCount + 1]);
                lastIndex = Integer.parseInt(items[shift + columnCount + 2]);
                columnCount++;
                countShift = shift + 1;
                shift = shift + 2;
            }

            // With columnCount 3, items[3] = 2 and mode not 0, leftWidth measures items[5] and
            // items[8], and midWidth measures items[6] and items[9].
            midWidth = max(
                widestItem(6 + shift, Integer.parseInt(items[countShift+3]), columnCount),
                midHeadingWidth
            );

            leftWidth = max(
                widestItem(5 + shift, Integer.parseInt(items[countShift+3]), columnCount),
                leftHeadingWidth
            );

            innerRight	= tableX + tableWidth - 8;
            innerLeft	= innerRight - midWidth - gap;

        }

        // initialize the scroll properties.
        if(rowCapacity-1 > rowCount){
            // When everything fits, pageRows is one more than the count; otherwise it is the
            // visible rows, one fewer for type 3. With rowCapacity 6 and count 3, pageRows is 4.
            pageRows = rowCount + 1;
        }else{
            pageRows = (type == 3) ? rowCapacity-1 : rowCapacity;
        }

        if(mode==0){
            offset = Integer.parseInt(items[0]) - lastIndex;
            if((lastIndex + rowCount) < Integer.parseInt(items[0]) + (pageRows-1)){
                // This sets offset to rowCount - (pageRows - 1), the largest value scrollDown
                // can reach, so the last page stays full.
                offset = rowCount - (pageRows-1);
            }
        }

        // Scrolling needs items[0] to be non-negative and above the count. Mode 1 maps to command
        // 3 and mode 0 to command 4.
        scrollable = (Integer.parseInt(items[0]) >= 0) && (Integer.parseInt(items[0]) > rowCount);
        GameCanvas.setSoftKeys((scrollable) ? 3+Math.abs(1-mode) : -1, 1);
    }

    /**
     * With queryOnly set this is only a query: it returns true if scrolling up is possible and
     * never moves. Otherwise it steps up one row, stopping at 0, and returns false.
     */
    public final boolean scrollUp(boolean queryOnly) {
        if(queryOnly){
            if(offset > 0) return true;
        }

        if(offset > 0) {
            offset --;
        }
        return false;
    }

    /**
     * Same as scrollUp, with the bottom limit reached when offset + pageRows - 1 equals
     * rowCount.
     */
    public final boolean scrollDown(boolean queryOnly) {
        if(queryOnly) {
            if(offset + pageRows-1 < rowCount) return true;
        }

        if(offset + pageRows-1 < rowCount) {
            offset ++;
        }
        return false;

    }

    /**
     * Returns the widest of count strings starting at items[start] with stride step, or 0 when
     * count is 0. It measures with the canvas font, not textFont.
     */
    private int widestItem(int start,int count,int step){
        int widest = 0;
        for(int index=start; index<start + count*step; index+=step){
            widest = max(canvas.bodyFont.stringWidth(items[index], 0), widest);
        }
        return widest;
    }
    public static int max(int a,int b){
        return (a > b ? a : b);
    }
    /**
     * Draws a button: the left cap with "1" or "3", a middle frame tiled to cover buttonTextWidth
     * pixels, string 51 or 53 centred on the tiles, the right cap, and for kind 0 an icon.
     * buttonWidth counts the icon width even when the icon is not drawn, but not the marker shift.
     */
    public final void drawKeyButton(Graphics g, int x, int y, int button) {

        int tiledWidth = 0;
        int leftCapWidth = frameSprite.frameWidth(2);
        int rightCapWidth = frameSprite.frameWidth(0);

        if(kind == 1){
            canvas.drawImage(g, canvas.rightArrowId,-1,x,y,6);
        }

        if(button == 1){
            // offset x.
            x += canvas.imageSize(canvas.rightArrowId,-1,0,0);
        }

        frameSprite.drawFrame(g, 2, x, y, 6);

        textFont.drawText(g,((button == 0) ? "1" : "3"),x +(leftCapWidth >> 1), y, 3);

        // tiledWidth grows by whole frame widths, so the tiled span can exceed buttonTextWidth.
        // Frame 1 must have a nonzero width or this loop never ends.
        while(tiledWidth < buttonTextWidth){
            frameSprite.drawFrame(
                g,
                1,
                x + leftCapWidth + tiledWidth,
                y,
                6
            );
            tiledWidth += frameSprite.frameWidth(1);
        }


        int textX = tiledWidth >> 1;

        GameCanvas.lineFont.drawText(g,canvas.getString(button == 0 ? 51 : 53), x + leftCapWidth + textX, y, 3);
        frameSprite.drawFrame(
            g,
            0,
            x + leftCapWidth + tiledWidth,
            y,
            6
        );

        if(kind == 0 && button == 0){
            canvas.drawImage(g,iconId,-1,x + leftCapWidth + tiledWidth +rightCapWidth,y,6);
        }

        buttonWidth = leftCapWidth + tiledWidth + rightCapWidth + canvas.imageSize(iconId,-1,0,0);

    }
}
