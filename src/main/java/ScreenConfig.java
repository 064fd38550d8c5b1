/**
 * Computes the screen dimensions and a 67-entry table of gameplay constants from the resolution
 * and a mode; each init call replaces the table, and it must run before anything reads constants
 * or scrollSpeed. Entries 25 to 54 scale with the effective screen shape, while 55 to 66 are
 * copied unchanged from fixedTable.
 */
class ScreenConfig {
  public static int screenWidth;
  public static int screenHeight;
  public static int screenDepth;
  public static int scrollSpeed;
  private static int mode;

  private static int[] curveTable = { 14, 0, 8, 20, 0, 8, 1, 0, 8, 48, 0, 32, 0, 4, 32, 64,
      0, 32, 96, 0, 32, 64, 0, 32, 0, 4, 32, 0, -8, 32, 96, 0, 32, 0, 4, 32,
      96, 0, 32, 0, 8, 32, 0, -8, 32, 48, 0, 32, 128, 0, 32, 32, 0, 32, 64,
      0, 32, 96, 0, 32, 64, 0, 32, 96, 0, 32, 128, 0, 32, 8, 0, 1, 8, 0, 1,
      1, 0, 1, -384, 0, 32, 64, 0, 32, 0, 4, 32, -192, 0, 32 };

  private static int[] fixedTable = { 6, 12, 14, 28, 14, 28, 2, 15, 15, 8, 40, 8 };

  public static int[] constants;

  // Derive screen dimensions from resolution and mode, compute gameplay constants
  public static void init(int width, int height, int depth, int speed, int modeIndex) {
    constants = new int[67];

    screenWidth = width;
    mode = modeIndex;

    switch (modeIndex) {
      case 0:
        // Mode 0 narrows the effective width to three quarters, so 240 becomes 180; modes other
        // than 0 and 1 keep the full width.
        screenWidth = screenWidth * 3 / 4;
        break;

      case 1:
        screenWidth = screenWidth * 4 / 5;
        break;
    }

    screenHeight = height;
    screenDepth = depth;

    // A speed of 0 means derive one: width 180 and height 320 give 6144 * 180 / 320 * 4 / 8 =
    // 1728.
    scrollSpeed = speed != 0 ? speed : 6144 * screenWidth / screenHeight * 4 / 8;

    // Entries 0 and 2 use the narrowed width, entries 1 and 3 the raw width; with 180 by 320,
    // entry 0 is 2304.
    constants[0] = 8192 * screenWidth * 4 / (screenHeight * 8);
    constants[1] = 8192 * width * 4 / (screenHeight * 8);
    constants[2] = 33554432 / (screenHeight * screenHeight * 4096 / (screenWidth * screenWidth));
    constants[3] = 33554432 / (screenHeight * screenHeight * 4096 / (width * width));
    constants[4] = -20480;
    constants[5] = 8;

    constants[6] = 0 * constants[1];
    constants[7] = -16 * constants[3] / 32;
    constants[8] = 196608;
    constants[9] = 544 * constants[1] / 32;
    constants[10] = constants[9];

    constants[11] = scaleToHeight(5);
    constants[12] = scaleToHeight(4);
    constants[13] = scaleToHeight(13);
    constants[14] = scaleToHeight(2);
    constants[15] = scaleToHeight(6);
    constants[16] = scaleToHeight(4);
    constants[17] = scaleToHeight(2);

    constants[18] = constants[8] / 4096 + 8;
    constants[19] = 128;

    constants[20] = -1;
    constants[21] = 143360;
    constants[22] = 229376;
    constants[23] = 491520;
    constants[24] = -13;

    // Each triple is (factor of constants[0], factor of constants[2], divisor)
    for (int i = 0; i < 30; i++) {
      constants[25 + i] = (curveTable[i * 3] * constants[0]
          + curveTable[i * 3 + 1] * constants[2]) / curveTable[i * 3 + 2];
    }

    for (int i = 0; i < 12; i++) {
      constants[55 + i] = fixedTable[i];
    }
  }

  public static final int scaleToWidth(int value) {
    return value * screenWidth / screenHeight;
  }

  public static final int scaleToHeight(int value) {
    return value * screenHeight / screenWidth;
  }

  // Scale a value by the width/height ratio over 8, adjusted for the mode
  public static int scaleByMode(int value) {
    switch (mode) {
      case 0:
        return value * screenWidth * 4 / (8 * screenHeight * 3);

      case 1:
        return value * screenWidth * 5 / (8 * screenHeight * 4);

      default:
        return value * screenWidth / (8 * screenHeight);
    }
  }
}
