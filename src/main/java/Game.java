import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

// The game screen. Its thread loads the level behind a loading bar, then runs a fixed tick: the
// background scroll, then every live sprite.
public class Game extends Canvas implements Runnable {
  // Fixed pools: the ship 0, enemies 1-16, enemy bullets 17-40, shots 41-48, explosions 49-56
  static final Sprite[] sprites = new Sprite[57];
  static final boolean[] live = new boolean[57];

  // Enemy waves: (state, immuneType) in turn, looping; immuneType 0 shrugs off shots
  static final int[] waves = { 16, -1, 17, -1, 18, -1, 19, -1, 20, -1, 21, -1, 22, -1, 23, 0,
      24, -1, 25, -1, 26, -1, 27, -1, 28, -1, 29, -1, 30, -1, 31, -1, 32, -1, 33, 0, 34, -1 };
  static int wave;
  private static int waveRow;

  static Game current;

  static {
    sprites[0] = Playfield.ship;
    for (int i = 1; i < sprites.length; i++) {
      sprites[i] = i < 17 ? new BossEnemy() : new Sprite();
    }
  }

  private final int colours;
  private final int mode;
  private TileScroller scroller;
  volatile boolean playing;
  private int loadingBar;
  private Thread thread;
  private volatile boolean running;
  // Game actions as bits: held now, and pressed since the last tick
  private int heldKeys;
  private int pressedKeys;

  public Game(int colours, int mode) {
    this.colours = colours;
    this.mode = mode;
    current = this;
  }

  public void start() {
    if (thread == null) {
      running = true;
      thread = new Thread(this);
      thread.start();
    }
  }

  // Returns once the tick thread has ended
  public void stop() {
    running = false;
    if (thread != null) {
      try {
        thread.join();
      } catch (InterruptedException e) {
      }
      thread = null;
    }
  }

