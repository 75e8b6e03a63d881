import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas. This section holds the particle effects, camera easing and clamping,
// piece drawing, hint lookup, and the board state that is saved and loaded as records.
public final class GameScreen extends GameCanvas implements Runnable {
	private static final int MAX_PIECE_HEIGHT = 197;

	public static short tileMap[][];
	public static boolean headerLoaded = false;
	public static short[][] spriteFrames = new short[129][];
	public static int frameIndex = 0;
	public static int cursorMoves = 0;
	public static int speed = 1;
	public static int timer;
	public static Font TEXT_FONT = Font.getFont(64, 1, 16);
	public static int cursor;
	public static int cursor2 = -1;
	public static int lastKey3 = -1;
	public static int clockMs;
	public static int damping;
	public static boolean paused;
	public static byte saveData[];
	public static short keyMap[];
	public static int bonusCounts[];
	public static boolean soundOn;
	public static boolean trackSoundOn;
	public static String stringTable[] = new String[2803];
	public static int highScores[] = new int[20];
	public static boolean unlocked[] = new boolean[110];
	public static boolean enabledSlots[] = new boolean[20];
	public static boolean initialized2 = false;
	public static ByteArrayOutputStream saveBuffer;
	public static DataOutputStream saveWriter;
	public static ByteArrayInputStream loadBuffer;
	public static DataInputStream loadReader;
	public static int cursorStack[] = new int[5];
	public static int level;
	public static int animFrame;
	public static int endTimer;
	public static int fadeTimer;
	public static int phase;
	public static int combo;
	public static int cursorY;
	public static int gridCols;
	public static int gridRows;
	public static int cursorX;
	public static int angleTable[];
	public static int effectArgA[];
	public static int cosTable[];
	public static int effectTimers[];
	public static int menuIndex;
	public static int contentOffset;
	public static int maxOptions;
	public static int alpha;
	public static int colorIndex;
	public static int blendMode;
	public static int layer;
	public static int exitRequested;
	public static int bonusLevel;
	public static int hintRight;
	public static int hintBottom;
	public static int gravity;
	public static int drawSpinner;
	public static int bounce;
	public static int duration;
	public static int screenX;
	public static int screenY;
	public static int drawOrder[];
	public static int clearSaveData;
	public static int attackPower;
	public static boolean cellDone[];
	public static int levelCounts[];
	public static boolean blocked[];
	public static int costs[];
	public static int itemCount;
	public static int levelTable[];
	public static int currentTheme;
	public static int currentDifficulty;
	public static int animPhase;
	public static Piece players[];
	public static int currentScreen;
	public static int animTime;
	public static int currentPlayer;
	public static int frameCount;
	public static int cellTotalCount;
	/**
	 * Indexed with & 0x1ff, so it has 512 entries; +128 is a quarter turn.
	 */
	public static short sinTable[];
	public static byte fileBuffer[];

	/**
	 * Particles keep no state. Every position comes from hashInt of the seed and particle number,
	 * so each frame rebuilds the same burst from the elapsed time alone. Only effects whose low
	 * byte is 1 are drawn.
	 */
	private static void drawParticles() {
		for (int particleIndex = 0; particleIndex < 20; particleIndex++) {
			int kind = angleTable[particleIndex];
			int argA = effectArgA[particleIndex];
			int cosVal = cosTable[particleIndex];
			int elapsed = effectTimers[particleIndex];
			if ((kind & 0xff) == 1) {
				int seed = argA;
				// remaining counts down from 3400. Particle p appears once remaining drops to 2550
				// plus its own amount below 850, which staggers the starts.
				int remaining = 3400 - elapsed;
				for (int p = 0; p < 25; p++) {
					if (remaining <= 2550
							+ (hashInt(p * 3787 + 671) >> 1) % 850) {
						int angle1 = hashInt(seed + p * 2342 + 241) >> 1 & 0x1ff;
						int amp1 = (hashInt(seed + p * 6543 + 645) >> 1 & 0x3fff) >> 1;
						int sx1 = sinTable[angle1] * amp1 >> 10;
						int sy1 = -4000 + (sinTable[angle1 + 128 & 0x1ff] * amp1 >> 10);
						int angle2 = hashInt(seed + p * 7653 + 4654) >> 1 & 0x1ff;
						int amp2 = (hashInt(seed + p * 2343 + 8753) >> 1 & 0x3fff) >> 1;
						int dx = sinTable[angle2] * amp2 >> 10;
						int dy = sinTable[angle2 + 128 & 0x1ff] * amp2 >> 10;
						int px = sx1 + (dx * sinTable[(remaining >> 4) + 127 & 0x1ff] >> 12);
						int py = sy1 + (dy * sinTable[(remaining >> 4) + 127 & 0x1ff] >> 12);
						int sx = argA + ((px * remaining >> 15) * 176 >> 10);
						int sy = cosVal + ((py * remaining + (293 * remaining >> 8) * remaining >> 15) * 176 >> 10);
						int level;
						// The size stage is clamped to 0..2; stages 0, 1 and 2 draw sprites 14, 12
						// and 13.
						if ((level = 2 - (remaining - (hashInt(seed + p) & 0x3ff)) * 4 / 3400) > 2)
							level = 2;
						if (level < 0)
							level = 0;
						int frame;
						if ((frame = 2 - level) < 2)
							frame = 1 - frame;
						drawSprite(12 + frame, sx, sy, 3, 0);
					}
				}
			}
		}
	}

