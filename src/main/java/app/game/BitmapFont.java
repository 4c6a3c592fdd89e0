/*
 * Draws proportional text from a glyph atlas image that load reads, together with metrics, glyph
 * rectangles and a character-to-glyph table, from one stream. Text is drawn either as one run with
 * drawText or wrapped to a pixel width by wrapLines. drawWrapped and drawLines then draw the
 * wrapped line triples through drawLine. Every character goes through drawChar to drawGlyph, which
 * clips to the glyph and then restores the clip saved by saveClip, so saveClip must run before
 * glyphs are drawn. Anchor flags match the MIDP Graphics values HCENTER, VCENTER, RIGHT, TOP and
 * BOTTOM.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * Offset from a line's top to the glyph bottom reference; together with lineGap it is the step
   * between lines.
   */
  public byte lineHeight;
  /**
   * Extra pixels between consecutive lines, read as a signed byte.
   */
  public byte lineGap;
  public byte letterSpacing;
  /**
   * Advance for ' ' in drawChar, and in charWidth when no glyph is mapped to a space.
   */
  public byte spaceWidth;
  /**
   * One row per glyph: atlas x, atlas y, width, height, then the signed x and y offsets that
   * drawGlyph applies.
   */
  private short[][] glyphs;
  /**
   * Characters the font covers; sortChars puts them in ascending order after loading so that
   * findChar can binary-search them.
   */
  private char[] chars;
  /**
   * Glyph indexes per character, parallel to chars; the first glyph sets the advance and the rest
   * are drawn over it.
   */
  private short[][] charGlyphs;
  public Image atlas;
  /**
   * Clip saved by saveClip and restored by drawGlyph after each glyph.
   */
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;

  /**
   * Reads the fields in a fixed order; on an IOException it prints the trace and returns null, so
   * callers must check for null.
   */
  public static BitmapFont load(DataInputStream paramDataInputStream)
  {
    BitmapFont font = new BitmapFont();
    try
    {
      font.lineHeight = ((byte)paramDataInputStream.readUnsignedByte());
      font.lineGap = paramDataInputStream.readByte();
      font.letterSpacing = ((byte)paramDataInputStream.readUnsignedByte());
      font.spaceWidth = ((byte)paramDataInputStream.readUnsignedByte());
      // The glyph count is one unsigned byte, and character entries refer to glyphs by unsigned
      // byte index.
      font.glyphs = new short[(short)paramDataInputStream.readUnsignedByte()][6];
      for (int i = 0; i < font.glyphs.length; i++)
      {
        font.glyphs[i][0] = (short)paramDataInputStream.readUnsignedByte();
        font.glyphs[i][1] = (short)paramDataInputStream.readUnsignedByte();
        font.glyphs[i][2] = (short)paramDataInputStream.readUnsignedByte();
        font.glyphs[i][3] = (short)paramDataInputStream.readUnsignedByte();
        font.glyphs[i][4] = (short)paramDataInputStream.readByte();
        font.glyphs[i][5] = (short)paramDataInputStream.readByte();
      }
      short s1 = (short)paramDataInputStream.readUnsignedByte();
      font.chars = new char[s1];
      font.charGlyphs = new short[s1][];
      for (int i = 0; i < font.chars.length; i++)
      {
        char s2 = paramDataInputStream.readChar();
        short s3 = (short)paramDataInputStream.readUnsignedByte();
        short[] arrayOfShort = new short[s3];
        for (int k = 0; k < s3; k++)
          arrayOfShort[k] = (short)paramDataInputStream.readUnsignedByte();
        font.chars[i] = s2;
        font.charGlyphs[i] = arrayOfShort;
      }
      // the rest of the stream is the glyph atlas image
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      // The image length is not stored, so the stream is read to its end in 100-byte chunks.
      byte[] arrayOfByte = new byte[100];
      int j;
      while ((j = paramDataInputStream.read(arrayOfByte)) != -1)
        localByteArrayOutputStream.write(arrayOfByte, 0, j);
      arrayOfByte = localByteArrayOutputStream.toByteArray();
      localByteArrayOutputStream.close();
      font.atlas = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
      // Sorting must come before any lookup, because findChar assumes chars is ascending.
      font.sortChars();
      return font;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return null;
  }

  /**
   * Wraps the text to width paramInt3 and draws as many lines as fit in height paramInt4, anchored
   * by paramInt5; returns every wrapped line so a caller can draw later ones through drawLines.
   */
  public final short[][] drawWrapped(Graphics paramGraphics, char[] paramArrayOfChar, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    short[][] lines = wrapLines(paramArrayOfChar, paramInt3);
    // Visible lines: lineHeight 10 and height 35 give 3, which is then capped at the number of
    // lines.
    int i = paramInt4 / this.lineHeight;
    if (lines.length < i)
      i = lines.length;
    // Block height: with lineGap 2 and 3 lines it is 3 * 12 = 36; a single line counts lineHeight
    // only.
    int j = i * (i == 1 ? this.lineHeight : this.lineGap + this.lineHeight);
    // These steps move y from the box's top, middle or bottom to the first line's bottom
    // reference, which drawGlyph expects.
    if ((paramInt5 & 0x20) != 0)
      paramInt2 = paramInt2 - j + this.lineHeight;
    else if ((paramInt5 & 0x2) != 0)
      paramInt2 = paramInt2 + this.lineHeight + (paramInt4 - j >> 1);
    else
      paramInt2 += this.lineHeight;
    // For right or centred anchors x becomes the box's right edge or middle, and drawLine then
    // subtracts each line's own width.
    if ((paramInt5 & 0x8) != 0)
      paramInt1 += paramInt3;
    else if ((paramInt5 & 0x1) != 0)
      paramInt1 += paramInt3 / 2;
    saveClip(paramGraphics);
    for (int k = 0; k < i; k++)
    {
      // Zero-width lines, such as blank lines between newlines, draw nothing but still take
      // vertical space.
      if (lines[k][2] != 0)
        drawLine(paramGraphics, paramArrayOfChar, paramInt1, paramInt2, paramInt5, lines[k]);
      paramInt2 += this.lineGap + this.lineHeight;
    }
    return lines;
  }

  /**
   * Draws paramInt6 lines starting at index paramInt5 of a wrapLines result, top-anchored,
   * stopping at the last line; unlike drawWrapped it sets no clip.
   */
  public final void drawLines(Graphics paramGraphics, char[] paramArrayOfChar, short[][] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i = paramInt5 + paramInt6;
    if (i > paramArrayOfShort.length)
      i = paramArrayOfShort.length;
    paramInt2 += this.lineHeight;
    if ((paramInt4 & 0x8) != 0)
      paramInt1 += paramInt3;
    else if ((paramInt4 & 0x1) != 0)
      paramInt1 += paramInt3 / 2;
    for (int j = paramInt5; j < i; j++)
    {
      if (paramArrayOfShort[j][2] != 0)
        drawLine(paramGraphics, paramArrayOfChar, paramInt1, paramInt2, paramInt4, paramArrayOfShort[j]);
      paramInt2 += this.lineGap + this.lineHeight;
    }
  }

  /**
   * Draws one triple {first index, last index inclusive, pixel width}, shifting x left by the full
   * or half width for right or centred anchors.
   */
  private void drawLine(Graphics paramGraphics, char[] paramArrayOfChar, int paramInt1, int paramInt2, int paramInt3, short[] paramArrayOfShort)
  {
    if ((paramInt3 & 0x8) != 0)
      paramInt1 -= paramArrayOfShort[2];
    else if ((paramInt3 & 0x1) != 0)
      paramInt1 -= paramArrayOfShort[2] / 2;
    saveClip(paramGraphics);
    for (int i = paramArrayOfShort[0]; i < paramArrayOfShort[1] + 1; i++)
      paramInt1 += drawChar(paramGraphics, paramArrayOfChar[i], paramInt1, paramInt2) + this.letterSpacing;
  }

  /**
   * Draws one unwrapped run; y is the bottom reference unless TOP, BOTTOM or VCENTER is set.
   * Left-anchored text returns the pen advance including a trailing letterSpacing, while right or
   * centred text returns measureText, which leaves it out: widths 5 and 6 with spacing 1 return 13
   * and 12.
   */
  public final int drawText(Graphics paramGraphics, char[] paramArrayOfChar, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    if ((paramInt3 & 0x10) != 0)
      paramInt2 += this.lineHeight;
    else if ((paramInt3 & 0x20) != 0)
      paramInt2 -= this.lineGap;
    else if ((paramInt3 & 0x2) != 0)
      paramInt2 += this.lineHeight / 2;
    int i = 0;
    if ((paramInt3 & 0x8) != 0)
    {
      i = measureText(paramArrayOfChar);
      paramInt1 -= i;
    }
    else if ((paramInt3 & 0x1) != 0)
    {
      i = measureText(paramArrayOfChar);
      paramInt1 -= i / 2;
    }
    saveClip(paramGraphics);
    // i is zero here only for left anchors or text measuring zero wide, and it then serves as the
    // pen offset from paramInt1.
    if (i == 0)
    {
      for (int k = 0; k < paramArrayOfChar.length; k++)
        i += drawChar(paramGraphics, paramArrayOfChar[k], paramInt1 + i, paramInt2) + this.letterSpacing;
    }
    else
    {
      int k = 0;
      for (k = 0; k < paramArrayOfChar.length; k++)
        paramInt1 += drawChar(paramGraphics, paramArrayOfChar[k], paramInt1, paramInt2) + this.letterSpacing;
    }
    return i;
  }

  /**
   * Returns the advance without spacing: spaceWidth for a space, 0 for a character the font lacks,
   * otherwise the first glyph's width.
   */
  private int drawChar(Graphics paramGraphics, char paramChar, int paramInt1, int paramInt2)
  {
    if (paramChar == ' ')
      return this.spaceWidth;
    int i;
    if ((i = findChar(paramChar, 0, this.chars.length - 1)) == -1)
      return 0;
    short[] arrayOfShort1 = this.charGlyphs[i];
    int j = drawGlyph(paramGraphics, this.glyphs[arrayOfShort1[0]], paramInt1, paramInt2);
    for (int k = 1; k < arrayOfShort1.length; k++)
      drawGlyph(paramGraphics, this.glyphs[arrayOfShort1[k]], paramInt1, paramInt2);
    return j;
  }

  /**
   * Example: glyph {10,20,5,7,1,0} at pen (50,100) clips to 49,93,5,7 and draws the atlas at
   * 39,73, so atlas pixel (10,20) lands at the clip corner.
   */
  private int drawGlyph(Graphics paramGraphics, short[] paramArrayOfShort, int paramInt1, int paramInt2)
  {
    int i = paramInt1 - paramArrayOfShort[4];
    int j = paramInt2 - paramArrayOfShort[5] - paramArrayOfShort[3];
    paramGraphics.clipRect(i, j, paramArrayOfShort[2], paramArrayOfShort[3]);
    paramGraphics.drawImage(this.atlas, i - paramArrayOfShort[0], j - paramArrayOfShort[1], 0);
    // clipRect only narrows the clip, so without this restore each glyph would be clipped to the
    // previous one.
    paramGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    return paramArrayOfShort[2];
  }

  private void sortChars()
  {
    sortRange(0, this.chars.length - 1);
  }

  // quicksort of chars, keeping charGlyphs in the same order
  private void sortRange(int paramInt1, int paramInt2)
  {
    // Partitions around the middle element's value, then recurses into whatever remains on each
    // side of the crossed indexes.
    int i = paramInt1; int j = paramInt2;
    char c1 = this.chars[((paramInt1 + paramInt2) / 2)];
    do
    {
      while (this.chars[i] < c1 && i < paramInt2)
        i++;
      while (c1 < this.chars[j] && j > paramInt1)
        j--;
      if (i <= j)
      {
        char c2 = this.chars[i];
        short[] arrayOfShort = this.charGlyphs[i];
        this.chars[i] = this.chars[j];
        this.charGlyphs[i] = this.charGlyphs[j];
        this.chars[j] = c2;
        this.charGlyphs[j] = arrayOfShort;
        i++;
        j--;
      }
    }
    while (i <= j);
    if (paramInt1 < j)
      sortRange(paramInt1, j);
    if (i < paramInt2)
      sortRange(i, paramInt2);
  }

  /**
   * Splits text into triples {first index, last index inclusive, pixel width}, breaking at spaces
   * before paramInt pixels; null text gives null. k is the line start, n and m are the pending
   * break's end and width, i1 is the current word's start, i3 the running line width, i4 the
   * word's width and i2 earlier word widths since the last break.
   */
  public final short[][] wrapLines(char[] paramArrayOfChar, int paramInt)
  {
    Vector localVector = new Vector();
    short[][] arrayOfShort = null;
    int j = 1;
    int k = 0;
    int m = 0;
    int n = 0;
    int i1 = 0; int i2 = 0; int i3 = 0; int i4 = 0;
    // state: 'C' inside a word, 'S' after a space, 'N' at a line break
    int i5 = 48;
    if (paramArrayOfChar == null)
      return arrayOfShort;
    for (int i = 0; i < paramArrayOfChar.length; i++)
    {
      switch (paramArrayOfChar[i])
      {
      case '\n':
        i4 = 0;
        i2 = 0;
        n = i - 1;
        // A newline closes the line before it; i3 still includes the trailing letterSpacing, hence
        // the subtraction.
        m = i3 - this.letterSpacing;
        i5 = 78;
        break;
      case ' ':
        // Only the first space after a word records a break, so a run of spaces keeps the break at
        // that word's end.
        if (i5 == 67)
        {
          n = i - 1;
          m = i3 - this.letterSpacing;
        }
        i2 += i4;
        i4 = 0;
        i3 += this.spaceWidth + this.letterSpacing;
        i5 = 83;
        break;
      default:
        if (j != 0)
        {
          k = i;
          j = 0;
        }
        if ((i5 == 83) || (i5 == 78))
          i1 = i;
        i3 += charWidth(paramArrayOfChar[i]) + this.letterSpacing;
        i4 += charWidth(paramArrayOfChar[i]) + this.letterSpacing;
        i5 = 67;
        // When T9Input.numericMode is set, a word reaching the width is cut at this character
        // instead of at a space.
        if ((i4 + i2 >= paramInt) && (T9Input.numericMode))
        {
          n = i;
          m = i3 - this.letterSpacing;
          i5 = 83;
          i4 = 0;
          i2 = 0;
        }
      }
      // The last character closes the final line and replaces any earlier break point.
      if (i == paramArrayOfChar.length - 1)
      {
        n = i;
        m = i3 - this.letterSpacing;
        i5 = 78;
      }
      // Trace: limit 20, spacing 1, spaceWidth 3, glyphs 4 wide, numeric mode off, text "ab cd e".
      // At 'd' i3 is 24, so {0,1,9} is emitted. "cd" started after the break, so k becomes 3 and
      // i3 drops by 4 and then by 10, leaving 10, the width of "cd". The final 'e' then emits
      // {3,6,18}.
      if ((i3 >= paramInt) || (i5 == 78))
      {
        short[] arrayOfShort1 = new short[3];
        // If no character has started a line, the triple stays all zeros and draws nothing.
        if (j == 0)
        {
          arrayOfShort1[0] = (short)k;
          arrayOfShort1[1] = (short)n;
          arrayOfShort1[2] = (short)m;
        }
        localVector.addElement(arrayOfShort1);
        // A word that started after the break carries over to the next line, and its width stays
        // in i3.
        if (i1 <= n)
          j = 1;
        else
        {
          k = i1;
          i3 -= (i1 - n) * this.spaceWidth - 1 - 1;
        }
        i3 -= m + this.letterSpacing;
      }
    }
    arrayOfShort = new short[localVector.size()][];
    Enumeration localEnumeration = localVector.elements();
    for (int i6 = 0; i6 < arrayOfShort.length; i6++)
      arrayOfShort[i6] = ((short[])localEnumeration.nextElement());
    return arrayOfShort;
  }

  /**
   * Adds letterSpacing only between characters, so there is no trailing spacing; an empty array
   * measures 0.
   */
  public final int measureText(char[] paramArrayOfChar)
  {
    if (paramArrayOfChar.length < 1)
      return 0;
    int i = 0;
    int j = charWidth(paramArrayOfChar[0]);
    for (i = 1; i < paramArrayOfChar.length; i++)
      j += charWidth(paramArrayOfChar[i]) + this.letterSpacing;
    return j;
  }

  /**
   * A space with no glyph falls back to spaceWidth; any other unknown character measures 0.
   */
  private int charWidth(char paramChar)
  {
    short[] arrayOfShort;
    if ((arrayOfShort = getGlyph(paramChar, 0)) == null)
    {
      if (paramChar == ' ')
        return this.spaceWidth;
      return 0;
    }
    return arrayOfShort[2];
  }

  /**
   * Returns the glyph at position paramInt in the character's glyph list, or null when the font
   * lacks the character.
   */
  private short[] getGlyph(char paramChar, int paramInt)
  {
    int i;
    if ((i = findChar(paramChar, 0, this.chars.length - 1)) == -1)
      return null;
    return this.glyphs[this.charGlyphs[i][paramInt]];
  }

  // binary search in the sorted chars
  private int findChar(char paramChar, int paramInt1, int paramInt2)
  {
    // An empty range means the character is absent; if chars holds duplicates, the search returns
    // whichever copy it hits.
    if (paramInt2 < paramInt1)
      return -1;
    int i;
    if (this.chars[(i = (paramInt1 + paramInt2) / 2)] == paramChar)
      return i;
    if (paramChar < this.chars[i])
      return findChar(paramChar, paramInt1, i - 1);
    return findChar(paramChar, i + 1, paramInt2);
  }

  /**
   * Must run before drawGlyph, because drawGlyph restores the clip from these fields.
   */
  private void saveClip(Graphics paramGraphics)
  {
    this.clipX = paramGraphics.getClipX();
    this.clipY = paramGraphics.getClipY();
    this.clipWidth = paramGraphics.getClipWidth();
    this.clipHeight = paramGraphics.getClipHeight();
  }
}
