/*
 * Checks ScreenConfig.init for a 240 by 240 screen in modes 2, 0 and 1: mode 2 keeps the full
 * width and a 3072 scroll speed, and mode 0 narrows to 180 with the speed scaled alike, 3072 * 180
 * / 240 = 2304.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreenConfigTest {
  @Test
  public void squareScreenDerivesWidthSpeedAndConstantsPerMode() {
    ScreenConfig.init(240, 240, 16, 0, 2);
    assertEquals(240, ScreenConfig.screenWidth);
    assertEquals(3072, ScreenConfig.scrollSpeed);
    assertEquals(4096, ScreenConfig.constants[0]);
    assertEquals(8192, ScreenConfig.constants[2]);
    assertEquals(7168, ScreenConfig.constants[25]);
    assertEquals(12288, ScreenConfig.constants[35]);
    assertEquals(8, ScreenConfig.constants[66]);
    assertEquals(100, ScreenConfig.scaleByMode(800));

    ScreenConfig.init(240, 240, 16, 0, 0);
    assertEquals(180, ScreenConfig.screenWidth);
    assertEquals(2304, ScreenConfig.scrollSpeed);
    assertEquals(100, ScreenConfig.scaleByMode(800));

    // A nonzero fourth argument is taken as the scroll speed as given; scaleByMode(800) gives 100
    // in every mode.
    ScreenConfig.init(240, 240, 16, 5000, 1);
    assertEquals(192, ScreenConfig.screenWidth);
    assertEquals(5000, ScreenConfig.scrollSpeed);
    assertEquals(100, ScreenConfig.scaleByMode(800));
  }
}
