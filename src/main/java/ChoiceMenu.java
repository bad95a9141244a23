import javax.microedition.lcdui.Graphics;

/**
 * Scrollable choice menu whose items array is a flat table of strings. It holds header numbers,
 * then rows read with a fixed stride, which is the current value of row.
 */
public final class ChoiceMenu {

    public  GameCanvas  canvas;
    public  int 		row;
    public  int	 		rowHeight;
    public  Sprite 		frameSprite;
    public  BitmapFont	textFont;
    public  int 		tableX;
    private int 		levelStart;
    public  String[]	items = { "" }; // NOI18N
    public  int 		tableWidth;
    public  int 		screenIndex;
    public  int 		offset;
    public  int			arrowWidth;
    public  int			arrowHeight;
    public  int 		stage;

    private String[] 	titles;
    private String[] 	options;
    private String[] 	values;
    private String[][] 	groups;

    public boolean 		loaded;
    public  Sprite 		labelFont;
    public  Sprite 		midSprite;
    public  Sprite 		markSprite;
    private int 		iconId;
    public	String		title	= ""; // NOI18N
    public	CodeGen 		optionList;

    public boolean scrollable	= false;

    public int menuType;
    public int kind;
    public int viewMode = 1;
    private int lastIndex;
    public int itemCount;
    public int barTop;
    public int cellIndex;
    public int tabTop;
    public int choices[] = new int[]{1,11,7,9};
    public int keyIconsB[] = new int[]{0,10,6,8};
    private int minValue = 0;
    private int maxValue = 0;
    public int pageRows;
    public int tableY;
    public int tableHeight;
    public int contentRight;
    public int innerRight;
    public int thumbCount;
    public int tileWidth;
    public int startPos;
    public int listHeight;
    public int tabHeight;
    public int innerLeft;
    public int rightWidth;
    public int gap;
    public int midWidth;
    public int leftWidth;
    public int bottomY;
    public int rowCapacity;

    /**
     * The constructor ends on page 5, which creates optionList. Page 6 reads that list, so page 5
     * must come first.
     */
    public ChoiceMenu(GameCanvas canvas) {
        this.canvas = canvas;
        ((GameBase)this.canvas).clearCache();
        this.canvas.responseOk = false;
        this.canvas.releaseBarSprites();
        GameCanvas.subState = 0;
        this.canvas.loadHeaderSprite(-1);
        this.canvas.loadButtonSprite(467);
        this.canvas.layoutScreen();
        this.canvas.loadPanelSprite();
        labelFont 	= new Sprite(752);
        midSprite 	= new Sprite(787);
        markSprite  = new Sprite(778);
        frameSprite = new Sprite(794);
        iconId = ((GameBase)this.canvas).allocId(280, -1,1, false);
        textFont  = new BitmapFont(937,938);
        ((GameBase)this.canvas).loadSet(32);
        this.canvas.loadHeaderSprite(467);
        this.canvas.loadMenuIcons();
        ((GameBase)this.canvas).loadSet(33);
        this.canvas.loadBarSprites();
        this.canvas.loadTrackSprites();
        this.canvas.menuView = this.canvas.createMenuItem(new StringBuffer().append(((GameBase)this.canvas).getString(322)).append("\n\n").append(((GameBase)this.canvas).getString(249)).toString(), this.canvas.bodyFont);
        GameCanvas.setSoftKeys(-1, -1);
        bottomY = 211;
        setStage(5);
    }

    public final void setStage(int p) {
        stage = p;
        switch (p) {
            // There is no break after the command, so page 0 falls through and also calls
            // setMenu(0, 0, 1) like pages 1 to 3.
            case 0:
                GameCanvas.setSoftKeys(-1, 1);
            case 1:
            case 2:
            case 3:
                setMenu(p, 0, 1);
                break;
            case 5:
                optionList 	= new CodeGen(canvas);
                optionList.addText(canvas.playerName);
                optionList.addRandom(36, 56);
                optionList.addText(canvas.playerName);
                optionList.addRandom(33, 53);
                optionList.addText(canvas.playerName);
                optionList.addRandom(32, 52);
                optionList.addText(Integer.toString(0));
                optionList.addText(canvas.playerName);
                optionList.addRandom(34, 54);
                optionList.addText(Integer.toString(1));
                optionList.addText(canvas.playerName);
                optionList.addRandom(34, 54);
                optionList.build();
                screenIndex = 0;
                break;

            case 6:
                // Rows are copied out only when the load succeeds. setMenu type 3 reads groups[q],
                // so it needs a prior successful load here, and q must be 0 or 1.
                loaded = optionList.check(3);
                if(loaded){
                    GameCanvas.setSoftKeys(0, -1);
                    titles 	= optionList.getRow(0);
                    options = optionList.getRow(1);
                    values 	= optionList.getRow(2);
                    groups 	= new String[2][];
                    groups[0] = optionList.getRow(3);
                    groups[1] = optionList.getRow(4);
                }else{
                    GameCanvas.setSoftKeys(-1, 1);
                }
                // The info box shows the list title whether or not loading succeeded.
                canvas.menuView = canvas.createMenuItem(optionList.message(), canvas.bodyFont);
                break;

        }
    }

