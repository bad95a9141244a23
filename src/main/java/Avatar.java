import javax.microedition.lcdui.Graphics;

/**
 * Avatar editor panel. The constructor type picks the layout: 15 sizes only the preview box, and
 * 46 builds the full screen. release must be called with the same type so the matching icons are
 * released.
 */
public final class Avatar
{
	public GameCanvas	screen;

	/* Initializes rendering state and assets for the requested panel. */
	public Avatar( GameCanvas parent, int type )
	{
		screen = parent;

		// The sprite must exist before setFocus and layout, which read its frame sizes.
		sprite = new Sprite( 328 );
		// focusIndex has to be set before anything calls getPackedField, because that reads
		// packedFields[focusIndex].
		setFocus( screen.currentSlot );

		switch ( type )
		{
			case 15:
				boxWidth = ( sprite.frameOffsets[2] + 32 );
				boxHeight = ( sprite.frameOffsets[3] + 24 );
				// Icons must be loaded here because paintBox measures leftIcon and draws
				// rightIcon.
				leftIcon = screen.allocId( 288, -1, IMAGE_COUNT, false );
				rightIcon = screen.allocId( 289, -1, IMAGE_COUNT, false );

				break;

			case 46:
				screen.layoutScreen();
				leftIcon = screen.allocId( 288, -1, IMAGE_COUNT, false );
				rightIcon = screen.allocId( 289, -1, IMAGE_COUNT, false );
				screen.loadHeaderSprite( -1 );
				screen.loadButtonSprite( 467 );
				screen.loadSet( 33 );
				// titleImage and leftIcon must be loaded and hintLines wrapped before layout(),
				// which measures them and uses hintLines.length.
				titleImage = screen.allocId( 280, -1, IMAGE_COUNT, false );
				headerImage = screen.allocId( 282, -1, IMAGE_COUNT, false );
				hintLines = GameUtils.wrapText( screen.bodyFont, ( screen.panelWidth - 8 ), screen.getString( 226 ), true );
				layout();
				buildHint();

				break;
		}
	}


	/* Releases resources owned by the panel. */
	public final void release( int type )
	{
		sprite.release();
		sprite = null;

		switch( type )
		{
			case 15:
				screen.releaseImage( leftIcon );
				screen.releaseImage( rightIcon );

				break;

			case 46:
				screen.releaseImage( leftIcon );
				screen.releaseImage( rightIcon );
				screen.releaseImage( titleImage );
				screen.releaseImage( headerImage );
				// Panel type 46 also releases the title and header images loaded only for that
				// type.
				screen.releaseHeaderSprite();
				screen.releaseButtonSprite();

				break;
		}
	}


