/*
 * Drives the game through GameHost, one test per thing the player sees or does. Each test presses
 * keys through the host's event queue; most then stop the game's timer with play() or stopClock(),
 * so that only frame() moves play on. The tests check the game's fields, read directly or by
 * reflection, the back buffer's pixels and the best score in the record store. Each starts on the
 * language list, and exitGame ends any run still going.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test a job of ../shared/JOBS.md, in its order. */
public class JobsTest extends GameHost
{
  @Test
  public void startShowsTheGameOnTheLanguageListWithItsPicturesAndTexts() throws Exception
  {
    assertEquals(LANGUAGE, game.screenState);
    // Every Sprite or Image field declared in DinoGame or MainCanvas is checked by name through
    // reflection, so a new picture field is covered without changing this test.
    for (Class type : new Class[] { DinoGame.class, MainCanvas.class }) {
      for (Field field : type.getDeclaredFields()) {
        if (field.getType() == Sprite.class || field.getType() == Image.class) {
          assertNotNull(field.getName(), get(field.getName()));
        }
      }
    }
    // indexOf(null) gives -1 only when no slot is null, so every obstacle sprite and every text
    // must be loaded.
    assertEquals(-1, Arrays.asList(sprites("obstacleSprites")).indexOf(null));
    assertEquals(-1, Arrays.asList(MainCanvas.texts).indexOf(null));
    Object timer = game.timer;
    // A second startApp, as the host sends after a pause, must show the same game and keep its
    // timer, so neither is made twice.
    MIDletBridge.getMIDletAccess(midlet).startApp();
    settle();
    assertSame(game, Display.getDisplay(midlet).getCurrent());
    assertSame(timer, game.timer);
  }

  @Test
  public void chosenLanguageSwitchesTheTextsAndGoesOnToTheMenu() throws Exception
  {
    assertEquals("Play", MainCanvas.texts[0]);
    // LEFT on the language list switches the texts at once, before FIRE confirms.
    press(LEFT);
    assertEquals("Spielen", MainCanvas.texts[0]);
    assertEquals("Sprache w\u00e4hlen&und FIRE dr\u00fccken", MainCanvas.texts[28]);
    press(FIRE);
    // The logo and the splash give way to the menu on the game's own timer, so those steps are
    // waited for, not pressed.
    assertEquals(MainCanvas.LOGO, game.screenState);
    waitFor("the splash", () -> game.screenState == MainCanvas.SPLASH);
    waitFor("the menu", () -> game.screenState == MainCanvas.MENU);
    assertEquals("Spielen", MainCanvas.texts[0]);
  }

  @Test
  public void menuMovesOverItsRowsAndOpensOne() throws Exception
  {
    toMenu();
    // LEFT moves down a row and digit 6 moves up; digit 4 moves down again to row 1, and 5 opens
    // it as FIRE would.
    press(LEFT);
    assertEquals(1, get("menuIndex"));
    press('6');
    assertEquals(0, get("menuIndex"));
    press('4');
    press('5');
    assertEquals(MainCanvas.HELP, game.screenState);
  }

  @Test
  public void playScrollsTheWorldBringsObstaclesAndRaisesTheScore() throws Exception
  {
    // The timer keeps running here so the world moves on its own; it is stopped only before the
    // pixel read.
    toMenu();
    press(FIRE);
    assertEquals(MainCanvas.GAME, game.screenState);
    Sprite background = sprite("backgroundSprite1");
    Sprite obstacle = sprites("obstacleSprites")[0];
    waitFor("the score to rise", () -> game.moves >= 2);
    assertTrue(background.getX() < 0);
    // The obstacle's x is kept once it shows past 200, so the next wait proves it moves left
    // rather than merely showing.
    waitFor("an obstacle at the right", () -> obstacle.isVisible() && obstacle.getX() > 200);
    int x = obstacle.getX();
    waitFor("the obstacle to come on", () -> obstacle.getX() < x);
    stopClock();
    frame();
    // (10, 200) lies below the ground line and must show the ground fill.
    assertEquals(GROUND, shown(10, 200));
  }