	/**
	 * Colours for indices 0..5; any other index returns -1.
	 */
	private static int colorFor(int index) {
		switch (index) {
		case 0:
			return 361948;
		case 1:
			return 9917502;
		case 2:
			return 1873703;
		case 3:
			return 14102682;
		case 4:
			return 16547115;
		case 5:
			return 16509962;
		default:
			return -1;
		}
	}

	private static void resetState() {
		drawOrder = new int[cellTotalCount];
		alpha = 0;
		blendMode = 0;
		menuIndex = 0;
		colorIndex = 0;
		blendMode = 0;
		contentOffset = 0;
		// duration starts at 1 because it is a divisor in lerp and in the lift formula.
		duration = 1;
	}

	/**
	 * Linear blend with weight start/end: gives from at start 0 and to at start == end. end must
	 * not be zero. Example: lerp(915, 1106, 98, 197) = (99*915 + 98*1106)/197 = 1010.
	 */
	private static int lerp(int from, int to, int start, int end) {
		return ((end - start) * from + start * to) / end;
	}

	private static int blendSine(int a, int b, int phase, int period) {
		// (phase<<7)/period maps 0..period onto the first quarter turn, so the weight of b rises
		// fast and then flattens out.
		int sine = sinTable[(phase << 7) / period & 0x1ff] >> 2;
		return (a * (256 - sine) + b * sine) >> 8;
	}

	// Puts the screen offset of a ring slot into screenX/screenY.
	private static void projectPoint(int index, int level) {
		int offset = 0;
		// Radius is 0 at level 0, 50 at level 1, then 27 more per level (77, 104, ...). Above
		// level 5 it stays at MAX_PIECE_HEIGHT, and the slots turn by 17 table steps at level 7
		// and 13 more per level after that.
		int size = 50 * (level <= 1 ? level : 1) + 27 * (level - 1 >= 0 ? level - 1 : 0);
		if (level > 5) {
			size = MAX_PIECE_HEIGHT;
			offset = (level > 6 ? 1 : 0) * 17 + (level > 7 ? level - 7 : 0) * 13;
		}
		// index*512/6 spaces six slots a sixth of the table apart; adding 128 reads a quarter turn
		// ahead, which gives the cosine.
		int x = sinTable[index * 512 / 6 + offset & 0x1ff] * size >> 10;
		int y = sinTable[index * 512 / 6 + offset + 128 & 0x1ff] * size >> 10;
		// Lower points are drawn larger: at y = -98 x is scaled by 915/1024, at y = 99 by
		// 1106/1024. The -30 lifts the whole ring.
		int px = x * lerp(915, 1106, y + 98, MAX_PIECE_HEIGHT) / 1024;
		int py = y * lerp(533, 628, y + 98, MAX_PIECE_HEIGHT) / 1024;
		py -= 30;
		screenX = px;
		screenY = py;
	}

	private static void projectLocal(int x, int y) {
		int px = x * lerp(915, 1106, y + 98, MAX_PIECE_HEIGHT) / 1024;
		int py = y * lerp(533, 628, y + 98, MAX_PIECE_HEIGHT) / 1024;
		py -= 30;
		screenX = px;
		screenY = py;
	}

	private static void moveCameraToPoint(int index, int level, boolean instant) {
		projectPoint(index, level);
		moveCamera(screenX, screenY, instant);
	}

