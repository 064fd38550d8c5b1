/*
 * Drives the real game headless: one launch loads the level, then its tick thread is halted so
 * each test steps the shared static pools by hand through Game.tickSprites or Game.current.tick.
 * clearField runs before every test, freeing every pool slot but the ship's and returning the ship
 * to its start. Results are read from live flags, sprite fields and pixels painted into an
 * off-screen Image; Game.wave and the scroll carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// Runs the suite in MicroEmulator with no display, then steps the game by hand.
public class GameTest {
  /**
   * One section's span of scroll snap: 256 rows of 16384, the row step scrollTo uses.
   */
  private static final int SECTION = 4194304;

  @BeforeClass
  public static void startSuite() throws Exception {
    Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
    for (int i = 0; i < 200 && (Game.current == null || !Game.current.playing); i++) {
      Thread.sleep(50);
    }
    assertNotNull(Game.current);
    assertTrue("the loading screen gives way to play", Game.current.playing);
    Game.current.stop();
  }

  // Each test starts with the ship alone at the bottom centre
  @Before
  public void clearField() {
    for (int i = 1; i < Game.live.length; i++) {
      Game.live[i] = false;
    }
    Playfield.ship.posX = 56 * 4096;
    Playfield.ship.posY = 124 * 4096;
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  private static boolean alive(Sprite sprite) {
    // Matched by identity, since the live flag sits in the parallel array; a sprite outside the
    // pools counts as dead.
    for (int i = 0; i < Game.sprites.length; i++) {
      if (Game.sprites[i] == sprite) {
        return Game.live[i];
      }
    }
    return false;
  }

  private static int count(int from, int to, int state) {
    int n = 0;
    for (int i = from; i < to; i++) {
      if (Game.live[i] && Game.sprites[i].state == state) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void playScrollsTheBackgroundUnderTheShip() throws Exception {
    int before = TileScroller.getScrollSnap();
    Game.current.start();
    Thread.sleep(500);
    Game.current.stop();
    assertTrue(TileScroller.getScrollSnap() > before);

    clearField();
    Image screen = Image.createImage(Game.current.getWidth(), Game.current.getHeight());
    Game.current.paint(screen.getGraphics());
    assertEquals(0x203048, pixel(screen, 20, 10));
    // The ship is an 8-unit green box centred on (56, 124), shifted 8 pixels right by draw, so it
    // covers x 60 to 67 and y 120 to 127.
    assertEquals(0x00ff00, pixel(screen, 8 + 56, 124));
  }

  // Tile t of the test's sheet has its own colour
  private static int colour(int tile) {
    // Tile 300 gives 0x012C80; the tile sits above the low byte, so no two tiles share a colour.
    return tile << 8 | 0x80;
  }

  // The map slot s holds tile (s * 97 + 300) % 640
  private static int tileAt(int slot) {
    return (slot * 97 + 300) % 640;
  }

  private static void scrollTo(TileScroller scroller, int section, int row) {
    // Calls update until snap / SECTION - 1 names the section and the snap is at least row * 16384
    // into it.
    while (TileScroller.getScrollSnap() / SECTION - 1 != section
        || TileScroller.getScrollSnap() % SECTION < row * 16384) {
      scroller.update();
    }
  }

  private static void assertStripShows(TileScroller scroller, int offset) {
    // Samples 28 tiles 4 pixels apart from x 10 across the middle of the strip, each against the
    // map slot shifted by offset.
    Image screen = Image.createImage(128, 132);
    scroller.draw(screen.getGraphics());
    for (int col = 0; col < 28; col++) {
      assertEquals("column " + col, colour(tileAt(col + offset)), pixel(screen, 10 + 4 * col, 66));
    }
  }

  @Test
  public void levelTilesShowInTheStripAndPlayLoopsBackToSectionSix() throws Exception {
    // A 128 by 80 sheet of 4 by 4 tiles, 32 a row, gives 640 tiles; tile t sits at column t % 32,
    // row t / 32.
    BufferedImage sheet = new BufferedImage(128, 80, BufferedImage.TYPE_INT_RGB);
    for (int t = 0; t < 640; t++) {
      for (int p = 0; p < 16; p++) {
        sheet.setRGB(t % 32 * 4 + p % 4, t / 32 * 4 + p / 4, colour(t));
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(sheet, "png", png);

    // Every row holds the same slots; section s starts its rows 2 * s slots in
    char[] map = new char[20480];
    // Packs each slot's 10-bit tile low bit first into 16-bit chars: 32768 slots take 327680 bits,
    // the 20480 chars, with slot 1 starting at bit 10.
    for (int slot = 0; slot < 256 * 128; slot++) {
      for (int bit = 0; bit < 10; bit++) {
        if ((tileAt(slot % 128) >> bit & 1) != 0) {
          map[(10 * slot + bit) / 16] |= 1 << (10 * slot + bit) % 16;
        }
      }
    }
    ByteArrayOutputStream level = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(level);
    // Each block is an int length then its data: the PNG, 17 section offsets of 2 * s, then the
    // map.
    out.writeInt(png.size());
    png.writeTo(out);
    out.writeInt(17);
    for (int s = 0; s < 17; s++) {
      out.writeByte(2 * s);
    }
    out.writeInt(map.length);
    for (int i = 0; i < map.length; i++) {
      out.writeChar(map[i]);
    }

    TileScroller scroller = new TileScroller();
    TileScroller.load(new DataInputStream(new ByteArrayInputStream(level.toByteArray())));
    scroller.drawAll();
    scroller.resetScroll();
    scroller.start();

    scrollTo(scroller, 0, 100);
    assertStripShows(scroller, 0);
    scrollTo(scroller, 15, 100);
    // Section 15 starts 30 slots in, so its first column shows tile (30 * 97 + 300) % 640, which
    // is 10.
    assertStripShows(scroller, 30);
    // Where section 16 would begin, play drops back to section 6
    scrollTo(scroller, 6, 100);
    assertStripShows(scroller, 12);
  }

  @Test
  public void summonerReleasesFourChasersThatHomeOnTheShipAndEnds() {
    BossEnemy summoner = Game.spawnEnemy(28, -1);
    // Ticks until chasers, state 15, appear; all four must be out on that same tick.
    for (int t = 0; t < 100 && count(1, 17, 15) == 0; t++) {
      Game.tickSprites();
    }
    assertEquals(4, count(1, 17, 15));
    // Each tick a chaser's step turns toward the ship on both axes
    int[][] track = new int[3][34];
    for (int t = 0; t < 3; t++) {
      if (t > 0) {
        Game.tickSprites();
      }
      for (int i = 1; i < 17; i++) {
        track[t][2 * i] = Game.sprites[i].posX;
        track[t][2 * i + 1] = Game.sprites[i].posY;
      }
    }
    int[] ship = { Playfield.ship.posX, Playfield.ship.posY };
    for (int i = 2; i < 34; i++) {
      if (Game.sprites[i / 2].state == 15) {
        // The change in step between the two ticks, divided by twice constants[53], must be 1 or
        // -1 pointing from the middle snapshot toward the ship, X for even i and Y for odd.
        int turn = track[2][i] - 2 * track[1][i] + track[0][i];
        assertEquals(ship[i % 2] - track[1][i] < 0 ? -1 : 1, turn / (2 * ScreenConfig.constants[53]));
      }
    }
    for (int t = 0; t < 100 && alive(summoner); t++) {
      Game.tickSprites();
    }
    assertFalse(alive(summoner));
  }

  @Test
  public void diverEntersFromTheTopDivesAndExplodes() {
    BossEnemy diver = Game.spawnEnemy(29, -1);
    Game.tickSprites();
    int enteredY = diver.posY;
    // One tick in, the diver's Y already lies between constants[64] and constants[65] units.
    assertTrue(enteredY >= 4096 * ScreenConfig.constants[64] && enteredY <= 4096 * ScreenConfig.constants[65]);
    int explosions = 0;
    int deepest = enteredY;
    for (int t = 0; t < 100 && alive(diver); t++) {
      Game.tickSprites();
      deepest = Math.max(deepest, diver.posY);
      explosions = Math.max(explosions, count(49, 57, 3));
    }
    assertFalse(alive(diver));
    assertTrue(deepest > enteredY);
    assertEquals(1, explosions);
  }

  @Test
  public void waiterChargesTowardTheShip() {
    BossEnemy waiter = Game.spawnEnemy(17, -1);
    Game.tickSprites();
    // Puts the ship on the far side: 100 units when the waiter is left of centre, else 12.
    Playfield.ship.posX = waiter.posX < 56 * 4096 ? 100 * 4096 : 12 * 4096;
    int[] step = { 1, 0 };
    // Past the approach and the straight-down drift (no side step) to the charge
    for (int phase = 0; phase < 2; phase++) {
      // Phase 0 ticks until a tick has no sideways step, phase 1 until sideways steps return; step
      // starts at { 1, 0 } so phase 0 runs at least once.
      for (int t = 0; t < 200 && (step[0] == 0) == (phase == 1); t++) {
        int x = waiter.posX;
        int y = waiter.posY;
        Game.tickSprites();
        step[0] = waiter.posX - x;
        step[1] = waiter.posY - y;
      }
    }
    assertEquals(Playfield.ship.posX > waiter.posX ? 1 : -1, step[0] / Math.abs(step[0]));
    assertTrue(step[1] > 0);
  }

  private static void press(int action) {
    // Releasing at once still leaves the action in pressedKeys, so the next tick's steer acts on
    // it once.
    Game.current.keyPressed(Game.current.getKeyCode(action));
    Game.current.keyReleased(Game.current.getKeyCode(action));
  }

  private static BossEnemy live(int state) {
    for (int i = 1; i < 17; i++) {
      if (Game.live[i] && Game.sprites[i].state == state) {
        return (BossEnemy) Game.sprites[i];
      }
    }
    return null;
  }

  @Test
  public void wavesSpawnTheTableInTurn() {
    for (int n = 0; n < 3; n++) {
      // Game.wave carries over, so each round starts at the current entry and ticks until the
      // index moves on.
      int entry = Game.wave;
      for (int t = 0; t < 1000 && Game.wave == entry; t++) {
        Game.current.tick();
      }
      assertNotNull(live(Game.waves[entry]));
    }
  }

  @Test
  public void shipMovesWhileHeldAndStaysInTheField() {
    int left = Game.current.getKeyCode(Canvas.LEFT);
    int x = Playfield.ship.posX;
    Game.current.keyPressed(left);
    Game.current.tick();
    assertTrue(Playfield.ship.posX < x);
    for (int t = 0; t < 100; t++) {
      Game.current.tick();
    }
    // From 56 units at 2 units a tick, the ship reaches the clamp of 16384, 4 units, after 26
    // ticks.
    assertEquals(16384, Playfield.ship.posX);
    Game.current.keyReleased(left);
    Game.current.tick();
    assertEquals(16384, Playfield.ship.posX);
  }

  // Fires, then sets the shot where the enemy's steady step takes it on the next tick
  private static Sprite shootAt(BossEnemy enemy) {
    press(Canvas.FIRE);
    int x = enemy.posX;
    int y = enemy.posY;
    Game.current.tick();
    Sprite shot = null;
    for (int i = 41; i < 49; i++) {
      if (Game.live[i]) {
        shot = Game.sprites[i];
      }
    }
    // The enemy ticks before the shot in pool order, moving to 2 * pos - old; the shot is set
    // 16384 lower because its speedY of -16384 lifts it onto that same spot.
    shot.posX = 2 * enemy.posX - x;
    shot.posY = 2 * enemy.posY - y + 16384;
    Game.tickSprites();
    return shot;
  }

  @Test
  public void shotSendsAnEnemyToRetreatButSparesImmuneTypeZeroAndState26() {
    // Each case is { state, immuneType, expected subState after the shot }.
    int[][] cases = { { 27, 0, 0 }, { 26, -1, 0 }, { 27, -1, 1 } };
    for (int i = 0; i < cases.length; i++) {
      clearField();
      BossEnemy enemy = Game.spawnEnemy(cases[i][0], cases[i][1]);
      for (int t = 0; t < 6; t++) {
        Game.tickSprites();
      }
      Sprite shot = shootAt(enemy);
      // The shot is spent only when the hit takes, the case expecting subState 1.
      assertEquals(cases[i][2] == 0, alive(shot));
      Game.tickSprites();
      assertEquals(cases[i][2], enemy.subState);
    }
    for (int t = 0; t < 20 && Game.live[1]; t++) {
      Game.tickSprites();
    }
    assertFalse(Game.live[1]);
  }

  @Test
  public void helperPairDocksBesideTheShipLaunchesAndLeaves() {
    press(Canvas.GAME_A);
    for (int t = 0; t < 60; t++) {
      Game.current.tick();
    }
    BossEnemy left = live(8);
    BossEnemy right = live(9);
    // The pair sits constants[48] to either side of the ship, the right one constants[49] higher.
    assertEquals(Playfield.ship.posX - ScreenConfig.constants[48], left.posX);
    assertEquals(Playfield.ship.posX + ScreenConfig.constants[48], right.posX);
    assertEquals(Playfield.ship.posY - ScreenConfig.constants[49], right.posY);

    // With the pair out, steer calls startActionSound on it instead of spawning another pair.
    press(Canvas.GAME_A);
    Game.current.tick();
    Game.current.tick();
    assertEquals(1, left.subState);
    assertEquals(1, right.subState);
    for (int t = 0; t < 60 && (alive(left) || alive(right)); t++) {
      Game.current.tick();
    }
    assertEquals(0, count(1, 17, 8) + count(1, 17, 9));
  }

  @Test
  public void flyerEntersAtItsOwnSpeed() {
    // 32 units or more from the ship, the flyer keeps its entry velocity past its first ticks
    Playfield.ship.posX = 0;
    BossEnemy flyer = Game.spawnEnemy(21, -1);
    Game.tickSprites();
    int x = flyer.posX;
    int y = flyer.posY;
    Game.tickSprites();
    assertEquals(2 * ScreenConfig.constants[35], Math.hypot(flyer.posX - x, flyer.posY - y), 64);
  }
}
