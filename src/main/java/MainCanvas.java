/*
 * An abstract game canvas that runs a screen state machine covering language choice, logo, splash,
 * menu, help, volume, about, the game itself and exit. A background thread and the key callbacks
 * share its state. Every screen is drawn into an off-screen image that is sized height-by-width
 * and then blitted rotated 90 degrees. Because of that, drawing code treats the canvas height as
 * the horizontal extent. Localized strings are read from resource files into the static texts
 * array. The game itself comes from the subclass through abstract hooks, which run() and
 * keyPressed call as screenState, the pause and suspend flags and pendingUpdates change. One
 * VolumeControl field serves whichever music player was created last.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclasses supply the game through the abstract hooks at the end of the class; the constructor
 * and the game thread call several of them.
 */
public abstract class MainCanvas extends GameCanvas implements Runnable {
	int reviveCost;
	private int screenWidth;
	private int screenHeight;
	int revives, maxRevives = 0;
	private int langIndex;
	/**
	 * Holds exactly 29 entries, and loadLanguage reads that many strings in order, so each
	 * language file must provide at least 29 strings in the same index order used below (0 through
	 * 28).
	 */
	protected static final String[] texts = new String[29];
	/**
	 * The order here matches the name table in drawLanguageSelect, index for index.
	 */
	private static String[] langPaths = { "/lan/lang.en", "/lan/lang.de",
			"/lan/lang.es", "/lan/lang.pt", "/lan/lang.fr", "/lan/lang.it" };

	/**
	 * Compacted list of langPaths indices whose resource could be opened; only the first langCount
	 * entries are meaningful and the rest stay -1.
	 */
	private int[] availableLangs = { -1, -1, -1, -1, -1, -1 };
	private int langCount = 0;

	/**
	 * Written by key callbacks and read by the game thread, hence volatile. Because the menu's
	 * FIRE handler assigns the menu row index straight to this field, GAME, HELP, MUSIC, ABOUT and
	 * EXIT must stay 0 to 4 in menu order.
	 */
	public volatile int screenState;
	/**
	 * MUSIC_NULL means no background music is considered running; paint's GAME case restarts music
	 * whenever it sees this value, so many handlers reset it to force a restart.
	 */
	final int MUSIC_NULL = 0;
	static final int MUSIC_ON = 1;
	private int musicState = MUSIC_NULL;

	public static final int GAME = 0;
	public static final int HELP = 1;
	public static final int ABOUT = 3;
	public static final int EXIT = 4;
	public static final int MUSIC = 2;
	public static final int MENU = 6;
	public static final int SPLASH = 7;
	private static final int LANGUAGE = 11;
	public static final int LOGO = 5;

	private Image backImage;
	private Image volumeIcon;
	private Image volumeLevelIcon;
	int crashFrames = 0;
	int hasJumped = 0;

	private int menuIndex = 0;
	private int menuCount = 0;
	/**
	 * Evaluated right after super(false), before the constructor body calls setFullScreenMode, so
	 * it uses the canvas height at that moment.
	 */
	private int menuStartY = (this.getHeight() / 3 + this.getHeight() / 20);
	private int rowHeight = 19;
	Graphics bufferGraphics;
	/**
	 * The run loop does one update and draw while this is positive and then sets it to 0; nothing
	 * in this class increments it.
	 */
	volatile int pendingUpdates;
	private volatile boolean running = true;

	/**
	 * Ranges 0 to 5 and is multiplied by 20 for VolumeControl's 0 to 100 scale, so level 5 gives
	 * 100 and level 3 gives 60.
	 */
	int volumeLevel = 5;
	int moves;
	int coins;
	int score;
	boolean showingRetry;
	boolean showingResult;
	private boolean soundEnabled = true;
	private boolean paused;

	/**
	 * Set only by hideNotify during a game; while true, keyPressed reacts only to KEY_STAR
	 * (resume) and KEY_POUND (exit).
	 */
	boolean resumable;
	volatile boolean suspended;
	private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Font scoreFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	VolumeControl volumeControl;

	int resultSaved;
	int graceFrames;

	TimerTask timerTask;
	Timer timer;
	private String[] wrappedLines;
	private int lineCount;
	private int scrollOffset;
	private int linesPerPage;
	GameData data;
	Vector items;
	Sprite playerSprite;
	Sprite coinSprite;