	/**
	 * Keeps x within -154..154, scaled by 2^shift.
	 */
	private static int clampX(int value, int shift) {
		int lo = 154 << shift;
		int hi = 154 << shift;
		if (lo < 0)
			lo = 0;
		if (hi < 0)
			hi = 0;
		if (value < -lo)
			value = -hi;
		if (value > hi - 1)
			value = hi;
		return value;
	}

	/**
	 * Keeps y between -35 - 4*font height and 35, both scaled by 2^shift.
	 */
	private static int clampY(int value, int shift) {
		int hi = -(-(35) << shift);
		if (hi < 0)
			hi = 0;
		if (value > hi)
			value = hi;
		int lo = -(-(-35 - 4 * getFontHeight(1024)) << shift);
		if (lo > 0)
			lo = 0;
		if (value < lo)
			value = lo;
		return value;
	}

	/**
	 * Offsets are the negated clamped point, which moves that point toward the board centre. The
	 * ease restarts only when the target changes, so calling this every frame with the same point
	 * does not stall it.
	 */
	private static void moveCamera(int x, int y, boolean instant) {
		int clampedX = clampX(x, 0);
		int clampedY = clampY(y, 0);
		blendMode = menuIndex;
		layer = contentOffset;
		if (instant) {
			menuIndex = -clampedX;
			contentOffset = -clampedY;
		}
		int prevAlpha = alpha;
		int prevColorIndex = colorIndex;
		alpha = -clampedX;
		colorIndex = -clampedY;
		if (prevAlpha != alpha || prevColorIndex != colorIndex)
			maxOptions = 1000;
	}

	/**
	 * maxOptions counts down from 1000 by damping on each call, and 1000 - maxOptions is the ease
	 * progress. damping must be positive for the ease to finish.
	 */
	private static void updateCameraEase() {
		menuIndex = blendSine(blendMode, alpha, 1000 - maxOptions, 1000);
		contentOffset = blendSine(layer, colorIndex, 1000 - maxOptions, 1000);
		maxOptions -= damping;
		if (maxOptions < 0)
			maxOptions = 0;
	}

	private static void sortDrawOrder() {
		sortIndices(drawOrder, cellTotalCount, 1);
	}

	private static void drawPieceAt(int index, int level, int shape, int mask, int lift, boolean flag) {
		projectPoint(index, level);
		int row = 0;
		// Three sprite rows by screen band: row 1 from screenY -46, row 2 from screenY 47.
		if (screenY + 139 > 92)
			row++;
		if (screenY + 139 > 185)
			row++;
		drawPieceBody(screenX + menuIndex + 88, screenY + contentOffset + 104, row, shape, mask, lift, flag);
	}

	private static void drawPieceBody(int x, int y, int row, int shape, int mask, int lift, boolean flag) {
		if (flag) {
			int pad = 0;
			drawSprite(128, (x + (-40 * lift / 256) - 5),
					(y + (-40 * lift / 256) + 2), 3, 0);
			return;
		}
		// Sprite ids are 71 + 9*row + shape, so shape stays below 9.
		drawSprite(71 + 9 * row + shape, x, y - lift, 10, 0);
		drawSprite(71 + 9 * row + shape, x, y - lift, 6, 4);
		int imageWidth = getImageWidth(71 + 9 * row);
		int imageHeight = getImageHeight(71 + 9 * row);
		// Each set bit of mask adds one of six overlays, offset by the dx, dy byte pair at
		// fileBuffer[(row*6+bit)*2].
		for (int bit = 0; bit < 6; bit++)
			if ((mask & (1 << bit)) != 0)
				drawSprite(98 + 6 * row + bit, x - imageWidth + fileBuffer[(row * 6 + bit) * 2],
						y - lift - (imageHeight >> 1) + fileBuffer[(row * 6 + bit) * 2 + 1], 20, 0);
	}

	private static void drawBoard() {
		drawSprite(61, 88 + menuIndex, 104 + contentOffset, 10, 0);
		drawSprite(62, 88 + menuIndex, 104 + contentOffset, 6, 0);
	}

