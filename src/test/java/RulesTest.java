/*
 * Checks the limits that the jobs in JobsTest rest on, through the same GameHost keys, frames and
 * reflected fields: when a revive is offered and what it costs, how speed steps with background
 * wraps, how the language, menu and volume lists stop or wrap, and how help text breaks into
 * lines.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends GameHost
{
  @Test
  public void reviveNeedsFifteenCoinsAndComesOnceARun() throws Exception
  {
    play();
    // 14 coins is one short of a revive, so the crash goes straight to the result screen.
    game.coins = 14;
    cactusOnPlayer();
    frame();
    assertTrue(game.showingResult);
    assertFalse(game.showingRetry);
    for (int i = 0; i < 10; i++) {
      frame();
    }
    press(FIRE);
    game.coins = 15;
    cactusOnPlayer();
    frame();
    assertTrue(game.showingRetry);
    // POUND spends exactly fifteen, leaving 0; a second crash in the same run gets no retry even
    // with 15 coins.
    press(POUND);
    assertEquals(0, game.coins);
    for (int i = 0; i < 10; i++) {
      frame();
    }
    game.coins = 15;
    cactusOnPlayer();
    frame();
    assertTrue(game.showingResult);
    assertFalse(game.showingRetry);
  }

  @Test
  public void starOnTheRetryScreenGivesUpWithoutSpendingCoins() throws Exception
  {
    play();
    game.coins = 15;
    cactusOnPlayer();
    frame();
    assertTrue(game.showingRetry);
    press(STAR);
    assertTrue(game.showingResult);
    assertFalse(game.showingRetry);
    // STAR gives up to the result screen and the coins stay at 15.
    assertEquals(15, game.coins);
  }

  @Test
  public void speedRisesOnEveryFifthBackgroundWrapUpToThirteen() throws Exception
  {
    play();
    set("bgCount", 4);
    wrap();
    assertEquals(5, get("bgCount"));
    assertEquals(9, get("gameSpeed"));
    wrap();
    assertEquals(6, get("bgCount"));
    assertEquals(9, get("gameSpeed"));
    set("bgCount", 9);
    set("gameSpeed", 13);
    wrap();
    assertEquals(9, get("bgCount"));
    assertEquals(13, get("gameSpeed"));
  }

  @Test
  public void languageListWrapsAround() throws Exception
  {
    // RIGHT from English and LEFT from German both wrap past the list's ends.
    press(RIGHT);
    assertEquals("Spielen", MainCanvas.texts[0]);
    press(LEFT);
    assertEquals("Play", MainCanvas.texts[0]);
  }

  @Test
  public void menuWrapsAround() throws Exception
  {
    toMenu();
    press(RIGHT);
    // RIGHT from row 0 wraps to the last row, 4, and digit 4 wraps from there back to 0.
    assertEquals(4, get("menuIndex"));
    press('4');
    assertEquals(0, get("menuIndex"));
  }

  @Test
  public void volumeStaysWithinZeroAndFiveAndZeroTurnsSoundOff() throws Exception
  {
    toMenu();
    press(LEFT);
    press(LEFT);
    press(FIRE);
    // Six UPs from 5 would pass zero; volume stops at 0 and sound turns off, then one DOWN turns
    // it on and five more stop at 5.
    for (int i = 0; i < 6; i++) {
      press(UP);
    }
    assertEquals(0, game.volumeLevel);
    assertEquals(false, get("soundEnabled"));
    press(DOWN);
    assertEquals(true, get("soundEnabled"));
    for (int i = 0; i < 5; i++) {
      press(DOWN);
    }
    assertEquals(5, game.volumeLevel);
  }

  @Test
  public void wrappedTextBreaksAtAmpersandsAndWithinTheWidth() throws Exception
  {
    String words = "Jump over every cactus, lotus and bird that comes from the right, and collect the coins";
    toMenu();
    // Text 8 is what Help wraps; the ampersand must force the break after Keys, and rejoining the
    // other lines with single spaces must give back the words unchanged.
    MainCanvas.texts[8] = "Keys&" + words;
    press(LEFT);
    press(FIRE);
    String[] lines = (String[]) get("wrappedLines");
    assertEquals("Keys", lines[0]);
    assertTrue(lines.length > 2);
    StringBuffer joined = new StringBuffer();
    for (int i = 1; i < lines.length; i++)
    {
      assertTrue(game.smallFont.stringWidth(lines[i]) <= game.getWidth() - 30);
      joined.append(i > 1 ? " " : "").append(lines[i]);
    }
    assertEquals(words, joined.toString());
  }

  /** Moves the first background tile past the left edge and plays a frame. */
  private void wrap() throws Exception
  {
    Sprite background = sprite("backgroundSprite1");
    // One pixel past the tile's own width off the left edge makes the next frame count a wrap.
    background.setPosition(-background.getWidth() - 1, 0);
    frame();
  }
}
