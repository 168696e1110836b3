import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts EMidlet in the host's headless form and plays the host's part: keys go through the
 * display's event queue, as the host sends them, and frames are painted on the host's event thread.
 */
public abstract class GameHost
{
  /**
   * These are the key codes the host sends: negative ones for the arrows and FIRE, and the
   * character codes of '*' and '#' for STAR and POUND.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;
  /**
   * This is the screen state of the language list, where the game starts.
   */
  static final int LANGUAGE = 11;
  /** Colours of the placeholders and fills that the screens show. */
  static final int RESULT_BACKDROP = 0x034a1a, STATIC_BACKDROP = 0x143250, GROUND = 0x966e3c, WHITE = 0xffffff;

  MIDlet midlet;
  DinoGame game;

  @Before
  public void startHost() throws Exception
  {
    // The system class loader loads EMidlet with the test's classes, so the cast to DinoGame in
    // findGame holds. The 240 by 320 screen is the one the pixel points in the tests assume.
    Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "EMidlet" });
    findGame();
  }

  /** Starts EMidlet anew in the same host, with the same record stores. */
  void restartHost() throws Exception
  {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    findGame();
  }

  private void findGame() throws Exception
  {
    this.midlet = MIDletBridge.getCurrentMIDlet();
    // The game reaches the display only after startApp has run on the host's side, so it is polled
    // for rather than read at once.
    waitFor("the game shown", () -> Display.getDisplay(this.midlet).getCurrent() instanceof DinoGame);
    this.game = (DinoGame) Display.getDisplay(this.midlet).getCurrent();
  }

  /** Ends a game that a test left running through its own exit, so its loop stops. */
  @After
  public void exitGame() throws Exception
  {
    // A test that already ended the MIDlet through the exit row or the exit prompt leaves nothing
    // to end.
    if (MIDletBridge.getCurrentMIDlet() == this.midlet)
    {
      // The repaint lets the game act on EXIT itself. The wait holds the next test back until the
      // host has left this MIDlet.
      this.game.screenState = MainCanvas.EXIT;
      this.game.repaint();
      waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    }
  }

  void press(int keyCode) throws Exception
  {
    DisplayAccess access = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    // Press and release both go through the display's queue, as the host's own key events do, and
    // settle lets them run.
    access.keyPressed(keyCode);
    access.keyReleased(keyCode);
    settle();
  }

  /** Waits until the event thread has run what is queued so far, and the paints that it queued. */
  void settle() throws Exception
  {
    // The first round runs the queued events and the second runs the paints they queued. It stops
    // once the MIDlet has no context, as after it ends.
    for (int i = 0; i < 2 && MIDletBridge.getMIDletContext(this.midlet) != null; i++)
    {
      CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(this.midlet).callSerially(done::countDown);
      // After two seconds the wait gives up without an error.
      done.await(2, TimeUnit.SECONDS);
    }
  }

  /** One frame of play, painted the way a repaint paints it. */
  void frame() throws Exception
  {
    this.game.repaint();
    settle();
  }

  void waitFor(String what, Condition condition) throws Exception
  {
    // The limit is ten seconds, polled every 20 ms.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  /** FIRE on the language list, then waits through the logo and the splash for the menu. */
  void toMenu() throws Exception
  {
    press(FIRE);
    waitFor("the menu", () -> this.game.screenState == MainCanvas.MENU);
  }

  /** Starts a run from the menu, with each frame the test's. */
  void play() throws Exception
  {
    toMenu();
    press(FIRE);
    stopClock();
  }

  /** Stops the game's timer and lets the last tick's frame end, so that each frame is the test's. */
  void stopClock() throws Exception
  {
    this.game.releaseResources();
    // Zero pending updates means no tick is part-way through. The sleep and settle then let a
    // paint it queued finish.
    waitFor("the last tick", () -> this.game.pendingUpdates == 0);
    Thread.sleep(300);
    settle();
  }

  /** Puts an obstacle with the one-frame cactus picture over the walking player. */
  void cactusOnPlayer() throws Exception
  {
    Sprite cactus = sprites("obstacleSprites")[0];
    Image image = (Image) get("cactusImage");
    cactus.setImage(image, image.getWidth(), image.getHeight());
    cactus.setVisible(true);
    // At 4,129, against the player's frame 0, the cactus overlaps the walking player, so the next
    // frame counts a crash.
    cactus.setPosition(4, 129);
    sprite("dinoSprite").setFrame(0);
  }

  Sprite sprite(String name) throws Exception
  {
    return (Sprite) get(name);
  }

  Sprite[] sprites(String name) throws Exception
  {
    return (Sprite[]) get(name);
  }

  /** Reads a field of the game, private ones too. */
  Object get(String name) throws Exception
  {
    return field(name).get(this.game);
  }

  void set(String name, Object value) throws Exception
  {
    field(name).set(this.game, value);
  }

  private static Field field(String name) throws Exception
  {
    // The walk goes up from DinoGame and stops at MainCanvas, so fields above MainCanvas are never
    // found.
    for (Class type = DinoGame.class; ; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException e)
      {
        if (type == MainCanvas.class) {
          throw e;
        }
      }
    }
  }

  /** The colour of the back buffer at a point, read between two paints: what the screen shows, turned. */
  int shown(int x, int y) throws Exception
  {
    Image buffer = (Image) get("backImage");
    int[] pixel = new int[1];
    // getRGB runs on the event thread, between paints, so it never reads a half-drawn buffer.
    Display.getDisplay(this.midlet).callSerially(() -> buffer.getRGB(pixel, 0, 1, x, y, 1, 1));
    settle();
    // This drops the alpha byte: 0xff143250 gives 0x143250, which matches the colour constants.
    return pixel[0] & 0xffffff;
  }

  /** The stored best score, or null when none is stored. */
  static String storedBest() throws Exception
  {
    // True makes an empty store on a fresh host, so the answer there is null rather than an error.
    RecordStore store = RecordStore.openRecordStore("BestScore", true);
    try
    {
      // Only the first record is read. The count guards the empty store, where nextRecord would
      // throw.
      return store.getNumRecords() == 0 ? null : new String(store.enumerateRecords(null, null, false).nextRecord());
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