    /**
     * kindValue picks the source rows, q the group for type 3, and i the mode. Mode 0 reads a
     * second header (count and lastIndex) that follows the first table, and restores the scroll
     * offset from it.
     */
    public final void setMenu(int kindValue, int q, int i) {
        int i1 = 0;

        menuType = kindValue;
        row = 3;
        offset = 0;
        kind = q;
        viewMode = i;

        switch (kindValue) {

            case 1:
                title = ((GameBase)canvas).getString(306);
                items = options;
                minValue	= midSprite.frameWidth(2);
                maxValue 	= midSprite.frameWidth(1);
                break;

            case 2:
                title = ((GameBase)canvas).getString(307);
                items = values;
                minValue	= midSprite.frameWidth(3);
                maxValue 	= midSprite.frameWidth(1);
                break;

            case 3:
                title = ((GameBase)canvas).getString(308);
                items = groups[q];
                minValue	= midSprite.frameWidth(0);
                maxValue 	= midSprite.frameWidth(1);
                break;

            case 0:
                title = ((GameBase)canvas).getString(305);
                items = titles;
                // Type 0 rows are wider. Their count sits at items[5], and widths are read with
                // stride row + 1, which is 5, or 6 in mode 0.
                row ++;
                levelStart = Integer.parseInt(items[(row + 1)]);
                if(i==0){
                    i1 = ((row + 1) * levelStart);
                    itemCount = levelStart;
                    i1 += 2;
                    levelStart = Integer.parseInt(items[row + i1]);
                    lastIndex = Integer.parseInt(items[row + i1 + 1]);
                    row++;
                }
                // Columns are sized right to left. Each is at least as wide as its heading frame,
                // and the right one also leaves room for a space plus string 303.
                rightWidth 	= max(max(sumWidths(9 + i1, levelStart, row + 1), sumWidths(10 + i1, levelStart, row + 1))+GameCanvas.lineFont.stringWidth(new StringBuffer().append(" ").append(((GameBase)canvas).getString(303)).toString()), midSprite.frameWidth(0));
                midWidth 	= max(sumWidths(8 + i1, levelStart, row + 1), midSprite.frameWidth(3));
                leftWidth 	= max(sumWidths(7 + i1, levelStart, row + 1), midSprite.frameWidth(2));

                // Each column's left edge, minus gap, is the next column's right edge.
                contentRight	= tableX + tableWidth - 8;
                innerRight		= contentRight - rightWidth - gap;
                innerLeft		= innerRight   - midWidth   - gap;
                break;

        }

        // initialize the level properties.
        int j1 = 0;
        if(kindValue != 0){
            levelStart = Integer.parseInt(items[(row)]);

            if(i==0){
                i1 = (row * levelStart);
                itemCount = levelStart;
                // In mode 0 the first table takes row * count entries and the second header
                // follows it. With row 3 and items[3] = 2, the header is read from items[10] and
                // items[11].
                levelStart = Integer.parseInt(items[i1 + row + 1]);
                lastIndex = Integer.parseInt(items[i1 + row + 2]);
                row++;
                j1 = i1 + 1;
                i1 = i1 + 2;
            }

            // With row 3, items[3] = 2 and mode not 0, leftWidth measures items[5] and items[8],
            // and midWidth measures items[6] and items[9].
            midWidth = max(
                sumWidths(6 + i1, Integer.parseInt(items[j1+3]), row),
                maxValue
            );

            leftWidth = max(
                sumWidths(5 + i1, Integer.parseInt(items[j1+3]), row),
                minValue
            );

            innerRight	= tableX + tableWidth - 8;
            innerLeft	= innerRight - midWidth - gap;

        }

        // initialize the scroll properties.
        if(rowCapacity-1 > levelStart){
            // When everything fits, pageRows is one more than the count; otherwise it is the
            // visible rows, one fewer for type 3. With rowCapacity 6 and count 3, pageRows is 4.
            pageRows = levelStart + 1;
        }else{
            pageRows = (kindValue == 3) ? rowCapacity-1 : rowCapacity;
        }

        if(i==0){
            offset = Integer.parseInt(items[0]) - lastIndex;
            if((lastIndex + levelStart) < Integer.parseInt(items[0]) + (pageRows-1)){
                // This sets offset to levelStart - (pageRows - 1), the largest value scrollDown
                // can reach, so the last page stays full.
                offset = levelStart - (pageRows-1);
            }
        }

        // Scrolling needs items[0] to be non-negative and above the count. Mode 1 maps to command
        // 3 and mode 0 to command 4.
        scrollable = (Integer.parseInt(items[0]) >= 0) && (Integer.parseInt(items[0]) > levelStart);
        GameCanvas.setSoftKeys((scrollable) ? 3+Math.abs(1-i) : -1, 1);
    }

