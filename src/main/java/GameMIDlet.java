/*
 * Builds the game canvas on the first start, from the display's colour count and the Screen-Mode
 * property (2 when absent), then starts its thread; pausing or destroying stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  private Game game;

  public void startApp() {
    if (game == null) {
      Display display = Display.getDisplay(this);
      String mode = getAppProperty("Screen-Mode");
      game = new Game(display.numColors(), mode == null ? 2 : Integer.parseInt(mode.trim()));
      display.setCurrent(game);
    }
    game.start();
  }

  public void pauseApp() {
    game.stop();
  }

  public void destroyApp(boolean unconditional) {
    if (game != null) {
      game.stop();
    }
  }
}