	private static void drawSun(boolean shadow) {
		int scale = 0;
		// bounce drives two hops. scale falls from 131072 to 0 by 32768, rises to 32000 at 44768,
		// lands again at 56768 and stays 0 after that. The squares stay below 2^31.
		if (bounce < 32768) {
			scale = 131072 - ((bounce * bounce) >> 13);
		} else if (bounce < 56768) {
			scale = 32000 - ((bounce - 32768 - 12000) * (bounce - 32768 - 12000) * 2) / 9000;
		}
		if (shadow) {
			drawSprite(21, gravity - (scale * 31 >> 18) + menuIndex + 88 - 7,
					drawSpinner - (scale * 31 >> 18) + contentOffset + 104, 3, 0);
		} else {
			int frame;
			int col;
			int flip;
			// Until 60768 the sprite changes at random every 1500. After that column frameCount -
			// 1 is used, so frameCount must be 1..6 to stay within sprites 22..27.
			if (bounce < 60768) {
				frame = bounce / 3000 & 1;
				col = hashInt(bounce / 1500) / 2 % 6;
				flip = bounce / 1500 & 1;
			} else {
				frame = 0;
				col = frameCount - 1;
				flip = 0;
			}
			drawSprite(22 + frame * 6 + col, gravity + menuIndex + 88,
					drawSpinner + contentOffset + 104 + 7 - (scale * 92 >> 16), 33, flip);
		}
	}

	private static void drawPieces(boolean withSun) {
		if (withSun)
			drawSun(true);
		// Pass 0 draws only the flat sprite 128 for every piece, so none of those can cover a body
		// drawn in pass 1.
		for (int pass = 0; pass < 2; pass++) {
			for (int idx = 0; idx < cellTotalCount; idx++) {
				int pieceIdx = drawOrder[idx];
				int offset = 0;
				int bonus = 0;
				// Each earlier piece on the same slot raises this one by 8 pixels. Level 0 is the
				// centre slot shared by all groups, so group is ignored there; countPieces uses
				// the same rule.
				for (int other = 0; other < idx; other++) {
					int otherIdx = drawOrder[other];
					if ((players[otherIdx].group == players[pieceIdx].group || players[pieceIdx].level == 0)
							&& players[otherIdx].level == players[pieceIdx].level)
						offset += 8;
				}
				if (pieceIdx == currentPlayer) {
					if (currentScreen == 2)
						bonus = absValue(sinTable[(clockMs >> 1) & 0x1ff] * 8 >> 10);
					else if (currentScreen == 3)
						bonus = sinTable[animTime * 256 / duration & 0x1ff] * (duration * 26 / 400) >> 10;
					offset += bonus;
				}
				if (pieceIdx == currentPlayer && currentScreen == 3) {
					int row = 0;
					projectPoint(clearSaveData, attackPower);
					int baseX = screenX + menuIndex + 88;
					int baseY = screenY + contentOffset + 104;
					// During a move the sprite row follows the source slot for the first half and
					// the destination slot for the second. The position runs from the source at
					// animTime 0 to the destination at animTime == duration.
					if (animTime < duration / 2) {
						if (screenY + 139 > 92)
							row++;
						if (screenY + 139 > 185)
							row++;
					}
					projectPoint(players[pieceIdx].group, players[pieceIdx].level);
					int startX = lerp(baseX, screenX + menuIndex + 88, animTime, duration);
					int startY = lerp(baseY, screenY + contentOffset + 104, animTime, duration);
					if (animTime >= duration / 2) {
						if (screenY + 139 > 92)
							row++;
						if (screenY + 139 > 185)
							row++;
					}
					drawPieceBody(startX, startY, row, players[pieceIdx].shape, players[pieceIdx].mask, offset,
							pass == 0);
				} else {
					drawPieceAt(players[pieceIdx].group, players[pieceIdx].level, players[pieceIdx].shape,
							players[pieceIdx].mask, offset, pass == 0);
				}
				// Once a piece in the second pass lies below the sun, the sun is drawn and idx
				// steps back, so that piece is drawn again over the sun. withSun is cleared so
				// this happens only once. The layering holds only while drawOrder runs top to
				// bottom.
				if (pass > 0 && withSun && screenY > drawSpinner) {
					drawSun(false);
					withSun = false;
					idx--;
				}
			}
		}
		if (withSun)
			drawSun(false);
	}

