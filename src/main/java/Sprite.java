import javax.microedition.lcdui.Graphics;

/*
 * Base of everything that moves on the 112x132 field, in fixed point (4096 a unit). A plain
 * Sprite is the ship (state 0), an enemy bullet (1), a shot (2) or an explosion (3); BossEnemy
 * runs the states from 8 up. Placeholder art: a filled rectangle of the sprite's size.
 */
public class Sprite {
  // Each state's fire interval, also used as a mask
  public static final int[] fireIntervals = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      15, 0, 0, 0, 7, 0, 0, 31, 31, 31, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  // 15 entries a state; entry 0 is the state's sound
  public static final int[] soundIds = new int[35 * 15];

  private static final int[] colours = { 0x00ff00, 0xffff00, 0xffffff, 0xff8000 };

  static {
    for (int i = 0; i < 35; i++) {
      soundIds[15 * i] = i;
    }
  }

  public int posX;
  public int posY;
  public int state;
  public int subState;
  public int nextState;
  public int frameCount;
  public int fireCountdown;
  public Animation animation = new Animation();
  // Plain sprites only: movement per tick, and the box's side in units
  public int speedX;
  public int speedY;
  public int size;

  public void init(int type) {
    state = type;
    subState = 0;
    nextState = 0;
    frameCount = 0;
    fireCountdown = fireIntervals[type];
    speedX = 0;
    speedY = 0;
    size = 8;
    setAnimation(0);
  }

  // Every placeholder animation is the same run of frames
  public void setAnimation(int n) {
    animation.setFrame(0);
  }

  // A countdown of 0 or 1 fires on this call
  public boolean shouldFire() {
    if (--fireCountdown > 0) {
      return false;
    }
    fireCountdown = fireIntervals[state];
    return true;
  }

  public boolean isOffScreen() {
    return posX < 0 || posX > 112 * 4096 || posY < 0 || posY > 132 * 4096;
  }

  public boolean collidesWith(Sprite other) {
    int reach = (size + other.size) * 2048;
    return Math.abs(posX - other.posX) < reach && Math.abs(posY - other.posY) < reach;
  }

  // One game tick; false when the sprite is done
  public boolean tick() {
    if (subState != nextState) {
      subState = nextState;
      frameCount = 0;
    }
    boolean alive = runStateMachine();
    frameCount++;
    animation.tick();
    return alive;
  }

  // Bullets and shots fly until off screen, an explosion until its animation ends
  public boolean runStateMachine() {
    posX += speedX;
    posY += speedY;
    if (state == 3) {
      return !animation.isFinished();
    }
    return !isOffScreen();
  }

  public void draw(Graphics g) {
    if (animation.frame < 0) {
      return;
    }
    g.setColor(state < 4 ? colours[state] : 0xff0000);
    g.fillRect(8 + (posX - size * 2048) / 4096, (posY - size * 2048) / 4096, size, size);
  }
}
