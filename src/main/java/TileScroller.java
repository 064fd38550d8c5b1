/*
 * Unpacks 10-bit tile indices into a 256-row by 28-column cell buffer and paints them, row by row,
 * into a 112 by 140 offscreen image, which draw copies out as a 132-pixel window. Scroll values
 * use 4096 per pixel, so a row is 16384 and a section of 256 rows is 4194304, exactly one cell
 * buffer. load fills the static tile data first, start aligns the scroll, and then update and draw
 * run each frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling tiled background: cycles rows through a 256-row cell buffer and draws a 112x140 image buffer with wrap-around.
public class TileScroller {

  private Image buffer;
  /**
   * Static and replaced by each constructor call, so every instance paints into the newest
   * instance's buffer.
   */
  private static Graphics bufferGraphics;
  public static int needsRedraw;
  private static Image tileSheet;
  private static char[] packedTiles;
  private char[] cells;
  private static int prevScrollPos;
  private static int scrollPos;
  private static int tilesPerRow;
  private static int scrollSnap;
  private static int distance;
  private static int scrollRow;
  private static int wrapCount;
  private static byte[] rowOffsets;
  private int lastRowKey;
  private int drawnCols;
  private int lastLayer;
  private int lastRow = 0;

  public TileScroller() {
    System.gc();
    buffer = Image.createImage(112, 140);
    cells = new char[7168];
    bufferGraphics = buffer.getGraphics();
    System.gc();
  }

  // Position the scroll back at the initial start
  public void resetScroll() {
    scrollPos = 4194304;
    scrollSnap = scrollPos;
    prevScrollPos = scrollPos;
    wrapCount = 0;
  }

  public static void load(DataInputStream stream) throws Exception {
    Game.updateLoading(false);
    byte[] bytes = ResourceReader.readBytes(stream);
    tileSheet = Image.createImage(bytes, 0, bytes.length);

    // force gc
    System.gc();
    Game.updateLoading(false);
    System.gc();
    rowOffsets = ResourceReader.readBytes(stream);
    packedTiles = ResourceReader.readChars(stream);
    tilesPerRow = tileSheet.getWidth() / 4;
  }

  // Align the scroll position to a section start and reset the drawing state
  public void start() {
    // Rounds down to a section boundary unless at least three quarters into a section, then backs
    // off 10 rows (163840): 4194304 becomes 4030464.
    scrollPos = (scrollPos + 1048576) / 4194304 * 1024 * 4096 - 163840;
    scrollSnap = scrollPos;
    prevScrollPos = scrollPos;
    distance = 0;
    needsRedraw = 1;
    lastRowKey = -1;
    drawnCols = 0;
    initTileCells();
  }

  // Unpack 10-bit tile indices into 28-cell rows
  private void unpackRows(int offsetIndex, int startRow, int endRow) {
    int rowBase = startRow * 128;

    // Any exception, such as an index past the end of packedTiles or rowOffsets, stops unpacking
    // silently and leaves the later cells unchanged.
    try {
      int row = startRow;
      while (row < endRow) {
        int bitPos = rowBase + rowOffsets[offsetIndex];

        int col = 0;
        while (col < 28) {
          // Entry bitPos starts at bit 10 * bitPos. When the shift exceeds 6, its 10 bits run into
          // the next char, which supplies the upper part; entry 1 takes 6 bits from char 0 and 4
          // from char 1.
          int shift = 10 * bitPos % 16;
          char packed = (char) (packedTiles[10 * bitPos / 16] >> shift);

          if (shift > 6) {
            packed += packedTiles[10 * bitPos / 16 + 1] << 16 - shift;
          }

          cells[28 * row + col] = (char) (packed & 1023);

          col++;
          bitPos++;
        }

        row++;
        rowBase += 128;
      }
    } catch (Exception ex) {

    }
  }

  // Fill rows 201-255 of the cell buffer with a diagonal pattern
  public void initTileCells() {
    int row = 0;
    while (row < 55) {
      int col = 0;
      while (col < 28) {
        int idx = (28 - col) * 8 + (55 - row) + 12;
        idx %= 28;

        cells[28 * (201 + row) + col] = (char) idx;
        col++;
      }
      row++;
    }
  }

  // Unpack new rows, update the image buffer, draw the visible strip, and advance the scroll
  public void update() {
    lastLayer = (scrollPos + 16384) / 4194304 - 1;

    // Crossing a section boundary one row ahead refills rows 0-200. Rows 201-255 keep the previous
    // section until 40 rows in (655360), when the 36 rows redrawStrip reads no longer reach back
    // to them.
    if ((prevScrollPos + 16384) % 4194304 > (scrollPos + 16384) % 4194304)
      unpackRows((scrollPos + 16384) / 4194304 - 1, 0, 201);
    else if (655360 <= scrollPos % 4194304 && 655360 > prevScrollPos % 4194304)
      unpackRows(scrollPos / 4194304 - 1, 201, 256);

    if (needsRedraw != 0) {
      needsRedraw = 0;
      redrawStrip(bufferGraphics);
    }

    int rowKey = (scrollPos / 16384 + 1) % 256;
    // The image wraps every 35 rows and fills upward: distance 16384 puts a row at y 136, and each
    // further 16384 moves one row up.
    int baseY = 140 - ((distance / 4096 - 4) / 4 % 35 + 1) * 4;
    // The incoming row is painted one column per 1/28 of a row scrolled; halfway through (8192)
    // gives 14 columns.
    int drawCount = 28 * (scrollPos % 16384) / 16384;

    if (28 < drawCount) {
      drawCount = 28;
    }

    // On a row change, paints the previous row's remaining columns one row lower on the image,
    // then restarts at column 0.
    if (lastRowKey != rowKey) {
      int prevY = 140 - ((distance / 4096 - 8) / 4 % 35 + 1) * 4;
      int rowBase = scrollPos / 16384 % 256;

      int col = drawnCols;
      while (col < 28) {
        char cell = cells[28 * rowBase + col];
        drawTile(bufferGraphics, tileSheet, 4 * col, prevY,
            4 * (cell % tilesPerRow), 4 * (cell / tilesPerRow), 4, 4);
        col++;
      }
      drawnCols = 0;
    }

    int col = drawnCols;
    while (col < drawCount) {
      lastRow = rowKey;
      char cell = cells[28 * rowKey + col];
      drawTile(bufferGraphics, tileSheet, 4 * col, baseY,
          4 * (cell % tilesPerRow), 4 * (cell / tilesPerRow), 4, 4);
      col++;
    }

    drawnCols = drawCount;
    lastRowKey = rowKey;
    scrollSnap = scrollPos;
    prevScrollPos = scrollPos;
    scrollPos += ScreenConfig.scrollSpeed;

    // One row short of 17 sections, steps back 10 whole sections; the position within a section is
    // unchanged, so the cell rows stay aligned.
    if (scrollPos >= 71286784) {
      scrollPos -= 41943040;
      scrollSnap = scrollPos - ScreenConfig.scrollSpeed;
      prevScrollPos = scrollSnap;
      ++wrapCount;
    }

    scrollRow = distance / 4096;
    distance += ScreenConfig.scrollSpeed;
  }

  // Draw the scrolling visible area from the image buffer
  public void draw(Graphics graphics) {
    // top is 8 - scrollRow % 140. When it is negative the window wraps into two blits: scrollRow
    // 20 copies image rows 128-139 to y 0 and rows 0-119 to y 12.
    int top = 140 - (132 + scrollRow % 140);

    if (top >= 0) {
      drawTile(graphics, buffer, 8, 0, 0, top, 112, 132);
    } else {
      drawTile(graphics, buffer, 8, 0, 0, 140 + top, 112, -top);
      drawTile(graphics, buffer, 8, -top, 0, 0, 112, 132 + top);
    }
  }

  // Draw the initial diagonal pattern over the whole image buffer
  public void drawAll() {
    scrollPos = 0;
    scrollRow = 0;
    distance = 0;

    int row = 0;
    while (row < 35) {
      int col = 0;
      while (col < 28) {
        int idx = (28 - col) * 8 + row;
        idx %= 28;

        drawTile(bufferGraphics, tileSheet, 4 * col, 4 * row, 4 * (idx % tilesPerRow), 4 * (idx / tilesPerRow),
            4, 4);
        col++;
      }
      row++;
    }
  }

  // Redraw 36 rows of the image buffer from the cell buffer
  private void redrawStrip(Graphics graphics) {
    // Starts 35 rows (573440) behind scrollPos and paints 36 rows, using the same row and y
    // formulas as update.
    int pos = scrollPos - 573440;
    int row = distance / 4096;

    int strip = 0;
    while (strip < 36) {
      int rowKey = (pos / 16384 + 1) % 256;
      int y = 140 - ((row - 4) / 4 % 35 + 1) * 4;

      int col = 0;
      while (col < 28) {
        char cell = cells[28 * rowKey + col];
        drawTile(graphics, tileSheet, 4 * col, y,
            4 * (cell % tilesPerRow), 4 * (cell / tilesPerRow), 4, 4);
        col++;
      }

      ++strip;
      pos += 16384;
      row += 4;
    }
  }

  // Draw a clipped region of the image at the given destination
  public static void drawTile(Graphics graphics, Image image, int dstX, int dstY,
      int srcX, int srcY, int w, int h) {
    // The clip stays set after return.
    graphics.setClip(dstX, dstY, w, h);
    // Offsetting by the source position makes the clip show exactly the requested region.
    graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  public static int getScrollSnap() {
    return scrollSnap;
  }

  public static int getScrollRow() {
    return scrollSnap / 4;
  }
}
