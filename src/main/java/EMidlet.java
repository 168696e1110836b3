import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it makes the one game and shows it.
 */
public final class EMidlet
  extends MIDlet
{
  private DinoGame game;

  protected void startApp()
  {
    // The host calls startApp again after a pause; the game is made only once.
    if (this.game == null) {
      this.game = new DinoGame(this);
    }
    // Shown on every start, so a resume after a pause puts the game back on screen.
    Display.getDisplay(this).setCurrent(this.game);
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}
}
