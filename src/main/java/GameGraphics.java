/*
 * Static helpers shared by the game: fixed-point sine and cosine, integer math and random numbers,
 * rectangle tests, a 60-step frame timer, loaders for the text tables, PNG images and script
 * sequences, and drawing routines that mostly draw through GameCanvas.currentGraphics with
 * layout[4] and layout[5] as the screen size. Text boxes use two slots: initSlot stores the text
 * and box and calls paginate to precompute per-page character counts, then drawSlotText, nextPage,
 * prevPage and seekPage walk those pages using the shared flags pageComplete and finished. A
 * bar-wipe effect runs as startParticles, then updateParticles each frame until particlesDone,
 * then stopParticles. sin and cos read sinTable, so loadDateData or loadSineTable must fill it
 * first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameGraphics {
   /**
    * resetSlot calls its clearKeys; drawing goes through the static GameCanvas.currentGraphics
    * instead.
    */
   public static GameCanvas screen;
   /**
    * Index 4 and 5 serve as screen width and height for clips and fills, 6 as the advance of a
    * space step, 7 as the line height in text layout, 8 as the centre x for particle mode 3, and
    * 11 as the y where scrolling text is brightest.
    */
   public static int[] layout = new int[14];
   public static boolean soundEnabled = false;
   public static boolean quitRequested = false;
   public static Font font;
   /**
    * Must be assigned before randomBelow or randomInRange is called; neither creates it.
    */
   public static Random random;
   /**
    * Shared by every loader, each of which opens, reads, closes and then nulls it, so two loads
    * must not overlap.
    */
   public static DataInputStream reader;
   public static ByteArrayInputStream byteReader;
   public static DataOutputStream writer;
   public static ByteArrayOutputStream byteWriter;
   /**
    * sin of 0 to 90 degrees in fixed point with 65536 as 1.0; entries 0 to 89 come from a data
    * file as unsigned shorts, and entry 90 is set in code because 65536 does not fit in 16 bits.
    */
   public static int[] sinTable = new int[91];
   /**
    * drawNumber's digit sprite: frames 0 to 9 are the plain digits and 10 to 19 the alternate set,
    * and its hurtWidth and hurtHeight are used as one digit's cell size.
    */
   public static SpriteAnimator textRenderer;
   public static SpriteAnimator smallRenderer;
   public static SpriteAnimator mediumRenderer;
   public static SpriteAnimator titleRenderer;
   public static SpriteAnimator footerRenderer;
   public static SpriteAnimator hintRenderer;
   public static SpriteAnimator scoreRenderer;
   public static SpriteAnimator infoRenderer;
   public static long frameCounter = 0L;
   public static long timerFrames = 0L;
   /**
    * tickTimer moves frameTick through 60 steps per second, counting up or down.
    */
   public static int seconds = 0;
   public static int frameTick = 0;
   public static int frameCount = 0;
   public static boolean enabled = true;
   public static int spareValue = 0;
   public static int spareCount;
   public static int spareState;
   public static boolean paused = false;
   public static int backColor = 14540226;
   public static int borderColor = 5790308;
   public static char[] hintChars = new char[]{'请', '按', '左', '软', '键', '继', '续'};
   public static StringBuffer firstTextBuffer = new StringBuffer();
   public static StringBuffer secondTextBuffer = new StringBuffer();
   /**
    * Filled with the header text that loadTextData reads first from t.dat.
    */
   public static StringBuffer helpTextBuffer = new StringBuffer();
   public static StringBuffer fourthTextBuffer = new StringBuffer();
   /**
    * Reused by getString and getWord; each call clears it first, so the returned String must be
    * kept rather than the buffer.
    */
   public static StringBuffer scratchBuffer;
   public static char[] wordChars;
   /**
    * Strings are packed end to end in stringChars, entry i spanning stringOffsets[i] up to
    * stringOffsets[i + 1], so each offset array has one more entry than its count; words use
    * wordChars and wordOffsets the same way.
    */
   public static char[] stringChars;
   public static short[] wordOffsets;
   public static short[] stringOffsets;
   public static int stringCount;
   public static int wordCount;
   public static int textSlotCount;
   public static int slotFieldCount;
   /**
    * Per slot: 0 text length, 1 start of the current page, 2 characters laid out on it so far, 3
    * and 4 the text origin x and y, 5 and 6 the layout cursor, 7 the page index, 8 the width of
    * the last character measured.
    */
   public static int[][] slotState;
   /**
    * Characters per page for each slot, built by paginate; null after resetSlot.
    */
   public static int[][] slotPageLengths;
   /**
    * Shared by both slots; true once the current page is shown in full, which stops typing in
    * drawSlotText and lets nextPage or prevPage move on.
    */
   public static boolean pageComplete;
   /**
    * Set by drawSlotText when the last character of the whole text has been laid out; initSlot
    * clears it.
    */
   public static boolean finished;
   public static boolean bottomReached;
   /**
    * Four ints per slot at slot * 4: x, y, width, height.
    */
   public static int[] slotBounds;
   public static int scrollOffset;
   public static boolean particlesActive;
   public static boolean reverseParticles;
   public static int particleTick;
   public static int particleStep;
   /**
    * Current width of each bar, kept within 0..maxParticleWidth; the last entry decides
    * particlesDone.
    */
   public static byte[] particleWidths;
   public static int particleX;
   public static int particleIndex;
   /**
    * Start of the second bar set; -1 marks an effect with a single set.
    */
   public static int particleEndX;
   public static int particleDelta;
   public static int particleColor;
   public static int particleSpeed;
   /**
    * Both the largest bar width and the spacing between bar centres.
    */
   public static int maxParticleWidth;
   public static int unusedCount;
   /**
    * Image i loads from /res/date/i.png.
    */
   public static int imageCount;
   public static Image[] images;
   public static boolean[] imageLoaded;
   public static int[] spareTable;
   public static byte[] pngHeader;
   public static byte[] pngTrailer;
   public static int[][] pairTable;
   public static int sequenceCount;
   public static ScriptData[] sequences;
   /**
    * Dialog mode: 0 none, 1 paged dialog, 3 world keeps running, 4 single message.
    */
   public static int dialogMode;
   /**
    * Action applied when a screen transition ends: 1 state, 2 scene, 3 map reload, 4 scene 7.
    */
   public static int pendingAction;
   public static int loadedImageCount;

   static {
      scratchBuffer = new StringBuffer();
      textSlotCount = 2;
      slotFieldCount = 9;
      slotState = new int[textSlotCount][slotFieldCount];
      slotPageLengths = new int[textSlotCount][];
      pageComplete = false;
      finished = false;
      bottomReached = false;
      slotBounds = new int[textSlotCount * 4];
      scrollOffset = 0;
      particlesActive = false;
      reverseParticles = false;
      particleTick = 0;
      particleStep = 0;
      particleWidths = null;
      particleX = 0;
      particleIndex = 0;
      particleEndX = 0;
      particleDelta = 0;
      particleColor = 0;
      particleSpeed = 0;
      maxParticleWidth = 8;
      unusedCount = 0;
      // images and imageLoaded are sized here from imageCount, so a later change to imageCount
      // does not resize them.
      imageCount = 44;
      images = new Image[imageCount];
      imageLoaded = new boolean[imageCount];
      spareTable = null;
      // PNG file signature, placed before the stored chunks by readPngImage.
      pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
      // An empty IEND chunk (length, type and CRC), placed after the stored chunks by
      // readPngImage.
      pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      pairTable = new int[][]{{2, 3}, {2, 3, 4, 5}};
      sequenceCount = 80;
      sequences = new ScriptData[sequenceCount];
   }

   public static DataInputStream openResource(String path) {
      // The class of a String literal locates the resource, and a path starting with '/' is taken
      // from the root of the application's resources; a missing file yields a stream around null,
      // so the failure appears at the first read rather than here.
      return new DataInputStream("a".getClass().getResourceAsStream(path));
   }

   /**
    * For a positive divisor the result is always in 0..divisor-1, unlike %: -7 and 3 give a
    * remainder of -1, returned as 2.
    */
   public static int floorMod(int value, int divisor) {
      int remainder = value % divisor;
      return remainder >= 0 ? remainder : remainder + divisor;
   }

   /**
    * Rounds toward negative infinity where / truncates toward zero: -7 / 3 is -2, but the
    * remainder -1 is negative, so -3 is returned; -6 / 3 has no remainder and stays -2.
    */
   public static int floorDiv(int value, int divisor) {
      if (value >= 0) {
         return value / divisor;
      }
      if (value % divisor < 0) {
         return value / divisor - 1;
      }
      return value / divisor;
   }

   public static int randomBelow(int bound) {
      // Shifting left and then unsigned right clears the sign bit, giving 0..2^31-1 before the
      // modulo, so a positive bound yields 0..bound-1; a zero bound throws ArithmeticException.
      return (random.nextInt() << 1 >>> 1) % bound;
   }

   /**
    * Returns low up to high - 1: 5 and 8 give 5, 6 or 7, and an empty or reversed range returns
    * low without drawing a random number.
    */
   public static int randomInRange(int low, int high) {
      if (low >= high) {
         return low;
      }
      return low + randomBelow(high - low);
   }

   /**
    * Edges are inclusive, so a rectangle at x 0 with width 10 accepts px 0 through 10; a zero or
    * negative width or height never contains a point.
    */
   public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Inclusive comparisons count touching rectangles as overlapping: (0,0,10,10) and (10,0,5,5)
    * share the edge x 10 and return true. The drawing code uses this test to skip characters and
    * sprites lying wholly off screen.
    */
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
         return true;
      }
      return false;
   }

   /**
    * Fills sinTable from dt.dat; any failure is printed and swallowed, leaving the table as far as
    * it was read.
    */
   public static void loadDateData() {
      try {
         reader = openResource("/res/date/dt.dat");
         readSineTable(reader);
         reader.close();
         reader = null;
      } catch (Exception e) {
         System.out.println("Error! = LoadDate");
      }

   }

   /**
    * Same table fill as loadDateData but from jm.dat, and exceptions reach the caller.
    */
   static void loadSineTable() throws Exception {
      reader = openResource("/res/date/jm.dat");

      for(int i = 0; i < 90; ++i) {
         sinTable[i] = reader.readShort() & '\uffff';
      }

      sinTable[90] = 65536;
      reader.close();
      reader = null;
   }

   /**
    * Reads 90 big-endian shorts, masking each to 0..65535 so values of 32768 and above are not
    * sign-extended.
    */
   public static void readSineTable(DataInputStream in) throws Exception {
      for(int i = 0; i < 90; ++i) {
         sinTable[i] = in.readShort() & '\uffff';
      }

      sinTable[90] = 65536;
   }

   // Quarter-wave table lookup; results are fixed point with 65536 == 1.0
   public static final int sin(int angle) {
      int deg = angle % 360;
      if (deg < 0) {
         // Lifts a negative remainder into range: -30 gives -30 / 360 = 0, so 360 is added and the
         // angle becomes 330.
         deg += Math.abs(deg / 360 + 1) * 360;
      }

      deg %= 360;
      // Folds the angle into the first quadrant: 120 reads sinTable[60], 200 reads -sinTable[20],
      // and 300 reads -sinTable[60].
      if (deg >= 0 && deg <= 90) {
         return sinTable[deg];
      } else if (deg > 90 && deg < 180) {
         return sinTable[180 - deg];
      } else if (deg >= 180 && deg < 270) {
         return -sinTable[deg - 180];
      } else {
         return deg >= 270 && deg <= 360 ? -sinTable[360 - deg] : 0;
      }
   }

   /**
    * Uses the same normalisation as sin and reads the table from the other end, since cos(a)
    * equals sin(90 - a); 120 degrees returns -sinTable[30], about -0.5 with 65536 as 1.0.
    */
   public static final int cos(int angle) {
      int deg = angle % 360;
      if (deg < 0) {
         deg += Math.abs(deg / 360 + 1) * 360;
      }

      deg %= 360;
      if (deg >= 0 && deg <= 90) {
         return sinTable[90 - deg];
      } else if (deg > 90 && deg < 180) {
         return -sinTable[90 - (180 - deg)];
      } else if (deg >= 180 && deg < 270) {
         return -sinTable[90 - (deg - 180)];
      } else {
         return deg >= 270 && deg <= 360 ? sinTable[90 - (360 - deg)] : 0;
      }
   }

   public static final int abs(int value) {
      return value >= 0 ? value : -value;
   }

   public static final int min(int first, int second) {
      return first > second ? second : first;
   }

   // Fast approximation of sqrt(dx*dx + dy*dy) using shifts only
   public static final int approxLength(int dx, int dy) {
      int ax = abs(dx);
      int ay = abs(dy);
      int smaller = min(ax, ay);
      // Computes max + min - min/2 - min/4 + min/16, about max + 0.31 * min: for 30 and 40 it
      // gives 70 - 15 - 7 + 1 = 49 against a true length of 50.
      return ax + ay - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
   }

   // Fills the whole screen except a centered window of the given size
   static void fillOutsideRect(int centerX, int centerY, int width, int height, int color) {
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;
      GameCanvas.currentGraphics.setColor(color);
      // Top band, bottom band, then the left and right pieces at the window's height: with
      // layout[4] 240, layout[5] 320, centre (120,160) and a 100 by 60 window, the top band ends
      // at y 130, the bottom starts at y 190, and the sides cover x 0..69 and x 170..239.
      GameCanvas.currentGraphics.fillRect(0, 0, layout[4], centerY - halfHeight);
      GameCanvas.currentGraphics.fillRect(0, centerY + halfHeight, layout[4], layout[5] - centerY - halfHeight);
      GameCanvas.currentGraphics.fillRect(0, centerY - halfHeight, centerX - halfWidth, height);
      GameCanvas.currentGraphics.fillRect(centerX + halfWidth, centerY - halfHeight, layout[4] - centerX - halfWidth, height);
   }

   public static void fillRect(int x, int y, int width, int height, int color) {
      GameCanvas.currentGraphics.setColor(color);
      GameCanvas.currentGraphics.fillRect(x, y, width, height);
   }

   public static void drawRectOutline(int x, int y, int width, int height, int color) {
      GameCanvas.currentGraphics.setColor(color);
      GameCanvas.currentGraphics.drawRect(x, y, width, height);
   }

   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setColor(color);
      g.setFont(font);
      g.drawString(text, x, y, anchor);
   }

   public static void drawOutlinedTextEx(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor, int extra) {
      drawOutlinedText(g, text, x, y, anchor, color, outlineColor);
   }

   public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      // The eight one-pixel offsets are drawn first in outlineColor and the text last in color, so
      // the fill sits on top of the outline.
      g.setColor(outlineColor);
      g.setFont(font);
      g.drawString(text, x - 1, y - 1, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x - 1, y + 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static void resetTimer() {
      frameTick = 0;
      seconds = 0;
      timerFrames = 0L;
   }

   public static void setTimer(int newSeconds, int newFrameTick) {
      seconds = newSeconds;
      frameTick = newFrameTick;
      timerFrames = 0L;
   }

   /**
    * Counting down, a frameTick of 0 borrows a second and reloads 60 before the decrement, so
    * seconds 2 with frameTick 0 becomes seconds 1 with frameTick 59, and seconds 0 with frameTick
    * 0 stays put. Counting up, the 60th tick wraps frameTick to 0 and adds a second. frameCount
    * advances on every call.
    */
   public static void tickTimer(boolean countDown) {
      if (countDown) {
         if (frameTick == 0 && seconds > 0) {
            frameTick = 60;
            seconds = Math.max(0, seconds - 1);
         }

         frameTick = Math.max(0, frameTick - 1);
      } else {
         frameTick = Math.min(60, frameTick + 1);
         if (frameTick == 60) {
            frameTick = 0;
            ++seconds;
         }
      }

      ++frameCount;
   }

   /**
    * align 0 anchors the top left of the number, 1 the top right, 2 the bottom left and 3 the
    * bottom right; alternate selects frames 10 to 19. The return value is the x just past the last
    * digit for left alignments and the x of the leftmost digit for right alignments.
    */
   public static int drawNumber(int value, int digits, int x, int y, int align, boolean alternate) {
      int length = 0;
      int[] digitValues = null;
      int drawX = x;
      // A frame is selected before hurtWidth and hurtHeight are read as the digit size for the
      // alignment offsets.
      textRenderer.setAnimation(!alternate ? 10 : 0);
      if (align == 2 || align == 3) {
         y -= textRenderer.hurtHeight;
      }

      if (align == 1 || align == 3) {
         drawX -= textRenderer.hurtWidth;
      }

      // A negative digits count uses the natural length; a fixed count pads with leading zeros or
      // drops high digits, so 7 with 3 digits shows 007 and 1234 with 2 digits shows 34.
      if (digits < 0) {
         length = String.valueOf(value).length();
         digitValues = new int[length];
      } else {
         length = digits;
         digitValues = new int[digits];
      }

      int i;
      // Extracts digits from the ones place upward, so digitValues[0] is the ones digit.
      for(i = 0; i < length; ++i) {
         digitValues[i] = value % 10;
         value /= 10;
      }

      switch(align) {
      case 0:
      case 2:
         for(i = length - 1; i >= 0; --i) {
            textRenderer.setAnimation(!alternate ? digitValues[i] : digitValues[i] + 10);
            textRenderer.draw(drawX, y);
            drawX += textRenderer.hurtWidth;
         }
         break;
      case 1:
      case 3:
         // Right alignment draws the ones digit first and walks left, then adds one width back so
         // the return value is the left edge: x 100, width 8 and value 42 draw 2 at 92 and 4 at
         // 84, and return 84.
         for(i = 0; i < length; ++i) {
            textRenderer.setAnimation(!alternate ? digitValues[i] : digitValues[i] + 10);
            textRenderer.draw(drawX, y);
            drawX -= textRenderer.hurtWidth;
         }

         drawX += textRenderer.hurtWidth;
      }

      return drawX;
   }

   public static void setSecondText(String text) {
      setBuffer(secondTextBuffer, text);
   }

   /**
    * t.dat holds a short header length and that many chars, then strings and then words, each
    * group as an int count, an int total char count, and per entry an unsigned short length
    * followed by its chars. Failures are printed and leave the tables as far as they were read.
    */
   public static void loadTextData() {
      try {
         reader = openResource("/res/date/t.dat");
         short headerLength = reader.readShort();
         helpTextBuffer.delete(0, helpTextBuffer.length());

         for(int i = 0; i < headerLength; ++i) {
            helpTextBuffer.append(reader.readChar());
         }

         stringCount = reader.readInt();
         int stringCharCount = reader.readInt();
         stringOffsets = new short[stringCount + 1];
         stringOffsets[0] = 0;
         stringChars = new char[stringCharCount];

         for(int i = 0; i < stringCount; ++i) {
            int length = reader.readShort() & '\uffff';

            for(int j = 0; j < length; ++j) {
               stringChars[stringOffsets[i] + j] = reader.readChar();
            }

            stringOffsets[i + 1] = (short)(stringOffsets[i] + length);
         }

         wordCount = reader.readInt();
         int wordCharCount = reader.readInt();
         wordOffsets = new short[wordCount + 1];
         wordOffsets[0] = 0;
         wordChars = new char[wordCharCount];

         for(int i = 0; i < wordCount; ++i) {
            int length = reader.readShort() & '\uffff';

            for(int j = 0; j < length; ++j) {
               wordChars[wordOffsets[i] + j] = reader.readChar();
            }

            wordOffsets[i + 1] = (short)(wordOffsets[i] + length);
         }

         reader.close();
         reader = null;
      } catch (Exception e) {
         System.out.println("Error! == LoadText");
      }

   }

   /**
    * A negative index yields an empty string; an index of stringCount or more throws, since
    * stringOffsets[index + 1] must exist.
    */
   public static String getString(int index) {
      scratchBuffer.delete(0, scratchBuffer.length());
      if (index < 0) {
         return scratchBuffer.toString();
      } else {
         for(int i = stringOffsets[index]; i < stringOffsets[index + 1]; ++i) {
            scratchBuffer.append(stringChars[i]);
         }

         return scratchBuffer.toString();
      }
   }

   /**
    * Same lookup as getString against the word tables.
    */
   public static String getWord(int index) {
      scratchBuffer.delete(0, scratchBuffer.length());
      if (index < 0) {
         return scratchBuffer.toString();
      } else {
         for(int i = wordOffsets[index]; i < wordOffsets[index + 1]; ++i) {
            scratchBuffer.append(wordChars[i]);
         }

         return scratchBuffer.toString();
      }
   }

   public static void setBuffer(StringBuffer buffer, String text) {
      buffer.delete(0, buffer.length());
      buffer.append(text);
   }

   /**
    * True when the current page reaches the end of the text: with 100 characters in pages of 40,
    * 40 and 20, page 2 starts at 80 and 80 + 20 >= 100. Needs initSlot first, since the page table
    * is null after resetSlot.
    */
   public static boolean onLastPage(int slot) {
      return slotState[slot][1] + slotPageLengths[slot][slotState[slot][7]] >= slotState[slot][0];
   }

   public static boolean nextPage(int slot) {
      // Paging takes two calls: the first only sets pageComplete, which makes drawSlotText show
      // the whole page; the second moves on. False means the page was complete and is the last one.
      if (!pageComplete) {
         pageComplete = true;
         return true;
      } else if (slotState[slot][7] < slotPageLengths[slot].length - 1) {
         // Adds the finished page's length to the start offset, then resets the shown count and
         // the cursor to the text origin so the next page types out from its beginning.
         slotState[slot][1] = slotState[slot][1] + slotPageLengths[slot][slotState[slot][7]];
         ++slotState[slot][7];
         slotState[slot][2] = 0;
         slotState[slot][5] = slotState[slot][3];
         slotState[slot][6] = slotState[slot][4];
         pageComplete = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Mirrors nextPage with the same two calls: the first completes the current page, the second
    * steps back by the previous page's length, clamped at 0; false means the page was complete and
    * already the first.
    */
   public static boolean prevPage(int slot) {
      if (!pageComplete) {
         pageComplete = true;
         return true;
      } else if (slotState[slot][7] > 0) {
         slotState[slot][7] = slotState[slot][7] - 1;
         slotState[slot][1] = Math.max(slotState[slot][1] - slotPageLengths[slot][slotState[slot][7]], 0);
         slotState[slot][2] = 0;
         slotState[slot][5] = slotState[slot][3];
         slotState[slot][6] = slotState[slot][4];
         pageComplete = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rebuilds the start offset as the sum of the lengths of the pages before the target: with
    * pages 40, 40 and 20, page 2 starts at 80. A page past the last one is ignored and leaves the
    * slot unchanged.
    */
   public static void seekPage(int slot, int page) {
      if (page <= slotPageLengths[slot].length - 1) {
         slotState[slot][1] = 0;

         for(int i = 0; i < page; ++i) {
            slotState[slot][1] += slotPageLengths[slot][i];
         }

         slotState[slot][2] = 0;
         slotState[slot][5] = slotState[slot][3];
         slotState[slot][6] = slotState[slot][4];
         slotState[slot][7] = page;
         pageComplete = false;
      }
   }

   /**
    * Empties the slot's text, bounds, length and page table, so initSlot must run again before
    * paging or drawing uses the slot; slot 1 clears the second buffer and any other number the
    * first.
    */
   public static void resetSlot(int slot) {
      if (slot == 1) {
         secondTextBuffer.delete(0, secondTextBuffer.length());
      } else {
         firstTextBuffer.delete(0, firstTextBuffer.length());
      }

      slotBounds[(slot << 2) + 3] = slotBounds[(slot << 2) + 2] = slotBounds[(slot << 2) + 1] = slotBounds[slot << 2] = 0;
      slotPageLengths[slot] = null;
      slotState[slot][0] = 0;
      screen.clearKeys();
   }

   /**
    * Slot 0 uses the first buffer and every other number the second, the opposite default to
    * resetSlot.
    */
   public static void setSlotText(int slot, String text) {
      if (slot == 0) {
         setBuffer(firstTextBuffer, text);
      } else {
         setBuffer(secondTextBuffer, text);
      }

   }

   public static void setSlotBounds(int slot, int x, int y, int width, int height) {
      slotBounds[slot << 2] = x;
      slotBounds[(slot << 2) + 1] = y;
      slotBounds[(slot << 2) + 2] = width;
      slotBounds[(slot << 2) + 3] = height;
   }

   /**
    * Must run before a slot is paged or drawn; it sets slotState fields 0 to 7 and builds the page
    * table.
    */
   public static void initSlot(int slot, String text, int x, int y, int width, int height) {
      setSlotText(slot, text);
      setSlotBounds(slot, x, y, width, height);
      slotState[slot][0] = text.length();
      slotState[slot][1] = 0;
      slotState[slot][2] = 0;
      // The origin moves by half of what is left after fitting whole layout[6] and layout[7]
      // steps: a 100 wide box with layout[6] 12 leaves 4, so text starts at x + 2.
      slotState[slot][3] = x + (width % layout[6] >> 1);
      slotState[slot][4] = y + (height % layout[7] >> 1);
      slotState[slot][5] = slotState[slot][3];
      slotState[slot][6] = slotState[slot][4];
      slotState[slot][7] = 0;
      paginate(slot, text, x, y, width, height);
      finished = false;
      // pageComplete and finished are shared by both slots, so starting one slot resets paging for
      // the other.
      pageComplete = false;
   }

   /**
    * Covers ASCII and full-width forms; layout lets these run past the right edge instead of
    * starting a new line, and skips one that lands at a line start.
    */
   public static boolean isPunctuation(char ch) {
      return ch == '.' || ch == '\u3001' || ch == ',' || ch == '\u3002' || ch == '!' || ch == '！' || ch == '，' || ch == '?' || ch == '？';
   }

   /**
    * A '^' forces a line break and takes no width.
    */
   public static boolean isBreakMarker(char ch) {
      return ch == '^';
   }

   /**
    * A '_' advances by layout[6] without drawing anything.
    */
   public static boolean isSpaceMarker(char ch) {
      return ch == '_';
   }

   // Splits the text into pages and stores the character count of each page
   public static void paginate(int slot, String text, int x, int y, int width, int height) {
      int length = slotState[slot][0];
      int cursorX = x;
      int cursorY = y;
      int right = x + width;
      int bottom = y + height;
      int count = 0;
      Stack pages = new Stack();

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         ++count;
         int charWidth = font.charWidth(ch);
         // A character that would cross the right edge, or a '^', ends the line.
         if (cursorX >= right - charWidth || isBreakMarker(ch)) {
            if (isPunctuation(ch)) {
               cursorX += charWidth;
               continue;
            }

            // With only two line heights left the next line would not fit, so the page closes; a
            // normal character is stepped back with --i and --count to open the next page, while a
            // '^' stays counted in the page it closes.
            if (cursorY + layout[7] * 2 >= bottom) {
               if (!isBreakMarker(ch)) {
                  --i;
                  --count;
               }

               pages.push(new Integer(count));
               cursorX = x;
               cursorY = y;
               count = 0;
               continue;
            }

            cursorY += layout[7];
            cursorX = x;
            if (isSpaceMarker(ch)) {
               cursorX += layout[6];
            } else if (!isBreakMarker(ch)) {
               cursorX += charWidth;
            }
         } else if (isSpaceMarker(ch)) {
            cursorX += layout[6];
         } else if (cursorX != x || !isPunctuation(ch)) {
            cursorX += charWidth;
         }
      }

      // The last page is pushed even when empty, so empty text still yields one page of length 0;
      // popping fills the array back to front to restore page order.
      pages.push(new Integer(count));
      slotPageLengths[slot] = new int[pages.size()];

      for(int i = slotPageLengths[slot].length - 1; i >= 0; --i) {
         slotPageLengths[slot][i] = (Integer)pages.pop();
      }

   }

   /**
    * Draws a rounded box 5 pixels outside the slot bounds, filled in backgroundColor and outlined
    * in textColor, then the page text; the clip is set to the whole screen first so an earlier
    * narrower clip cannot cut the box.
    */
   public static void drawSlot(int slot, int textColor, int backgroundColor, boolean typing) {
      int x = slotBounds[slot << 2];
      int y = slotBounds[(slot << 2) + 1];
      int width = slotBounds[(slot << 2) + 2];
      int height = slotBounds[(slot << 2) + 3];
      GameCanvas.currentGraphics.setClip(0, 0, layout[4], layout[5]);
      GameCanvas.currentGraphics.setColor(backgroundColor);
      GameCanvas.currentGraphics.fillRoundRect(x - 5, y - 5, width + 10, height + 10, 10, 10);
      GameCanvas.currentGraphics.setColor(textColor);
      GameCanvas.currentGraphics.drawRoundRect(x - 5, y - 5, width + 10, height + 10, 10, 10);
      drawSlotText(slot, textColor, typing);
      GameCanvas.currentGraphics.setClip(0, 0, layout[4], layout[5]);
   }

   // Draws the current page; when typing, one more character appears per call
   public static int drawSlotText(int slot, int color, boolean typing) {
      int x = slotBounds[slot << 2];
      int y = slotBounds[(slot << 2) + 1];
      int width = slotBounds[(slot << 2) + 2];
      int height = slotBounds[(slot << 2) + 3];
      StringBuffer buffer = slot == 0 ? firstTextBuffer : secondTextBuffer;
      GameCanvas.currentGraphics.setFont(font);
      GameCanvas.currentGraphics.setColor(color);
      // A complete page is redrawn in full rather than typed further.
      if (pageComplete) {
         typing = false;
      }

      // Each call lays the page out again from the origin, so the cursor fields hold only this
      // frame's positions.
      slotState[slot][5] = slotState[slot][3];
      slotState[slot][6] = slotState[slot][4];
      int end;
      // Without typing the loop may run to the end of the text and relies on the page-full break;
      // typing allows one character more than last call, so a 30-character page appears over 30
      // calls.
      if (!typing) {
         end = slotState[slot][0];
      } else if (pageComplete) {
         end = slotState[slot][1] + slotState[slot][2];
      } else {
         end = Math.min(slotState[slot][1] + slotState[slot][2] + 1, slotState[slot][0]);
      }

      // Recounted during the loop, so its final value is how far this call got.
      slotState[slot][2] = 0;

      for(int i = slotState[slot][1]; i < end; ++i) {
         char ch = buffer.charAt(i);
         slotState[slot][2]++;
         slotState[slot][8] = font.charWidth(ch);
         if (slotState[slot][5] < x + width - slotState[slot][8] && !isBreakMarker(ch)) {
            if (isSpaceMarker(ch)) {
               slotState[slot][5] += layout[6];
            } else if (slotState[slot][5] != slotState[slot][3] || !isPunctuation(ch)) {
               // Only characters overlapping the screen are drawn, anchored TOP | LEFT (20).
               if (rectsOverlap(slotState[slot][5], slotState[slot][6], slotState[slot][8], layout[7], 0, 0, layout[4], layout[5])) {
                  GameCanvas.currentGraphics.drawChar(ch, slotState[slot][5], slotState[slot][6], 20);
               }

               slotState[slot][5] += slotState[slot][8];
            }
         } else if (isPunctuation(ch)) {
            slotState[slot][5] += slotState[slot][8];
         } else {
            // Same page-full test as paginate; a normal character that does not fit is uncounted,
            // while a '^' stays counted.
            if (slotState[slot][6] + layout[7] * 2 >= y + height) {
               pageComplete = true;
               if (!isBreakMarker(ch)) {
                  slotState[slot][2]--;
               }
               break;
            }

            slotState[slot][5] = slotState[slot][3];
            slotState[slot][6] += layout[7];
            if (isSpaceMarker(ch)) {
               slotState[slot][5] += layout[6];
            } else if (!isBreakMarker(ch)) {
               if (rectsOverlap(slotState[slot][5], slotState[slot][6], slotState[slot][8], layout[7], 0, 0, layout[4], layout[5])) {
                  GameCanvas.currentGraphics.drawChar(ch, slotState[slot][5], slotState[slot][6], 20);
               }

               slotState[slot][5] += slotState[slot][8];
            }
         }

         // Laying out the last character of the whole text marks both the page and the text as
         // done.
         if (i == slotState[slot][0] - 1) {
            pageComplete = true;
            finished = true;
         }
      }

      return slotState[slot][2];
   }

   // Text lines fade out with their distance from layout[11]
   public static void drawScrollingText(Graphics g, String text, int x, int y, int width) {
      int length = text.length();
      g.setFont(font);
      int startX;
      int cursorX = startX = x + 2;
      int cursorY = y + 2;
      int shade = Math.max(0, 255 - Math.abs(layout[11] - cursorY) * 3);
      g.setColor(shade, shade, shade);

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         int charWidth = font.charWidth(ch);
         // Wrapping keeps a 2-pixel left inset and a 4-pixel right inset inside the given width;
         // no position is kept between calls, so the caller moves y to scroll.
         if (cursorX <= x + width - 4 - charWidth && !isBreakMarker(ch)) {
            if (isSpaceMarker(ch)) {
               cursorX += layout[6];
            } else if (cursorX != startX || !isPunctuation(ch)) {
               if (rectsOverlap(cursorX, cursorY, charWidth, layout[7], 0, 0, layout[4], layout[5])) {
                  g.drawChar(ch, cursorX, cursorY, 20);
               }

               cursorX += charWidth;
            }
         } else {
            if (isPunctuation(ch)) {
               cursorX += charWidth;
               continue;
            }

            cursorX = startX;
            cursorY += layout[7];
            shade = Math.max(0, 255 - Math.abs(layout[11] - cursorY) * 3);
            g.setColor(shade, shade, shade);
            if (isSpaceMarker(ch)) {
               cursorX += layout[6];
            } else if (!isBreakMarker(ch)) {
               if (rectsOverlap(cursorX, cursorY, charWidth, layout[7], 0, 0, layout[4], layout[5])) {
                  g.drawChar(ch, cursorX, cursorY, 20);
               }

               cursorX += charWidth;
            }
         }
      }

      // Flags bottomReached once the final line's y is above 135; this method never clears it.
      if (cursorY < 135) {
         bottomReached = true;
      }

   }

   /**
    * mode picks the bar layout; reverse starts the bars full and shrinks them, otherwise they grow
    * from 0, by 2 pixels per update either way; step sets how many more bars each update brings
    * into motion.
    */
   public static final void startParticles(int mode, boolean reverse, int step, int color) {
      particlesActive = true;
      particleTick = 0;
      particleStep = step;
      particleIndex = 0;
      reverseParticles = reverse;
      particleColor = color;
      // Bars are maxParticleWidth apart: mode 0 runs right from x 4, mode 1 left from the right
      // edge, mode 2 two sets inward from both edges, mode 3 two sets outward from layout[8].
      // particleEndX -1 marks a single set.
      switch(mode) {
      case 0:
         particleWidths = new byte[30];
         particleX = 4;
         particleEndX = -1;
         particleDelta = maxParticleWidth;
         break;
      case 1:
         particleWidths = new byte[30];
         particleX = layout[4] - 4;
         particleEndX = -1;
         particleDelta = -maxParticleWidth;
         break;
      case 2:
         particleWidths = new byte[15];
         particleX = 4;
         particleEndX = layout[4] - 4;
         particleDelta = -maxParticleWidth;
         break;
      case 3:
         particleWidths = new byte[15];
         particleX = layout[8] - 4;
         particleEndX = layout[8] + 4;
         particleDelta = maxParticleWidth;
      }

      if (reverse) {
         for(int i = 0; i < particleWidths.length; ++i) {
            particleWidths[i] = (byte)maxParticleWidth;
         }

         particleSpeed = -2;
      } else {
         for(int i = 0; i < particleWidths.length; ++i) {
            particleWidths[i] = 0;
         }

         particleSpeed = 2;
      }

   }

   public static final void updateParticles() {
      if (particlesActive) {
         // Once particlesDone is true this draws nothing, so the final state is not drawn by this
         // method.
         if (!particlesDone()) {
            GameCanvas.currentGraphics.setClip(0, 0, layout[4], layout[5]);

            // Bars up to particleTick change by particleSpeed per call, clamped to
            // 0..maxParticleWidth; as particleTick grows by particleStep, later bars start later,
            // forming a wave.
            for(int i = particleTick; i >= 0; --i) {
               if (i <= particleWidths.length - 1) {
                  particleWidths[i] = (byte)Math.max(0, Math.min(maxParticleWidth, particleWidths[i] + particleSpeed));
               }
            }

            for(int i = 0; i < particleWidths.length; ++i) {
               // With two sets, mode 2 on a 240 wide screen centres bars at 4, 12, 20 and so on
               // from the left, and at 236, 228, 220 and so on from the right.
               if (particleEndX > 0) {
                  // Each bar is centred on its position, as wide as its entry and as tall
                  // as the screen.
                  fillRect(particleX - particleDelta * i - (particleWidths[i] >> 1), 0, particleWidths[i], layout[5], particleColor);
                  fillRect(particleEndX + particleDelta * i - (particleWidths[i] >> 1), 0, particleWidths[i], layout[5], particleColor);
               } else {
                  fillRect(particleX + particleDelta * i - (particleWidths[i] >> 1), 0, particleWidths[i], layout[5], particleColor);
               }
            }

            // With step 1 and growing bars, bar 0 reaches 8 after 4 calls, and bar 29 first
            // changes on call 30 and reaches 8 on call 33, when particlesDone turns true.
            particleTick += particleStep;
         }
      }
   }

   /**
    * Checks only the last bar because it is the last to start changing; an inactive effect counts
    * as done, so callers waiting on it do not stall.
    */
   public static final boolean particlesDone() {
      if (particlesActive) {
         return particleSpeed < 0 && particleWidths[particleWidths.length - 1] <= 0 || particleSpeed > 0 && particleWidths[particleWidths.length - 1] >= maxParticleWidth;
      } else {
         return true;
      }
   }

   /**
    * Afterwards particlesDone returns true and updateParticles does nothing until startParticles
    * runs again.
    */
   public static final void stopParticles() {
      particlesActive = false;
      particleWidths = null;
   }

   /**
    * Drops every loaded image so drawSprite reloads each on demand, then requests garbage
    * collection.
    */
   public static void releaseImages() {
      if (images != null) {
         for(int i = 0; i < imageCount; ++i) {
            images[i] = null;
            imageLoaded[i] = false;
         }

         System.gc();
      }
   }

   /**
    * Loads /res/date/<index>.png only when the entry is empty; a failure is printed and leaves it
    * null, so drawSprite tries again on its next call.
    */
   static void loadImage(int index) {
      try {
         if (images == null) {
            images = new Image[imageCount];
         }

         if (images[index] == null) {
            images[index] = Image.createImage("/res/date/" + index + ".png");
         }
      } catch (Exception e) {
         System.out.println("Error! === LoadImage:" + index);
      }

   }

   // Rebuilds a PNG from stored chunk data by adding the signature and IEND chunk
   public static Image readPngImage(DataInputStream in) throws Exception {
      // The stored form is an int length followed by the chunks; the buffer adds 8 bytes of
      // signature and 12 of trailer, so 100 stored bytes become a 120-byte PNG with the trailer at
      // offset 108.
      int length = in.readInt();
      byte[] data = new byte[length + 20];
      System.arraycopy(pngHeader, 0, data, 0, 8);
      in.readFully(data, 8, length);
      System.arraycopy(pngTrailer, 0, data, length + 8, 12);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * Reads /res/date/<index>.dat into a new ScriptData; the entry is stored before load runs, so
    * if load throws it keeps the object as far as load got, and the stack trace is printed.
    */
   public static void loadSequence(int index) {
      try {
         reader = openResource("/res/date/" + index + ".dat");
         sequences[index] = new ScriptData();
         sequences[index].load(reader);
         reader.close();
         reader = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadAllSequences() {
      // The byte counter wraps past 127, so sequenceCount must stay at most 127 or the loop never
      // ends.
      for(byte i = 0; i < sequenceCount; ++i) {
         loadSequence(i);
      }

   }

   public static boolean isFlipped(int flags) {
      return (flags & 1) != 0;
   }

   /**
    * Bit 4 takes precedence over bit 8, which takes precedence over bit 16; bit 1 swaps the
    * quarter turns, so flags 5 give 90 and flags 17 give 270.
    */
   public static int rotationFromFlags(int flags) {
      boolean flipped = isFlipped(flags);
      if ((flags & 4) != 0) {
         return flipped ? 90 : 270;
      } else if ((flags & 8) != 0) {
         return 180;
      } else {
         return (flags & 16) != 0 ? (flipped ? 270 : 90) : 0;
      }
   }

   /**
    * If the image is not loaded yet, this call loads it and draws nothing, and drawing starts on
    * the next call; otherwise the source rectangle is mapped into the transformed image and shown
    * through a clip.
    */
   public static void drawSprite(int x, int y, int offsetX, int offsetY, int srcX, int srcY, int srcWidth, int srcHeight, int flags, int imageIndex, boolean mirrored) {
      if (images[imageIndex] == null) {
         loadImage(imageIndex);
      } else {
         // DirectGraphics transform: rotation in degrees plus 8192 for horizontal flip
         int transform = 0;
         int rotation = rotationFromFlags(flags);
         boolean flipped = isFlipped(flags);
         int newSrcX = srcX;
         int newSrcY = srcY;
         int newWidth = srcWidth;
         int newHeight = srcHeight;
         int imageWidth = images[imageIndex].getWidth();
         int imageHeight = images[imageIndex].getHeight();
         if (mirrored) {
            flipped = !flipped;
         }

         int swap;
         // The transform turns the whole image, so the source rectangle is rewritten in the turned
         // image's coordinates and the image size is swapped for quarter turns: for a 100 by 50
         // image, source (10, 5, 20, 30) at 90 becomes (5, 70, 30, 20) in a 50 by 100 image.
         if (rotation != 0) {
            switch(rotation) {
            case 90:
               newSrcY = imageWidth - (srcX + srcWidth);
               newSrcX = srcY;
               newWidth = srcHeight;
               newHeight = srcWidth;
               swap = imageWidth;
               imageWidth = imageHeight;
               imageHeight = swap;
               transform |= 90;
               break;
            case 180:
               newSrcX = imageWidth - (srcX + srcWidth);
               newSrcY = imageHeight - (srcY + srcHeight);
               transform |= 180;
               break;
            case 270:
               newSrcX = imageHeight - (srcY + srcHeight);
               newSrcY = srcX;
               newWidth = srcHeight;
               newHeight = srcWidth;
               swap = imageWidth;
               imageWidth = imageHeight;
               imageHeight = swap;
               transform |= 270;
            }

            srcX = newSrcX;
            srcY = newSrcY;
            srcWidth = newWidth;
            srcHeight = newHeight;
         }

         // The flip mirrors srcX across the image width, after any quarter turn has swapped that
         // width.
         if (flipped) {
            transform |= 8192;
            srcX = imageWidth - (srcX + srcWidth);
         }

         int drawX;
         // mirrored also places the sprite to the left of x: x 100, offsetX 4 and width 20 give
         // drawX 76 instead of 104.
         if (mirrored) {
            drawX = x - (offsetX + srcWidth);
         } else {
            drawX = x + offsetX;
         }

         int drawY = y + offsetY;
         GameCanvas.currentGraphics.setClip(0, 0, layout[4], layout[5]);
         // Sprites wholly off screen are skipped; otherwise the clip limits drawing to the frame,
         // and the image is placed so the frame's source corner lands at drawX, drawY.
         if (rectsOverlap(0, 0, layout[4], layout[5], drawX, drawY, srcWidth, srcHeight)) {
            GameCanvas.currentGraphics.clipRect(drawX, drawY, srcWidth, srcHeight);
            // Anchor 20 is TOP | LEFT; a frame with no transform is drawn through plain Graphics.
            if (transform == 0) {
               GameCanvas.currentGraphics.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 20);
            } else {
               DirectGraphics directGraphics = DirectUtils.getDirectGraphics(GameCanvas.currentGraphics);
               directGraphics.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 20, transform);
            }

            // Restores the full-screen clip so later drawing is not limited to this frame.
            GameCanvas.currentGraphics.setClip(0, 0, layout[4], layout[5]);
         }
      }
   }
}