	/* Calculates item sizes and wraps the hint text block. */
	private void layout()
	{

		lineGap = GameCanvas.sharedSprite.frameHeight( 0 );
		edgeWidth = GameCanvas.sharedSprite.frameWidth( 0 );
		titleWidth = screen.imageSize( titleImage, -1, IMAGE_FRAME, 1 );
		textOffset = ( ( screen.imageSize( leftIcon, -1, IMAGE_FRAME, 1 ) - sprite.frameOffsets[3] ) >> 1 );
		
		labels = new String[] {
			screen.getString( 227 ),
			screen.getString( 228 ),
			screen.getString( 229 ),
			screen.getString( 230 ),
			screen.getString( 231 )
		};
		
		// Labels are joined with "\n" between them and no trailing break. fullText is appended to,
		// not reset.
		for ( int i = 0; i < labels.length; i++ )
			fullText = ( fullText + labels[i] + ( ( i < ( labels.length - 1 ) ) ? "\n" : "" ) );

		int longestLabel = 0;
		for ( int i = 0; i < labels.length; i++ )
			if ( longestLabel < screen.bodyFont.stringWidth( labels[i] ) )
				longestLabel = screen.bodyFont.stringWidth( labels[i] );

		int listWidth = longestLabel + ( screen.imageSize( titleImage, -1, IMAGE_FRAME, 0 ) + four );
		panelWidth = ( ( 3 * ( screen.screenHeight >> 2 ) ) + 16 );
		panelWidth = ( ( 352 - ( edgeWidth << 1 ) ) - eight );
		iconVisible = true;
		boxWidth = ( ( GameCanvas.menuFont.charWidth( 'W' ) << 3 ) + 16 );
		boxHeight = ( ( ( eight + ( textOffset << 1 ) ) + sprite.frameOffsets[3] ) + GameCanvas.menuFont.lineHeight );
		// If the list and the box together are wider than panelWidth + 16, they are stacked
		// vertically instead of placed side by side.
		stacked = ( ( listWidth + boxWidth ) > ( screen.panelWidth + 16 ) );

		// panelWidth is already set here, and buildHint needs it for the wrap width.
		buildHint();

		// When stacked, the list height is half of the five label lines.
		listHeight = ( ( !stacked ) ? ( labels.length * screen.bodyFont.lineHeight ) : ( ( labels.length * screen.bodyFont.lineHeight ) >> 1 ) );

		hintHeight = ( hintLines.length * screen.bodyFont.lineHeight );
		spacing = ( GameCanvas.lineFont.lineHeight << 1 );

		// Stacked content adds the box and list heights, while side-by-side content takes only the
		// taller of the two.
		contentHeight = ( hintHeight + eight + ( stacked ? ( boxHeight + listHeight ) : ( ( boxHeight > listHeight ) ? boxHeight : listHeight ) ) + spacing );
		contentX = ( boxWidth + listWidth );
		maxHeight = ( 378 - screen.panelX );

		// Content taller than the available height switches to full-screen mode, with the screen
		// height as its maximum height.
		if( contentHeight > maxHeight )
		{
			fullScreen = true;
			maxHeight = GameCanvas.screenHeight;
		}

		if( stacked )
		{
			// Spare height is split into four margins when stacked, or three when side by side.
			// The result is negative if the content still exceeds maxHeight.
			margin = ( ( maxHeight - contentHeight ) / 4 );
			panelLeft = ( ( 352 - boxWidth ) >> 1 );
			int listTop = ( ( ( ( fullScreen ? lineGap : screen.panelY )
				+ hintHeight ) + four + margin + boxHeight ) + margin );
			menuItem = new MenuItem( screen.bodyFont, fullText, screen.panelX, listTop, screen.panelWidth, ( ( 5 * screen.bodyFont.lineHeight ) >> 1 ), 3 );
		}
		else
		{
			margin = ( ( maxHeight - contentHeight ) / 3 );
			// Spare width is split into three equal gaps: left, middle and right. With
			// panelWidth 240 and contentX 200, this gives (240 + 32 - 200) / 3 = 24.
			gap = ( ( ( screen.panelWidth + 16 + 16 ) - contentX ) / 3 );
			panelLeft = ( screen.panelX + gap );
			listX = ( panelLeft + boxWidth + listWidth + gap );
		}

	}


	/* Paints the labelled list of avatar choices. */
	public final void paintOptions( Graphics graphics, int x, int y )
	{
		for ( int i = 0; i < labels.length; i++ )
		{
			if ( stacked )
				menuItem.paint( graphics );
			else
			{
				// Row i holds label i. The marker is drawn at row selection, because (selection
				// - 1) * lineHeight + lineHeight equals selection * lineHeight.
				screen.bodyFont.drawText( graphics, labels[i], ( ( x - screen.imageSize( leftIcon, -1, IMAGE_FRAME, 0 ) - four ) - four ), ( y + ( i * screen.bodyFont.lineHeight ) ), 10 );
				screen.drawImage( graphics, titleImage, -1, ( ( x - screen.imageSize( leftIcon, -1, IMAGE_FRAME, 0 ) - four ) - four ), ( ( y + ( ( selection - 1 ) * screen.bodyFont.lineHeight ) ) + screen.bodyFont.lineHeight ), 6 );
			}
		}
	}