	/**
	 * Tries 24 local points: six directions at radius 80, at 150, and at 150 shifted 40 to either
	 * side. Keeps the one nearest the current piece whose projection lies outside a box 68 wide
	 * reaching 78 pixels above it. If none qualifies within 1000 pixels, the hint stays at 0,0.
	 */
	private static void findHintPoint() {
		projectPoint(players[currentPlayer].group, players[currentPlayer].level);
		int baseX = screenX + menuIndex + 88;
		int baseY = screenY + contentOffset + 104;
		int bestX = 0;
		int bestY = 0;
		int bestDist = 1000000;
		for (int step = 0; step < 6; step++) {
			int angleIdx = step * 512 / 6;
			int dx1 = ((sinTable[angleIdx + 128 & 0x1ff] * 80) + 0) >> 10;
			int dy1 = ((-sinTable[angleIdx & 0x1ff] * 80) + 0) >> 10;
			projectLocal(dx1, dy1);
			int dist1;
			if ((screenY + contentOffset + 104 >= baseY
					|| screenY + contentOffset + 104 <= baseY - 78
					|| screenX + menuIndex + 88 <= baseX - 34
					|| screenX + menuIndex + 88 >= baseX + 34)
					&& (dist1 = (screenX + menuIndex + 88 - baseX) * (screenX + menuIndex + 88 - baseX)
							+ (screenY + contentOffset + 104 - baseY) * (screenY + contentOffset + 104 - baseY))
							< bestDist) {
				bestX = dx1;
				bestY = dy1;
				bestDist = dist1;
			}
			int dx2 = (sinTable[(angleIdx + 128) & 0x1ff] * 150 + sinTable[angleIdx & 0x1ff] * -40) >> 10;
			int dy2 = (-sinTable[angleIdx & 0x1ff] * 150 + sinTable[(angleIdx + 128) & 0x1ff] * -40) >> 10;
			projectLocal(dx2, dy2);
			int dist2;
			if ((screenY + contentOffset + 104 >= baseY
					|| screenY + contentOffset + 104 <= baseY - 78
					|| screenX + menuIndex + 88 <= baseX - 34
					|| screenX + menuIndex + 88 >= baseX + 34)
					&& (dist2 = (screenX + menuIndex + 88 - baseX) * (screenX + menuIndex + 88 - baseX)
							+ (screenY + contentOffset + 104 - baseY) * (screenY + contentOffset + 104 - baseY))
							< bestDist) {
				bestX = dx2;
				bestY = dy2;
				bestDist = dist2;
			}
			int dx3 = (sinTable[(angleIdx + 128) & 0x1ff] * 150 + sinTable[angleIdx & 0x1ff] * 40) >> 10;
			int dy3 = (-sinTable[angleIdx & 0x1ff] * 150 + sinTable[(angleIdx + 128) & 0x1ff] * 40) >> 10;
			projectLocal(dx3, dy3);
			int dist3;
			if ((screenY + contentOffset + 104 >= baseY
					|| screenY + contentOffset + 104 <= baseY - 78
					|| screenX + menuIndex + 88 <= baseX - 34
					|| screenX + menuIndex + 88 >= baseX + 34)
					&& (dist3 = (screenX + menuIndex + 88 - baseX) * (screenX + menuIndex + 88 - baseX)
							+ (screenY + contentOffset + 104 - baseY) * (screenY + contentOffset + 104 - baseY))
							< bestDist) {
				bestX = dx3;
				bestY = dy3;
				bestDist = dist3;
			}
			int dx4 = ((sinTable[angleIdx + 128 & 0x1ff] * 150) + 0) >> 10;
			int dy4 = ((-sinTable[angleIdx & 0x1ff] * 150) + 0) >> 10;
			projectLocal(dx4, dy4);
			int dist4;
			if ((screenY + contentOffset + 104 >= baseY
					|| screenY + contentOffset + 104 <= baseY - 78
					|| screenX + menuIndex + 88 <= baseX - 34
					|| screenX + menuIndex + 88 >= baseX + 34)
					&& (dist4 = (screenX + menuIndex + 88 - baseX) * (screenX + menuIndex + 88 - baseX)
							+ (screenY + contentOffset + 104 - baseY) * (screenY + contentOffset + 104 - baseY))
							< bestDist) {
				bestX = dx4;
				bestY = dy4;
				bestDist = dist4;
			}
		}
		// Results are unprojected local offsets, not screen positions.
		exitRequested = bestX;
		bonusLevel = bestY;
		hintRight = bestX + 20;
		hintBottom = bestY + 140;
	}

