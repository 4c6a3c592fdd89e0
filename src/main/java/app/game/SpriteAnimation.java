/*
 * Parses a packed sprite resource into frames, palettes, sequences and timed animations, and draws
 * them with the Nokia DirectGraphics API. The constructor reads frame sizes, 16-bit ARGB 4444
 * palettes, run-length frame data, sequences of frame placements and animations made of timed
 * sequence steps. drawAnimated picks the step for a time through findStep, and drawSequence places
 * each entry of that step's sequence. drawFrame decodes a frame into the shared pixelBuffer the
 * first time it is drawn in a palette, then draws it from there. When effectsEnabled is set,
 * frames 24 and 25 in a sequence draw the overlay held in Clock.sprite instead.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation
{
  /**
   * Set by findStep when a non-looping animation has passed its end; drawAnimated then returns -1.
   */
  public boolean ended;
  /**
   * Total duration of each animation in 10 ms ticks.
   */
  public int[] animationLengths;
  /**
   * Start offset in pixelBuffer of each decoded frame, indexed by frameCount * palette + frame; -1
   * means not yet decoded.
   */
  public int[] cacheSlots;
  /**
   * Colours of every kept palette; each colour is stored colorRepeat times in a row, so one
   * arraycopy writes a whole run.
   */
  public short[] palettes;
  public short[] pixelBuffer = null;
  /**
   * Width and height byte for each frame, read unsigned.
   */
  public byte[] sizes;
  /**
   * Byte start of each frame in frameData, plus a final entry holding the total, so frame f ends
   * where f + 1 starts.
   */
  public int[] frameOffsets;
  public byte[] frameData;
  public int paletteSize;
  public int frameCount;
  public int colorBits;
  /**
   * Raw bytes of all palettes as stored, kept only when the constructor's flag is set.
   */
  public byte[] rawPalettes = null;
  public byte paletteCount;
  /**
   * Each frame byte holds a colour index in its low 8 - colorBits bits and the run length minus
   * one in its high colorBits bits.
   */
  public byte runShift;
  public int colorMask;

  /**
   * Byte offsets into sequenceData; each entry is three bytes: frame index, signed x offset and
   * signed y offset.
   */
  public short[] sequenceOffsets;
  /**
   * Byte offsets into animationData; each step is three bytes: sequence index, duration in 10 ms
   * ticks and flip flag.
   */
  public short[] animationOffsets;
  public byte[] sequenceData;
  private short[] drawBuffer;
  public byte[] animationData;
  public short animationCount;
  /**
   * At least the largest frame's area, so any single frame fits after a cache reset.
   */
  public int bufferCapacity;
  public byte currentPalette = 0;
  public int colorRepeat;
  public int bufferUsed;
  /**
   * Step index chosen by the last findStep.
   */
  public int currentStep;
  public boolean hidden = false;

  /**
   * Read by drawSequence: effectsEnabled turns frames 24 and 25 into overlay slots, and suppressed
   * stops the overlay from being drawn or recoloured.
   */
  public static boolean suppressed;
  public static boolean effectsEnabled;

  /**
   * Returns the first position of the value, or -1.
   */
  private static int indexOf(int[] paramArrayOfInt, int paramInt)
  {
    for (int i = 0; i < paramArrayOfInt.length; i++)
    {
      if (paramArrayOfInt[i] == paramInt)
        return i;
    }
    return -1;
  }

  /**
   * paramArrayOfInt, if not null, lists the palette numbers to keep; paramBoolean keeps a raw
   * palette copy; paramInt is a minimum pixel buffer size. All multi-byte values are big-endian.
   */
  public SpriteAnimation(byte[] paramArrayOfByte, int[] paramArrayOfInt, boolean paramBoolean, int paramInt)
  {
    int i = 0;
    int m = 0;
    // the first header byte is skipped
    i++;
    int i1 = readShort(paramArrayOfByte, i);
    i += 2;
    this.sizes = new byte[i1 << 1];
    for (int i3 = 0; i3 < i1; i3++)
    {
      this.sizes[(i3 << 1)] = paramArrayOfByte[(i++)];
      this.sizes[((i3 << 1) + 1)] = paramArrayOfByte[(i++)];
      int i2;
      if ((i2 = (this.sizes[(i3 << 1)] & 0xFF) * (this.sizes[((i3 << 1) + 1)] & 0xFF)) > m)
        m = i2;
    }
    this.frameCount = i1;
    byte n = paramArrayOfByte[(i++)];
    this.paletteSize = (0xFF & paramArrayOfByte[(i++)]);
    this.colorBits = (0xFF & paramArrayOfByte[(i++)]);
    // 2 to the power colorBits, the longest run one byte encodes: colorBits 3 gives 8.
    this.colorRepeat = (this.colorBits == 0 ? 1 : 2 << this.colorBits - 1);
    this.paletteCount = (byte)(paramArrayOfInt != null ? paramArrayOfInt.length : n);
    this.palettes = new short[this.paletteCount * this.paletteSize * this.colorRepeat];
    int i4 = i;
    int i5 = 0;
    int i6;
    int i8;
    if (paramArrayOfInt != null)
    {
      // only the palettes listed in paramArrayOfInt are kept, in that order
      for (i6 = 0; i6 < n; i6++)
      {
        int i7;
        // Palette i6 goes into the slot where it first appears in the list, so slot order follows
        // the caller's list.
        if ((i7 = indexOf(paramArrayOfInt, i6)) != -1)
        {
          for (int i9 = 0; i9 < this.paletteSize; i9++)
          {
            short s = readShort(paramArrayOfByte, i);
            i += 2;
            for (i8 = 0; i8 < this.colorRepeat; i8++)
              this.palettes[(this.colorRepeat * this.paletteSize * i7 + this.colorRepeat * i9 + i8)] = s;
          }
        }
        else
        {
          // Skips an unlisted palette, which takes two bytes per colour.
          i += (this.paletteSize << 1);
        }
      }
    }
    else
    {
      for (i6 = 0; i6 < n; i6++)
      {
        for (i8 = 0; i8 < this.paletteSize; i8++)
        {
          short s = readShort(paramArrayOfByte, i);
          i += 2;
          for (int i10 = 0; i10 < this.colorRepeat; i10++)
            this.palettes[(this.colorRepeat * this.paletteSize * i5 + this.colorRepeat * i8 + i10)] = s;
        }
        i5++;
      }
    }
    if (paramBoolean)
    {
      this.rawPalettes = new byte[n * (this.paletteSize << 1)];
      // Copies every palette in the data, listed or not, starting where palettes begin.
      System.arraycopy(paramArrayOfByte, i4, this.rawPalettes, 0, n * (this.paletteSize << 1));
    }
    this.cacheSlots = new int[i1 * this.paletteCount];
    resetCache();
    i6 = readInt(paramArrayOfByte, i);
    i += 4;
    this.frameOffsets = new int[i1 + 1];
    for (int i11 = 0; i11 < i1; i11++)
    {
      this.frameOffsets[i11] = readInt(paramArrayOfByte, i);
      i += 4;
    }
    // The stored total closes the last frame's range.
    this.frameOffsets[i1] = i6;
    this.frameData = new byte[i6];
    for (int i11 = 0; i11 < i6; i11++)
      this.frameData[i11] = paramArrayOfByte[(i++)];
    this.runShift = (byte)(8 - this.colorBits);
    this.colorMask = (255 >>> this.colorBits);
    i8 = readShort(paramArrayOfByte, i);
    i += 2;
    this.sequenceOffsets = new short[i8 + 1];
    this.sequenceOffsets[0] = 0;
    int i10;
    for (i10 = 0; i10 < i8; i10++)
    {
      // Counts are stored in entries, so they are multiplied by 3 to give byte offsets.
      this.sequenceOffsets[(i10 + 1)] = ((short)(readShort(paramArrayOfByte, i) * 3));
      i += 2;
    }
    this.sequenceData = new byte[this.sequenceOffsets[i8]];
    System.arraycopy(paramArrayOfByte, i, this.sequenceData, 0, this.sequenceData.length);
    i += this.sequenceData.length;
    this.animationCount = readShort(paramArrayOfByte, i);
    i += 2;
    this.animationOffsets = new short[this.animationCount + 1];
    this.animationOffsets[0] = 0;
    for (i10 = 0; i10 < this.animationCount; i10++)
    {
      this.animationOffsets[(i10 + 1)] = ((short)(readShort(paramArrayOfByte, i) * 3));
      i += 2;
    }
    this.animationData = new byte[this.animationOffsets[this.animationCount]];
    System.arraycopy(paramArrayOfByte, i, this.animationData, 0, this.animationData.length);
    this.animationLengths = new int[this.animationOffsets.length - 1];
    // total duration of each animation is the sum of its step durations
    for (int i12 = 0; i12 < this.animationLengths.length; i12++)
    {
      this.animationLengths[i12] = 0;
      // Number of steps; each step's duration is its second byte.
      int i13 = (this.animationOffsets[(i12 + 1)] - this.animationOffsets[i12]) / 3;
      for (int i14 = 0; i14 < i13; i14++)
        this.animationLengths[i12] += (0xFF & this.animationData[(this.animationOffsets[i12] + 1 + i14 * 3)]);
    }
    this.bufferCapacity = (m > paramInt ? m : paramInt);
    this.pixelBuffer = new short[this.bufferCapacity];
  }

  /**
   * Marks every slot as not decoded and empties the buffer, so all frames are decoded again on
   * their next draw.
   */
  private void resetCache()
  {
    int length = this.cacheSlots.length;
    for (int i = 0; i < length; i++)
      this.cacheSlots[i] = -1;
    this.bufferUsed = 0;
  }

  /**
   * Values at or above paletteCount are ignored, and the current palette stays.
   */
  public final void setPalette(int paramInt)
  {
    if (paramInt < this.paletteCount)
      this.currentPalette = (byte)paramInt;
  }

  /**
   * Draws frame paramInt1 at (paramInt2, paramInt3) in the current palette, flipped horizontally
   * when paramByte is 1.
   */
  private void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    int i = this.sizes[(paramInt1 << 1)] & 0xFF;
    int j = this.sizes[((paramInt1 << 1) + 1)] & 0xFF;
    int k = 0;
    int m = 0;
    int n;
    // decode the run-length encoded frame into the pixel cache on first use
    if ((n = this.cacheSlots[(this.frameCount * this.currentPalette + paramInt1)]) == -1)
    {
      int i1 = this.bufferUsed;
      // When the frame does not fit after bufferUsed, the whole cache is dropped and decoding
      // restarts at 0, which evicts every cached frame.
      if (this.bufferCapacity - (this.bufferUsed + i * j) < 0)
      {
        resetCache();
        i1 = 0;
      }
      n = i1;
      this.cacheSlots[(this.frameCount * this.currentPalette + paramInt1)] = this.bufferUsed;
      k = this.bufferUsed;
      for (int i2 = this.frameOffsets[paramInt1]; i2 < this.frameOffsets[(paramInt1 + 1)]; i2++)
      {
        // Example with colorBits 3: byte 0xA5 gives colour 0xA5 & 0x1F = 5 and run (0xA5 >>> 5) +
        // 1 = 6, so six copies are taken from colour 5's repeated slot.
        int i3 = this.frameData[i2] & this.colorMask;
        int i4 = ((0xFF & this.frameData[i2]) >>> this.runShift) + 1;
        System.arraycopy(this.palettes, this.currentPalette * this.paletteSize * this.colorRepeat + i3 * this.colorRepeat, this.pixelBuffer, k, i4);
        k += i4;
      }
      this.bufferUsed = k;
    }
    this.drawBuffer = this.pixelBuffer;
    int i5 = paramInt2;
    int i6 = paramInt3;
    // Negative positions are drawn at 0,0 after translating the Graphics origin, and the
    // translation is undone afterwards.
    boolean bool = (paramInt2 < 0) || (paramInt3 < 0);
    if (bool)
    {
      i5 = paramInt2;
      i6 = paramInt3;
      paramInt2 = 0;
      paramInt3 = 0;
      paramGraphics.translate(i5, i6);
    }
    int i7 = 0;
    if (paramByte == 1)
      i7 = DirectGraphics.FLIP_HORIZONTAL;
    // Pixels start at offset n with a scan length equal to the frame width.
    DirectUtils.getDirectGraphics(paramGraphics).drawPixels(this.drawBuffer, true, n, i, paramInt2, paramInt3, i, j, i7, DirectGraphics.TYPE_USHORT_4444_ARGB);
    if (bool)
      paramGraphics.translate(-i5, -i6);
  }

  private static short readShort(byte[] paramArrayOfByte, int paramInt)
  {
    // Big-endian signed 16-bit value at paramInt.
    return (short)((0xFF & paramArrayOfByte[paramInt]) << 8 | 0xFF & paramArrayOfByte[(paramInt + 1)]);
  }

  private static int readInt(byte[] paramArrayOfByte, int paramInt)
  {
    // Big-endian 32-bit value at paramInt.
    return (0xFF & paramArrayOfByte[paramInt]) << 24 | (0xFF & paramArrayOfByte[(paramInt + 1)]) << 16 | (0xFF & paramArrayOfByte[(paramInt + 2)]) << 8 | 0xFF & paramArrayOfByte[(paramInt + 3)];
  }

  public final int getWidth(int paramInt)
  {
    return this.sizes[(paramInt << 1)] & 0xFF;
  }

  public final int getHeight(int paramInt)
  {
    return this.sizes[((paramInt << 1) + 1)] & 0xFF;
  }

  public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    // A hidden sprite draws nothing.
    if (!this.hidden)
      drawFrame(paramGraphics, paramInt1, paramInt2, paramInt3, paramByte);
  }

  /**
   * Draws each entry of sequence paramInt1 relative to (paramInt2, paramInt3). When paramByte is 1
   * the placement is mirrored: x becomes paramInt2 - dx - frame width, so the frame's right edge
   * lands where its left edge would be.
   */
  public final void drawSequence(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, byte paramByte)
  {
    for (int i = this.sequenceOffsets[paramInt1]; i < this.sequenceOffsets[(paramInt1 + 1)]; i += 3)
    {
      int j;
      // frames 25 and 24 are placeholders for the overlay sprite
      if (((j = this.sequenceData[i] & 0xFF) == 25) && (effectsEnabled))
      {
        // GridPosition.show_pieces ends the whole sequence here, not just this entry.
        if (GridPosition.show_pieces)
          return;
        // Frame 25 takes its palette from Clock.loaded_pair[1]. When Clock.loaded_pair[0] exceeds
        // 7, the overlay instead uses palette Clock.anim_state and loops animation loaded_pair[0]
        // - 7 on GameEngine.clockMillis, shifted 5 pixels in x and y.
        if (!suppressed)
          Clock.sprite.setPalette(Clock.loaded_pair[1]);
        if ((paramByte == 1) && (!suppressed))
        {
          if (Clock.loaded_pair[0] > 7)
          {
            Clock.sprite.setPalette(Clock.anim_state);
            Clock.sprite.drawAnimated(paramGraphics, Clock.loaded_pair[0] - 7, GameEngine.clockMillis, paramInt2 - this.sequenceData[(i + 1)] - Clock.sprite.getWidth(0) + 5, paramInt3 + this.sequenceData[(i + 2)] + 5, true);
          }
          else
          {
            Clock.sprite.draw(paramGraphics, 0, paramInt2 - this.sequenceData[(i + 1)] - Clock.sprite.getWidth(0), paramInt3 + this.sequenceData[(i + 2)], paramByte);
          }
        }
        else if (!suppressed)
        {
          if (Clock.loaded_pair[0] > 7)
          {
            Clock.sprite.setPalette(Clock.anim_state);
            Clock.sprite.drawAnimated(paramGraphics, Clock.loaded_pair[0] - 7, GameEngine.clockMillis, paramInt2 + this.sequenceData[(i + 1)] + 5, paramInt3 + this.sequenceData[(i + 2)] + 5, true);
          }
          else
          {
            Clock.sprite.draw(paramGraphics, 0, paramInt2 + this.sequenceData[(i + 1)], paramInt3 + this.sequenceData[(i + 2)], (byte)0);
          }
        }
      }
      else if ((j == 24) && (effectsEnabled))
      {
        if (GridPosition.show_pieces)
          return;
        if (!suppressed)
          Clock.sprite.setPalette(Clock.loaded_pair[0]);
        if ((paramByte == 1) && (!suppressed))
        {
          if (Clock.loaded_pair[0] > 7)
          {
            Clock.sprite.setPalette(Clock.anim_state);
            Clock.sprite.drawAnimated(paramGraphics, Clock.loaded_pair[0] - 7, GameEngine.clockMillis, paramInt2 - this.sequenceData[(i + 1)] - Clock.sprite.getWidth(0) + 5, paramInt3 + this.sequenceData[(i + 2)] + 5, true);
          }
          else
          {
            Clock.sprite.draw(paramGraphics, 0, paramInt2 - this.sequenceData[(i + 1)] - Clock.sprite.getWidth(0), paramInt3 + this.sequenceData[(i + 2)], paramByte);
          }
        }
        else if (!suppressed)
        {
          if (Clock.loaded_pair[0] > 7)
          {
            Clock.sprite.setPalette(Clock.anim_state);
            Clock.sprite.drawAnimated(paramGraphics, Clock.loaded_pair[0] - 7, GameEngine.clockMillis, paramInt2 + this.sequenceData[(i + 1)] + 5, paramInt3 + this.sequenceData[(i + 2)] + 5, true);
          }
          else
          {
            Clock.sprite.draw(paramGraphics, 0, paramInt2 + this.sequenceData[(i + 1)], paramInt3 + this.sequenceData[(i + 2)], (byte)0);
          }
        }
      }
      else if (paramByte == 1)
      {
        draw(paramGraphics, j, paramInt2 - this.sequenceData[(i + 1)] - getWidth(j), paramInt3 + this.sequenceData[(i + 2)], paramByte);
      }
      else
      {
        draw(paramGraphics, j, paramInt2 + this.sequenceData[(i + 1)], paramInt3 + this.sequenceData[(i + 2)], paramByte);
      }
    }
  }

  /**
   * Draws animation paramInt1 at paramLong milliseconds, looping when paramBoolean is set. The
   * step's flip byte is XORed with paramByte, so a flipped step in a flipped call draws unflipped.
   * Returns the step index, or -1 once a non-looping animation has ended.
   */
  public final int drawAnimated(Graphics paramGraphics, int paramInt1, long paramLong, int paramInt2, int paramInt3, byte paramByte, boolean paramBoolean)
  {
    int i = findStep(paramInt1, paramLong, paramBoolean);
    drawSequence(paramGraphics, this.animationData[i] & 0xFF, paramInt2, paramInt3, (byte)(this.animationData[(i + 2)] ^ paramByte));
    if (this.ended)
      return -1;
    return this.currentStep;
  }

  public final void drawAnimated(Graphics paramGraphics, int paramInt1, long paramLong, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    drawAnimated(paramGraphics, paramInt1, paramLong, paramInt2, paramInt3, (byte)0, paramBoolean);
  }

  /**
   * Finds the first step whose cumulative duration reaches the tick (milliseconds / 10). A tick on
   * a boundary belongs to the earlier step, and tick 0 gives step 0. With durations 5, 10, 5 and
   * looping at 120 ms, tick 12 passes 5 and stops at 15, giving step 1. Returns the step's byte
   * offset in animationData.
   */
  private int findStep(int paramInt, long paramLong, boolean paramBoolean)
  {
    this.ended = false;
    int i = 0;
    long l = paramLong / 10L;
    if (paramBoolean)
    {
      l = l % this.animationLengths[paramInt];
    }
    else if (l >= this.animationLengths[paramInt])
    {
      this.ended = true;
      // Clamping to the total makes the walk stop on the last step.
      l = this.animationLengths[paramInt];
    }
    int j = 0;
    while (j < l)
    {
      j += (0xFF & this.animationData[(this.animationOffsets[paramInt] + 1 + i * 3)]);
      if (j >= l)
        continue;
      i++;
    }
    this.currentStep = i;
    return this.animationOffsets[paramInt] + i * 3;
  }

  static
  {
    // Both overlay switches start off.
    suppressed = false;
    effectsEnabled = false;
  }
}