	/* Paints the framed avatar preview box with the player's name. */
	public final void paintBox( Graphics graphics, int x, int y )
	{
		int spriteOffset = ( ( ( boxWidth - 32 ) - sprite.frameOffsets[2] ) >> 1 );

		// The shadow is filled first, offset by four, so the border and inner fill drawn
		// afterwards cover all of it except the right and bottom edges.
		graphics.setColor( 11908533 );
		graphics.fillRect( ( x + four ), ( y + four ), boxWidth, boxHeight );
		graphics.setColor( 14013908 );
		graphics.fillRect( x, y, boxWidth, boxHeight);
		graphics.setColor( 16185073 );
		graphics.fillRect( ( x + 1 ), ( y + 1 ), ( boxWidth - 2 ), ( boxHeight - 2 ) );

		// Tiles leftIcon across the inner width. Its measured width must be nonzero.
		int slashes = ( ( boxWidth - 16 ) / screen.imageSize( leftIcon, -1, IMAGE_FRAME, 0 ) );

		for ( int i = 0; i < slashes; i++ )
			screen.drawImage( graphics, leftIcon, -1, ( x + 8 + ( i * screen.imageSize( leftIcon, -1, IMAGE_FRAME, 0 ) ) ), ( y + 8 ), 20 );

		screen.drawImage( graphics, leftIcon, -1, ( ( x + boxWidth ) - 8 ), ( y + 8 ), 24 );
		paintCell( graphics, ( ( x + 16 ) + spriteOffset ), ( ( y + 8 + textOffset ) + 1 ) );

		if ( iconVisible )
			GameCanvas.menuFont.drawText( graphics, screen.playerNames[screen.currentSlot], ( x + ( boxWidth >> 1 ) ), ( ( ( y + 8 ) + screen.imageSize( leftIcon, -1, IMAGE_FRAME, 1 ) ) + ( GameCanvas.menuFont.lineHeight >> 1 ) ), 3 );

		screen.drawImage( graphics, rightIcon, -1, ( ( x + boxWidth ) + ( screen.imageSize( rightIcon, -1, IMAGE_FRAME, 0 ) / 3 ) ), ( y - ( screen.imageSize( leftIcon, -1, IMAGE_FRAME, 1 ) / 6 ) ), 24 );
	}


	/* Renders the assembled sprite preview for the active packed data. */
	public final void paintTiles( Graphics graphics, int x, int y, int packedValue )
	{
		// This overwrites the cellBase cached by setFocus with the value decoded from packedValue.
		cellBase = ( extractField( ( byte ) 0, packedValue ) * 3 );

		// The six-entry tables require field 0 in 0..1 and field 1 or 2 in 0..2. The
		// eighteen-entry third table adds 6 * field 4, so field 4 must be 0..2.
		sprite.drawFrame( graphics, firstSlots[cellBase + extractField( ( byte ) 1, packedValue )], ( x + sprite.frameOffsetX( firstSlots[cellBase + extractField( ( byte ) 1, packedValue )] ) ), ( y + sprite.frameOffsetY( firstSlots[cellBase + extractField( ( byte ) 1, packedValue )] ) ), 0 );
		sprite.drawFrame( graphics, secondSlots[cellBase + extractField( ( byte ) 2, packedValue )], ( x + sprite.frameOffsetX( secondSlots[cellBase + extractField( ( byte ) 2, packedValue )] ) ), ( y + sprite.frameOffsetY( secondSlots[cellBase + extractField( ( byte ) 2, packedValue )] ) ), 0 );
		sprite.drawFrame( graphics, thirdSlots[cellBase + extractField( ( byte ) 3, packedValue ) + ( 6 * extractField( ( byte ) 4, packedValue ) )], ( x + sprite.frameOffsetX( thirdSlots[cellBase + extractField( ( byte ) 3, packedValue ) + ( 6 * extractField( ( byte ) 4, packedValue ) )] ) ), ( y + sprite.frameOffsetY( thirdSlots[cellBase + extractField( ( byte ) 3, packedValue ) + ( 6 * extractField( ( byte ) 4, packedValue ) )] ) ), 0 );
	}