	private static int countPieces(int group, int level) {
		int count = 0;
		for (int idx = 0; idx < cellTotalCount; idx++) {
			if ((players[idx].group == group || level == 0) && players[idx].level == level) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 6 themes x 3 difficulties = 18 cells. Each cell has 6 done flags, 5 blocked flags and one
	 * count, indexed cell*6+k and cell*5+k.
	 */
	private static void initBoard() {
		cellDone = new boolean[108];
		levelCounts = new int[18];
		blocked = new boolean[90];
		costs = new int[4];
		for (int i = 0; i < 4; i++) {
			costs[i] = i;
		}
		if (loadState()) {
			for (int theme = 0; theme < 6; theme++) {
				for (int difficulty = 0; difficulty < 3; difficulty++) {
					restoreCell(theme, difficulty, levelCounts[theme * 3 + difficulty]);
				}
			}
		} else {
			for (int i = 0; i < 18; i++) {
				levelCounts[i] = -1;
			}
			for (int i = 0; i < 108; i++) {
				cellDone[i] = false;
			}
			for (int theme = 0; theme < 6; theme++) {
				for (int difficulty = 0; difficulty < 3; difficulty++) {
					resetCell(theme, difficulty);
				}
			}
			// Fresh state is saved at once so the next start finds a record.
			saveState();
		}
	}

	private static void releaseBoard() {
		cellDone = null;
		levelCounts = null;
		blocked = null;
		costs = null;
	}

	private static void selectCell(int theme, int difficulty) {
		currentTheme = theme;
		currentDifficulty = difficulty;
		boolean complete = true;
		// When all five picks are used the entry is finished. resetCell must leave at least one
		// blocked flag clear, or the pick loop below never ends.
		for (int k = 0; k < 5 && complete; k++) {
			if (!blocked[theme * 3 * 5 + difficulty * 5 + k]) {
				complete = false;
			}
		}
		if (complete) {
			// levelCounts for this cell must be 0..5 here; the initial -1 would land in the
			// previous cell's flags.
			cellDone[theme * 3 * 6 + difficulty * 6 + levelCounts[theme * 3 + difficulty]] = true;
			resetCell(theme, difficulty);
		}
		int pick;
		do {
			pick = randomNonNegative() % 5;
		} while (blocked[theme * 3 * 5 + difficulty * 5 + pick]);
		animPhase = pick;
		for (int m = 0; m < 4; m++) {
			costs[m] = m;
		}
		// Count the non-empty answer strings for the chosen entry
		for (itemCount = 0; itemCount < 4 && stringTable[levelTable[((currentTheme * 3 * 6 + currentDifficulty * 6 + levelCounts[currentTheme * 3 + currentDifficulty]) * 2 )
				+ 1] + 5 * animPhase + costs[itemCount] + 1].length() > 0;) {
			itemCount++;
		}
		refreshCellText();
		// The pick is marked used only after the text is refreshed, and it is saved so it is not
		// offered again after a restart.
		blocked[theme * 3 * 5 + difficulty * 5 + pick] = true;
		saveState();
	}

	/**
	 * Record "q" holds 54 ints in the same order saveState writes them: 18 done masks of 6 bits,
	 * 18 counts, then 18 blocked masks of 5 bits.
	 */
	private static boolean loadState() {
		byte[] data = readRecord("q");
		if (data != null) {
			try {
				loadBuffer = new ByteArrayInputStream(data);
				loadReader = new DataInputStream(loadBuffer);
				for (int row = 0; row < 18; row++) {
					int bits = loadReader.readInt();
					for (int bit = 0; bit < 6; bit++)
						cellDone[row * 6 + bit] = (bits & (1 << bit)) != 0;
				}
				for (int row = 0; row < 18; row++)
					levelCounts[row] = loadReader.readInt();
				for (int row = 0; row < 18; row++) {
					int bits = loadReader.readInt();
					for (int bit = 0; bit < 5; bit++)
						blocked[row * 5 + bit] = (bits & (1 << bit)) != 0;
				}
				loadBuffer = null;
				loadReader = null;
				return true;
			} catch (Exception ex) {
			}
			return true;
		}
		return false;
	}

	// Writes the board flags and counts as one record
	private static void saveState() {
		try {
			saveBuffer = new ByteArrayOutputStream();
			saveWriter = new DataOutputStream(saveBuffer);
			for (int row = 0; row < 18; row++) {
				int bits = 0;
				for (int bit = 0; bit < 6; bit++)
					if (cellDone[row * 6 + bit])
						bits |= 1 << bit;
				saveWriter.writeInt(bits);
			}
			for (int row = 0; row < 18; row++)
				saveWriter.writeInt(levelCounts[row]);
			for (int row = 0; row < 18; row++) {
				int bits = 0;
				for (int bit = 0; bit < 5; bit++)
					if (blocked[row * 5 + bit])
						bits |= 1 << bit;
				saveWriter.writeInt(bits);
			}
			byte[] data = saveBuffer.toByteArray();
			saveBuffer = null;
			saveWriter = null;
			writeRecord("q", data);
		} catch (Exception ex) {
		}
	}

}