  @Test
  public void jumpRisesToTheTopAndLandsOnTheGroundLine() throws Exception
  {
    play();
    Sprite player = sprite("dinoSprite");
    int ground = player.getY();
    press(FIRE);
    int top = ground;
    // Runs frames until the player has left the ground line and come back to it, capped at 40 so a
    // jump that never lands fails instead of looping.
    for (int i = 0; i < 40 && (top == ground || player.getY() != ground); i++)
    {
      frame();
      top = Math.min(top, player.getY());
    }
    assertTrue(top < 40);
    assertEquals(ground, player.getY());
    frame();
    assertEquals(10, player.getRawFrameCount());
  }

  @Test
  public void touchingACoinCountsItAndHidesItUntilItLeaves() throws Exception
  {
    play();
    Sprite player = sprite("dinoSprite");
    Sprite coin = game.coinSprite;
    press(FIRE);
    frame();
    frame();
    // The coin is put on the player's spot during the jump, so the next frame counts the touch.
    coin.setFrame(0);
    coin.setVisible(true);
    coin.setPosition(player.getX(), player.getY());
    frame();
    assertEquals(1, game.coins);
    assertFalse(coin.isVisible());
    // A counted coin stays hidden on later frames and is not counted again.
    frame();
    assertFalse(coin.isVisible());
    // Pushing the coin past the left edge makes it leave; two frames later it is visible again
    // while the count stays 1.
    coin.setPosition(-2 * coin.getWidth(), 31);
    frame();
    frame();
    assertTrue(coin.isVisible());
    assertEquals(1, game.coins);
  }

  @Test
  public void crashWithFewCoinsEndsTheRunOnTheResultScreen() throws Exception
  {
    play();
    // With 12 moves and fewer than fifteen coins, the crash offers no retry and the stored best
    // becomes "12".
    game.moves = 12;
    cactusOnPlayer();
    frame();
    assertTrue(game.showingResult);
    assertFalse(game.showingRetry);
    assertEquals(RESULT_BACKDROP, shown(2, 2));
    assertEquals(Player.STARTED, game.sfxPlayer.getState());
    assertEquals(String.valueOf(game.moves), storedBest());
  }

  @Test
  public void poundOnTheRetryScreenSpendsFifteenCoinsAndPlayGoesOn() throws Exception
  {
    play();
    // 17 coins meets the fifteen a retry costs; POUND leaves 2, and the next frame clears both
    // screens so the run goes on.
    game.coins = 17;
    cactusOnPlayer();
    frame();
    assertTrue(game.showingRetry);
    assertEquals(RESULT_BACKDROP, shown(2, 2));
    press(POUND);
    assertEquals(2, game.coins);
    frame();
    assertFalse(game.showingRetry);
    assertFalse(game.showingResult);
  }

  @Test
  public void fireOnTheResultScreenStartsAFreshRunAfterTenFrames() throws Exception
  {
    play();
    game.moves = 30;
    game.coins = 3;
    cactusOnPlayer();
    frame();
    // FIRE right after the crash is ignored; only after ten frames does FIRE start a new run with
    // coins cleared.
    press(FIRE);
    assertTrue(game.showingResult);
    for (int i = 0; i < 10; i++) {
      frame();
    }
    press(FIRE);
    assertFalse(game.showingResult);
    assertEquals(0, game.coins);
    assertTrue(game.moves <= 1);
  }

  @Test
  public void starPausesAndResumesAndPoundLeavesForTheMenu() throws Exception
  {
    play();
    game.moves = 21;
    press(STAR);
    assertTrue(game.suspended);
    assertEquals(STATIC_BACKDROP, shown(2, 2));
    press(STAR);
    assertFalse(game.suspended);
    assertNotNull(game.timer);
    press(POUND);
    assertEquals(MainCanvas.MENU, game.screenState);
    // score is at least the run's 21 moves, and the stored best is its text.
    assertTrue(game.score >= 21);
    assertEquals(String.valueOf(game.score), storedBest());
  }