	/* Renders the currently selected avatar for the active field. */
	public final void paintCell( Graphics graphics, int x, int y )
	{
		paintTiles( graphics, x, y, screen.packedFields[focusIndex] );
	}


	/* Writes a packed avatar field together with its updated index. */
	public final void setPackedField( byte field, int value )
	{
		// Layout is one nibble per field: field 0 in bits 0-3, field 1 in bits 4-7, up to field 4
		// in bits 16-19. value must be 0..15 or it spills into the next field.
		switch ( field )
		{
			case 0:
				// Case 0 writes the entry at currentSlot, while the other cases write the entry
				// at focusIndex.
				screen.packedFields[screen.currentSlot] = ( ( ( screen.packedFields[screen.currentSlot] >> 4 ) << 4 ) );
				screen.packedFields[screen.currentSlot] |= value;

				break;

			case 1:
				screen.packedFields[focusIndex] = ( ( ( screen.packedFields[focusIndex] << 28 ) >> 28 ) | ( ( ( screen.packedFields[focusIndex] >> 8 ) << 8 ) | ( value << 4 ) ) );

				break;

			case 2:
				screen.packedFields[focusIndex] = ( ( ( byte ) screen.packedFields[focusIndex] ) | ( ( ( screen.packedFields[focusIndex] >> 12 ) << 12 ) | ( value << 8 ) ) );

				break;

			case 3:
				screen.packedFields[focusIndex] = ( ( ( screen.packedFields[focusIndex] << 20 ) >> 20 ) | ( ( ( screen.packedFields[focusIndex] >> 16 ) << 16 ) | ( value << 12 ) ) );

				break;

			case 4:
				screen.packedFields[focusIndex] = ( ( ( short ) screen.packedFields[focusIndex] ) | ( ( ( screen.packedFields[focusIndex] >> 20 ) << 20 ) | ( value << 16 ) ) );

				break;
		}
	}


	/* Reads one of the packed avatar field indices. */
	public final int getPackedField( byte fieldIndex )
	{
		return extractField( fieldIndex, screen.packedFields[focusIndex] );
	}


	/* Updates the packed value mirror for one avatar field. */
	public final void setValueField( byte field, int value )
	{
		// Uses the same nibble layout as setPackedField, but on the packedValue copy.
		switch ( field )
		{
			case 0:
				packedValue = ( ( ( packedValue >> 4 ) << 4 ) );
				packedValue |= value;

				break;

			case 1:
				packedValue = ( ( ( packedValue << 28 ) >> 28 ) | ( ( ( packedValue >> 8 ) << 8 ) | ( value << 4 ) ) );

				break;

			case 2:
				packedValue = ( ( ( byte ) packedValue ) | ( ( ( packedValue >> 12 ) << 12 ) | ( value << 8 ) ) );

				break;

			case 3:
				packedValue = ( ( ( packedValue << 20 ) >> 20 ) | ( ( ( packedValue >> 16 ) << 16 ) | ( value << 12 ) ) );

				break;

			case 4:
				packedValue = ( ( ( short ) packedValue ) | ( ( ( packedValue >> 20 ) << 20 ) | ( value << 16 ) ) );

				break;
		}
	}


