/*
 * Static helpers for the game screens: random draws and shuffling, a decoder for packed integer
 * tables from GameBase.loadResource, a tiled panel painter using Sprite frames, keypad input and
 * text wrapping. The read*Flags methods remap raw key bits from GameCanvas.hasFlag or hasDownFlag
 * into one flag word, and GameCanvas.mode picks which of them run. flagToKeyCode, lowestBitIndex
 * and readText then turn that word into a key code, a digit or keypad letters.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtils
{
	private static Random random = new Random();
	
	public static byte flatMode = 0;
	public static byte rowsMode	= 1;

	/**
	 * Returns, as an int[] typed Object, the first take entries of a random permutation of 0 to
	 * total-1, so no entry repeats; take must not exceed total. Each round swaps every position
	 * with a randomly chosen one.
	 */
	public static Object shuffleSubset(int total , int rounds , int take)
	{
		int[] values = new int[total];
		for (int i = 0; i < total; i++)
			values[i] = i;

		for (int i = 0; i < rounds; i++)
		{
			for (int p = 0; p < total; p++)
			{
				int n = nextNonNegative() % total;
				int temp = values[n];
				values[n] = values[p];
				values[p] = temp;
			}
		}
		int[] output = new int[take];
		System.arraycopy(values, 0, output, 0, take);
		return output;
	}

	/**
	 * The first set bit in a fixed order wins: 0x100 to 0x20000 give '0' to '9', 0x40000 gives '*'
	 * and 0x80000 gives '#', then 0x4, 0x8, 0x1 and 0x2 give Canvas LEFT, RIGHT, UP and DOWN; -1
	 * if none is set. So 0x104 gives '0'.
	 */
	public static int flagToKeyCode(int flag)
	{
		return (flag & 0x100) != 0 ? '0' : ((flag & 0x200) != 0 ? '1' : ((flag & 0x400) != 0 ? '2' : ((flag & 0x800) != 0 ? '3' : ((flag & 0x1000) != 0 ? '4' : ((flag & 0x2000) != 0 ? '5' : ((flag & 0x4000) != 0 ? '6' : (((flag & 0x8000) != 0) ? '7' : (((flag & 0x10000) != 0) ? '8' : (((flag & 0x20000) != 0) ? '9' : ((flag & 0x40000) != 0 ? '*' : ((flag & 0x80000) != 0 ? '#' : ((flag & 0x4) != 0 ? Canvas.LEFT : (((flag & 0x8) != 0) ? Canvas.RIGHT : (((flag & 0x1) != 0) ? Canvas.UP : (((flag & 0x2) != 0) ? Canvas.DOWN : -1)))))))))))))));
	}

	/**
	 * The result is inclusive when from is below to: 3 and 5 give 3 plus a value mod 3, so 3, 4 or
	 * 5.
	 */
	public static int randomInRange(int from , int to)
	{
		if (from == to)
			return from;
		else
			return from + (nextNonNegative() % ((to + 1) - from));
	}

	/**
	 * The unsigned shift clears the sign bit, so a caller's % n never yields a negative.
	 */
	public static int nextNonNegative()
	{
		return random.nextInt() >>> 1;
	}
	
	/**
	 * Type 0 reads an unsigned byte, 1 a signed byte plus 128 (0x80 gives 0, 0xFF gives 127), 2
	 * four bytes big-endian, 3 a signed byte plus base plus 256 (base 1000 and 0xFE give 1254);
	 * any other type gives 0.
	 */
	private static int decodeCompactValue(InputStream in , byte type , int base)
	{
		int value = 0;

		try
		{
			switch (type)
			{
				case 0:
					value = in.read();
					break;
				case 1:
					value = 128 + ((byte) in.read()); // Signed byte shifted into the range 0 to 255
					break;
				case 2:
					value = in.read();
					for (int i = 0; i < 3; i++)
						value = value << 8 | in.read();
					break;
				case 3:
					value = 256 + ((byte) in.read()) + base; // Signed byte offset from base + 256
					break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * The first byte holds the count encoding in bits 0-1 and the value encoding in bits 2-3; for
	 * each one equal to 3 a four-byte base follows, count base first. Next comes the entry count,
	 * then per entry one value or, in row mode, a row length and that many values. On failure the
	 * arrays come back filled only as far as reading got, or null if the count was never read.
	 */
	public static Object decodeTable(byte mode , int resourceId)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(GameBase.loadResource(resourceId));
		int countBase = 0;
		int offset = 0;
		int[] values = null;
		int[][] rows = null;

		try
		{
			int header = in.read();
			byte countType = (byte) (header & 0x03);
			byte offsetType = (byte) ((header >> 2) & 0x03);

			if (countType == 3)
				countBase = decodeCompactValue(in , (byte) 2 , 0);
			if (offsetType == 3)
				offset = decodeCompactValue(in , (byte) 2 , 0);

			int total = decodeCompactValue(in , countType , countBase);
			if (mode == 0)
				values = new int[total];
			else
				rows = new int[total][];

			for (int i = 0; i < total; i++)
			{
				if (mode == 0)
				{
					values[i] = decodeCompactValue(in , offsetType , offset);
				}
				else
				{
					int count = decodeCompactValue(in , countType , countBase);
					rows[i] = new int[count];
					for (int n = 0; n < count; n++)
						rows[i][n] = decodeCompactValue(in , offsetType , offset);
				};
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (mode == 0)
		{
			return values;
		}
		else
		{
			return rows;
		}
	}

	/**
	 * Paints a framed panel in the band from x 16 to 336: frames 3 and 2 at the top corners, 7
	 * along the top, 6 and 4 down the sides, 8 as fill, and, for trackType 1 and 2 only, 5 along
	 * the bottom with corners 0 and 1. trackType 0 frames one slot of trackCount; trackType 1
	 * spans the full width with a tab open in the top edge over the given slot. Each stage sets
	 * its own clip, and tile loops run one tile past the width so the clip trims the overhang.
	 */
	public static void drawTrack(Graphics g , Sprite surface , int trackCount , int column , int top , int viewHeight , int rowIndex , int trackType)
	{
		int activeColumn = column;
		if (trackType == 1)
			column = 0;
		int columnWidth = 320;
		if (trackType == 0)
			columnWidth = 320 / trackCount;
		int slotWidth = 320 / trackCount;
		int clipHeight = viewHeight;
		int leftEdge = surface.frameWidth(3);
		int topEdge = surface.frameHeight(3);
		int edgeTileWidth = surface.frameWidth(7);
		int edgeTileHeight = surface.frameHeight(6);
		int fillWidth = surface.frameWidth(8);
		int fillHeight = surface.frameHeight(8);
		switch (trackType)
		{
			case 0:
				clipHeight = viewHeight - topEdge;
				break;
			case 1:
				clipHeight = viewHeight - (topEdge * 2);
				break;
			case 2:
				clipHeight = viewHeight - (topEdge * 2);
				break;
		}

		// Width of the open area between the active column and the right border
		int innerWidth = 336 - ((trackCount - activeColumn - 1) * slotWidth) - (16 + (activeColumn * slotWidth) + leftEdge) - leftEdge;
			
		// The open width above equals slotWidth minus two leftEdge when 320 divides evenly: 4
		// slots of 80, activeColumn 1 and leftEdge 8 give 336 - 160 - 104 - 8 = 64.
		if (trackType == 1)
			g.setClip(leftEdge + 16, top, (activeColumn * slotWidth) - leftEdge, topEdge);
		else if (trackType == 0)
			g.setClip(16 + (column * columnWidth) + leftEdge, top, innerWidth, topEdge);
		else
			g.setClip(16 + (column * columnWidth) + leftEdge, top, columnWidth - (leftEdge * 2), viewHeight);
	
		for (int i = 0; i <= columnWidth / edgeTileWidth; i++)
			surface.drawFrame(g, 7, 16 + (column * columnWidth) + (i * edgeTileWidth), top, 20);

		if (trackType == 1)
		{			
			g.setClip(16 + (activeColumn * slotWidth) + slotWidth, top, 320 - (activeColumn * slotWidth) - slotWidth - leftEdge, topEdge);
			for (int i = 0; i <= columnWidth / edgeTileWidth; i++)
				surface.drawFrame(g, 7, 16 + (column * columnWidth) + (i * edgeTileWidth), top, 20);
			
			int tabWidth = slotWidth;
			// At an outer slot the tab loses one corner width, since a side frame takes that
			// corner's place below; for the last slot innerWidth + leftEdge equals slotWidth -
			// leftEdge.
			if (activeColumn == trackCount - 1)
				tabWidth = innerWidth + leftEdge;
			else if (activeColumn == 0)
				tabWidth = slotWidth - leftEdge;

			g.setClip(16 + (activeColumn * slotWidth) + ((activeColumn == 0) ? leftEdge : 0), top, tabWidth, topEdge);
			for (int i = 0; i <= columnWidth / fillWidth; i++)
				surface.drawFrame(g, 8, 16 + (column * columnWidth) + (i * fillWidth), top, 20);
		}
	
		g.setClip(16 + (column * columnWidth) + leftEdge, top, columnWidth - (leftEdge * 2), viewHeight);
		if (trackType == 2 || trackType == 1) 
			for (int i = 0; i <= columnWidth / edgeTileWidth; i++)
				surface.drawFrame(g, 5, 16 + (column * columnWidth) + (i * edgeTileWidth), top + viewHeight, 36);
	
		// The 352-wide clip holds both side columns. For type 0 the right side sits at the slot's
		// right edge: 4 slots of 80 and activeColumn 1 give 336 - 2*80 = 176.
		g.setClip(0, top + topEdge, 352, clipHeight);
		for (int i = 0; i <= clipHeight / edgeTileHeight; i++)
		{
			surface.drawFrame(g, 6, 16 + (column * columnWidth), top + (i * edgeTileHeight) + topEdge, 20);
			surface.drawFrame(g, 4, 336 - (((trackType == 1) ? 0 : (trackCount - activeColumn - 1)) * columnWidth), top + (i * edgeTileHeight) + topEdge, 24);
		}
	
		g.setColor(15726587);
		g.setClip(16 + (column * columnWidth) + leftEdge, top + topEdge, (trackType == 0) ? innerWidth : (columnWidth - (leftEdge * 2)), clipHeight);
	
		for (int i = 0; i <= columnWidth / fillWidth; i++)
			for (int k = 0; k <= clipHeight / fillHeight; k++)
				surface.drawFrame(g, 8, 16 + (column * columnWidth) + (i * fillWidth), top + (k * fillHeight) + topEdge, 20);
	
		// With the tab on the first slot, side frame 6 clipped to one corner cell takes the place
		// of the top-left corner, so the side runs up into the open tab; on the last slot frame 4
		// does the same on the right.
		g.setClip(0, 0, 352, GameCanvas.screenHeight);
		if (trackType == 1 && activeColumn == 0)
			g.setClip(16 + (column * columnWidth), top, leftEdge, topEdge);
		surface.drawFrame(g, (trackType == 1 && activeColumn == 0) ? 6 : 3, 16 + (column * columnWidth), top, 20);

		g.setClip(0, 0, 352, GameCanvas.screenHeight);

		if (trackType == 1 && activeColumn == trackCount - 1)
			g.setClip(336 - leftEdge, top, leftEdge, topEdge);
		surface.drawFrame(g, (trackType == 1 && activeColumn == trackCount - 1) ? 4 : 2, 336 - (((trackType == 1) ? 0 : (trackCount - activeColumn - 1)) * columnWidth), top, 24);

		g.setClip(0, 0, 352, GameCanvas.screenHeight);
		if (trackType == 2 || trackType == 1)
		{
			surface.drawFrame(g, 0, 16 + (column * columnWidth), top + viewHeight, 36);
			surface.drawFrame(g, 1, 16 + (column * columnWidth) + columnWidth, top + viewHeight, 40);
		}
	}

	/**
	 * Modes 0, 4 and 5 use the low set, 1, 3 and 7 the mid set, 2 the mid set plus '*' and '#',
	 * and 6 all four; other modes add nothing here. The high set is added for every source except
	 * 1.
	 */
	public static int readKeyFlags(GameCanvas canvas , byte source)
	{
		int value = 0;
		switch (GameCanvas.mode)
		{
			case 0:
			case 4:
			case 5:
				value = readLowFlags(canvas , source);
				break;
			case 1:
			case 3:
				value = readMidFlags(canvas , source);
				break;
			case 2:
				value = readExtraFlags(canvas , source);
				break;
			case 6:
				value = readLowFlags(canvas , source) | readExtraFlags(canvas , source) | readMidFlags(canvas , source) | readHighFlags(canvas , source);
				break;
			case 7:
				value = readMidFlags(canvas , source);
				break;
		}

		if (source != 1)
			value |= readHighFlags(canvas , source);

		return value;
	}

	/**
	 * Raw 65536 and 131072 become the LEFT and RIGHT bits (4 and 8), and 16 and 64 the '4' and '6'
	 * bits. Mode 4 stops there; UP, DOWN, '2' and '8' follow; mode 5 and source 1 stop before 0x10
	 * and '5'.
	 */
	private static int readLowFlags(GameCanvas canvas , byte source)
	{
		int value = 0;

		if (readFlagBit(canvas , source , 65536))
			value = 4;
		if (readFlagBit(canvas , source , 131072))
			value |= 8;
		if (readFlagBit(canvas , source , 16))
			value |= 4096;
		if (readFlagBit(canvas , source , 64))
			value |= 16384;

		if (GameCanvas.mode == 4)
			return value;
		if (readFlagBit(canvas , source , 262144))
			value |= 1;
		if (readFlagBit(canvas , source , 524288))
			value |= 2;
		if (readFlagBit(canvas , source , 4))
			value |= 1024;
		if (readFlagBit(canvas , source , 256))
			value |= 65536;

		if (GameCanvas.mode == 5)
			return value;

		if (source == 1)
			return value;

		if (readFlagBit(canvas , source , 1048576))
			value |= 0x10;
		if (readFlagBit(canvas , source , 32))
			value |= 8192;

		return value;
	}

	private static int readHighFlags(GameCanvas canvas , byte source)
	{
		int value = 0;

		if (readFlagBit(canvas , source , 4096))
			value = 1048576;
		if (readFlagBit(canvas , source , 16777216))
			value |= 64;
		if (readFlagBit(canvas , source , 33554432))
			value |= 128;

		return value;
	}

	/**
	 * Raw bit 1 << n maps to digit n's bit 0x100 << n. Mode 3 keeps only digits 1 to 3, and mode 7
	 * first adds the four directions and 0x10.
	 */
	public static int readMidFlags(GameCanvas canvas , byte source)
	{
		int value = 0;

		if (GameCanvas.mode == 7)
		{
			if (readFlagBit(canvas , source , 262144))
				value = 1;
			if (readFlagBit(canvas , source , 524288))
				value |= 2;
			if (readFlagBit(canvas , source , 65536))
				value |= 4;
			if (readFlagBit(canvas , source , 131072))
				value |= 8;
			if (readFlagBit(canvas , source , 1048576))
				value |= 0x10;
		}

		if (readFlagBit(canvas , source , 2))
			value |= 512;
		if (readFlagBit(canvas , source , 4))
			value |= 1024;
		if (readFlagBit(canvas , source , 8))
			value |= 2048;

		if (GameCanvas.mode == 3)
			return value;

		if (readFlagBit(canvas , source , 1))
			value |= 256;
		if (readFlagBit(canvas , source , 16))
			value |= 4096;
		if (readFlagBit(canvas , source , 32))
			value |= 8192;
		if (readFlagBit(canvas , source , 64))
			value |= 16384;
		if (readFlagBit(canvas , source , 128))
			value |= 32768;
		if (readFlagBit(canvas , source , 256))
			value |= 65536;
		if (readFlagBit(canvas , source , 512))
			value |= 131072;

		return value;
	}

	private static int readExtraFlags(GameCanvas canvas , byte source)
	{
		int value = readMidFlags(canvas , source);

		if (readFlagBit(canvas , source , 2048))
			value |= 262144;
		if (readFlagBit(canvas , source , 1024))
			value |= 524288;

		return value;
	}

	private static boolean readFlagBit(GameCanvas canvas , byte source , int flag)
	{
		switch (source)
		{
			case 0:
				return GameCanvas.hasFlag(flag);
			case 1:
				return GameCanvas.hasFlag(flag);
			case 2:
				return GameCanvas.hasDownFlag(flag);
		}

		return false;
	}

	/**
	 * The lowest set digit bit wins: 0x2000 gives 5, and 0x900 gives 0.
	 */
	public static int lowestBitIndex(int flag)
	{
		int mask = 0x100;
		for (int i = 0; i < 10; i++)
		{
			if ((flag & mask) != 0)
				return i;
			mask <<= 1;
		}
		return -1;
	}

	private static String[] keyLetters = { " ", ".-", "abcABC", "defDEF", "ghiGHI", "jklJKL", "mnoMNO", "pqrsPQRS", "tuvTUV", "wxyzWXYZ" };

	/**
	 * The letters of the digit key pressed this tick followed by the digit itself, or "" when no
	 * digit key is pressed. InputField takes a letter or the digit from them.
	 */
	public static String readText(GameCanvas canvas , byte source)
	{
		// Digit 2 gives "abcABC2".
		int digit = lowestBitIndex(readKeyFlags(canvas , source));
		return digit < 0 ? "" : keyLetters[digit] + digit;
	}

	/**
	 * Breaks happen at a space unless the next character is '?', '!' or ':', and before '@' or a
	 * '.' followed by a letter or digit, unless it starts the line. '\n', and '_' when bullets is
	 * false, force a break by pushing
	 * width over the limit. A word wider than maxWidth with no earlier break point is never split,
	 * so that line can run past the limit.
	 */
	public static String[] wrapText(BitmapFont font , int maxWidth , String text , boolean bullets)
	{
		// breakAt keeps the last break point seen; a cut happens only once width passes maxWidth
		// and breakAt lies in the current line and is not 0.
		Vector lines = new Vector();
		int width = 0;
		int start = 0;
		int breakAt = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			boolean last = i == text.length() - 1;
			char next = last ? '\0' : text.charAt(i + 1);
			if ((ch == ' ' &&
					!last &&
					next != '?' &&
					next != '!' &&
					next != ':') ||
					(i > start && ch == '@') ||
					(i > start && !last && ch == '.' && ((next >= 'a' && next <= 'z') || (next >= 'A' && next <= 'Z') || Character.isDigit(next))))
			{
				breakAt = i;
			}
			width += font.charWidth(ch);
			if (ch == '\n' || (!bullets && ch == '_'))
			{
				breakAt = i;
				width = maxWidth + 1;
			}
			if (width > maxWidth)
			{
				// At '@' or '.' the decrement makes the next line begin with that character, while
				// a space or newline is dropped. Setting i to breakAt resumes measuring at the new
				// start. With one-pixel characters and maxWidth 3, "ab cd" overflows at 'c' and
				// gives "ab" and "cd".
				if ((start <= breakAt) && breakAt != 0)
				{
					ch = text.charAt(breakAt);
					String line;
					if ((ch == '@') || (ch == '.'))
						line = text.substring(start , breakAt--);
					else
						line = text.substring(start , breakAt);
					if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
						line = line.substring(0 , line.length() - 1);
					lines.addElement(line);
					start = breakAt + 1;
					i = breakAt;
					width = 0;
				}
			}
		}

		// The remainder is always added, so empty text gives one empty line.
		lines.addElement(text.substring(start , text.length()));
		String[] results = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
			results[i] = (String) lines.elementAt(i);

		return results;
	}
}
