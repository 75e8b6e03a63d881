import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
implements Runnable {
	public static short[][] shortData;
	public static int currentTrack = 0;
	public static int loopCount = 1;
	public static VolumeControl volumeControl;
	public static Player[] players;
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object data) {}
	};
	public static int playingIndex;
	public static Sound[] sounds;
	public static int soundVolume;
	public static boolean soundPlaying = false;
	public static Font smallBoldFont = Font.getFont(64, 1, 8);
	public static Font mediumBoldFont = Font.getFont(64, 1, 0);
	public static Font largeBoldFont = Font.getFont(64, 1, 16);
	public static Font plainFont = Font.getFont(0, 0, 8);
	public static int drawMode;
	public static int lastColor = -1;
	public static int lastFont = -1;
	public static int originX = 0;
	public static int originY = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int frameCount;
	public static int smoothTime;
	public static int gameTime;
	public static int frameDelta;
	public static boolean blinkOn;
	public static int lastBlinkTime;
	public static boolean gamePaused;
	public static int elapsedTime;
	public static int previousTime;
	public static int sampleCount;
	public static int averageInterval;
	public static int startTime;
	public static int[] timeSamples = new int[4];
	public static byte[] saveData;
	public static byte[] header;
	public static short[] keyMap;
	public static int[] bonusCounts;
	public static boolean initialized;
	public static byte mode;
	public static boolean soundOn;
	public static int dotCounter;
	public static DataInputStream dataIn;
	public static String[] stringTable = new String[2803];
	public static int[] highScores = new int[20];
	public static boolean[] unlocked = new boolean[110];
	public static boolean[] enabledSlots = new boolean[20];
	public static int counter = 0;
	public static boolean drawPending;
	public static Graphics graphics;
	public static boolean initialized2 = false;
	public static boolean frameReady;
	public static boolean advancedMode;
	public static boolean gameOver;
	public static boolean showingOverlay;
	public static boolean hidden;
	public static boolean busy;
	public static Engine engine;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int lastInputTime;
	public static Object lock = new Object();
	public static boolean idleFlag;
	public static boolean paused;
	public static boolean dialogOpen;
	public static boolean dialogOpen2;
	public static boolean dialogDismissable;
	public static boolean helpShown;
	public static int bonusTimer;
	public static String currentMessage;
	public static int[] getNoneIndex = new int[5];
	public static int currentLevel;
	public static int coins;
	public static int dragX;
	public static int animationStep;
	public static int cursor;
	public static int level;
	public static int cursor2;
	public static int lastKey3;
	public static int combo;
	public static int cursorY;
	public static int messageOffset;
	public static int activeIndex;
	public static short[] cellValues = new short[120];
	public static int panelX;
	public static int endTime;
	public static int coinCount;
	public static int buttonY;
	public static String currentText;
	public static boolean savedCentered;
	public static boolean inMenu;
	public static int scrollPosition;
	public static int scrollTarget;
	public static int scrollLimit;
	public static int menuTop;
	public static int menuBottom;
	public static int gameTick;
	public static int menuTick;
	public static int dialogWidth;
	public static int dialogHeight;

	// Smooths the frame clock over the last four samples and derives the per-frame delta.
	private static void updateFrameTimer() {
		frameCount++;
		previousTime = smoothTime;
		// Smoothing is in milliseconds since startTime; a jump of more than one second between
		// elapsed and smoothed time is treated as a clock glitch below.
		elapsedTime = (int) System.currentTimeMillis() - startTime;
		int drift = elapsedTime - previousTime;
		for (int index = 0; index < 3; index++) {
			timeSamples[index] = timeSamples[index + 1];
		}
		timeSamples[3] = elapsedTime;
		if (sampleCount < 4) {
			sampleCount++;
		}
		if (sampleCount > 1) {
			// Average spacing over up to four samples, e.g. samples 0, 20, 40, 60 give (60 - 0) /
			// 3 = 20 ms.
			averageInterval = (elapsedTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
		} else {
			averageInterval = 0;
		}
		frameDelta = smoothTime;
		smoothTime += averageInterval;
		// Shift binds looser than minus, so this pulls a quarter of the remaining gap: smooth 100,
		// elapsed 120 gives 105.
		smoothTime += elapsedTime - smoothTime >> 2;
		frameDelta = smoothTime - frameDelta;
		// A jump over one second gets a fixed 10 ms step, so the game never skips a large span at
		// once.
		if (drift < -1000 || drift > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (gameOver && !gamePaused) {
			gameTime += frameDelta;
		}
		// The blink flag flips at most once every 300 ms of smoothed time.
		if (smoothTime - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = smoothTime;
		}
	}

	private static void loadOptions() {
		saveData = readRecord("ropt");
		// Only a record of exactly five bytes is accepted; anything else falls back to defaults.
		if (saveData == null || saveData.length != 5) {
			saveData = new byte[5];
			for (int index = 0; index < saveData.length; index++) {
				saveData[index] = (byte) 0;
			}
			saveData[0] = (byte) 1;
			saveData[1] = (byte) 0;
		}
		// Byte 1 is held in mode and cleared here; action 9 writes it back, turning 0 into 64.
		saveData[0] = (byte) 0;
		mode = saveData[1];
		saveData[1] = (byte) 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	/**
	 * Resource "i" holds a 9-byte header, 361 big-endian shorts, then 139 big-endian ints, in that
	 * order.
	 */
	private static void loadResources() {
		try {
			openResource("i", 0);
			header = new byte[9];
			readFully(0, header.length, header);
			keyMap = new short[361];
			for (int index = 0; index < keyMap.length; index++) {
				keyMap[index] = dataIn.readShort();
			}
			bonusCounts = new int[139];
			for (int index = 0; index < bonusCounts.length; index++) {
				bonusCounts[index] = dataIn.readInt();
			}
			closeResource();
		} catch (IOException e) {
			;
		}
	}

	private static void drawOverlay() {
		if (showingOverlay) {
			if (soundOn) {
				String text = stringTable[18];
				// One to three dots, cycling on each call.
				for (int i = 0; i < 1 + dotCounter % 3; i++) {
					text = new StringBuffer().append(text).append('.').toString();
				}
				dotCounter++;
				// Width is measured with three dots so the box keeps one size while the dots
				// change, then grows by a quarter for margin.
				int listY = getTextWidth(0, new StringBuffer().append(stringTable[18]).append("...").toString());
				listY += listY >> 2;
				int listHeight = smallBoldFont.getHeight();
				// 88 and 104 are half of the 176 by 208 screen, so the box is centred.
				int rectY = 104
						- (listHeight >> 1) - listHeight;
				graphics.setColor(0);
				graphics.fillRect(88 - (listY >> 1) - 1, rectY + 2, listY,
						listHeight << 1);
				graphics.setColor(0);
				graphics.fillRect(88 - (listY >> 1), rectY, listY,
						listHeight << 1);
				graphics.setColor(11187917);
				graphics.drawRect(88 - (listY >> 1), rectY, listY,
						listHeight << 1);
				drawText(0, text,
						88 - (getTextWidth(0, new StringBuffer().append(stringTable[18]).append("...").toString()) >> 1),
						104, 36);
				// One-shot: the text is drawn once per request from requestRedraw.
				soundOn = false;
			} else {
				drawLoading();
			}
		} else if (inMenu) {
			drawMenu();
		} else if (!gameOver) {
			paintScreen();
		} else {
			drawGame();
		}
	}

	private static void tickIfReady(int key, int value) {
		if (!initialized) {
			return;
		}
		updateFrameTimer();
		updateLoadingProgress();
	}

	private static void requestRedraw() {
		soundOn = true;
		waitForFrame();
	}

	public final void hideNotify() {
		if (dialogOpen && !dialogOpen2) {
			// keyPressed adds 50 back, so this queues keyMap[16] as a pressed key.
			instance.keyPressed(keyMap[16] - 50);
		}
		stopAllSounds();
		if (gameOver) {
			pauseGame();
		}
		hidden = true;
	}

	public final void showNotify() {
		resetKeys();
		busy = true;
		if (dialogOpen && !dialogOpen2) {
			instance.keyPressed(keyMap[16] - 50);
		}
		hidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Only record 1 is read; any failure yields null and the store is still closed.
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (Exception e) {
			;
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
			;
		}
		return data;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(data, 0, data.length);
			byte[] bytes = out.toByteArray();
			// A fresh store receives its first record as ID 1, which readRecord reads back.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
			;
		}
		return ok;
	}

	private static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			;
		}
	}

	private static void closeResource() {
		if (dataIn != null) {
			try {
				dataIn.close();
			} catch (Exception e) {
				;
			}
			dataIn = null;
		}
	}

	private static void openResource(String name, long length) {
		try {
			tickIfReady(4, (int) length);
			closeResource();
			DataInputStream in = new DataInputStream(
					instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
			long toSkip = length;
			// skip may pass over fewer bytes than asked, so it is repeated until the offset is
			// reached.
			while (toSkip > 0) {
				toSkip -= in.skip(toSkip);
			}
			dataIn = in;
		} catch (Exception e) {
			;
		}
	}

	private static void readFully(int offset, int count, byte[] buffer) throws IOException {
		// read may return fewer bytes than requested, so this loops until count bytes are in.
		while (count > 0) {
			int read = dataIn.read(buffer, offset, count);
			offset += read;
			count -= read;
		}
	}

	private static byte[] readChunk(int id, int length, int size, byte[] buffer) {
		// A caller's buffer is reused only when it holds at least size bytes.
		if (buffer == null || buffer.length < size) {
			buffer = new byte[size];
		}
		try {
			openResource(new StringBuffer().append("b").append(id).toString(), length);
			readFully(0, size, buffer);
			closeResource();
		} catch (IOException e) {
			;
		}
		return buffer;
	}

	private static int[] readIntChunk(int id, int length, int size, int[] values) {
		if (values == null || values.length < size >> 2) {
			values = new int[size >> 2];
		}
		byte[] bytes = readChunk(id, length, size, null);
		for (int i = 0; i < size; i += 4) {
			// Big-endian packing: bytes 00 00 01 02 give 258. size is expected to be a multiple of
			// 4.
			values[i >> 2] = ((bytes[i] & 0xFF) << 24) + ((bytes[i + 1] & 0xFF) << 16) + ((bytes[i + 2] & 0xFF) << 8)
					+ (bytes[i + 3] & 0xFF);
		}
		return values;
	}

	private static void loadStrings(int group) {
		// The group's first string index tells whether the table is loaded; the whole table of
		// 2803 strings is read in one pass.
		if (stringTable[keyMap[33 + group]] != null) {
			return;
		}
		try {
			openResource("l", bonusCounts[0]);
			for (int index = 0; index < stringTable.length; index++) {
				stringTable[index] = dataIn.readUTF();
			}
			closeResource();
		} catch (Exception e) {
			;
		}
	}

	private static String replacePlaceholder(String original, String value, int number) {
		// Only the first two-character marker is replaced, e.g. "Buy %1?" with "Axe" gives "Buy
		// Axe?".
		int index = original.indexOf(new StringBuffer().append("%").append(number).toString());
		if (index == -1) {
			return original;
		}
		original = new StringBuffer().append(original.substring(0, index)).append(value)
				.append(original.substring(index + 2, original.length())).toString();
		return original;
	}

	private static void resetKeys() {
		counter = 0;
		for (int index = 0; index < 110; index++) {
			unlocked[index] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Wakes the idle wait in run so input ends the sleep at once.
		lastInputTime = (int) System.currentTimeMillis();
		synchronized (lock) {
			lock.notifyAll();
		}
		int tooHigh = 0;
		// Accepted codes are -50 to 59, stored as 0 to 109 to fit the 110 held-key flags.
		if (keyCode + 50 >= 110) {
			tooHigh = 1;
		}
		int tooLow = 0;
		if (keyCode < -50) {
			tooLow = 1;
		}
		if ((tooHigh | tooLow) != 0) {
			return;
		}
		drawPending = true;
		// Once 19 events are pending, the queue and all held keys are dropped before this one is
		// stored.
		if (counter >= 19) {
			resetKeys();
		}
		keyCode += 50;
		highScores[counter] = keyCode;
		enabledSlots[counter] = true;
		counter++;
	}

	public final void keyReleased(int keyCode) {
		int tooHigh = 0;
		if (keyCode + 50 >= 110) {
			tooHigh = 1;
		}
		int tooLow = 0;
		if (keyCode < -50) {
			tooLow = 1;
		}
		if ((tooHigh | tooLow) != 0) {
			return;
		}
		drawPending = true;
		if (counter >= 19) {
			resetKeys();
		}
		keyCode += 50;
		highScores[counter] = keyCode;
		enabledSlots[counter] = false;
		counter++;
	}

	private static void processKeys() {
		// Events are replayed in arrival order: a press marks the key held and goes to the handler
		// for the current state, a release only clears the held mark.
		for (int pos = 0; pos < counter; pos++) {
			int keyCode = highScores[pos];
			if (enabledSlots[pos]) {
				unlocked[keyCode] = true;
				if (inMenu) {
					handleKeyInput(keyCode);
					continue;
				}
				if (!gameOver) {
					handleInput(keyCode);
					continue;
				}
				handleGameKey(keyCode);
				continue;
			}
			if (unlocked[keyCode]) {
				unlocked[keyCode] = false;
			}
		}
		counter = 0;
	}

	// Values of 65536 and above pack a count (high bits) and a start index into keyMap (low 16 bits).
	private static boolean isKeyDown(int key) {
		if (key < 65536)
			return unlocked[key];
		for (int mapped = 0; mapped < key >> 16; mapped++) {
			if (unlocked[keyMap[(key & 65535) + mapped]]) {
				return true;
			}
		}
		return false;
	}

	private static boolean keyMatches(int action, int key) {
		if (key < 65536) {
			boolean matched = false;
			if (action == key) {
				matched = true;
			}
			return matched;
		}
		// Packed form as in isKeyDown: (3 << 16) | 40 checks keyMap[40] to keyMap[42].
		for (int pos = 0; pos < key >> 16; pos++) {
			if (keyMap[(key & 65535) + pos] == action) {
				return true;
			}
		}
		return false;
	}

	private static int keyToDigit(int key) {
		// Stored codes are offset by 50, so 98 to 107 are the digit keys 48 to 57.
		int digit = key - 98;
		if (digit >= 0 && digit <= 9) {
			return digit;
		}
		return -1;
	}

	private void requestPaint() {
		frameReady = false;
		initialized2 = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// The colour cache is reset because each paint may get a new Graphics.
		lastColor = -1;
		// Paints not asked for by requestPaint draw nothing.
		if (!initialized2) {
			return;
		}
		initialized2 = false;
		graphics = g;
		drawOverlay();
		frameReady = true;
	}

	private static void waitForFrame() {
		// If a paint is already in flight, nothing is started.
		if (!frameReady) {
			return;
		}
		busy = false;
		showingOverlay = true;
		instance.requestPaint();
		// Spins until paint has set frameReady.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {
				;
			}
		} while (!frameReady);
		showingOverlay = false;
	}

	private static void initGame() {
		if (initialized) {
			return;
		}
		initArrays();
		loadOptions();
		loadSounds(0);
		resetState3();
		initMenuState();
		loadStrings(0);
		// Set before loadGroup(0), so only that load goes through tickIfReady's progress update.
		initialized = true;
		loadGroup(0);
	}

	public final void run() {
		initialized = false;
		activeIndex = -1;
		frameReady = true;
		loadResources();
		initGame();
		advancedMode = false;
		gameOver = false;
		showingOverlay = false;
		busy = false;
		inMenu = false;
		soundOn = false;
		hidden = false;
		refreshMenu();
		resetKeys();
		frameLoop: while (true) {
			// stopGame can clear gameThread from another thread, so it is checked after each step.
			if (gameThread == null) {
				return;
			}
			idleFlag = false;
			do {
				if (!hidden) {
					updateFrameTimer();
					processKeys();
					if (gameThread == null) {
						return;
					}
					if (inMenu) {
						busy = true;
					} else if (gameOver) {
						if (!isFinished()) {
							if (gameThread == null)
								return;
							endPlay();
							resetTimerState();
							advancedMode = false;
							gameOver = false;
							busy = false;
							refreshMenu();
							resetKeys();
						}
					} else if (!tickMenu()) {
						if (gameThread == null)
							return;
						busy = false;
						gameOver = true;
						if (!advancedMode) {
							clearMessage();
							resetTimerState();
							advancedMode = true;
							startPlay();
						} else {
							if (currentText != null) {
								layoutText(panelX, endTime, currentText,
										coinCount, buttonY, false, savedCentered);
							}
						}
						resetKeys();
					}
					if (gameThread == null) {
						return;
					}
					if (busy) {
						instance.requestPaint();
						// Repeats while a key arrived during the paint, so the frame reflects the
						// newest input.
						do {
							drawPending = false;
							try {
								Thread.yield();
							} catch (Exception e) {
								;
							}
						} while (!frameReady || drawPending);
						busy = false;
					} else {
						if (gameThread == null) {
							return;
						}
						try {
							Thread.yield();
						} catch (Exception e) {
							;
						}
					}
					boolean sleep = false;
					if (!gameOver) {
						sleep = true;
					}
					boolean idle = idleFlag;
					boolean noInput = false;
					if (lastInputTime + 10000 < (int) System.currentTimeMillis()) {
						noInput = true;
					}
					// Waits only outside play, when idleFlag is set and no key came for 10
					// seconds; keyPressed ends the wait early.
					if ((sleep & idle & noInput)) {
						synchronized (lock) {
							try {
								lock.wait(10000);
							} catch (Exception e) {
								lastInputTime = (int) System.currentTimeMillis();
							}
						}
					}
					continue frameLoop;
				}
				try {
					// While hidden the loop polls every 100 ms and does no work.
					Thread.sleep(100);
				} catch (Exception e) {
					;
				}
			} while (gameThread != null);
			return;
		}
	}

	public static void stopGame() {
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	private static void runEngine() {
		engine.shutdown();
	}

	private static void pauseGame() {
		stopAllSounds();
		gameOver = false;
		refreshMenu();
	}

	private static void resetState3() {
		dialogOpen = true;
		cursor2 = -1;
		dialogDismissable = false;
		helpShown = false;
		cursor = -1;
		lastKey3 = -1;
		cursorY = -1;
		dialogOpen2 = false;
	}

	private static void refreshMenu() {
		if (dialogOpen) {
			loadGroup(1);
			loadStrings(1);
			saveData[0] = (byte) 0;
			activateItem(9);
		} else {
			paused = false;
			resetMenu();
			if (advancedMode) {
				if (lastKey3 != -1) {
					pushScreen(lastKey3);
					lastKey3 = -1;
				} else {
					pushScreen(2);
				}
				stopAllSounds();
			} else {
				loadStrings(2);
				if (!helpShown) {
					helpShown = true;
				}
				pushScreen(0);
				if (cursor2 != -1) {
					pushScreen(cursor2);
					cursor2 = -1;
				}
			}
		}
	}

	private static void clearMessage() {
		currentMessage = null;
	}

	private static boolean tickMenu() {
		if (dialogOpen) {
			if (!dialogOpen2) {
				if (!dialogDismissable) {
					setupDialog();
					dialogDismissable = true;
				}
				updateDialog();
			}
			busy = true;
			return true;
		}
		if (paused) {
			return false;
		}
		// Keeps coins inside the visible window [level, level + combo - 1]; combo 5, coins 7,
		// level 0 gives level 3.
		while (level > coins) {
			level--;
		}
		while (level + combo <= coins) {
			level++;
		}
		if (animationStep == 0) {
			int bottom = getFontHeight(1024);
			cursorY = (getNoneIndex[currentLevel] == 0 && !dialogOpen2
					? 51 + (getFontHeight(0) >> 1)
					: getFontHeight(0)
							<< 1)
					+ (coins - level) * bottom;
			int bottom2 = dragX * bottom;
			// 207 is the last screen row; when the list is shorter than the free area, half the
			// spare height is added so it sits centred.
			if (bottom2 < 207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0
					&& !dialogOpen2 ? 51
							+ (getFontHeight(0) >> 1) : getFontHeight(0) << 1)) {
				cursorY += 207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0
						&& !dialogOpen2 ? 51
								+ (getFontHeight(0) >> 1)
								: getFontHeight(0)
										<< 1)
						- bottom2 >> 1;
			}
		} else {
			cursorY = -1;
		}
		if (dialogOpen2) {
			cursorY = -1;
		}
		busy = true;
		return true;
	}

	// Opens a confirmation message for items of kind 1; returns true when the item may run directly.
	private static boolean activateItem(int index) {
		// Item entries are four shorts starting at keyMap[261].
		short type = keyMap[261 + (index * 4 + 1)];
		if (!dialogOpen2 && type == 1) {
			// Set before layoutMessage so the height passed uses the open-dialog header size.
			dialogOpen2 = true;
			bonusTimer = index;
			currentMessage = replacePlaceholder(stringTable[3],
					stringTable[keyMap[261 + (
							index * 4 + 3)]], 1);
			layoutMessage(1024, currentMessage, 166,
					207 - getFontHeight(0) - (getNoneIndex[currentLevel] == 0
							&& !dialogOpen2 ? 51
									+ (getFontHeight(0) >> 1)
									: getFontHeight(0)
											<< 1),
					false);
			messageOffset = 0;
			return false;
		}
		return true;
	}

	private static void handleCommand(int action, int state) {
		short type = keyMap[261 + action * 4];
		short arg = keyMap[261 + (action * 4 + 1)];
		if (type == 1 && state == 1) {
			pushScreen(arg);
		}
		if (type == 4 && state == 1) {
			// Toggles between 0 and 1 and saves at once.
			saveData[arg] = (byte) (1 - saveData[arg]);
			saveOptions();
			if (arg == 0) {
				stopAllSounds();
			}
		}
		if (type == 5) {
			// State 1 passes 100, states 2 and 3 step by one up or down.
			if (state == 1) {
				adjustVolume(arg, 100);
			}
			if (state == 2) {
				adjustVolume(arg, 1);
			}
			if (state == 3) {
				adjustVolume(arg, -1);
			}
			if (arg == 0 && saveData[arg] == 0) {
				stopAllSounds();
			}
			saveOptions();
		}
		if (type == 2 && state == 1) {
			if (activateItem(action)) {
				runAction(action);
			}
		}
		if (type == 3 && state == 1) {
			if (activateItem(action)) {
				selectItem(action);
			}
		}
	}

	private static void runAction(int action) {
		if (action == 10) {
			paused = true;
		}
		if (action == 5) {
			runEngine();
		}
		if (action == 12) {
			popScreen();
		}
		if (action == 13) {
			// dialogOpen2 is still set here, so activateItem lets the stored item run without
			// asking again.
			handleCommand(bonusTimer, 1);
			dialogOpen2 = false;
		}
		if (action == 14) {
			dialogOpen2 = false;
		}
		if (action == 7) {
			restartGame();
		}
		if (action == 9) {
			saveData[1] = mode;
			if (saveData[1] == 0) {
				saveData[1] = 64;
			}
			saveData[0] = (byte) 1;
			setSoundVolume(saveData[1]);
		}
	}
}
