// The field: 112 units wide and 132 high, with the player's ship.
public class Playfield {
  public static final Sprite ship = new Sprite();

  // An X that keeps side units from either edge
  public static int randomX(int side) {
    return (side + MathUtil.random(112 - 2 * side)) * 4096;
  }
}
