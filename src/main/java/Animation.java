/*
 * The frames behind a sprite's animation. The placeholder art has no frames of its own, so every
 * animation plays 8 ticks; frame -1 hides the sprite.
 */
public class Animation {
  public int frame;

  public void setFrame(int frame) {
    this.frame = frame;
  }

  public boolean isFinished() {
    return frame >= 8;
  }

  public void tick() {
    if (frame >= 0 && frame < 8) {
      frame++;
    }
  }
}