	/* Decodes the index stored in the selected packed field. */
	public static int extractField( byte field, int packedValue )
	{
		// The shift pair sign-extends the nibble, so results range from -8 to 7. For example,
		// 0x321 gives field 0 = 1, field 1 = 2 and field 2 = 3. A nibble of 0xF reads as -1.
		switch ( field )
		{
			case 0:
				return ( ( packedValue << 28 ) >> 28 );

			case 1:
				return ( ( ( packedValue >> 4 ) << 28 ) >> 28 );

			case 2:
				return ( ( ( packedValue >> 8 ) << 28 ) >> 28 );

			case 3:
				return ( ( ( packedValue >> 12 ) << 28 ) >> 28 );

			case 4:
				return ( ( ( packedValue >> 16 ) << 28 ) >> 28 );
		}

		// Fields outside 0..4 read as 0.
		return 0;
	}


	/* Creates a hint entry for the currently focused avatar field. */
	public final void buildHint()
	{
		String hint = "";

		switch ( selection )
		{
			case 0:
				hint = screen.getString( 227 );

				break;

			case 1:
				hint = screen.getString( 228 );

				break;

			case 2:
				hint = screen.getString( 229 );

				break;

			case 3:
				hint = screen.getString( 230 );

				break;

			case 4:
				hint = screen.getString( 231 );

				break;
		}

		// The stored index is 0-based, so 1 is added for display.
		hint = ( ( ( hint + " " ) + screen.getString( 232 ) ) + " " + ( getPackedField( ( byte ) selection ) + 1 ) );

		// Wrap width is panelWidth minus 16 and two title widths.
		if ( hint != "" )
			lowerLines = GameUtils.wrapText( GameCanvas.lineFont, ( panelWidth - 16 - ( screen.imageSize( titleImage, -1, IMAGE_FRAME, 0 ) << 1 ) ), hint, true );
	}


	/* Restores the cached cell base and focus index. */
	public final void setFocus( int fieldIndex )
	{
		focusIndex = fieldIndex;
		// Caches the first table offset: field 0 times 3 entries per group.
		cellBase = ( getPackedField( ( byte ) 0 ) * 3 );
	}


	/* Reports the width of a single avatar sprite frame. */
	public final int spriteWidth()
	{
		return sprite.frameOffsets[2];
	}


	/* Reports the height of a single avatar sprite frame. */
	public final int spriteHeight()
	{
		return sprite.frameOffsets[3];
	}


	/* Current sprite used to draw the avatar. */
	private Sprite						sprite;

	/* Cached item sizes and placement values. */
	public int							listX = 0,
										panelLeft = 0,
										panelWidth = 0,
										boxWidth = 0,
										boxHeight = 0,
										titleImage,
										headerImage,
										titleWidth = 0,
										hintHeight = 0,
										lineGap = 0,
										listHeight = 0,
										packedValue = 0,
										margin = 0;

	private int							focusIndex,
										leftIcon,
										rightIcon,
										textOffset = 0,
										gap = 0,
										spacing = 0,
										edgeWidth = 0,
										contentHeight = 0,
										maxHeight = 0,
										contentX = 0,
										cellBase;

	/* Text fragments assembled for the option list. */
	public String[]						lowerLines,
										hintLines;

	private String[]					labels;

	/* Option labels joined by line breaks. */
	private String						fullText = "";

	public byte							selection = 0;
	public boolean						fullScreen = false,
										stacked = false;

	private boolean						iconVisible = false;
		
	public MenuItem						menuItem = null;

	/* Sprite frame tables indexed by the packed field values. */
	private int[]						firstSlots	= { 14, 13, 12, 29, 28, 27 },
										secondSlots	= { 11, 10, 9, 26, 25, 24 },
										thirdSlots	= { 6, 3, 0, 21, 18, 15, 8, 5, 2, 23, 20, 17, 7, 4, 1, 22, 19, 16 };

	// Thickness constants reused when measuring paddings and offsets.
	private static final int			four = 4,
										eight = 8;

	// Third argument values passed to allocId and imageSize.
	private static final int			IMAGE_COUNT = 1,
										IMAGE_FRAME = 0;

}
