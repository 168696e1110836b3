/*
 * Runs a side-scrolling jump game on a canvas. Images and sprites are loaded once, and startGame
 * resets layout, counters and sprite positions before each run. Each drawGame call first updates
 * the world, unless a result screen is up or the game is suspended: it scrolls the background and
 * ground, applies the jump or fall, moves and respawns obstacles and a coin through moveObstacles,
 * and tests hits through checkCollision. It then paints everything into the buffer. A hit leads
 * either to a retry screen, where onConfirm spends coins to continue, or to a result screen, where
 * stopGame writes the best score to the "BestScore" record store. The static flags jumpInProgress,
 * coinCollected and speedUp carry state from one frame to the next.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class DinoGame
  extends MainCanvas
{
  /**
   * Used only by onExit, to destroy the MIDlet and notify that it is gone.
   */
  private EMidlet midlet;
  private Random random;
  private Image backgroundImage;
  private Image groundImage;
  private Image staticBgImage;
  private Image dinoWalkImage;
  private Image dinoJumpImage;
  private Image coinBoardImage;
  private Image scoreBoardImage;
  private Image cactusImage;
  private Image lotusImage;
  private Image angryBirdImage;
  private Image coinImage;
  private Image birdImage;
  /**
   * The background and ground each use two sprites placed end to end, so one fills the gap the
   * other leaves as they scroll.
   */
  private Sprite backgroundSprite1;
  private Sprite backgroundSprite2;
  private Sprite groundSprite1;
  private Sprite groundSprite2;
  private Sprite staticBgSprite;
  private Sprite dinoSprite;
  private Sprite coinBoardSprite;
  private Sprite scoreBoardSprite;
  private Sprite cactusSprite;
  private Sprite lotusSprite;
  private Sprite birdSprite;
  private Sprite angryBirdSprite;
  /**
   * Four obstacle slots that moveObstacles recycles in place by swapping their image; loadImages
   * fills them all with the cactus image.
   */
  private Sprite[] obstacleSprites = new Sprite[4];
  /**
   * Read from getHeight(), and used below as the x where obstacles spawn; screenWidth2 is read
   * from getWidth() and feeds the vertical layout in startGame.
   */
  private int screenHeight2 = getHeight();
  private int screenWidth2 = getWidth();
  private int groundY = 0;
  private int dinoStartY;
  private int dinoGroundY;
  private int dinoRestY;
  private int obstacleX;
  private int obstacleType;
  private int obstacleBaseY;
  /**
   * Counts background wraps that happened while gameSpeed was at most 12; every fifth wrap raises
   * the speed.
   */
  private int bgCount;
  /**
   * Incremented by update; drawGame adds one to the distance counter on each frame where this is a
   * multiple of 7.
   */
  private int frameCount;
  private int spawnTimer;
  private int coinBoardX;
  private int scrollOffset2;
  private int birdY;
  private int scoreBoardX;
  private int dinoBaseY;
  private int fallOffset;
  /**
   * Pixels the dino moves per frame, both rising and falling.
   */
  private int jumpSpeed;
  /**
   * Background scroll in pixels per frame; startGame sets it to 8, and the raise in drawGame stops
   * once it passes 12, so it tops out at 13.
   */
  private int gameSpeed;
  /**
   * Frames the new-high-score banner has been shown, up to 50 per run.
   */
  private int blinkCounter;
  /**
   * jumping marks the rising phase and falling the descent; drawGame flips jumping to falling near
   * the top of the screen.
   */
  private boolean jumping;
  private boolean birdHigh;
  private boolean falling;
  private boolean highScoreReached;
  /**
   * Set while the dino is off its rest height; handleInput refuses a new jump while it is true.
   */
  private static boolean jumpInProgress;
  /**
   * Keeps the coin hidden after it is picked up, until it scrolls off the left edge.
   */
  private static boolean coinCollected;
  private static boolean speedUp;
  
  /**
   * Seeds placeholder positions: groundY is still 0 here, so obstacleBaseY comes out as
   * -screenWidth2/5, and startGame replaces these values later. Images must load before
   * restartGame starts the timer, because the game loop draws the sprites.
   */
  public DinoGame(EMidlet midlet)
  {
    this.dinoStartY = 0;
    this.dinoGroundY = 0;
    this.dinoRestY = this.dinoGroundY;
    this.obstacleX = this.screenHeight2;
    this.obstacleType = 0;
    this.obstacleBaseY = (this.groundY - this.screenWidth2 / 5);
    this.spawnTimer = 0;
    this.coinBoardX = 20;
    this.scrollOffset2 = 0;
    this.scoreBoardX = 120;
    this.dinoBaseY = this.obstacleBaseY;
    this.fallOffset = 0;
    this.jumpSpeed = 10;
    this.blinkCounter = 0;
    this.midlet = midlet;
    this.random = new Random();
    loadImages();
    restartGame();
  }
  
  /**
   * Creates and realizes a MIDI player for the fail sound and sets its volume to volumeLevel * 20;
   * for example, level 5 gives 100, the top of the VolumeControl range. Any failure is printed and
   * swallowed, so the background music still starts. startGame calls this, so every run builds a
   * new player.
   */
  public final void loadAssets()
  {
    InputStream stream = getClass().getResourceAsStream("/sound/fail.mid");
    try
    {
      this.sfxPlayer = Manager.createPlayer(stream, "audio/midi");
      this.sfxPlayer.realize();
      this.volumeControl = (VolumeControl)this.sfxPlayer.getControl("VolumeControl");
      this.volumeControl.setLevel(this.volumeLevel * 20);
    }
    catch (MediaException e)
    {
      e.printStackTrace();
      System.out.println("CREATE SOUND2");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("CREATE SOUND22");
    }
    playMusic("BG_LP.mid");
  }
  
  /**
   * Recomputes the layout from screenWidth2 and resets all per-run counters. With screenWidth2 =
   * 240: groundY = 120 + 40 - 10 = 150, and dinoGroundY = obstacleBaseY = 150 - 48 + 20 = 122.
   * maxRevives = 1 and reviveCost = 15 allow one paid revive per run. This needs loadImages to
   * have run, since coinSprite and cactusImage are used below without a null check.
   */
  public final void startGame()
  {
    this.groundY = (this.screenWidth2 / 2 + this.screenWidth2 / 6 - 10);
    this.dinoStartY = 0;
    this.dinoGroundY = (this.groundY - this.screenWidth2 / 5 + 20);
    this.dinoRestY = this.dinoGroundY;
    this.obstacleX = this.screenHeight2;
    this.obstacleBaseY = (this.groundY - this.screenWidth2 / 5 + 20);
    this.moves = 0;
    this.blinkCounter = 0;
    this.resultSaved = 0;
    this.coinBoardX = 5;
    this.spawnTimer = 0;
    this.scoreBoardX = 130;
    this.scrollOffset2 = 0;
    this.jumping = false;
    this.falling = false;
    this.showingResult = false;
    this.highScoreReached = false;
    jumpInProgress = false;
    coinCollected = false;
    speedUp = false;
    this.crashFrames = 0;
    this.coins = 0;
    this.bgCount = 0;
    this.dinoBaseY = this.obstacleX;
    this.jumpSpeed = 12;
    this.fallOffset = 0;
    this.revives = 0;
    this.maxRevives = 1;
    this.graceFrames = 0;
    this.reviveCost = 15;
    this.showingRetry = false;
    this.gameSpeed = 8;
    DinoGame game = this;
    // The null checks cover sprites that stay null when loadImages fails part way.
    if ((game.backgroundSprite1 != null) && (game.groundSprite1 != null) && (game.staticBgSprite != null))
    {
      game.backgroundSprite1.setPosition(0, 0);
      // Placing the second copy at the right edge of the first keeps the scrolling strip unbroken
      // from the first frame.
      game.backgroundSprite2.setPosition(game.backgroundSprite1.getX() + game.backgroundSprite1.getWidth(), 0);
      game.groundSprite1.setPosition(0, game.groundY);
      game.groundSprite2.setPosition(game.groundSprite1.getX() + game.groundSprite1.getWidth(), game.groundY);
      game.staticBgSprite.setPosition(0, 0);
    }
    if (game.dinoSprite != null)
    {
      // The walk sheet is cut into 5 columns and 2 rows of frames.
      game.dinoSprite.setImage(game.dinoWalkImage, game.dinoWalkImage.getWidth() / 5, game.dinoWalkImage.getHeight() / 2);
      game.dinoSprite.setPosition(0, game.dinoGroundY);
    }
    if (game.coinBoardSprite != null) {
      game.coinBoardSprite.setPosition(game.coinBoardX, -2);
    }
    if (game.scoreBoardSprite != null) {
      game.scoreBoardSprite.setPosition(game.scoreBoardX, -2);
    }
    // The coin starts at the spawn x, raised above dinoBaseY by the cactus height plus 5.
    game.coinSprite.setPosition(game.obstacleX, game.dinoBaseY - game.cactusImage.getHeight() - 5);
    for (int j = 0; j < game.obstacleSprites.length; j++) {
      if (game.obstacleSprites[j] != null)
      {
        // Each slot is parked at the spawn x, at twice the dino's foot height, and hidden;
        // moveObstacles gives it a real image and position when it recycles it.
        game.obstacleSprites[j].setPosition(game.obstacleX, 2 *(game.dinoGroundY + game.dinoSprite.getHeight()));
        
        game.obstacleSprites[j].setVisible(false);
      }
    }
    loadAssets();
  }
  
  /**
   * Builds all images and sprites inside one try block, so a failure leaves every later field
   * null. Sheets are split by width: lotus and coin into 4 frames, the two birds into 3 each. The
   * dino sprite is made last, from the 5-by-2 walk sheet.
   */
  private void loadImages()
  {
    try
    {
      this.backgroundImage = Image.createImage("/background260.png");
      this.groundImage = Image.createImage("/ground.png");
      this.staticBgImage = Image.createImage("/staticbgLight.png");
      this.dinoWalkImage = Image.createImage("/player-walk_3.png");
      this.dinoJumpImage = Image.createImage("/player-jump_05.png");
      this.coinBoardImage = Image.createImage("/coinBoard.png");
      this.scoreBoardImage = Image.createImage("/scoreBoard.png");
      this.cactusImage = Image.createImage("/cactusobstacle.png");
      this.lotusImage = Image.createImage("/lotusobstacleAnimation.png");
      this.angryBirdImage = Image.createImage("/Angrybird.png");
      this.coinImage = Image.createImage("/coin2.png");
      this.birdImage = Image.createImage("/b2.png");
      this.backgroundSprite1 = new Sprite(this.backgroundImage);
      this.backgroundSprite2 = new Sprite(this.backgroundImage);
      this.groundSprite1 = new Sprite(this.groundImage);
      this.groundSprite2 = new Sprite(this.groundImage);
      this.staticBgSprite = new Sprite(this.staticBgImage);
      this.coinBoardSprite = new Sprite(this.coinBoardImage);
      this.scoreBoardSprite = new Sprite(this.scoreBoardImage);
      this.cactusSprite = new Sprite(this.cactusImage);
      this.lotusSprite = new Sprite(this.lotusImage, this.lotusImage.getWidth() / 4, this.lotusImage.getHeight());
      this.angryBirdSprite = new Sprite(this.angryBirdImage, this.angryBirdImage.getWidth() / 3, this.angryBirdImage.getHeight());
      this.birdSprite = new Sprite(this.birdImage, this.birdImage.getWidth() / 3, this.birdImage.getHeight());
      this.playerSprite = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
      this.coinSprite = new Sprite(this.coinImage, this.coinImage.getWidth() / 4, this.coinImage.getHeight());
      for (int i = 0; i < this.obstacleSprites.length; i++) {
        this.obstacleSprites[i] = new Sprite(this.cactusImage);
      }
      this.dinoSprite = new Sprite(this.dinoWalkImage, this.dinoWalkImage.getWidth() / 5, this.dinoWalkImage.getHeight() / 2);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("at loadimg");
    }
  }
  
  /**
   * Resumes after a paid revive. graceFrames = 10 makes checkCollision ignore hits for the next
   * ten updating drawGame calls, and the dino goes back to its ground height. Each slot's obstacle
   * type is recognised by comparing its frame width with the template sprites, and the slot is
   * placed with that type's offset: -5 for cactus, -35 for lotus, -90 for angry bird. Any other
   * width is hidden.
   */
  public final void onConfirm()
  {
    this.graceFrames = 10;
    if (this.dinoSprite != null)
    {
      this.dinoSprite.setVisible(true);
      this.dinoSprite.setPosition(0, this.dinoGroundY);
    }
    for (int k = 0; k < this.obstacleSprites.length; k++) {
      if (this.obstacleSprites[k] != null) {
        // If two templates share a frame width, the first matching branch wins.
        if (this.obstacleSprites[k].getWidth() == this.cactusSprite.getWidth()) {
          this.obstacleSprites[k].setPosition(this.obstacleX, this.obstacleBaseY + this.obstacleSprites[k].getWidth() - 5);
        } else if (this.obstacleSprites[k].getWidth() == this.lotusSprite.getWidth()) {
          this.obstacleSprites[k].setPosition(this.obstacleX, this.obstacleBaseY + this.obstacleSprites[k].getWidth() - 35);
        } else if (this.obstacleSprites[k].getWidth() == this.angryBirdSprite.getWidth()) {
          this.obstacleSprites[k].setPosition(this.obstacleX, this.obstacleBaseY + this.obstacleSprites[k].getWidth() - 90);
        } else {
          this.obstacleSprites[k].setVisible(false);
        }
      }
    }
    stopSfx();
    // Spends the revive cost from the coin count.
    this.coins -= this.reviveCost;
  }
  
  /**
   * Each call has two phases. The update phase runs only when neither the result screen nor a
   * suspend is active. The paint phase always runs, so overlays and the frozen scene keep being
   * redrawn. Exceptions from either phase are printed and the buffer is still flushed.
   */
  public final void drawGame(Graphics graphics)
  {
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.fillRect(0, 0, getHeight(), getWidth());
    
    System.out.println(new StringBuffer("Dino intitall pos").append(this.dinoSprite.getY()).toString());
    try
    {
      if ((!this.showingResult) && (!this.suspended))
      {
        // Counts down the revive grace window; checkCollision needs it to reach 0 before hits
        // count again.
        if (this.graceFrames > 0) {
          this.graceFrames -= 1;
        }
        DinoGame game = this;
        // A background sprite that has scrolled fully past the left edge jumps to the right end of
        // its partner. Only wraps at gameSpeed 12 or below are counted, and each one arms speedUp.
        if (game.backgroundSprite1.getX() < -game.backgroundSprite1.getWidth())
        {
          if (game.gameSpeed <= 12)
          {
            game.bgCount += 1;
            speedUp = true;
          }
          System.out.println(new StringBuffer("bg count is ").append(game.bgCount).toString());
          
          game.backgroundSprite1.setPosition(game.backgroundSprite2.getX() + game.backgroundSprite2.getWidth(), 0);
        }
        if (game.backgroundSprite2.getX() < -game.backgroundSprite2.getWidth()) {
          game.backgroundSprite2.setPosition(game.backgroundSprite1.getX() + game.backgroundSprite1.getWidth(), 0);
        }
        if (game.groundSprite1.getX() < -game.groundSprite1.getWidth()) {
          game.groundSprite1.setPosition(game.groundSprite2.getX() + game.groundSprite2.getWidth(), game.groundY);
        }
        if (game.groundSprite2.getX() < -game.groundSprite2.getWidth()) {
          game.groundSprite2.setPosition(game.groundSprite1.getX() + game.groundSprite1.getWidth(), game.groundY);
        }
        // The ground moves 3 pixels per frame faster than the background for parallax; at
        // gameSpeed 8 that is 8 and 11 pixels.
        game.backgroundSprite1.move(-game.gameSpeed, 0);
        game.backgroundSprite2.move(-game.gameSpeed, 0);
        game.groundSprite1.move(-(game.gameSpeed + 3), 0);
        game.groundSprite2.move(-(game.gameSpeed + 3), 0);
        // Hits are checked before the coin pickup and the jump step, so a crash this frame can set
        // showingResult before obstacles move.
        if ((!game.showingResult) && (!game.showingRetry)) {
          game.checkCollision();
        }
        // Pixel-level test; hiding the coin and setting coinCollected stops the same coin from
        // being counted again on the next frames.
        if ((game.coinSprite.isVisible()) && (game.dinoSprite.collidesWith(game.coinSprite, true)))
        {
          game.coinSprite.setVisible(false);
          coinCollected = true;
          System.out.println("how many timesss");
          game.coins += 1;
        }
        game.dinoSprite.collidesWith(game.groundSprite1, true);
        // Rising phase: the dino climbs jumpSpeed per frame until its y drops below 30, then
        // switches to falling. Example with a rest y of 122 and speed 12: 110, 98, …, 26, which is
        // 8 steps. The fall uses the same step from there, so it lands exactly on 122, and the ==
        // test below relies on that.
        if ((game.jumping) && (!game.falling) && (game.dinoSprite.getY() > 6))
        {
          System.out.println("Jumping of the dino...inside dinoJump()");
          // The jump image is used whole, as a single frame.
          game.dinoSprite.setImage(game.dinoJumpImage, game.dinoJumpImage.getWidth(), game.dinoJumpImage.getHeight());
          game.dinoSprite.move(0, -game.jumpSpeed);
          System.out.println(new StringBuffer("Upp frame dinooooooooooooo").append(game.dinoSprite.getFrame()).toString());
          System.out.println(new StringBuffer("Dino Character Y calculated is ").append(game.dinoSprite.getY()).toString());
          System.out.println(new StringBuffer("Jump Distance calculated is ").append(0).toString());
          if (game.dinoSprite.getY() - 30 < 0)
          {
            System.out.println(new StringBuffer("Dino Character Y is ").append(game.dinoSprite.getY()).toString());
            game.jumping = false;
            game.falling = true;
          }
          jumpInProgress = true;
        }
        // Descends only while above dinoRestY. The walk sheet and jumpInProgress = false come back
        // only on an exact match with the rest height.
        if ((game.falling) && (game.dinoSprite.getY() < game.dinoRestY))
        {
          game.dinoSprite.setImage(game.dinoJumpImage, game.dinoJumpImage.getWidth(), game.dinoJumpImage.getHeight());
          System.out.println(new StringBuffer("downn frame").append(game.dinoSprite.getFrame()).toString());
          game.dinoSprite.move(0, game.jumpSpeed);
          jumpInProgress = true;
        }
        else if (game.dinoSprite.getY() == game.dinoRestY)
        {
          game.dinoSprite.setImage(game.dinoWalkImage, game.dinoWalkImage.getWidth() / 5, game.dinoWalkImage.getHeight() / 2);
          jumpInProgress = false;
          System.out.println(new StringBuffer("is jump bool excuting ..?? ").append(jumpInProgress).toString());
        }
        // moves is the distance score, one point every 7 frames, and it stops while the retry
        // screen is up.
        if ((game.frameCount % 7 == 0) && (!game.showingRetry)) {
          game.moves += 1;
        }
        if (!game.showingResult) {
          game.moveObstacles();
        }
        // Raises the speed once per fifth counted wrap: clearing speedUp stops later frames at the
        // same bgCount from raising it again. Example: bgCount 5 gives 9, bgCount 10 gives 10.
        if ((this.bgCount % 5 == 0) && (this.bgCount != 0) && (speedUp) && (this.gameSpeed <= 12))
        {
          this.gameSpeed += 1;
          speedUp = false;
          System.out.println(new StringBuffer("bg Meter ....").append(this.bgCount).append("obstacle Moving speed is").append(this.gameSpeed).toString());
        }
      }
      // Paint order sets the layering. Background and ground go first, then the coin, then the
      // static overlay on top of them. Obstacles, the boards, the dino and the text follow.
      if ((this.backgroundSprite1 != null) && (this.groundSprite1 != null) && (this.staticBgSprite != null))
      {
        this.backgroundSprite1.paint(this.bufferGraphics);
        this.backgroundSprite2.paint(this.bufferGraphics);
        this.groundSprite1.paint(this.bufferGraphics);
        this.groundSprite2.paint(this.bufferGraphics);
        // Coin and obstacle frames advance in the paint phase, so they keep animating on the
        // result and pause screens. The dino is frozen once the result screen shows.
        this.coinSprite.nextFrame();
        this.coinSprite.paint(this.bufferGraphics);
        this.staticBgSprite.paint(this.bufferGraphics);
      }
      for (int k = 0; k < this.obstacleSprites.length; k++)
      {
        this.obstacleSprites[k].nextFrame();
        this.obstacleSprites[k].paint(this.bufferGraphics);
      }
      if ((this.coinBoardSprite != null) && (this.scoreBoardSprite != null))
      {
        this.coinBoardSprite.paint(this.bufferGraphics);
        this.scoreBoardSprite.paint(this.bufferGraphics);
      }
      if (this.dinoSprite != null)
      {
        if (!this.showingResult) {
          this.dinoSprite.nextFrame();
        }
        this.dinoSprite.paint(this.bufferGraphics);
      }
      this.bufferGraphics.setFont(this.smallFont);
      this.bufferGraphics.setColor(16777215);
      
      // The distance and coin counts are placed relative to the board sprites' widths, 3 pixels
      // from the top.
      this.bufferGraphics.drawString(String.valueOf(this.moves), getHeight() - (2 * this.coinBoardSprite.getWidth() - 43), 3, Graphics.TOP | Graphics.HCENTER);
      
      this.bufferGraphics.drawString(" " + this.coins, this.scoreBoardSprite.getWidth() + 5, 3, Graphics.TOP | Graphics.LEFT);
      
      this.bufferGraphics.setFont(this.smallFont);
      this.bufferGraphics.setColor(986895);
      if ((!this.showingResult) && (!this.suspended))
      {
        // The banner needs a stored best above 0. Because highScoreReached and blinkCounter only
        // reset in startGame, texts[2] flashes for 50 frames once per run. random.nextInt() % 255
        // can be negative, so abs keeps each colour part in 0–254.
        if ((this.moves > this.score) && (this.score != 0) && (!this.highScoreReached)) {
          this.highScoreReached = true;
        }
        if ((this.highScoreReached) && (this.blinkCounter >= 0) && (this.blinkCounter < 50))
        {
          this.blinkCounter += 1;
          
          this.bufferGraphics.setFont(this.smallFont);
          this.bufferGraphics.setColor(Math.abs(this.random.nextInt() % 255), Math.abs(this.random.nextInt() % 255), Math.abs(this.random.nextInt() % 255));
          
          this.bufferGraphics.drawString(texts[2], getHeight() / 2, getWidth() / 4, Graphics.TOP | Graphics.HCENTER);
        }
      }
      // Shows the texts[21] hint until the first jump sets hasJumped.
      if ((this.hasJumped == 0) && (!this.suspended) && (!this.showingResult))
      {
        this.bufferGraphics.setFont(this.smallFont);
        this.bufferGraphics.setColor(16777215);
        drawWrappedText(this.bufferGraphics, texts[21], this.smallFont, getHeight() / 2, getWidth() / 2, 50, 16777215, Graphics.BASELINE | Graphics.HCENTER);
      }
      // After a crash, crashFrames grows by one per frame; handleInput uses it to delay a restart.
      if (this.crashFrames > 0)
      {
        this.dinoSprite.setVisible(true);
        this.crashFrames += 1;
      }
      // Keeps score at the best value seen so far during play, before stopGame merges it with the
      // stored record.
      if (this.score < this.moves) {
        this.score = this.moves;
      }
      if ((this.suspended) && (!this.resumable) && (!this.showingResult))
      {
        stopBgm();
        stopSfx();
        drawPauseScreen(graphics);
      }
      // The retry screen wins over the result screen if both flags are set.
      if (this.showingRetry) {
        drawRetryScreen();
      } else if (this.showingResult) {
        this.dinoSprite.setVisible(true);
        stopBgm();
        // resultSaved makes sure the best score is saved and the game stopped only once per result
        // screen.
        if (this.resultSaved == 0)
        {
          updateSfx();
          stopGame();
          this.resultSaved = 1;
        }
        drawResultScreen();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("drawgame");
    }
    // While the exit screen is showing, repaint() requests the next paint, so it keeps being
    // redrawn.
    if (this.resumable)
    {
      drawExitScreen(graphics);
      repaint();
    }
    // This runs even when the try block threw, so each call still flushes a frame.
    flushBuffer(graphics);
  }
  
  /**
   * Moves the coin and the four obstacle slots, and respawns any slot that has left the screen.
   * obstacleType is a single field shared by all slots; it holds the kind of the last spawn and
   * changes how later branches move obstacles and place the coin.
   */
  private void moveObstacles()
  {
    System.out.println("obstacle move .....1");
    if (!coinCollected) {
      this.coinSprite.setVisible(true);
    }
    // The coin moves at about 1.5 times gameSpeed plus one; at speed 8 that is 8 + 4 + 1 = 13
    // pixels.
    this.coinSprite.move(-(this.gameSpeed + this.gameSpeed / 2 + 1), 0);
    // Once the coin has fully left the left edge, the pickup flag clears, so the next call shows
    // it again.
    if (this.coinSprite.getX() < -this.coinSprite.getWidth())
    {
      System.out.println("workingggg of coinss");
      coinCollected = false;
    }
    // Slot 0 moves every call, even while hidden, so it always drifts to the recycle test. The
    // other slots move only in the visible branch below; a cactus in slot 0 therefore moves twice,
    // 12 pixels at speed 8.
    this.obstacleSprites[0].move(-(this.gameSpeed - 2), 0);
    for (int k = 0; k < this.obstacleSprites.length; k++)
    {
      // A slot is recycled once it is fully past the left edge or fully above the top.
      if ((this.obstacleSprites[k].getX() < -this.obstacleSprites[k].getWidth()) || (this.obstacleSprites[k].getY() < -this.obstacleSprites[k].getHeight()))
      {
        System.out.println("moving obstacle 000");
        this.obstacleSprites[k].nextFrame();
        int m = k;
        DinoGame game = this;
        if (game.obstacleSprites[m] != null)
        {
          // Spawns never start left of the screenHeight2 edge.
          if (game.obstacleX < game.screenHeight2) {
            game.obstacleX = game.screenHeight2;
          }
          // Pick the next obstacle at random; negative values spawn nothing new
          switch (game.random.nextInt() % 5)
          {
          // Cactus: one frame, placed at obstacleBaseY plus its width minus 9.
          case 0: 
            game.obstacleSprites[m].setImage(game.cactusImage, game.cactusImage.getWidth(), game.cactusImage.getHeight());
            
            game.obstacleSprites[m].setPosition(game.obstacleX, game.obstacleBaseY + game.obstacleSprites[m].getWidth() - 9);
            
            game.obstacleX = game.obstacleSprites[m].getX();
            game.obstacleType = 0;
            break;
          case 1: 
            game.obstacleType = 0;
            game.obstacleSprites[m].setImage(game.lotusImage, game.lotusImage.getWidth() / 4, game.lotusImage.getHeight());
            
            game.obstacleSprites[m].setPosition(game.obstacleX, game.obstacleBaseY + game.obstacleSprites[m].getWidth() - 35);
            
            game.obstacleX = game.obstacleSprites[m].getX();
            break;
          case 2: 
            // High bird: only when moves is 51–74 or above 100. Its y is drawn from
            // [getWidth()-120, getWidth()-110], with nextInt(11) adding 0–10 to the minimum. For
            // example, width 240 gives 120–130. Otherwise the slot keeps its old image and
            // position.
            if (((game.moves > 50) && (game.moves < 75)) || (game.moves > 100))
            {
              game.obstacleType = 1;
              game.birdHigh = true;
              game.obstacleSprites[m].setImage(game.birdImage, game.birdImage.getWidth() / 3, game.birdImage.getHeight());
              System.out.println("random number 22222222222");
              
              int maxY = game.getWidth() - 110;
              int minY = game.getWidth() - 120;
              game.birdY = Math.abs(game.random.nextInt(maxY - minY + 1) + minY);
              System.out.println(new StringBuffer("birdRand1").append(game.birdY).toString());
              game.birdSprite.setVisible(true);
              game.obstacleSprites[m].setPosition(game.screenHeight2, game.birdY);
              game.obstacleX = game.obstacleSprites[m].getX();
            }
            break;
          case 3: 
            game.obstacleType = 0;
            game.obstacleSprites[m].setImage(game.angryBirdImage, game.angryBirdImage.getWidth() / 3, game.angryBirdImage.getHeight());
            
            game.obstacleSprites[m].setPosition(game.obstacleX, game.obstacleBaseY + game.obstacleSprites[m].getWidth() - 90);
            
            game.obstacleX = game.obstacleSprites[m].getX();
            break;
          // Low bird: only after 75 moves, with y from [getWidth()-80, getWidth()-70].
          case 4: 
            if (game.moves > 75)
            {
              game.obstacleType = 1;
              game.birdHigh = false;
              game.obstacleSprites[m].setImage(game.birdImage, game.birdImage.getWidth() / 3, game.birdImage.getHeight());
              System.out.println("random number 22222222222");
              
              int maxY = game.getWidth() - 70;
              int minY = game.getWidth() - 80;
              game.birdY = Math.abs(game.random.nextInt(maxY - minY + 1) + minY);
              System.out.println(new StringBuffer("birdRand1").append(game.birdY).toString());
              game.birdSprite.setVisible(true);
              game.obstacleSprites[m].setPosition(game.screenHeight2, game.birdY);
              game.obstacleX = game.obstacleSprites[m].getX();
            }
            break;
          }
          // Also runs when no case repositioned the slot. That slot is still past the edge, so the
          // visible branch below hides it again and it comes back here on the next call.
          game.obstacleSprites[m].setVisible(true);
        }
        // The coin follows a new cactus or lotus spawn. It is not placed after an angry bird, or
        // while obstacleType says a bird was last spawned. Over a lotus it sits at the angry-bird
        // image height plus 20; otherwise at slot 0's height plus 10.
        if ((this.obstacleSprites[k].getWidth() != this.angryBirdSprite.getWidth()) && (this.obstacleType != 1))
        {
          System.out.println("coins coming on the screen");
          if (this.obstacleSprites[k].getWidth() == this.lotusSprite.getWidth()) {
            this.coinSprite.setPosition(this.obstacleSprites[k].getX(), this.angryBirdImage.getHeight() + 20);
          } else {
            this.coinSprite.setPosition(this.obstacleSprites[k].getX(), this.obstacleSprites[0].getHeight() + 10);
          }
        }
        System.out.println(new StringBuffer("checking..... visiblity  ").append(this.obstacleSprites[k].isVisible()).toString());
      }
      if (this.obstacleSprites[k].isVisible())
      {
        System.out.println(new StringBuffer("checking..... visiblity 111 ").append(this.obstacleSprites[k].isVisible()).toString());
        
        // Per-kind motion, picked by frame width. A cactus moves gameSpeed-2 while obstacleType is
        // 0, and the low bird moves gameSpeed left and 4 up. The high bird moves gameSpeed-5 left
        // and 5 down. While its y is at or above dinoGroundY plus a quarter of the dino's height,
        // it takes a second step of gameSpeed-5 left and 2 up. At speed 8 that is 6 left and 3
        // down per frame above that line, and 3 left and 5 down below it.
        if ((this.obstacleSprites[k].getWidth() == this.cactusSprite.getWidth()) && (this.obstacleType == 0))
        {
          System.out.println("cactus is excuting .... 0000");
          this.obstacleSprites[k].move(-(this.gameSpeed - 2), 0);
        }
        else if (this.obstacleSprites[k].getWidth() == this.birdSprite.getWidth())
        {
          System.out.println("m here blue bird moment ");
          if (this.birdHigh)
          {
            System.out.println("obstacle move .....2");
            this.obstacleSprites[k].move(-(this.gameSpeed - 5), 5);
            if (this.obstacleSprites[k].getY() <= this.dinoGroundY + this.dinoSprite.getHeight() / 4)
            {
              System.out.println("obstacle move .....3");
              System.out.println(new StringBuffer("the dino Y.. is ").append(this.dinoGroundY).toString());
              this.obstacleSprites[k].move(-(this.gameSpeed - 5), -2);
            }
          }
          else
          {
            System.out.println("Something...");
            this.obstacleSprites[k].move(-this.gameSpeed, -4);
          }
        }
        else
        {
          System.out.println("nothing//// ");
          this.obstacleSprites[k].move(-this.gameSpeed, 0);
        }
        // A slot that moves past the left edge is hidden, and the recycle test picks it up on a
        // later call.
        if (this.obstacleSprites[k].getX() < 0 - this.obstacleSprites[k].getWidth())
        {
          System.out.println("moving obstacle not visible 111 ");
          this.obstacleSprites[k].setVisible(false);
          if ((this.obstacleSprites[k].getWidth() == this.cactusSprite.getWidth()) && (this.obstacleType == 0))
          {
            System.out.println("cactus is excuting ..");
            
            this.obstacleSprites[k].move(-(this.gameSpeed - 2), 0);
          }
          else if (this.obstacleSprites[k].getWidth() == this.birdSprite.getWidth())
          {
            System.out.println("m here blue bird moment ");
            this.obstacleSprites[k].move(-this.gameSpeed, -2);
          }
          else
          {
            this.obstacleSprites[k].move(-this.gameSpeed, 0);
          }
        }
      }
    }
  }
  
  /**
   * Any slot overlapping the dino at pixel level counts as a hit once graceFrames is 0.
   * Sprite.collidesWith returns false when either sprite is hidden, so parked slots never hit.
   * crashFrames = 1 starts the delay that handleInput checks before a restart.
   */
  private void checkCollision()
  {
    for (int k = 0; k < this.obstacleSprites.length; k++) {
      if ((!this.showingResult) && (this.dinoSprite != null) && (this.obstacleSprites[k] != null) && 
        (this.dinoSprite.collidesWith(this.obstacleSprites[k], true)) && (this.graceFrames == 0))
      {
        this.crashFrames = 1;
        this.dinoSprite.setImage(this.dinoWalkImage, this.dinoWalkImage.getWidth() / 5, this.dinoWalkImage.getHeight() / 2);
        int revive = 0;
        // A hit can be survived a limited number of times when enough coins were collected
        if ((this.revives < this.maxRevives) && (this.coins >= this.reviveCost))
        {
          this.revives += 1;
          revive = 1;
        }
        if (revive != 0)
        {
          System.out.println(new StringBuffer("SAve me ..... ").append(this.graceFrames).toString());
          this.showingResult = false;
          this.showingRetry = true;
          stopSfx();
          stopBgm();
          repaint();
        }
        else
        {
          System.out.println(new StringBuffer("SAve me ..... not game over").append(this.graceFrames).toString());
          this.showingResult = true;
        }
      }
    }
  }
  
  /**
   * Keeps the larger of the live score and the stored one as the single record in "BestScore". It
   * reads the first record, deletes the whole store, then adds one record. Example: stored 120 and
   * moves 90 give score 120, written back as "120". A stored value that is not a number makes
   * parseInt throw out of this method.
   */
  public final void stopGame()
  {
    if (this.score < this.moves) {
      this.score = this.moves;
    }
    this.data.openStore("BestScore");
    this.items = this.data.readRecords();
    this.data.closeStore();
    int k = 0;
    if (this.items.size() > 0) {
      k = Integer.parseInt(this.items.elementAt(0).toString());
    }
    if (this.items.size() > 0)
    {
      String storeName = "BestScore";
      // listRecordStores returns null when the MIDlet suite has no record stores, so the delete
      // runs only when some store exists.
      if (RecordStore.listRecordStores() != null) {
        try
        {
          RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      this.items.removeAllElements();
    }
    if (this.score < k) {
      this.score = k;
    }
    this.data.openStore("BestScore");
    String bestScore = String.valueOf(this.score);
    byte[] bytes = bestScore.getBytes();
    try
    {
      this.data.recordStore.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.data.closeStore();
  }
  
  /**
   * Loads the stored best into score so the high-score banner has something to beat; items must
   * already be non-null.
   */
  public final void init()
  {
    if (this.items.size() > 0) {
      this.items.removeAllElements();
    }
    this.data.openStore("BestScore");
    this.items = this.data.readRecords();
    this.data.closeStore();
    if (this.items.size() > 0) {
      this.score = Integer.parseInt(this.items.elementAt(0).toString());
    }
  }
  
  /**
   * Creates the timer only if none is running, so repeated calls never stack tickers. The first
   * tick comes after pendingUpdates milliseconds, then one every 100 ms.
   */
  public final void restartGame()
  {
    if (this.timer == null)
    {
      this.timer = new Timer();
      this.timerTask = new TickTask(this);
      this.timer.schedule(this.timerTask, this.pendingUpdates, 100L);
    }
  }
  
  /**
   * Cancels and nulls the timer; a cancelled java.util.Timer cannot schedule again, and the null
   * lets restartGame build a fresh one.
   */
  public final void releaseResources()
  {
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }
  }
  
  /**
   * FIRE passes the outer test in any state; key 5 passes only when no jump, retry or result
   * screen is active. The inner jumpInProgress check still stops a second jump in mid-air. Setting
   * hasJumped hides the start hint.
   */
  public final void handleInput(int keyCode)
  {
    int gameAction = getGameAction(keyCode);
    if ((gameAction == FIRE) || ((keyCode == KEY_NUM5) && (!jumpInProgress) && (!this.showingRetry) && (!this.showingResult)))
    {
      System.out.println(new StringBuffer("key press check jump bool is ").append(jumpInProgress).toString());
      if (!jumpInProgress)
      {
        System.out.println(new StringBuffer("key press is excuting ").append(this.dinoSprite.getFrame()).toString());
        this.jumping = true;
        this.falling = false;
        this.hasJumped = 1;
      }
      this.dinoSprite.setFrame(0);
      // A restart from the result screen needs crashFrames above 10. checkCollision sets it to 1 and
      // drawGame adds one per frame, so input is ignored for about 10 frames after a crash.
      if ((this.showingResult) && (!this.showingRetry) && (this.crashFrames > 10) && ((gameAction == FIRE) || (keyCode == KEY_NUM5)))
      {
        this.showingResult = false;
        System.out.println("whether m excuting gameee..???");
        
        stopSfx();
        // startGame runs before startBgm; it calls loadAssets, which creates the sound player and
        // calls playMusic.
        startGame();
        startBgm();
        repaint();
      }
    }
  }
  
  public final void handleKeyRepeat(int keyCode)
  {
  }
  
  public final void handleKeyUp(int keyCode)
  {
  }
  
  /**
   * destroyApp is called directly with false, so notifyDestroyed is still needed to end the
   * MIDlet; it runs even when destroyApp throws.
   */
  public final void onExit()
  {
    try
    {
      this.midlet.destroyApp(false);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.midlet.notifyDestroyed();
  }
  
  /**
   * Feeds frameCount to the distance step in drawGame. It also clears pendingUpdates, so a timer
   * that restartGame schedules later starts with no delay.
   */
  public final void update()
  {
    this.frameCount += 1;
    if (this.pendingUpdates > 0) {
      this.pendingUpdates = 0;
    }
  }
}