  public void run() {
    if (!playing) {
      load();
    }
    while (running) {
      long next = System.currentTimeMillis() + 50;
      tick();
      repaint();
      long wait = next - System.currentTimeMillis();
      if (wait > 0) {
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private void load() {
    int depth = 0;
    for (int n = colours; n > 1; n >>= 1) {
      depth++;
    }
    ScreenConfig.init(getWidth(), getHeight(), depth, 0, mode);
    repaint();
    scroller = new TileScroller();
    try {
      TileScroller.load(new DataInputStream(getClass().getResourceAsStream("/level.bin")));
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    scroller.drawAll();
    scroller.resetScroll();
    scroller.start();
    Playfield.ship.init(0);
    Playfield.ship.posX = 56 * 4096;
    Playfield.ship.posY = 124 * 4096;
    live[0] = true;
    updateLoading(true);
    playing = true;
  }

  void tick() {
    scroller.update();
    // The next wave each 16 rows of scroll, and once more when the loop drops the scroll back
    int row = TileScroller.getScrollRow();
    if (Math.abs(row - waveRow) >= 65536) {
      waveRow = row;
      spawnEnemy(waves[wave], waves[wave + 1]);
      wave = (wave + 2) % waves.length;
    }
    steer();
    tickSprites();
  }

  protected void keyPressed(int keyCode) {
    int bit = 1 << getGameAction(keyCode);
    heldKeys |= bit;
    pressedKeys |= bit;
  }

  protected void keyReleased(int keyCode) {
    heldKeys &= ~(1 << getGameAction(keyCode));
  }

  // The ship moves while a direction is held, inside the field; FIRE and GAME_A act on a press
  private void steer() {
    int held = heldKeys | pressedKeys;
    int pressed = pressedKeys;
    pressedKeys = 0;
    if ((held & 1 << LEFT) != 0) {
      Playfield.ship.posX -= 8192;
    }
    if ((held & 1 << RIGHT) != 0) {
      Playfield.ship.posX += 8192;
    }
    if ((held & 1 << UP) != 0) {
      Playfield.ship.posY -= 8192;
    }
    if ((held & 1 << DOWN) != 0) {
      Playfield.ship.posY += 8192;
    }
    Playfield.ship.posX = Math.max(16384, Math.min(112 * 4096 - 16384, Playfield.ship.posX));
    Playfield.ship.posY = Math.max(16384, Math.min(132 * 4096 - 16384, Playfield.ship.posY));

    if ((pressed & 1 << FIRE) != 0) {
      Sprite shot = take(41, 49, Playfield.ship.posX, Playfield.ship.posY);
      if (shot != null) {
        shot.init(2);
        shot.size = 2;
        shot.speedY = -16384;
      }
    }

    // The helper pair comes out; pressed again, it launches
    if ((pressed & 1 << GAME_A) != 0) {
      boolean out = false;
      for (int i = 1; i < 17; i++) {
        if (live[i] && (sprites[i].state == 8 || sprites[i].state == 9)) {
          out = ((BossEnemy) sprites[i]).startActionSound();
        }
      }
      if (!out) {
        spawnEnemy(8, -1);
        spawnEnemy(9, -1);
      }
    }
  }

  static void tickSprites() {
    for (int i = 0; i < sprites.length; i++) {
      if (live[i] && !sprites[i].tick()) {
        live[i] = false;
      }
    }
    // A shot is spent on an enemy that takes the hit
    for (int s = 41; s < 49; s++) {
      for (int e = 1; e < 17 && live[s]; e++) {
        BossEnemy enemy = (BossEnemy) sprites[e];
        if (live[e] && enemy.collidesWith(sprites[s]) && enemy.isVulnerableTo(0)
            && enemy.startActionSound()) {
          live[s] = false;
        }
      }
    }
  }

  protected void paint(Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0xffffff);
    if (!playing) {
      g.drawRect(8, 60, 112, 8);
      g.fillRect(8, 60, loadingBar, 8);
      return;
    }
    scroller.draw(g);
    g.setClip(8, 0, 112, 132);
    for (int i = 0; i < sprites.length; i++) {
      if (live[i]) {
        sprites[i].draw(g);
      }
    }
  }

  // Moves the loading bar on, or fills it when done
  public static void updateLoading(boolean done) {
    if (current != null) {
      current.loadingBar = done ? 112 : current.loadingBar + 28;
      current.repaint();
    }
  }

  // A free sprite of the pool from..to - 1, marked live, or null
  private static Sprite take(int from, int to, int x, int y) {
    for (int i = from; i < to; i++) {
      if (!live[i]) {
        live[i] = true;
        sprites[i].posX = x;
        sprites[i].posY = y;
        return sprites[i];
      }
    }
    return null;
  }

  public static BossEnemy spawnEnemy(int state, int immuneType) {
    BossEnemy enemy = (BossEnemy) take(1, 17, 0, 0);
    if (enemy != null) {
      enemy.init(state, immuneType);
    }
    return enemy;
  }

  // An enemy bullet flying from (x, y) toward the ship
  public static void spawnBullet(int x, int y) {
    Sprite bullet = take(17, 41, x, y);
    if (bullet != null) {
      bullet.init(1);
      bullet.size = 2;
      int angle = MathUtil.angle(Playfield.ship.posX - x, Playfield.ship.posY - y);
      bullet.speedX = 3 * MathUtil.cos(angle) / 2;
      bullet.speedY = 3 * MathUtil.sin(angle) / 2;
    }
  }

  public static void spawnExplosion(int x, int y, int size) {
    Sprite explosion = take(49, 57, x, y);
    if (explosion != null) {
      explosion.init(3);
      explosion.size = size;
    }
  }

  // Sounds are short tones: there are no sound files
  public static void playSound(int id) {
    playTone(60 + id, 80);
  }

  public static void playEffect(int id) {
    playTone(72 + id, 150);
  }

  private static void playTone(int note, int duration) {
    try {
      Manager.playTone(note, duration, 60);
    } catch (Exception e) {
      // A MediaException, or a machine without audio: the game plays on silent
    }
  }
}