    /**
     * With z1 set this is only a query: it returns true if scrolling up is possible and never
     * moves. Otherwise it steps up one row, stopping at 0, and returns false.
     */
    public final boolean scrollUp(boolean z1) {
        if(z1){
            if(offset > 0) return true;
        }

        if(offset > 0) {
            offset --;
        }
        return false;
    }

    /**
     * Same as scrollUp, with the bottom limit reached when offset + pageRows - 1 equals
     * levelStart.
     */
    public final boolean scrollDown(boolean z1) {
        if(z1) {
            if(offset + pageRows-1 < levelStart) return true;
        }

        if(offset + pageRows-1 < levelStart) {
            offset ++;
        }
        return false;

    }

    /**
     * Returns the widest of count strings starting at items[start] with stride step, or 0 when
     * count is 0. It measures with the canvas font, not textFont.
     */
    private int sumWidths(int start,int count,int step){
        int total = 0;
        for(int p1=start; p1<start + count*step; p1+=step){
            BitmapFont lf = canvas.bodyFont;
            total = max(lf.stringWidth(items[p1], 0), total);
        }
        return total;
    }
    public static int max(int a,int b){
        return (a > b ? a : b);
    }
    /**
     * Draws a button: the left cap with "1" or "3", a middle frame tiled to cover thumbCount
     * pixels, string 51 or 53 centred on the tiles, the right cap, and for kind 0 an icon.
     * startPos counts the icon width even when the icon is not drawn, but not the marker shift.
     */
    public final void drawRow(Graphics g, int x, int y, int i) {

        int i1 = 0;
        int frameX = frameSprite.frameWidth(2);
        int f  = frameSprite.frameWidth(0);

        if(kind == 1){
            ((GameBase)canvas).drawImage(g, canvas.rightArrowId,-1,x,y,6);
        }

        if(i == 1){
            // offset x.
            x += ((GameBase)canvas).imageSize(canvas.rightArrowId,-1,0,0);
        }

        frameSprite.drawFrame(g, 2, x, y, 6);

        textFont.drawText(g,((i == 0) ? "1" : "3"),x +(frameX >> 1), y, 3);

        // i1 grows by whole frame widths, so the tiled span can exceed thumbCount. Frame 1 must
        // have a nonzero width or this loop never ends.
        while(i1 < thumbCount){
            frameSprite.drawFrame(
                g,
                1,
                x + frameX + i1,
                y,
                6
            );
            i1 += frameSprite.frameWidth(1);
        }


        int textX = i1 >> 1;

        int j1 = i == 0 ? 51 : 53;

        GameCanvas.lineFont.drawText(g,((GameBase)canvas).getString(j1), x + frameX + textX, y, 3);
        frameSprite.drawFrame(
            g,
            0,
            x + frameX + i1,
            y,
            6
        );

        if(kind == 0 && i == 0){
            ((GameBase)canvas).drawImage(g,iconId,-1,x + frameX + i1 +f,y,6);
        }

        startPos = frameX + i1 + f + ((GameBase)canvas).imageSize(iconId,-1,0,0);

    }
}