	public MainCanvas() {
		// Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
		// instead of suppressing them.
		super(false);

		setFullScreenMode(true);

		// Width and height are swapped on purpose: on a 240x320 canvas this buffer is 320 wide and
		// 240 tall, and flushBuffer rotates it back onto the screen.
		backImage = Image.createImage(getHeight(), getWidth());

		bufferGraphics = backImage.getGraphics();

		// These keep the canvas dimensions; in the rotated buffer, screenHeight spans the x axis
		// and screenWidth the y axis, which is why drawing code pairs them that way.
		screenWidth = getWidth();
		screenHeight = getHeight();
		this.data = new GameData();
		this.items = new Vector();
		// In Java these hook calls run before the subclass's field initializers and constructor
		// body. init also runs before detectLanguages, so texts is not yet loaded when init
		// executes.
		init();
		this.detectLanguages();

		// With only one language present the picker is skipped; run() makes the same choice again
		// when the thread starts.
		if (langCount == 1) {
			screenState = LOGO;
		} else
			screenState = LANGUAGE;

		// A failure here is only logged, but the MUSIC screen later draws volumeIcon and reads its
		// size.
		try {
			this.volumeIcon = Image.createImage("/vol0.png");
			this.volumeLevelIcon = Image.createImage("/vol1.png");

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("LOADLOGO");
		}
		loadAssets();
		// The thread starts last, after the buffer, data, languages and assets are ready; the
		// subclass constructor body may still be running concurrently.
		Thread gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Flushes the back buffer to given screen graphics, rotated by 90 degrees.
	 * The method should always be called to update the screen graphics at the
	 * end of rendering a game frame.
	 *
	 * @param g
	 *            The screen graphics.
	 */
	public final void flushBuffer(Graphics g) {

		// Copies the height-by-width buffer and rotates it 90 degrees, so it fills the
		// width-by-height screen from the top-left corner.
		g.drawRegion(backImage, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0,
				Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Reads texts.length modified-UTF strings in sequence. Any exception, including a missing
	 * resource, is swallowed, so entries read before the failure are replaced while later ones
	 * keep the previous language's values.
	 */
	private void loadLanguage(String languagePath) {

		try {

			InputStream input = getClass().getResourceAsStream(languagePath);

			DataInputStream in = new DataInputStream(input);
			for (int i = 0; i < MainCanvas.texts.length; i++) {
				MainCanvas.texts[i] = in.readUTF();
			}
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Probes each language file by reading one byte. A missing resource yields a null stream whose
	 * read throws, so that index is skipped. Example: if only the English and French files exist,
	 * availableLangs becomes {0, 4, -1, -1, -1, -1} and langCount becomes 2.
	 */
	private void detectLanguages() {
		for (int i = 0; i < langPaths.length; i++) {
			try {

				InputStream input = getClass().getResourceAsStream(langPaths[i]);

				input.read();
				input.close();

				availableLangs[langCount] = i;
				langCount++;
			} catch (Exception e) {
			}
		}

		// English is loaded first whether or not it was detected, so the picker prompt has text
		// before the user chooses.
		this.loadLanguage(langPaths[0]);
	}

	/**
	 * Draws one row per available language, row i at y = height/5 + i*19. Each row has a blue
	 * border, a background that is highlighted when i equals langIndex, and the language name. The
	 * localized prompt is drawn below the rows, and then the buffer is flushed.
	 */
	private void drawLanguageSelect(Graphics g) {
		try {
			String[] languages = { "English", "Deutsch", "Español", "português", "Français", "Italiano" };

			Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			bufferGraphics.setColor(0, 0, 0);

			bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());

			bufferGraphics.setFont(textFont);
			bufferGraphics.setColor(0xffffff);

			for (int i = 0; i < langCount; i++) {
				// Row border
				bufferGraphics.setColor(0x007fff);
				bufferGraphics.fillRect(this.getWidth() / 2 -24, this.getHeight() / 5 + i * rowHeight -2,
						this.getWidth() / 2+6, rowHeight -1);

				// Row background, highlighted for the selected language
				if (i == langIndex)
					bufferGraphics.setColor(0x55d4ff);
				else
					bufferGraphics.setColor(0xaaffaa);
				bufferGraphics.fillRect(this.getWidth() / 2 -21, this.getHeight() / 5 + i * rowHeight,
						this.getWidth() / 2 , rowHeight -5);

				// Language name
				bufferGraphics.setColor(0xff2a7f);
				// availableLangs maps the compacted row number back to the index into this name
				// table and into langPaths.
				bufferGraphics.drawString(languages[availableLangs[i]], (this.getWidth() / 2)+24,
						(this.getHeight() / 5 + i * rowHeight), Graphics.TOP | Graphics.HCENTER);
			}
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.setFont(smallFont);
			// The prompt is wrapped and placed at screenHeight/2 + 8 across, which is the
			// horizontal centre offset in the rotated buffer.
			drawWrappedText(bufferGraphics, MainCanvas.texts[28], smallFont, screenHeight / 2 + 8, 15, 0,
					0xffffff, Graphics.TOP | Graphics.HCENTER);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("in drawSelectLang----------------------");

		}
		flushBuffer(g);
	}

	Player sfxPlayer = null;
	private Player bgmPlayer = null;

	/**
	 * Builds a looping MIDI player from the resource. The player is only realized here; startBgm
	 * starts it. volumeControl is rebound to this player's control and set at volumeLevel*20.
	 */
	public final void playMusic(String resource) {

		InputStream is = getClass().getResourceAsStream("/sound/" + resource);
		try {
			bgmPlayer = Manager.createPlayer(is, "audio/midi");
			bgmPlayer.realize();
			bgmPlayer.setLoopCount(-1);
			volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");

			volumeControl.setLevel(volumeLevel * 20);
		} catch (MediaException e) {
			e.printStackTrace();
			System.out.println("CREATE SOUND3");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("CREATE SOUND33");
		}
	}

	/**
	 * Wraps text to screenWidth - reductionwidth and records lineCount and linesPerPage, which
	 * drawScrollArrows and the scroll keys rely on. The first line is shifted up by scrollOffset
	 * lines of font height plus one. Example: with a 14-pixel font and scrollOffset 2, drawing
	 * starts 30 pixels above y.
	 */
	public final void drawWrappedText(Graphics g, String text, Font font, int x, int y, int reductionwidth, int color,
			int anchor) {

		this.wrappedLines = wrapText(font, text, screenWidth - reductionwidth);
		lineCount = this.wrappedLines.length;
		// The buffer is screenWidth pixels tall, so this counts the lines that fit below y with a
		// 50-pixel margin. Example: screenWidth 240, y 50 and a 14-pixel font give (240-50-50)/14
		// = 10 lines.
		this.linesPerPage = (screenWidth - y - 50) / font.getHeight();
		int scrolledY = y - this.scrollOffset * (font.getHeight() + 1);

		g.setFont(font);
		g.setColor(color);
		// Only lines whose y lies from the given top up to screenHeight - 40 are drawn, which
		// hides lines scrolled above the text area.
		drawTextLines(g, y, screenHeight - 40, font, this.wrappedLines, x, scrolledY, anchor);
	}

	/**
	 * A variant for the about text. It wraps to screenHeight - 50, the rotated buffer's width less
	 * a margin, draws in orange with a baseline, centred anchor, and shows only lines between y
	 * and screenWidth - 50.
	 */
	private void drawWrappedTextBottom(Graphics g, String text, Font font, int x, int y, int reductionwidth, int color,
			int anchor) {
		this.wrappedLines = wrapText(font, text, screenHeight - 50);
		lineCount = this.wrappedLines.length;

		this.linesPerPage = (screenWidth - y - 50) / font.getHeight();
		int scrolledY = y - this.scrollOffset * (font.getHeight() + 1);

		g.setFont(font);
		g.setColor(0xff8000);
		drawTextLines(g, y, screenWidth - 50, font, this.wrappedLines, x, scrolledY,
				Graphics.BASELINE | Graphics.HCENTER);

	}

	// Splits the text into lines that fit the given width; '&' forces a line break.
	private static String[] wrapText(Font f1, String textStr, int t) {

		// r marks where the current line starts, h is the candidate break, next is the break after
		// it, g is the next '&' (p when none is left), d flags a forced break and i counts the
		// lines produced.
		int i = 0, g = 0, h = 0, p = textStr.length(), r = 0, d = 0, ti = 5, next = 0;
		// The starting capacity is three times the number of full-width lines the text would need,
		// with at least 5 slots. Example: a 500-pixel text at width 200 gives (500/200)*3 = 6.
		int capacity = (f1.stringWidth(textStr) / t) * 3;
		if (capacity < ti)
			capacity = ti;
		String[] h1 = new String[capacity];

		g = textStr.indexOf('&');
		if (-1 == g)
			g = p;
		do {
			// Steps h to the next space, then looks ahead to the space after it, or to an earlier
			// '&', so the code can test whether the following word still fits.
			h = textStr.indexOf(' ', h + 1);

			if (-1 == h)
				h = p;
			else {

				next = textStr.indexOf(' ', h + 1);
				if (-1 == next)
					next = p;

				int amp = textStr.indexOf('&', h + 1);
				if (g != p && amp < next)
					next = amp;
			}

			// A '&' at or before the candidate break forces a line there. Once h reaches the end,
			// g also equals p when no '&' remains, so this branch also emits the final piece of
			// text.
			if (g <= h) {
				d = 1;
				h = g;
				g = textStr.indexOf('&', g + 1);
				if (-1 == g)
					g = p;
			}

			// A line is emitted when a break is forced, or when the text from r up to the
			// following break would exceed the width t.
			if (1 == d || t < f1.substringWidth(textStr, r, next - r)) {

				d = 0;
				// When even the segment up to h is too wide, h is walked back until the text fits
				// within t - 10, leaving room for the hyphen. h is then decremented so that r = h
				// + 1 resumes at the first character left off the line.
				if (t < f1.substringWidth(textStr, r, h - r)) {
					do {
						h--;
					} while (t - 10 < f1.substringWidth(textStr, r, h - r));
					h1[i] = textStr.substring(r, h) + "-";
					h--;
				} else
					h1[i] = textStr.substring(r, h);

				i++;

				// When the array is full, its contents are copied out and restored into an array
				// of twice the capacity, for example 6 slots growing to 12.
				if (i >= capacity) {
					String[] h2 = new String[capacity];
					System.arraycopy(h1, 0, h2, 0, capacity);
					h1 = new String[capacity = (capacity << 1)];

					System.arraycopy(h2, 0, h1, 0, h2.length);
				}

				// r skips the space or '&' at h, so break characters never start a line.
				r = h + 1;
				h = r;
			}
		} while (h < p);

		// Trims the result to exactly i lines.
		String[] h2 = new String[i];
		System.arraycopy(h1, 0, h2, 0, i);

		return h2;
	}

	/**
	 * Draws each line stepping down by font height plus one, drawing only lines with t <= y < u.
	 * It returns the y position after the last line.
	 */
	private static int drawTextLines(Graphics g, int t, int u, Font f, String[] h, int x, int y, int s) {
		int i;
		int textHeight = f.getHeight() + 1;
		g.setFont(f);
		for (i = 0; i < h.length; i++) {
			if (t <= y && y < u)
				g.drawString(h[i] + "", x, y, s);

			y += textHeight;
		}

		return y;
	}

	/**
	 * Shows the up arrow when scrolled and the down arrow while more lines remain than fit on a
	 * page. It reads linesPerPage and scrollOffset left by the last drawWrappedText or
	 * drawWrappedTextBottom call, so it must follow one. Image load failures are silently ignored.
	 */
	private void drawScrollArrows(Graphics g, int elemeTop, int t, int u, int textLinesCount) {
		try {

			if (this.scrollOffset > 0) {
				g.drawImage(Image.createImage("/up.png"), getHeight() / 2, mediumFont.getHeight() + 15,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (this.scrollOffset < textLinesCount - this.linesPerPage) {
				g.drawImage(Image.createImage("/down.png"), getHeight() / 2, getWidth() - 5,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Starts sfxPlayer when sound is enabled and stops it when sound is disabled; with no player
	 * it does nothing.
	 */
	public final void updateSfx() {
		try {
			if (!this.soundEnabled) {
				if (sfxPlayer != null)
					sfxPlayer.stop();
				return;
			}
			if (sfxPlayer == null)
				return;

			sfxPlayer.start();

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates the background player from BG_LP.mid on first use or after stopBgm released it.
	 * Setting MUSIC_ON stops paint's GAME case from calling this again on every frame.
	 */
	public final void startBgm() {
		try {
			if (bgmPlayer == null)
				playMusic("BG_LP.mid");

			if (!this.soundEnabled) {
				if (bgmPlayer != null)
					bgmPlayer.stop();
				return;
			}
			if (bgmPlayer == null)
				return;

			bgmPlayer.start();
			musicState = MUSIC_ON;
		} catch (MediaException e) {
			System.out.println("************2**************" + e);
			e.printStackTrace();
			System.out.println("SOUND0N3");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("SOUND0N3");
		}
	}

	/**
	 * Releases the effect player so that a later start needs a new one, and resets musicState so
	 * paint may restart background music.
	 */
	public final void stopSfx() {
		try {
			if (sfxPlayer != null) {
				sfxPlayer.stop();

				sfxPlayer.stop();
				sfxPlayer.deallocate();
				sfxPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
			System.out.println("SOUND0FF2");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("SOUND0FF22");
		}
		musicState = MUSIC_NULL;
	}

	/**
	 * Releases the background player; the next startBgm rebuilds it from the resource.
	 */
	public final void stopBgm() {

		try {
			if (bgmPlayer != null) {
				bgmPlayer.stop();
				bgmPlayer.deallocate();
				bgmPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
			System.out.println("SOUND0FF3");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("SOUND0FF33");
		}
		musicState = MUSIC_NULL;
	}

	/**
	 * Dispatches on screenState. Every case except MUSIC draws into the shared buffer and flushes
	 * it rotated.
	 */
	public void paint(Graphics g) {

		switch (screenState) {
		case LANGUAGE:
			this.drawLanguageSelect(g);

			return;

		case GAME:
			drawGame(g);
			// Music restarts only during active play: not paused and with neither the result nor
			// the retry screen showing.
			if ((musicState == MUSIC_NULL) && !paused && !showingResult && !showingRetry) {
				this.startBgm();
			}

			return;

		case MENU:
			try {

				// Background music is stopped whenever the menu is painted, and the run loop
				// repaints the menu continuously.
				stopBgm();
				bufferGraphics.setColor(0x000000);
				bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());
				// Row order matches the state constants 0 to 4, since the FIRE handler assigns the
				// selected row index to screenState.
				String[] menu = { MainCanvas.texts[0], MainCanvas.texts[1],
						MainCanvas.texts[3], MainCanvas.texts[4],
						MainCanvas.texts[5] };

				bufferGraphics.drawImage(Image.createImage("/menu_bg.png"), this.getHeight() / 2, this.getWidth() / 2,
						Graphics.VCENTER | Graphics.HCENTER);

				bufferGraphics.setFont(smallFont);

				bufferGraphics.setColor(0xffd700);

				menuCount = menu.length;

				bufferGraphics.setColor(0xffffff);
				bufferGraphics.setFont(smallFont);
				for (int js = 0; js < menuCount; js++) {
					if (js == menuIndex) {
						bufferGraphics.setColor(0xff7f55);
					} else {
						bufferGraphics.setColor(0xffffff);
					}
					bufferGraphics.drawString(menu[js] + "", this.getHeight() / 2 + (this.getHeight() / 3) - 30,
							(menuStartY + rowHeight * js), Graphics.TOP | Graphics.HCENTER);
				}
				bufferGraphics.setColor(0, 0, 0);
				// Clears a box behind the score and outlines it with a dotted border after the cup
				// icon and score are drawn.
				bufferGraphics.fillRect(screenWidth + 2 - 25, 20, 55, mediumFont.getHeight());
				bufferGraphics.drawImage(Image.createImage("/cup1.png"),
						this.getHeight() / 2 + (this.getWidth() / 3) - 15, 24, Graphics.VCENTER | Graphics.HCENTER);
				bufferGraphics.setFont(scoreFont);
				bufferGraphics.setColor(0xffd42a);
				bufferGraphics.drawString("    " + score, (this.getHeight() / 2 + (this.getHeight() / 3) - 4), 21,
						Graphics.TOP | Graphics.HCENTER);
				bufferGraphics.setStrokeStyle(Graphics.DOTTED);

				bufferGraphics.drawRect(screenWidth + 2 - 25, 20, 55, mediumFont.getHeight());

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("DRAW MENU");
			}
			flushBuffer(g);

			stopBgm();
			return;

		case HELP:
			try {
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());
				bufferGraphics.drawImage(Image.createImage("/bg_static.png"), this.getHeight() / 2, this.getWidth() / 2,
						Graphics.VCENTER | Graphics.HCENTER);

				// Draw help text with word wrapping and scrolling
				bufferGraphics.setFont(smallFont);
				bufferGraphics.setColor(0xffaaff);
				drawWrappedText(bufferGraphics, MainCanvas.texts[8], smallFont, this.getHeight() / 2, 50,
						30, 0xff8000, Graphics.TOP | Graphics.HCENTER);
				// The arrows read the line counts that drawWrappedText has just recorded for
				// texts[8].
				drawScrollArrows(bufferGraphics, screenHeight - 100, linesPerPage * scrollOffset,
						linesPerPage * scrollOffset + linesPerPage - 1, this.lineCount);

				bufferGraphics.setColor(0xffffff);
				bufferGraphics.setFont(smallFont);
				bufferGraphics.drawString(MainCanvas.texts[1], screenHeight / 2, screenWidth / 12,
						Graphics.TOP | Graphics.HCENTER);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("EXCEPTION IN DRAWHELP");
			}

			flushBuffer(g);

			return;

		// This case uses local image and graphics variables that shadow the fields, so the shared
		// buffer is left untouched, and it blits the local image itself instead of calling
		// flushBuffer.
		case MUSIC: {
			Image backImage = Image.createImage(this.getHeight(), this.getWidth());
			Graphics bufferGraphics = backImage.getGraphics();
			bufferGraphics.setColor(0x034a1a);
			bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());
			try {
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.setFont(mediumFont);
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawString(MainCanvas.texts[3] + "", this.getHeight() / 2, this.getWidth() / 8,
						Graphics.TOP | Graphics.HCENTER);

				bufferGraphics.drawImage(Image.createImage("/vol.png"),
						this.getHeight() / 2 - (volumeIcon.getHeight() / 2) - Image.createImage("/vol.png").getWidth(),
						this.getWidth() / 2, Graphics.VCENTER | Graphics.HCENTER);

				bufferGraphics.drawImage(volumeIcon, this.getHeight() / 2 + volumeIcon.getWidth() / 3,
						this.getWidth() / 2, Graphics.VCENTER | Graphics.HCENTER);
				// The clip width grows by 16 pixels per level, so only part of volumeLevelIcon
				// shows. Example: level 3 reveals 48 pixels and level 0 reveals none.
				bufferGraphics.setClip(this.getHeight() / 2 - (volumeIcon.getWidth() / 5), this.getWidth() / 2 - 25,
						volumeLevel * 16, 55);

				bufferGraphics.drawImage(volumeLevelIcon, this.getHeight() / 2 + volumeIcon.getWidth() / 3,
						this.getWidth() / 2, Graphics.VCENTER | Graphics.HCENTER);

				g.drawRegion(backImage, 0, 0, this.getHeight(), this.getWidth(), Sprite.TRANS_ROT90, 0, 0,
						Graphics.TOP | Graphics.LEFT);
				// Requesting another repaint keeps this screen redrawing continuously while it is
				// shown.
				repaint();
			} catch (Exception e) {
				e.printStackTrace();

				System.out.println("DRAW SOUND");
			}

			return;
		}

		case ABOUT:

			try {
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());
				bufferGraphics.setColor(0xffaaff);
				bufferGraphics.drawImage(Image.createImage("/bg_static.png"), this.getHeight() / 2, this.getWidth() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				bufferGraphics.setFont(mediumFont);
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawString(MainCanvas.texts[4] + "", screenHeight / 2, screenWidth / 12,
						Graphics.TOP | Graphics.HCENTER);

				bufferGraphics.setFont(smallFont);
				// The about text is wrapped by drawWrappedTextBottom, which sets lineCount and
				// linesPerPage for the arrows drawn next.
				drawWrappedTextBottom(bufferGraphics, MainCanvas.texts[9], smallFont,
						this.getHeight() / 2 + 5, this.getWidth() / 4 + 7, 50, 0xff8000,
						Graphics.BASELINE | Graphics.HCENTER);

				drawScrollArrows(bufferGraphics, screenHeight - 100, linesPerPage * scrollOffset,
						linesPerPage * scrollOffset + linesPerPage - 1, this.lineCount);

				flushBuffer(g);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("EXCEPTION IN DRAWabout");
			}

			return;

		case SPLASH:
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());

			try {
				bufferGraphics.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
				bufferGraphics.setColor(0xaaffff);
				Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				bufferGraphics.setFont(font);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("DRAW SPLASH");
			}

			flushBuffer(g);

			// Resetting musicState after the splash lets the next game screen start music.
			musicState = MUSIC_NULL;
			return;

		case LOGO:
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());

			try {

				bufferGraphics.drawImage(Image.createImage("/logo.png"), this.getHeight() / 2, this.getWidth() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("DRAW LOGO");
			}

			flushBuffer(g);

			// Keeps the logo repainting until the run loop moves on to SPLASH.
			repaint();
			return;

		case EXIT:
			// Choosing the exit row in the menu leads here, so exit happens during a paint.
			exitGame();

			return;
		default:
			return;
		}
	}

	/**
	 * Called by the run loop once per pass while pendingUpdates is positive, always just before
	 * drawGame.
	 */
	abstract void update();

	/**
	 * Receives key presses only while screenState is GAME and the game is not suspended.
	 */
	abstract void handleInput(int keyBoard);

	/**
	 * Stops music and draws texts[6] centred, with texts[10] at the bottom right and texts[11] at
	 * the bottom left, over the static background, then flushes.
	 */
	public final void drawExitScreen(Graphics g) {

		try {
			stopBgm();
			bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			bufferGraphics.setColor(0xffff00);
			bufferGraphics.drawImage(Image.createImage("/bg_static.png"), this.getHeight() / 2, this.getWidth() / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			bufferGraphics.drawString(MainCanvas.texts[6] + "", this.getHeight() / 2,
					this.getWidth() / 2 - mediumFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString(MainCanvas.texts[10] + "", this.getHeight() - 5, this.getWidth() - 5,
					Graphics.BOTTOM | Graphics.RIGHT);
			bufferGraphics.drawString(MainCanvas.texts[11] + "", 5, this.getWidth() - 5,
					Graphics.BOTTOM | Graphics.LEFT);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("EXIT DRAW");
		}
		flushBuffer(g);

	}

	/**
	 * Called from paint with the paint graphics, and from the run loop with the canvas graphics
	 * followed by flushGraphics.
	 */
	abstract void drawGame(Graphics g);

	/**
	 * Stops background music, resets musicState so paint can restart it later, and draws texts[7]
	 * centred over the static background.
	 */
	public final void drawPauseScreen(Graphics g) {

		bufferGraphics.setFont(mediumFont);
		bufferGraphics.setColor(0xffffff);
		stopBgm();
		musicState = MUSIC_NULL;
		try {
			bufferGraphics.drawImage(Image.createImage("/bg_static.png"), this.getHeight() / 2, this.getWidth() / 2,
					Graphics.VCENTER | Graphics.HCENTER);

			bufferGraphics.drawString(MainCanvas.texts[7] + "", this.getHeight() / 2,
					this.getWidth() / 2 - mediumFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

		} catch (Exception e) {
			System.out.println("DRAW GAME PAUSE");
		}
		flushBuffer(g);

	}

	/**
	 * Draws only into the buffer and does not flush, so the caller must flush. It runs only while
	 * not suspended and while showingRetry is set, and it clears showingResult. coinSprite must be
	 * non-null, otherwise the resulting exception is only logged.
	 */
	public final void drawRetryScreen() {

		try {
			if (!suspended) {
				if (showingRetry) {
					showingResult = false;
					stopBgm();
					bufferGraphics.setFont(mediumFont);
					bufferGraphics.setColor(0x034a1a);
					bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.drawString(MainCanvas.texts[26] + "", this.getHeight() / 2,
							this.getWidth() / 2 - 70, Graphics.TOP | Graphics.HCENTER);

					coinSprite.setFrame(0);
					coinSprite.setPosition(this.getWidth() / 2 - coinSprite.getWidth() + 5,
							this.getHeight() / 2 - coinSprite.getHeight() * 3 + 10);
					coinSprite.paint(bufferGraphics);
					bufferGraphics.drawString("X " + reviveCost, this.getHeight() / 2 + coinSprite.getHeight() / 2,
							this.getWidth() / 2 - this.getWidth() / 8, Graphics.TOP | Graphics.HCENTER);

					bufferGraphics.drawString(MainCanvas.texts[10] + "", this.getHeight() - 5, this.getWidth() - 5,
							Graphics.BOTTOM | Graphics.RIGHT);

					bufferGraphics.drawString(MainCanvas.texts[11] + "", 5, this.getWidth() - 5,
							Graphics.BOTTOM | Graphics.LEFT);

				}
			}
		} catch (Exception e) {
			System.out.println("DRAW TRYAGAIN");
			e.printStackTrace();
		}

	}

	/**
	 * Draws only into the buffer, without flushing, when not suspended and showingResult is set.
	 * It shows texts[20], then coins, moves and score on their own lines, then texts[17] wrapped
	 * near the bottom.
	 */
	public final void drawResultScreen() {

		try {

			if (!suspended) {
				if (showingResult) {
					bufferGraphics.setColor(0x034a1a);
					bufferGraphics.fillRect(0, 0, this.getHeight(), this.getWidth());

					bufferGraphics.setFont(smallFont);
					bufferGraphics.setColor(0xffffff);
					bufferGraphics.drawString(MainCanvas.texts[20] + "", this.getHeight() / 2,
							this.getWidth() / 2 - this.getWidth() / 3 - 25, Graphics.TOP | Graphics.HCENTER);

					bufferGraphics.setFont(smallFont);
					bufferGraphics.setColor(0x0ff55555);
					bufferGraphics.drawString(MainCanvas.texts[27] + ": " + coins,
							this.getHeight() / 2, this.getWidth() / 2 - this.getWidth() / 8 - 40,
							Graphics.TOP | Graphics.HCENTER);

					bufferGraphics.setFont(smallFont);
					bufferGraphics.setColor(0x0ff55555);
					bufferGraphics.drawString(MainCanvas.texts[12] + " " + moves, this.getHeight() / 2,
							this.getWidth() / 2 - this.getWidth() / 24 - 30, Graphics.TOP | Graphics.HCENTER);

					bufferGraphics.setColor(0x0ff55555);
					bufferGraphics.setFont(smallFont);
					bufferGraphics.drawString(MainCanvas.texts[2] + ": " + score, this.getHeight() / 2,
							this.getWidth() / 2 - 10, Graphics.TOP | Graphics.HCENTER);

					bufferGraphics.setColor(0xffffff);
					bufferGraphics.setFont(smallFont);

					drawWrappedText(bufferGraphics, MainCanvas.texts[17], smallFont,
							this.getHeight() / 2, this.getWidth() / 2 + this.getWidth() / 3 - 40, 50, 0xffffff,
							Graphics.BASELINE | Graphics.HCENTER);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clearing running ends the run loop after its current pass. onExit is called even when
	 * releaseResources throws.
	 */
	private void exitGame() {

		try {

			releaseResources();
			running = false;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DRAWEXIT");

		}

		onExit();

	}

	/**
	 * Called when the canvas is hidden. During a game it marks the game suspended and resumable,
	 * so the run loop stops updating and the next KEY_STAR restarts play through restartGame.
	 */
	public void hideNotify() {
		try {
			stopSfx();
			stopBgm();
			if (screenState == GAME) {
				suspended = true;
				resumable = true;
				stopGame();
				releaseResources();
			}

			if (screenState == MENU) {
				stopBgm();
			}
			musicState = MUSIC_NULL;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("in HIDE NOTIFY");
		}
	}

	/**
	 * Handles the language picker first, then either the resumable branch or the pause, retry and
	 * back-to-menu branches, and finally a per-screen switch. These stages are not exclusive, so a
	 * state changed in an earlier stage is seen by the switch. Example: KEY_POUND in a game sets
	 * MENU, and the switch's MENU case then only repaints.
	 */
	public void keyPressed(int keyBoard) {
		int gameAction = getGameAction(keyBoard);
		Graphics g = getGraphics();

		try {
			if (screenState == LANGUAGE) {
				if (gameAction == LEFT) {
					System.out.println("count:::" + langIndex);
					// LEFT moves forward and wraps past the last entry. Example: with langCount 3,
					// langIndex 2 satisfies 2 > 1 and goes to 0. The strings are reloaded at once
					// so the screen previews the language.
					if (langIndex > langCount - 2)
						langIndex = 0;
					else
						langIndex++;

					this.loadLanguage(langPaths[availableLangs[langIndex]]);
				}
				if (gameAction == RIGHT) {

					langIndex--;
					if (langIndex < 0)
						langIndex = langCount - 1;
					this.loadLanguage(langPaths[availableLangs[langIndex]]);
				}

				if (gameAction == FIRE) {
					this.loadLanguage(langPaths[availableLangs[langIndex]]);
					screenState = LOGO;
				}
				repaint();
			}

			// While resumable, only these two keys are handled and every other key is ignored,
			// including the per-screen switch below.
			if (resumable) {
				if ((screenState == GAME) && (keyBoard == KEY_STAR) && suspended) {
					restartGame();
					musicState = MUSIC_NULL;
					suspended = false;
					paused = false;
					resumable = false;
					if (!showingRetry && !showingResult && !paused) {
						stopSfx();
						startBgm();
					}
					repaint();
					return;

				} else if (keyBoard == KEY_POUND) {
					exitGame();
					repaint();
					return;
				}
			} else {
				// KEY_STAR during active play pauses: the game is marked suspended and paused,
				// music stops and resources are released.
				if (!suspended && !paused && (screenState == GAME)
						&& !(showingResult) && (keyBoard == KEY_STAR)
						&& !showingRetry) {
					suspended = true;
					paused = true;
					System.out.println("KEY PRESSED to pause");
					stopBgm();

					releaseResources();
					musicState = MUSIC_NULL;
					repaint();

				} else if (!suspended && !paused && (screenState == GAME)
						&& !(showingResult) && (showingRetry)
						&& (keyBoard == KEY_STAR))

				{
					showingRetry = false;
					showingResult = true;
					stopBgm();
					updateSfx();
					musicState = MUSIC_NULL;
					repaint();

				} else if ((keyBoard == KEY_POUND) && (screenState == GAME)
						&& (showingRetry)) {
					showingRetry = false;
					onConfirm();
					repaint();

				} else if (paused && keyBoard == KEY_STAR && screenState == GAME) {
					if (!showingRetry && !showingResult && !paused) {
						stopSfx();
						startBgm();
					}
					restartGame();
					paused = false;
					suspended = false;
					musicState = MUSIC_NULL;
					repaint();
				} else if (keyBoard == KEY_POUND && screenState == GAME) {
					try {

						if (screenState == GAME) {
							System.out.println("KEY PRESSED----");
							suspended = false;
							paused = false;
							releaseResources();
							stopGame();

						}

						musicState = MUSIC_NULL;
						screenState = MENU;
						repaint();
					} catch (Exception e) {
						System.out.println("KEY PRESSED");
						e.printStackTrace();
					}
				}

				switch (screenState) {
				case GAME:
					if (!suspended) {
						handleInput(keyBoard);

					}
					if (!(showingResult && !showingRetry) && resumable) {
						drawExitScreen(g);
					}
					break;

				case HELP:
					if ((gameAction == FIRE) || (keyBoard == KEY_NUM5) || (keyBoard == KEY_POUND)) {

						screenState = MENU;
						musicState = MUSIC_NULL;
						scrollOffset = 0;
						repaint();
					}
					// The display is rotated, so RIGHT scrolls back and LEFT scrolls forward.
					// Forward scrolling stops at lineCount - linesPerPage; for example 14 lines
					// with 10 per page allow offsets 0 to 4.
					if ((gameAction == RIGHT) && linesPerPage * scrollOffset > 0) {
						scrollOffset--;
					} else if ((gameAction == LEFT) && scrollOffset < lineCount - linesPerPage) {
						scrollOffset++;
					}

					repaint();
					return;

				case MENU:
					// LEFT or 4 moves to the next row and RIGHT or 6 to the previous one, both
					// wrapping around the menuCount rows set by the last menu paint.
					if (((gameAction == LEFT) || (keyBoard == KEY_NUM4))) {
						menuIndex++;
						if (menuIndex > menuCount - 1) {
							menuIndex = 0;
						}
						repaint();
					}
					if (((gameAction == RIGHT) || (keyBoard == KEY_NUM6))) {
						if (menuIndex > 0) {
							menuIndex--;
						} else {
							menuIndex = menuCount - 1;
						}
						repaint();
					}

					// The selected row becomes the new screen state. For GAME, startGame runs
					// before restartGame.
					if ((gameAction == FIRE) || (keyBoard == KEY_NUM5)) {
						scrollOffset = 0;
						screenState = menuIndex;

						if (screenState == GAME) {
							startGame();
							restartGame();
						}
					}
					repaint();
					return;

				case MUSIC:
					if ((gameAction == FIRE) || (keyBoard == KEY_POUND)) {
						screenState = MENU;
						musicState = MUSIC_NULL;
						repaint();
					}
					// UP lowers the volume in this rotated layout. volumeControl belongs to the
					// player created most recently by playMusic. Reaching 0 disables sound, so
					// startBgm and updateSfx stop their players.
					if (gameAction == UP) {
						if (volumeLevel > 0) {
							volumeLevel--;
							if (sfxPlayer != null) {
								volumeControl.setLevel(volumeLevel * 20);
							}
							if (bgmPlayer != null) {
								volumeControl.setLevel(volumeLevel * 20);
							}
						}
						if (volumeLevel == 0) {
							soundEnabled = false;
						}
						screenState = MUSIC;
						musicState = MUSIC_NULL;
						repaint();
					} else if (gameAction == DOWN) {
						// DOWN raises the volume up to 5 and re-enables sound. Example: going from
						// level 4 to 5 sets the control to 100.
						if (volumeLevel < 5) {
							soundEnabled = true;
							volumeLevel++;
							if (sfxPlayer != null) {
								volumeControl.setLevel(volumeLevel * 20);
							}
							if (bgmPlayer != null) {
								volumeControl.setLevel(volumeLevel * 20);
							}
						}
						screenState = MUSIC;
						repaint();
					}
					repaint();
					return;

				case ABOUT:
					if ((gameAction == FIRE) || (keyBoard == KEY_NUM5) || (keyBoard == KEY_POUND)) {
						screenState = MENU;
						musicState = MUSIC_NULL;
						repaint();
					}
					if ((gameAction == RIGHT) && linesPerPage * scrollOffset > 0) {
						scrollOffset--;
						System.out.println("555555555555555555555555555555555555555555554");

					} else if ((gameAction == LEFT) && scrollOffset < lineCount - linesPerPage) {
						scrollOffset++;
					}

					repaint();
					return;

				case SPLASH:

					return;

				case LOGO:

					return;

				default:
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("KEY PRESSED-------");
		}
	}

	/**
	 * Sleeps the calling thread for 1000 ms; the run loop uses it to hold the logo and splash
	 * screens.
	 */
	private static void delay(int ms) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			System.out.println("DELAY");
		}
	}

	abstract void onConfirm();

	/**
	 * Loops until exitGame clears running. The logo and splash each get one pause before the next
	 * state, the menu is repainted on every pass, and the game advances frames. While suspended or
	 * on other screens, it loops without any action.
	 */
	public void run() {
		Graphics g = getGraphics();

		if (langCount == 1) {
			screenState = LOGO;
		} else
			screenState = LANGUAGE;
		while (running) {
			if (!suspended) {
				if (screenState == LOGO) {

					delay(1000);
					screenState = SPLASH;
					repaint();
					continue;

				} else if (screenState == SPLASH) {
					delay(1000);
					screenState = MENU;
					repaint();
					continue;
				} else if (screenState == MENU) {
					repaint();
					continue;

				} else if (screenState == GAME) {
					if (!suspended) {
						// At most one frame is processed per pass. Any positive count is reset to
						// 0, so three pending updates still yield a single update and draw.
						if (pendingUpdates > 0) {
							update();
							drawGame(g);
							pendingUpdates = 0;
							// Pushes the GameCanvas off-screen graphics obtained in run() to the
							// display.
							flushGraphics();

						}

					}
				}
			}
		}
	}

	/**
	 * Key releases reach the subclass only during an unsuspended game; keyRepeated below follows
	 * the same rule.
	 */
	protected void keyReleased(int keyBoard) {
		if (screenState == GAME && !suspended) {
			handleKeyUp(keyBoard);
		}
	}

	protected void keyRepeated(int keyBoard) {
		if (screenState == GAME && !suspended) {
			handleKeyRepeat(keyBoard);
		}
	}

	/**
	 * Called when pausing, on hide during a game, when returning to the menu and when exiting.
	 */
	abstract void releaseResources();

	/**
	 * The last step of exitGame, reached even if releaseResources failed.
	 */
	abstract void onExit();

	abstract void handleKeyUp(int keyBoard);

	abstract void handleKeyRepeat(int keyBoard);

	/**
	 * Called when the menu selects GAME, immediately before restartGame.
	 */
	public abstract void startGame();

	/**
	 * Called on hide during a game and when KEY_POUND returns to the menu.
	 */
	abstract void stopGame();

	/**
	 * Called when a game starts from the menu and whenever a paused or suspended game resumes.
	 */
	abstract void restartGame();

	/**
	 * Called from the constructor after languages are detected and the volume icons are loaded,
	 * before the game thread starts.
	 */
	abstract void loadAssets();

	/**
	 * Called from the constructor before language detection, so texts is still unloaded at this
	 * point.
	 */
	abstract void init();

}
