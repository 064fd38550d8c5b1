import java.util.Random;

// Angles are 256 steps a turn, 0 pointing right (+X) and 64 down (+Y); cos and sin are times 4096.
public class MathUtil {
  private static final Random random = new Random();

  // CLDC has no atan2: a binary search for the largest step in the quarter that the vector reaches
  public static int angle(int dx, int dy) {
    long x = Math.abs(dx);
    long y = Math.abs(dy);
    int a = 0;
    for (int step = 64; step > 0; step >>= 1) {
      if (y * cos(a + step) >= x * sin(a + step)) {
        a += step;
      }
    }
    if (dx < 0) {
      a = 128 - a;
    }
    if (dy < 0) {
      a = 256 - a;
    }
    return a & 255;
  }

  public static int cos(int a) {
    return (int) (Math.cos(a * Math.PI / 128) * 4096);
  }

  public static int sin(int a) {
    return (int) (Math.sin(a * Math.PI / 128) * 4096);
  }

  // 0 to n - 1
  public static int random(int n) {
    return random.nextInt(n);
  }

  public static int randomBits() {
    return random.nextInt() >>> 1;
  }
}