  @Test
  public void helpAndAboutShowWrappedTextScrolledWithArrows() throws Exception
  {
    toMenu();
    press(LEFT);
    press(FIRE);
    assertEquals(MainCanvas.HELP, game.screenState);
    assertEquals("Run as far as you can.", ((String[]) get("wrappedLines"))[0]);
    // Before scrolling, (153, 39) shows no white text; LEFT raises scrollOffset by one line and
    // white text appears there, RIGHT lowers it back.
    assertEquals(WHITE, shown(153, 230));
    assertNotEquals(WHITE, shown(153, 39));
    press(LEFT);
    assertEquals(1, get("scrollOffset"));
    assertEquals(WHITE, shown(153, 39));
    press(RIGHT);
    assertEquals(0, get("scrollOffset"));
    press(POUND);
    assertEquals(MainCanvas.MENU, game.screenState);
    // The menu keeps row 1 after Help, so two LEFTs reach About at row 3.
    press(LEFT);
    press(LEFT);
    press(FIRE);
    assertEquals(MainCanvas.ABOUT, game.screenState);
    assertEquals("Dino Runner", ((String[]) get("wrappedLines"))[0]);
    press('5');
    assertEquals(MainCanvas.MENU, game.screenState);
  }

  @Test
  public void soundRowLowersWithUpAndRaisesWithDown() throws Exception
  {
    toMenu();
    press(LEFT);
    press(LEFT);
    press(FIRE);
    assertEquals(MainCanvas.MUSIC, game.screenState);
    // Volume starts at 5 here: UP lowers it, DOWN raises it.
    press(UP);
    assertEquals(4, game.volumeLevel);
    press(DOWN);
    assertEquals(5, game.volumeLevel);
    press(FIRE);
    assertEquals(MainCanvas.MENU, game.screenState);
  }

  @Test
  public void musicLoopsInPlayAndStopsOnPauseAndMenuAndTheNextRunPlaysAndPauses() throws Exception
  {
    play();
    Player music = (Player) get("bgmPlayer");
    assertEquals(Player.STARTED, music.getState());
    press(STAR);
    // Pausing stops the music player and drops it, and resuming makes a new one.
    assertNull(get("bgmPlayer"));
    assertNotEquals(Player.STARTED, music.getState());
    press(STAR);
    Player again = (Player) get("bgmPlayer");
    assertEquals(Player.STARTED, again.getState());
    press(STAR);
    press(POUND);
    assertNull(get("bgmPlayer"));
    assertNotEquals(Player.STARTED, again.getState());
    // The menu row is still Play, so FIRE starts a second run whose music plays and which STAR
    // still pauses.
    press(FIRE);
    stopClock();
    assertEquals(Player.STARTED, ((Player) get("bgmPlayer")).getState());
    press(STAR);
    assertTrue(game.suspended);
  }

  @Test
  public void hidingTheGameSuspendsItBehindTheExitPrompt() throws Exception
  {
    play();
    game.moves = 9;
    // hideNotify pauses the run and stores the best score; a second hide while paused makes POUND
    // end the MIDlet rather than go to the menu.
    hide();
    assertTrue(game.suspended);
    assertEquals("9", storedBest());
    frame();
    assertEquals(STATIC_BACKDROP, shown(2, 2));
    press(STAR);
    assertFalse(game.suspended);
    assertNotNull(game.timer);
    hide();
    press(POUND);
    waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  @Test
  public void exitRowEndsTheMidletThroughTheHost() throws Exception
  {
    toMenu();
    // RIGHT wraps from Play to the Exit row; leaving through the host also clears the timer.
    press(RIGHT);
    press(FIRE);
    waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    assertNull(game.timer);
  }

  @Test
  public void bestScoreIsLoadedAtTheNextStartAndKeptOverALowerOne() throws Exception
  {
    play();
    game.moves = 40;
    press(POUND);
    // The MIDlet is ended and started anew in the same host, so the score comes back only from the
    // record store.
    exitGame();
    restartHost();
    assertEquals(40, game.score);
    play();
    game.moves = 5;
    press(POUND);
    // A run of 5 moves leaves the stored best at 40.
    assertEquals("40", storedBest());
  }

  private void hide() throws Exception
  {
    // hideNotify runs on the event thread through callSerially, as the host would call it, and
    // settle waits for it and its paints.
    Display.getDisplay(midlet).callSerially(game::hideNotify);
    settle();
  }
}
