import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Display screen. This class controls the Display by user input.
 */
public class GameScreen
		extends GameCanvas
		implements Runnable, CommandListener, PlayerListener {

	//-----------------------------------------------------------------------
	// the exec thread controller
	//-----------------------------------------------------------------------
	/**
	 * Suspend and exit flags of the game loop.
	 */
	protected boolean suspended, exiting;

	private boolean wasSuspended;
	/** Width of this display */
	public static int screenWidth = 176;
	/** Height of this display */
	public static int screenHeight = 208;
	/** Half of the display height */
	public static int screenHalfHeight = screenHeight / 2;
	private int pendingCommand = 0;
	private int pendingArg = 0;
	private PixelCanvas mainLayer;
	private static GameScreen instance;
	/** The display system */
	private static Display display;

	public static MIDlet midlet;

	protected long frameTime;

	private int frameCount;
	/** The soft key labels */
	private String[] softKeyLabels = new String[2];
	/** The soft key labels argument */
	protected int[] softKeyArgs = new int[2];
	private boolean leftKeyHeld;
	private boolean rightKeyHeld;
	private boolean leftKeyPressed;
	private boolean rightKeyPressed;

	private static int[] tmpRect = new int[5];
	private static int[] tmpBox = new int[5];

	private static Random random = new Random();

	/** Fixed-point angles of a quarter, half and full turn. */
	private static final int deg90 = 102944, deg180 = 205888, deg360 = 411776;

	/** The sin table of the fixed point sin number */
	static final private int[] sineTable =
	{ 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243,
			60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 };
	/** The steps of the sin table */
	private static final int sineSteps = sineTable.length - 1;
	/** The key codes of the direction keys: up, left, right, down */
	private static int[] directionKeys =
	{ KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8 };
	/** Fixed-point angles of eight directions */
	private static int[] angleTable =
	{ 257360, 308832, 360304, 205888, 0, 154416, 102944, 51472 };
	private static int[] directionAngles =
	{ angleTable[2], angleTable[0], angleTable[7], angleTable[5] };

	private static int[] gameActions =
	{ UP, LEFT, RIGHT, DOWN };
	private static int[] actionAngles =
	{ angleTable[2], angleTable[0], angleTable[7], angleTable[5] };

	public static int angleResult; // Updated by storeAngle

	public static int resultX, resultY; // Updated by storeSinCos

	// cached fonts
	private static Font[] fonts;
	/** Key codes held now, pressed during this frame, and pressed during the previous frame */
	private int[] currentKeys, pressedKeys, previousKeys;

	private static byte[][] dataBlocks;

	public static void requestExit() {
		GameScreen self = instance;
		self.suspended = false;
		self.exiting = true;
		self.stopAudio();
	}

	/** Opens the descriptor's MIDlet-Info-URL on the platform and ends the game. */
	static void openInfoUrl() {
		try {
			midlet.platformRequest(midlet.getAppProperty("MIDlet-Info-URL"));
		} catch (Exception e) {
		}
		requestExit();
	}

	/**
	 * Returns 0 for a bound of 0 or below.
	 */
	public static final int randomInt(int bound) {
		int result = 0;
		if (bound > 0) {
			int value, diff;
			do {
				// Masks the sign bit to get a value in 0..2^31-1 before taking the remainder.
				value = random.nextInt() & 0x7FFFFFFF;
				// Rejects the top partial range of values whose remainder would favour small
				// results; the sum only overflows when the value lies in that range.
				diff = value - (result = value % bound);
			} while ((diff + (bound - 1)) < 0); // overflown
		}
		return result;
	}

	/*
	 * Function to calculate the interpolated figure according to the previous figures.
	 */
	public static void interpolateBones(int[][] points, int[] latest, int average[], boolean tail) {

		// The average angle is built by adding each angle's difference from the running value,
		// divided by the count, so angles around 0 and 360 degrees average near 0 rather than 180.
		average[0] = 0;
		average[1] = 0;
		average[2] = 0;
		for (int i = 0; i < points.length; ++i) {
			int[] point = points[i];
			// Without tail, every point is shifted one place toward the front and latest is appended
			// at the end; with tail, every point is set to latest.
			if (!tail && i != points.length - 1) {
				point[0] = points[i + 1][0];
				point[1] = points[i + 1][1];
				point[2] = points[i + 1][2];
			} else {
				point[0] = latest[0];
				point[1] = latest[1];
				point[2] = latest[2];
			}
			average[0] += point[0];
			average[1] += point[1];
			if (i > 0) {
				average[2] += angleDelta(point[2], average[2]) / points.length;
			} else {
				average[2] = point[2];
			}
		}
		// Positions are plain averages; the angle in average[2] is not divided again since each step
		// already divided.
		average[0] /= points.length;
		average[1] /= points.length;
	}

	/**
	 * Get the sign of the value. (v<0=-1,v=0=0,v>0=1)
	 * 
	 * @param value The value.
	 * @return The sign value.
	 */
	public static int signum(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	/** Math.floorDiv. */
	public static int floorDiv(int x, int y) {
		// Subtracting the non-negative remainder first makes the division exact, so -7 by 2 gives
		// -4 instead of -3; both methods expect a positive divisor.
		int mod = floorMod(x, y);
		return (x - mod) / y;
	}

	/** Math.floorMod, */
	public static int floorMod(int x, int y) {
		int m = x % y;
		if (m < 0) {
			m += y;
		}
		return m;
	}

	/** Interpolates a value between two values. (lerp) */
	private static int lerp(int a, int b, int t1, int t2, int t) {
		int v = a;
		int ab = b - a;
		int tSpan = t2 - t1;
		if (ab != 0 && tSpan != 0) {
			// The product is taken in long so differences up to the full int range do not overflow
			// before dividing.
			v += (int) (((long) ab) * (t - t1) / tSpan);
		}
		return v;
	}

	/**
	 * Convert an integer number to its fixed point value.
	 * 
	 * @param baseValue The integer number.
	 * @return The fixed value.
	 */
	public static int toFixed(int baseValue) {
		// Shifts in long and returns 0 for values outside about -32768..32767 instead of wrapping.
		long value = ((long) baseValue) << 16;
		return (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) ? (int) value : 0;
	}

	/**
	 * Convert a fixed point number to its floor integer value.
	 * 
	 * @param fixedValue The fixed value.
	 * @return The floor integer value of the number.
	 */
	public static int fixedToInt(int fixedValue) {
		return fixedValue >> 16;
	}

	private static int clampToInt(long fixedValue) {
		return (fixedValue <= Integer.MAX_VALUE && fixedValue >= Integer.MIN_VALUE) ? (int) fixedValue : 0;
	}

	public static int fixedMul(int v1, int v2) {
		// Adds half a unit before the shift to round to nearest: 1.5 times 1.5 in 16.16 gives
		// 2.25.
		return clampToInt(((long) v1 * v2 + (1 << 15)) >> 16);
	}

	/** Fixed division. */
	public static int fixedDiv(int num, int den) {
		// Out-of-range results become 0; a zero divisor still throws ArithmeticException.
		return clampToInt((((long) num) << 16) / den);
	}

	/*
	 * Returns an approximation of sqrt(x*x + y*y).
	 */
	public static int approxLength(int x, int y) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		int min = x;
		if (y < min) {
			min = y;
		}
		// Approximates max + 5/16 min: for 3 and 4 it gives 7 - 1 - 0 + 0 = 6 against the true 5,
		// since the shifts round small values down.
		return x + y - (min >> 1) - (min >> 2) + (min >> 4);
	}

	/** Copy Vec3. */
	public static void copyVec3(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	/** dst = a + b */
	public static void addVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	}

	/** dst = a - b */
	public static void subVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}

	/** dst = a - b */
	public static void subVec3(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
		dst[2] = a[2] - b[2];
	}

	/** dst = src * c */
	public static void scaleVec2(int[] dst, int[] src, int c) {
		dst[0] = fixedMul(src[0], c);
		dst[1] = fixedMul(src[1], c);
	}

	/** Dot product. */
	public static int dotVec2(int[] a, int[] b) {
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}

	/** Vector angle. */
	public static int vectorAngle(int[] a) {
		return atan2Fixed(a[0], a[1]);
	}

	/**
	 * Returns approximate vector length value.
	 */
	public static int vectorLength(int[] a) {
		return approxLength(a[0], a[1]);
	}

	/**
	 * Returns approximate vector length value: max(x,y,z) + 11/32 * mid(x,y,z) + 1/4 * min(x,y,z).
	 */
	public static int vectorLength3(int[] a) {
		int x = a[0], y = a[1], z = a[2];
		int mid = y;
		int min = x;
		if (min < 0) {
			min = -min;
		}
		if (mid < 0) {
			mid = -mid;
		}
		if (z < 0) {
			z = -z;
		}
		if (mid < min) {
			int t = min;
			min = mid;
			mid = t;
		}
		if (z < mid) {
			int t = mid;
			mid = z;
			z = t;
		}
		if (mid < min) {
			int t = min;
			min = mid;
			mid = t;
		}
		// For 1, 1, 1 in 16.16 this gives 65536 + 11*2048 + 16384, about 1.59 against the true
		// 1.73.
		return z + 11 * (mid >> 5) + (min >> 2);
	}

	/** Vector interpolation: src1 at position from, src2 at position to, dst at value. */
	public static void lerpVec3(int[] dst, int[] src1, int[] src2, int from, int to, int value) {
		for (int i = 0; i < 3; i++) {
			dst[i] = lerp(src1[i], src2[i], from, to, value);
		}
	}

	/**
	 * Calculates sin(angle).
	 * 
	 * @param value In Fixed point format.
	 * @return In Fixed point format.
	 */
	private static int sinOf(int value) {
		// Folds the angle into 0..90 degrees using the sine symmetries, then interpolates between
		// the 33 table points a quarter turn apart.
		value = floorMod(value, deg360);

		int sign = 1, min = 0, max = 0;
		if (value > deg180) {
			sign = -1;
			value -= deg180;
		}
		if (value > deg90) {
			value = deg180 - value;
		}

		for (int i = 0; i < sineSteps; ++i) {
			// Each table step spans deg90/32, about 3217 units or 2.8 degrees.
			max = deg90 * (i + 1) / sineSteps;
			if (value >= min && value <= max) {
				return lerp(sineTable[i], sineTable[i + 1], min, max, value) * sign;
			}
			min = max;
		}

		return 0;
	}

	/**
	 * Calculates cos(angle).
	 * 
	 * @param value In Fixed point format.
	 * @return In Fixed point format.
	 */
	public static int cosOf(int value) {
		// Uses cos(a) = sin(a + 90 degrees).
		return sinOf(value + deg90);
	}

	/** Returns atan2(y,x), interpolated from the sine table. */
	private static int atan2Fixed(int y, int x) {
		// Integer.MIN_VALUE stands for no angle, for the zero vector or if no table step matches.
		if (y == 0 && x == 0) {
			return Integer.MIN_VALUE;
		}
		int sign = -1, max = deg90;
		if (y < 0) {
			sign = 1;
			y = -y;
		}
		if (x < 0) {
			sign = -sign;
			x = -x;
			max = -max;
		}
		// f changes sign when the tested angle passes the direction of (x, y); the zero crossing
		// is then interpolated linearly between the two steps.
		int f0 = fixedMul(x, sineTable[0]) - fixedMul(y, sineTable[sineSteps]);
		for (int i = 0; i < sineSteps; ++i) {
			int f1 = fixedMul(x, sineTable[i + 1]) - fixedMul(y, sineTable[sineSteps - 1 - i]);
			if (f0 <= 0 && f1 >= 0) { // x and y values lie between tick i and i+1
				return lerp(max + sign * deg90 * i / sineSteps, max + sign * deg90 * (i + 1) / sineSteps, f0, f1, 0);
			}
			f0 = f1;
		}
		return Integer.MIN_VALUE;
	}

	/** Returns angle mod 2Pi. */
	public static int wrapAngle(int value) {
		return floorMod(value, deg360);
	}

	/** Returns signed angle difference, in range [-Pi, Pi]). */
	public static int angleDelta(int angle1, int angle2) {
		// Result lies in -180..180 degrees, e.g. 350 minus 10 degrees gives -20.
		int delta = floorMod(angle1 - angle2, deg360);
		if (delta > deg180) {// mod 2Pi
			delta -= deg360;
		}
		return delta;
	}

	/** Scale an angle. */
	public static int scaleAngle(int value, int max, boolean integer) {
		if (integer) {
			// Truncates toward zero instead of rounding.
			return value * max / deg360;
		} else {
			// Rounds to the nearest of max steps and wraps, so an angle close to 360 degrees maps
			// to step 0; value*max is computed in int and may overflow for large max.
			return (value * max + deg180) / deg360 % max;
		}
	}

	/**
	 * Gets the direction key state.
	 * 
	 * @return The direction angle, Integer.MIN_VALUE for no direction.
	 */
	public final int getDirectionAngle() {
		for (int i = 0; i < directionKeys.length; ++i) {
			if (isKeyHeld(directionKeys[i])) {
				// Number keys are tested before game actions; only the first held direction
				// counts, so diagonals are never reported.
				return floorMod(directionAngles[i], deg360); // normalize angle
			}
		}
		for (int i = 0; i < gameActions.length; ++i) {
			if (isGameActionDown(gameActions[i])) {
				return floorMod(actionAngles[i], deg360); // normalize angle
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Calculate and store the angle of a point in angleResult.
	 * 
	 * @param y first coordinate
	 * @param x second coordinate
	 */
	public static void storeAngle(int y, int x) {
		angleResult = atan2Fixed(y, x);
	}

	/**
	 * Stores norm * sinOf(value + 90 degrees) in resultX and norm * sinOf(value) in resultY.
	 * 
	 * @param value In Fixed point format.
	 */
	public static void storeSinCos(int value, int norm) {
		// resultX holds norm*cos and resultY holds norm*sin.
		resultX = fixedMul(norm, sinOf(value + deg90));
		resultY = fixedMul(norm, sinOf(value));
	}

	/**
	 * Union two rectangle. (Shape has x0,y0,x1,y1 form.)
	 * 
	 * @param box The rectangle to be extended.
	 * @param bounds The rectangle to be added.
	 */
	public static void unionBounds(int[] box, int[] bounds) {
		// A box with both x bounds 0 is treated as empty and takes the new bounds; a real box
		// spanning exactly 0..0 is treated the same.
		if (0 == box[0] && 0 == box[2]) {
			box[0] = bounds[0];
			box[2] = bounds[2];
		} else {
			box[0] = Math.min(box[0], bounds[0]);
			box[2] = Math.max(box[2], bounds[2]);
		}
		if (0 == box[1] && 0 == box[3]) {
			box[1] = bounds[1];
			box[3] = bounds[3];
		} else {
			box[1] = Math.min(box[1], bounds[1]);
			box[3] = Math.max(box[3], bounds[3]);
		}
	}

	/**
	 * Intersect two rectangle. (Shape has x0,y0,x1,y1 form.)
	 * 
	 * @param first The intersected rectangle1.
	 * @param second The intersected rectangle2.
	 * @param intersection The intersection to be calculated. Null to no store.
	 * @return Return true if they intersect.
	 */
	public static boolean intersectRect(int[] first, int[] second, int[] intersection) {
		int bx0 = Math.max(first[0], second[0]);
		int by0 = Math.max(first[1], second[1]);
		int bx1 = Math.min(first[2], second[2]);
		int by1 = Math.min(first[3], second[3]);

		if (intersection != null) {
			intersection[0] = bx0;
			intersection[1] = by0;
			intersection[2] = bx1;
			intersection[3] = by1;
		}

		// Touching edges do not count as intersecting, but intersection is written either way and may be
		// inverted.
		if (bx0 < bx1 && by0 < by1) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the cached bitmap font.
	 * 
	 * @return The font, null for an invalid id.
	 */
	static Font getFont(int fontId) {
		// Clearing the upper bits strips the 0x10000 no-shadow flag before the lookup.
		int id = fontId & 0xffff;
		if (id < 0 || id >= 4) {
			return null;
		}
		if (fonts[id] == null) {
			fonts[id] = Font.fonts[id];
		}
		return fonts[id];
	}

	static int getFontHeight(int fontId) {
		Font font = getFont(fontId);
		return font != null ? font.height : 0;
	}

	static int getTextWidth(int fontId, String text) {
		Font font = getFont(fontId);
		return font != null ? font.measureString(text) : 0;
	}

	/** Shortens the text from its end until it fits width pixels. */
	static String fitText(String text, int fontId, int width) {
		int n = text.length();
		while (n > 0 && getTextWidth(fontId, text.substring(0, n)) > width) {
			n--;
		}
		return text.substring(0, n);
	}

	static Vector wrapText(String text, int fontId, int width) {
		// Breaks the text in several lines using the current font
		Font font = getFont(fontId);
		if (null == font) {
			return null;
		}
		Vector lines = new Vector();
		int lineStart = 0;
		int breakAt = 0;
		int lineWidth = 0;
		int len = text.length();
		int i = 0;
		// Runs one step past the end with a virtual newline so the last line is always emitted.
		while (i <= len) {
			boolean brk = false;
			char ch = (i < len) ? text.charAt(i) : '\n';

			if (ch == ' ') {
				breakAt = i;
			}
			if (ch == '\n') {
				brk = true;
			} else if ((lineWidth += font.measureChar(ch)) > width) {
				brk = true;
			}
			if (brk) {
				// With no space in the line, or at a newline, the line breaks at the current
				// position.
				if (breakAt == lineStart || ch == '\n') {
					breakAt = i;
				}
				if (breakAt != lineStart) {
					// Restarts after the last space so the word that overflowed begins the next
					// line.
					i = breakAt;
				}
				// The space or newline at the break is skipped so it does not start the next line.
				if (ch == '\n' || ch == ' ') {
					++i;
				}
				lines.addElement(text.substring(lineStart, breakAt).trim());
				lineStart = i;
				breakAt = i;
				lineWidth = 0;
				continue;
			}
			++i;
		}
		return lines;
	}

	static void drawText(PixelCanvas canvas, String text, int fontId, int x, int y, int justify, int color) {
		// Sets the 0x10000 flag, so plain drawText never draws a shadow.
		drawTextFlags(canvas, text, fontId | 0x10000, x, y, justify, color, 0);
	}

	/** Draws a text; the flag 0x10000 in fontId disables the shadow. */
	static void drawTextFlags(PixelCanvas canvas, String text, int fontId, int x, int y, int justify, int color, int shadowColor) {
		Font font = getFont(fontId & ~0x10000);
		if (font == null) {
			return;
		}
		int textWidth = font.measureString(text);
		int textHeight = font.height;

		// Set anchor point
		if ((justify & Graphics.HCENTER) != 0) {
			x -= textWidth / 2;
		}
		if ((justify & Graphics.RIGHT) != 0) {
			x -= textWidth;
		}
		if ((justify & Graphics.VCENTER) != 0) {
			y -= textHeight / 2;
		}
		if ((justify & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		}

		// Set font
		canvas.font = font;
		// The shadow is four copies offset by one pixel each way, drawn before the text so it
		// shows only at the edges.
		if ((fontId & 0x10000) == 0) {
			// Draw shadow
			canvas.color = shadowColor;
			canvas.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
			canvas.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
			canvas.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
			canvas.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
		}

		// Draw the string
		canvas.color = color;
		canvas.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	static String formatString(String text, Object[] args) {
		String formatedString = new String(text);
		if (null == args) {
			return formatedString;
		}
		// Replaces from the highest index down so "%1" is not matched inside "%10"; only the first
		// occurrence of each marker is replaced.
		for (int i = args.length - 1; i >= 0; i--) {
			String substring = "%" + (i + 1);
			int p = formatedString.indexOf(substring);
			if (p >= 0) {
				String end = formatedString.substring(p + substring.length());
				String v = (null == args[i]) ? "null" : args[i].toString();
				formatedString = formatedString.substring(0, p) + v + end;
			}
		}
		return formatedString;
	}

	static void drawLines(PixelCanvas g, Vector lines, int fontId, int x, int y, int justify, int color) {

		Font font = getFont(fontId | 0x10000);
		if (font != null) {
			// Calculate text height
			int totalHeight = font.height * lines.size();
			// Set y to the first line, depending of the justify
			if ((justify & Graphics.VCENTER) != 0) {
				// Moves to the center of the first line, since each line is then centered by
				// drawTextFlags on its own y.
				y -= totalHeight / 2;
				y += font.height / 2;
			}
			if ((justify & Graphics.BOTTOM) != 0) {
				y -= totalHeight;
				y += font.height;
			}
			// Draw all lines without shadow
			for (int i = 0; i < lines.size(); i++) {
				drawTextFlags(g, (String) lines.elementAt(i), fontId | 0x10000, x, y + i * font.height, justify, color, 0);
			}
		}
	}

	private static void clearKeyState(int[] keyState) {
		for (int i = 0; i < 4; i++) {
			keyState[i] = 0;
		}
	}

	public final void resetInput() {
		clearKeyState(this.currentKeys);
		clearKeyState(this.pressedKeys);
		clearKeyState(this.previousKeys);
		this.leftKeyHeld = false;
		this.rightKeyHeld = false;
	}

	protected void keyPressed(int keyCode) {
		boolean handledBySoftKey = false;
		keyDown = true;
		// This key code is ignored entirely and does not count as a press.
		if (-10 == keyCode) {
			return;
		}
		// Consider selection event
		if (this.softKeyLabels[0] != null && keyCode == -6) {
			this.leftKeyHeld = true;
			this.leftKeyPressed = true;
			handleSoftKey(-6);
			handledBySoftKey = true;
		}
		if (this.softKeyLabels[1] != null && keyCode == -7) {
			this.rightKeyHeld = true;
			this.rightKeyPressed = true;
			handleSoftKey(-7);
			handledBySoftKey = true;
		}

		// Key sets hold at most four codes; a fifth simultaneous key is dropped and 0 marks a free
		// slot.
		addKey(this.currentKeys, keyCode);
		addKey(this.pressedKeys, keyCode);
		if (!handledBySoftKey) {
			onKeyAction(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == -6) {
			this.leftKeyHeld = false;
		}
		if (keyCode == -7) {
			this.rightKeyHeld = false;
		}

		int keyState[] = this.currentKeys;
		if (keyCode != 0) {
			// Removes only the first match; duplicates never occur since addKey refuses them.
			for (int j = 0; j < 4; j++) {
				if (keyState[j] == keyCode) {
					keyState[j] = 0;
					return;
				}
			}
		}
	}

	private static boolean containsKey(int[] keyState, int keyCode) {
		for (int i = 0; i < 4; i++) {
			if (keyState[i] == keyCode) {
				return true;
			}
		}
		return false;
	}

	private boolean isGameActionHeld(int[] keyState, int gameAction) {
		try {
			for (int i = 0; i < 4; i++) {
				// getGameAction throws for codes that are not game keys, which ends the whole scan
				// as false.
				if (keyState[i] != 0 && getGameAction(keyState[i]) == gameAction) {
					return true;
				}
			}
		} catch (IllegalArgumentException iae) {
			return false;
		}
		return false;
	}

	private synchronized boolean addKey(int[] keyState, int keyCode) {
		if (keyCode == 0 || containsKey(keyState, keyCode)) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (keyState[i] == 0) {
				keyState[i] = keyCode;
				return true;
			}
		}
		return false;
	}

	private void handleSoftKey(int keyCode) {
		onKeyAction(keyCode);
		addKey(this.pressedKeys, keyCode);
	}

	public final boolean isKeyHeld(int keyCode) {
		return containsKey(this.currentKeys, keyCode);
	}

	public final boolean wasKeyHeld(int keyCode) {
		return containsKey(this.previousKeys, keyCode);
	}

	public final boolean isGameActionDown(int gameAction) {
		return isGameActionHeld(this.currentKeys, gameAction);
	}

	public final boolean wasGameActionDown(int gameAction) {
		return isGameActionHeld(this.previousKeys, gameAction);
	}

	// Override Methods

	public void onKeyAction(int key) {
	}

	/**
	 * All blocks load on the first call only; the resource name is ignored afterwards, and a
	 * failed load leaves dataBlocks null so the return throws.
	 */
	public static DataInputStream openDataBlock(String resourceName, int index) {
		if (null == dataBlocks) {
			try {
				DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));
				int count = in.readShort();
				dataBlocks = new byte[count][];
				for (int i = 0; i < dataBlocks.length; ++i) {
					dataBlocks[i] = readBlock(in);
				}
				in.close();
			} catch (Exception e) {
			}
		}
		return new DataInputStream(new ByteArrayInputStream(dataBlocks[index]));
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		// Each block is a 4-byte length followed by that many bytes.
		int length = in.readInt();
		byte[] array = new byte[length];
		in.readFully(array);
		return array;
	}

	/** Read array of String (encoded as UTF). */
	public static String[] readStringArray(DataInputStream in) {
		try {
			// Lengths are signed shorts here, so more than 32767 entries cannot be read back.
			String[] array = new String[in.readShort()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = in.readUTF();
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Read array of byte arrays. */
	public static byte[][] readByteArrays(DataInputStream in) {
		try {
			byte[][] array = new byte[in.readShort()][];
			for (int i = 0; i < array.length; ++i) {
				array[i] = new byte[in.readShort()];
				for (int k = 0; k < array[i].length; ++k) {
					array[i][k] = in.readByte();
				}
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Writes array of byte arrays. */
	public static void writeByteArrays(DataOutputStream out, byte[][] a) {
		try {
			out.writeShort(a.length);
			for (int i = 0; i < a.length; ++i) {
				byte[] block = a[i];
				out.writeShort(block.length);
				for (int k = 0; k < block.length; ++k) {
					out.writeByte(block[k]);
				}
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Read array of short array. */
	private static short[][] readShortArrays(DataInputStream in) {
		try {
			short[][] array = new short[in.readShort()][];
			for (int i = 0; i < array.length; ++i) {
				array[i] = new short[in.readShort()];
				for (int k = 0; k < array[i].length; ++k) {
					array[i][k] = in.readShort();
				}
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Read array of array of short array. */
	public static short[][][] readShortArrays3(DataInputStream in) {
		try {
			short[][][] array = new short[in.readShort()][][];
			for (int i = 0; i < array.length; ++i) {
				array[i] = readShortArrays(in);
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Read array of int. */
	public static int[] readIntArray(DataInputStream in) {
		try {
			int[] array = new int[in.readShort()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = in.readInt();
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Writes array of int. */
	public static void writeIntArray(DataOutputStream out, int[] a) {
		try {
			out.writeShort(a.length);
			for (int i = 0; i < a.length; ++i) {
				out.writeInt(a[i]);
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Read array of int vector. */
	public static int[][] readIntArrays(DataInputStream in) {
		try {
			int[][] array = new int[in.readShort()][];
			for (int i = 0; i < array.length; ++i) {
				array[i] = readIntArray(in);
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Writes array of int vector. */
	public static void writeIntArrays(DataOutputStream out, int[][] a) {
		try {
			out.writeShort(a.length);
			for (int i = 0; i < a.length; ++i) {
				writeIntArray(out, a[i]);
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Read array of array of int array. */
	public static int[][][] readIntArrays3(DataInputStream in) {
		try {
			int[][][] array = new int[in.readShort()][][];
			for (int i = 0; i < array.length; ++i) {
				array[i] = readIntArrays(in);
			}
			return array;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** Writes array of array of int array. */
	public static void writeIntArrays3(DataOutputStream out, int[][][] a) {
		try {
			out.writeShort(a.length);
			for (int i = 0; i < a.length; ++i) {
				writeIntArrays(out, a[i]);
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// ---- audio
	private static boolean soundEnabled = true;
	private static boolean musicPlaying;

	private static byte[][] midiData;
	private static int pendingTrack = -1;
	private static int pendingMusic = -1;
	private static Player player;
	private static int playingTrack;

	/** Enables/disables audio. */
	public static void setSoundEnabled(boolean value) {
		stopMusic();
		soundEnabled = value;
	}

	/** Gets if audio is enabled. */
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	/** Toggle music. */
	public static void toggleSound() {
		boolean newValue = !isSoundEnabled();
		stopMusic();
		soundEnabled = newValue;
	}

	public void playerUpdate(Player player, String event, Object eventData) {
	}

	/** Load all audio resources. */
	public static void loadMusic() {
		if (null != midiData) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/Sounds.bin"));
			// The first entry counted in Sounds.bin is not read, so midiData has one entry fewer
			// than the stored count.
			midiData = new byte[in.readShort() - 1][];
			for (int i = 0; i < midiData.length; ++i) {
				midiData[i] = readBlock(in);
			}
			in.close();
		} catch (Exception e) {
		}
		// Clears any pending music and releases any player after loading.
		stopMusic();
	}

	/** Plays specified music. */
	public static void setPendingMusic(int track) {
		pendingMusic = track;
	}

	/** Stops current music. */
	public static void stopMusic() {
		pendingMusic = -1;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	/** Gets current playing music. */
	private static int getPlayingTrack() {
		// Returns -1 when nothing is started, so any track of 0 or above may start.
		return isTrackPlaying(playingTrack) ? playingTrack : -1;
	}

	/** Gets if sound is playing. */
	public static boolean isTrackPlaying(int track) {
		if (player == null) {
			return false;
		}
		if (playingTrack != track) {
			return false;
		}
		if (track == 0) {
			return false;
		}
		// Track 0 never counts as playing, so a request for track 0 cannot pass the higher-track
		// check in run while nothing else plays.
		return player != null && player.getState() == Player.STARTED;
	}

	// ---- resource loading and drawing
	private static String[] imageNames;
	private static int[] imageSizes;
	private static int[] imageOrder;

	private static byte[] spriteRefCounts;
	private static IndexedBitmap[] spriteCache;
	private static int[] spriteUseStamp;
	private static int useCounter;

	private static short[] spriteSplit;
	private static short[][] spritePlainFrames;
	private static short[][] spriteCompositeFrames;
	private static short[][] spriteData;
	private static int[][] palettes;
	protected static int paletteIndex = -1;
	private static boolean spritesLoaded = false;

	/**
	 * Load the stream of images.
	 * 
	 * @param in The stream contains of the images.
	 */
	public static void loadImageIndex(InputStream in) {
		try {
			DataInputStream din = new DataInputStream(in);
			spriteRefCounts = new byte[33];
			spriteCache = new IndexedBitmap[33];
			spriteUseStamp = new int[33];
			spriteSplit = new short[33];
			spritePlainFrames = new short[33][];
			spriteCompositeFrames = new short[33][];
			spriteData = new short[33][];
			for (int i = 0; i < 33; ++i) {
				loadSpriteSheet(din, i);
			}
			din.close();
			din = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
			imageNames = new String[din.readShort()];
			imageSizes = new int[imageNames.length];
			imageOrder = new int[imageNames.length];
			for (int i = 0; i < imageNames.length; ++i) {
				imageNames[i] = din.readUTF();
				imageSizes[i] = din.readInt();
				imageOrder[i] = i;
			}
			boolean swapped;
			do // Bubble sort
			{
				swapped = false;
				for (int i = 0; i < imageSizes.length - 1; ++i) {
					// Sorts indices by image size descending without moving the names or sizes.
					if (imageSizes[imageOrder[i]] < imageSizes[imageOrder[i + 1]]) {
						int t = imageOrder[i];
						imageOrder[i] = imageOrder[i + 1];
						imageOrder[i + 1] = t;
						swapped = true;
					}
				}
			} while (swapped);
			din.close();
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Load the palettes from the stream.
	 * 
	 * @param in The stream read.
	 */
	public static void loadPalettes(DataInputStream in) {
		try {
			// Every palette has 256 entries; unread entries stay 0.
			palettes = new int[in.readShort()][256];
			for (int i = 0; i < palettes.length; ++i) {
				// The stored count is in bytes, three per color, so 768 gives 256 entries; any
				// remainder below 3 is not read.
				for (int colorCount = in.readInt(), p = 0; p < colorCount / 3; ++p) {
					int r = in.readUnsignedByte();
					int g = in.readUnsignedByte();
					int b = in.readUnsignedByte();
					palettes[i][p] = PixelCanvas.rgb(r, g, b);
				}
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// ---- resource loading and drawing
	private static void loadSpriteSheet(DataInputStream in, int sprite) throws IOException {
		int frameCount = in.readShort();
		// Seven shorts per frame: refX, refY, width, height, flags, then source X and Y in the
		// sheet image.
		short[] frameInfo = new short[7 * frameCount];
		for (int i = 0; i < frameInfo.length; i += 7) {
			frameInfo[i + 5] = in.readShort(); // frameXS[i]
			frameInfo[i + 6] = in.readShort(); // frameYS[i]
			frameInfo[i + 2] = in.readShort(); // frameW [i]
			frameInfo[i + 3] = in.readShort(); // frameH [i]
			frameInfo[i] = in.readShort(); // refX   [i]
			frameInfo[i + 1] = in.readShort(); // refY   [i]
			frameInfo[i + 4] = in.readByte(); // frameT[i]
		}
		// Records the number of plain frames; frame indices at or above this value refer to the
		// composite table read next.
		spriteSplit[sprite] = (short) frameCount;
		spritePlainFrames[sprite] = frameInfo;

		frameCount = in.readShort();
		frameInfo = new short[7 * frameCount];
		short[][] frameMods = new short[frameCount][];
		int infoSize = 0;
		int modCount = 0;
		for (int i = 0; i < frameInfo.length; i += 7) {
			frameInfo[i + 2] = in.readShort(); // frameW[i]
			frameInfo[i + 3] = in.readShort(); // frameH[i]
			frameInfo[i] = in.readShort(); // refX [i]
			frameInfo[i + 1] = in.readShort(); // refY [i]
			int modsSize = in.readShort();
			// Two bytes per composite frame are read and not kept; they must still be consumed to
			// keep the stream aligned.
			in.readByte();
			in.readByte();
			// For composite frames slots 5 and 6 hold the first and end sub-frame indices into
			// spriteData instead of source coordinates; each sub-frame takes three shorts: dx, dy
			// and frame.
			frameInfo[i + 5] = (short) modCount; // first sub-frame index
			modCount += modsSize;
			infoSize += modsSize * 3;
			frameInfo[i + 6] = (short) modCount; // end sub-frame index
			frameMods[i / 7] = new short[modsSize * 3];
			// Init the sub-mod array and map in sub-frame data of this frame
			for (int m = 0; m < modsSize * 3; m += 3) {
				frameMods[i / 7][m] = in.readShort(); // modX[i][m]
				frameMods[i / 7][m + 1] = in.readShort(); // modY[i][m]
				frameMods[i / 7][m + 2] = in.readByte(); // [m]
			}
		}
		short[] frameSubs = new short[infoSize];
		int subOffset = 0;
		for (int j = 0; j < frameCount; ++j) {
			if (frameMods[j] != null) {
				System.arraycopy(frameMods[j], 0, frameSubs, subOffset, frameMods[j].length);
				subOffset += frameMods[j].length;
			}
		}
		spriteCompositeFrames[sprite] = frameInfo;
		spriteData[sprite] = frameSubs;
	}

	private static void evictOldestSprite() {
		try {
			// Bumped on every eviction, so later uses get a newer stamp than sprites loaded before
			// the eviction.
			++useCounter;
			int oldest = -1;
			for (int i = 0; i < 33; ++i) {
				if (spriteCache[i] != null) {
					if (oldest < 0 || spriteUseStamp[i] < spriteUseStamp[oldest]) {
						oldest = i;
					}
				}
			}
			if (oldest >= 0) {
				spriteCache[oldest] = null;
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	private static IndexedBitmap getSprite(int sprite) {
		int attempt = 0;
		while (true) {
			try {
				// After 10 failed attempts it stops loading and returns whatever is cached, which
				// may be null.
				if (attempt < 10 && null == spriteCache[sprite]) {
					System.gc();
					DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(imageNames[sprite]));
					try {
						spriteCache[sprite] = IndexedBitmap.load(in);
					} finally {
						in.close();
					}
				}
			} catch (Throwable e) {
				// Any failure, including running out of memory, drops the least recently used
				// loaded sprite and tries again.
				evictOldestSprite();
				++attempt;
				continue;
			}
			spriteUseStamp[sprite] = useCounter;
			return spriteCache[sprite];
		}
	}

	/**
	 * Preloads the referenced sprites and unloads the others.
	 * 
	 * @param progress Whether to report the loading progress.
	 */
	public static void preloadSprites(boolean progress, int percent0, int percent1) {
		if (spritesLoaded) {
			return;
		}
		try {
			for (int i = 0; i < spriteRefCounts.length; ++i) {
				// Visits sprites in imageOrder, largest image first, so big images load while the
				// most memory is free.
				int sprite = imageOrder[i];
				if (spriteRefCounts[sprite] > 0) {
					if (null == spriteCache[sprite]) {
						getSprite(sprite);
					}
				} else {
					spriteCache[sprite] = null;
				}
				if (progress) {
					// Maps step i onto percent0..percent1; with 33 entries step 16 of 0..32 gives
					// the midpoint, e.g. 50 for 0..100.
					instance.onLoadProgress(lerp(percent0, percent1, 0, spriteRefCounts.length - 1, i));
				}
			}
			// Stays false if any load throws, so the next call retries the whole pass.
			spritesLoaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Increase reference of the sprite. A sprite cannot be drawn unless it has at least one reference.
	 * 
	 * @param sprite The sprite referenced.
	 */
	public static void retainSprite(int sprite) {
		// The first reference marks the set as not loaded, so the next preloadSprites call loads
		// this sprite.
		if (spriteRefCounts[sprite]++ == 0) {
			spritesLoaded = false;
		}
	}

	/**
	 * Decrease reference of the sprite. If reference to sprite is zero, it would be unloaded; A sprite cannot be drawn unless it has at least one reference.
	 * 
	 * @param sprite The sprite dereferenced.
	 */
	public static void releaseSprite(int sprite) {
		// Releasing an unreferenced sprite is ignored, so the count never goes below zero.
		if (spriteRefCounts[sprite] == 0) {
			return;
		}
		if (--spriteRefCounts[sprite] == 0) {
			spriteCache[sprite] = null;
		}
	}

	public static void getSpriteBounds(int sprite, int x, int y, int[] bounds) {
		// The upper bits select the sheet and the low 8 bits the frame; frames below spriteSplit
		// are plain frames and the rest are composites of sub-frames.
		int sheet = sprite >> 8;
		int frame = sprite & 255;

		short[] framesInfo;
		int frameIdx;
		if (frame < spriteSplit[sheet]) {
			framesInfo = spritePlainFrames[sheet];
			frameIdx = frame * 7;
		} else {
			framesInfo = spriteCompositeFrames[sheet];
			frameIdx = (frame - spriteSplit[sheet]) * 7;
		}
		// flag 1 mirrors horizontally, flag 2 vertically
		bounds[0] = (short) (x - ((framesInfo[frameIdx + 4] & 1) == 0 ? framesInfo[frameIdx] : (framesInfo[frameIdx + 2] - framesInfo[frameIdx] - 1)));

		bounds[1] = (short) (y - ((framesInfo[frameIdx + 4] & 2) == 0 ? framesInfo[frameIdx + 1] : (framesInfo[frameIdx + 3] - framesInfo[frameIdx + 1] - 1)));

		bounds[2] = (short) (bounds[0] + framesInfo[frameIdx + 2]);
		bounds[3] = (short) (bounds[1] + framesInfo[frameIdx + 3]);
	}

	public static short spriteWidth(int sprite) {
		getSpriteBounds(sprite, 0, 0, tmpRect);
		return (short) (tmpRect[2] - tmpRect[0]);
	}

	public static short spriteHeight(int sprite) {
		getSpriteBounds(sprite, 0, 0, tmpRect);
		return (short) (tmpRect[3] - tmpRect[1]);
	}

	public static void setPaletteIndex(int value) {
		paletteIndex = value;
	}

	public static void drawSprite(PixelCanvas canvas, int sprite, int x, int y) {
		int sheet = sprite >> 8;
		int frame = sprite & 255;

		short[] framesInfo;
		int frameIdx;
		boolean simple;
		if (frame < spriteSplit[sheet]) {
			simple = true;
			framesInfo = spritePlainFrames[sheet];
			frameIdx = frame * 7;
		} else {
			simple = false;
			framesInfo = spriteCompositeFrames[sheet];
			frameIdx = (frame - spriteSplit[sheet]) * 7;
		}

		getSpriteBounds(sprite, x, y, tmpRect);

		tmpBox[0] = canvas.getClipX();
		tmpBox[1] = canvas.getClipY();
		tmpBox[2] = tmpBox[0] + canvas.clipW;
		tmpBox[3] = tmpBox[1] + canvas.clipH;

		// Skips drawing, and so skips loading the sheet image, when the frame lies wholly outside
		// the clip.
		if (Math.max(tmpRect[0], tmpBox[0]) >= Math.min(tmpRect[2], tmpBox[2]) || Math.max(tmpRect[1], tmpBox[1]) >= Math.min(tmpRect[3], tmpBox[3])) {
			return;
		}
		if (simple) {
			canvas.drawImage(getSprite(sheet), framesInfo[frameIdx + 5], framesInfo[frameIdx + 6], tmpRect[2] - tmpRect[0], tmpRect[3] - tmpRect[1], tmpRect[0], tmpRect[1],
					0 != (1 & framesInfo[frameIdx + 4]), 0 != (2 & framesInfo[frameIdx + 4]),
					(paletteIndex == -1) ? null : palettes[paletteIndex]);
		} else {
			// A composite frame draws each sub-frame recursively at its offset from the
			// composite's top-left corner, all on the same sheet.
			int subFrame = frame - spriteSplit[sheet];
			int subFrameStart = spriteCompositeFrames[sheet][subFrame * 7 + 5];
			int subFrameEnd = spriteCompositeFrames[sheet][subFrame * 7 + 6];
			int infoIdx = subFrameStart * 3;
			int px = tmpRect[0], py = tmpRect[1];
			for (int i = subFrameStart; i < subFrameEnd; ++i) {
				int dx = spriteData[sheet][infoIdx++], dy = spriteData[sheet][infoIdx++];
				int subSprite = (sheet << 8) | spriteData[sheet][infoIdx++];
				drawSprite(canvas, subSprite, px + dx, py + dy);
			}
		}
	}

	// ---- maps

	/** Tile layers of the map. */
	protected short[][][] mapLayers;

	/** Block data of each map cell. */
	private short[][][][] mapTiles;

	public final void loadMapLayers(DataInputStream in) {
		mapLayers = readShortArrays3(in);
	}

	public final short[][] getMapLayer(int layer) {
		return mapLayers[layer];
	}

	public final void loadMapTiles(DataInputStream in) {
		// The map is a fixed grid of 15 rows by 19 columns, each cell read in row order.
		mapTiles = new short[15][19][][];
		for (int y = 0; y < 15; ++y) {
			for (int x = 0; x < 19; ++x) {
				mapTiles[y][x] = readShortArrays(in);
			}
		}
	}

	/** @return Null when not exists, the tile (block data) of that index */
	public final short[][] getTileBlock(short iy, int ix) {
		// Negative column indices are not checked and throw.
		if (iy >= 15 || iy < 0) {
			return null;
		}
		if (19 <= ix) {
			return null;
		}
		return mapTiles[iy][ix];
	}

	void initResources() {
		try {
			this.currentKeys = new int[4];
			this.pressedKeys = new int[4];
			this.previousKeys = new int[4];

			// Exactly four fonts are read in order from one stream; getFont relies on this count.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/fnt.all"));
			Font.fonts = new Font[4];
			for (int i = 0; i < Font.fonts.length; ++i) {
				Font.fonts[i] = new Font(in);
			}
			in.close();

			fonts = new Font[4];

			mainLayer = new PixelCanvas(screenWidth, screenHeight);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	void stopAudio() {
		stopMusic();
	}

	// =======================================================================
	// the display life controll
	// =======================================================================
	/** Public construct for GameScreen. */
	GameScreen(MIDlet parent) {
		super(false);
		setFullScreenMode(true);
		instance = this;
		midlet = parent;

		// Get the display from midlet.
		display = Display.getDisplay(parent);
		display.setCurrent(this);
	}

	/** When the application exposed as being hidden and put to sleep */
	@Override
	public void hideNotify() {
		if (!exiting) {
			pauseGame();
		}
	}

	/** When the application exposed as being shown again */
	@Override
	public void showNotify() {
		resumeGame();
	}

	/** Start the display thread. */
	public final void startThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Pause the exec thread.
	 */
	public synchronized final void pauseGame() {
		suspended = true;
		// Clearing keyDown holds back pending music until a new key press after resuming.
		keyDown = false;
	}

	/**
	 * Resume the exec thread.
	 */
	public synchronized void resumeGame() {
		suspended = false;
	}

	public void resetTimers() {
		resetInput();
		lastTickMillis = 0;
		frameTime = 0;
		frameCount = 0;
	}

	private long frameElapsedMillis = 0;
	private long lastTickMillis = 0;

	private static boolean keyDown;

	/** Transition to run before the next frame, 0 for none. */
	public int pendingTransition = 0;

	/** Run the thread that sequentialy do the following: input, updating state, drawing, and sound. */
	public void run() {

		try {

			// ---- Game loop -------------------------------------------------
			while (!exiting) {
				// Check if the thread suspended
				synchronized (this) {
					// Input is cleared on every change of suspended state, so keys held while
					// hidden do not stay stuck after resuming.
					if (suspended != wasSuspended) {
						wasSuspended = suspended;
						resetInput();
						// Here musicPlaying is true while suspended; on suspend the playing track
						// is remembered in pendingTrack and on resume it is queued again through
						// pendingMusic.
						if (musicPlaying != suspended) {
							musicPlaying = suspended;
							if (musicPlaying) {
								if (-1 == pendingTrack) {
									pendingTrack = getPlayingTrack(); // resume this track later
									stopMusic();
								}
							} else if (-1 != pendingTrack) {
								pendingMusic = pendingTrack;
								pendingTrack = -1;
							}
						}
						// Music is stopped on every suspend; a remembered track restarts only
						// through pendingMusic on a later frame after resuming.
						if (suspended) {
							stopMusic();
						}
					}
				}
				if (suspended) {
					keyDown = false;
					Thread.sleep(200);
					// Clearing the tick base makes the first frame after resuming report an
					// elapsed time of 0 instead of the whole pause.
					lastTickMillis = 0;
					continue;
				}

				frameTime = System.currentTimeMillis();
				// 0 on the first frame after a reset or a pause.
				frameElapsedMillis = (lastTickMillis == 0) ? 0 : (frameTime - lastTickMillis);
				lastTickMillis = frameTime;
				++frameCount;

				updateGame((int) frameElapsedMillis);
				renderFrame();

				updateOverlay();
				// This values usually consumed in updateGame every frame, so set it false every frame
				leftKeyPressed = rightKeyPressed = false;
				// The keys pressed this frame become the previous-frame set and the pressed set
				// starts empty for the next frame, so wasKeyHeld reflects only the last frame.
				synchronized (this) {
					System.arraycopy(pressedKeys, 0, previousKeys, 0, 4);
					clearKeyState(pressedKeys);
				}

				// Start the pending music
				if (keyDown && pendingMusic >= 0) {
					int track = pendingMusic;
					if (!musicPlaying && isSoundEnabled()) {
						// midiData holds one entry fewer than the count in Sounds.bin, and only
						// tracks 0..16 are accepted here.
						if (track >= 0 && track < 17) {
							if (keyDown && track > getPlayingTrack()) {
								try {
									if (playingTrack != track) {
										stopMusic();
									}
									if (player == null) {
										player = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), "audio/midi");
										playingTrack = track;
									}
									player.start();
								} catch (Throwable e) {
								}
							}
						}
					}
					pendingMusic = -1;
				}

				// Aims at one frame every 20 ms (about 50 frames a second), counted from the start
				// of this frame; no sleep when the frame ran over.
				long sleepMillis = lastTickMillis + 20 - System.currentTimeMillis();
				if (sleepMillis > 0L) {
					Thread.sleep(Math.min(sleepMillis, Integer.MAX_VALUE));
				}

			}
		} catch (Throwable ex) {
			Alert alert = new Alert("Alert");
			alert.setType(AlertType.ERROR);
			alert.setString(ex.toString());
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}

		// Reached both after a normal exit and after the error alert is shown, so the midlet is
		// always asked to exit once the loop ends.
		WRAPPER.exit(midlet);
	}

	private void drawScreen(PixelCanvas g) {
		if (!canDraw(g)) {
			return;
		}
		// Reset the clip before drawing the new frame
		g.setClip(0, 0, screenWidth, screenHeight);
		// Draw the left and right soft keys for the labels
		if (softKeyLabels[0] != null || softKeyLabels[1] != null) {
			drawSoftKeys(g, softKeyLabels[0], softKeyLabels[1], leftKeyHeld || leftKeyPressed, rightKeyHeld || rightKeyPressed);
		}
	}

	private PixelCanvas transitionFrontLayer, transitionBackLayer;

	/** Runs a transition: 1 blends the snapshot into the current frame, 2 runs 3 then 4, 3 fades the current frame in, 4 fades the snapshot out. */
	private void runTransition(int style) {

		// Style 2 is two consecutive transitions, so it takes about twice as long as the others.
		if (2 == style) {
			runTransition(3);
			runTransition(4);
			return;
		}
		final int TRANSITION_DURATION = 200;
		long timeStart = System.currentTimeMillis();

		if (null == transitionFrontLayer) {
			transitionFrontLayer = new PixelCanvas(screenWidth, screenHeight);
			transitionBackLayer = new PixelCanvas(screenWidth, screenHeight);
		}
		PixelCanvas nextLayer = mainLayer, frontLayer = transitionFrontLayer, backLayer = transitionBackLayer;

		// Draws over the front layer and then uses it as the snapshot blended against the main
		// layer.
		drawScreen(frontLayer);

		// The loop is bounded by wall-clock time, not by frame count, so a slow device shows fewer
		// intermediate frames but the transition still lasts about 200 ms.
		for (int time = 0; time < TRANSITION_DURATION; time = (int) (System.currentTimeMillis() - timeStart)) {
			int nextAlpha = (255 * time) / TRANSITION_DURATION;
			backLayer.attach(getGraphics());
			switch (style) {
				case 1:
					int[] nextPixels = nextLayer.pixels;
					int[] frontPixels = frontLayer.pixels;
					try {
						// The loop has no bound of its own; it stops when indexing past the end of
						// either pixel array throws, which the catch below swallows.
						for (int i = 0, inverseAlpha = 255 - nextAlpha; true; ++i) {
							int nextColor = nextPixels[i];
							int frontColor = frontPixels[i];
							// Mixes each RGB channel separately, each term shifted right by 8, so
							// a full-alpha pair can lose one step per channel (255*255>>8 is 254);
							// alpha bits of the result are always zero.
							backLayer.pixels[i] = ((((inverseAlpha * ((nextColor >> 16) & 0xFF)) >> 8) + ((nextAlpha * ((frontColor >> 16) & 0xFF)) >> 8)) << 16)
									| ((((inverseAlpha * ((nextColor >> 8) & 0xFF)) >> 8) + ((nextAlpha * ((frontColor >> 8) & 0xFF)) >> 8)) << 8) | ((((inverseAlpha * (nextColor & 0xFF)) >> 8) + ((nextAlpha * (frontColor & 0xFF)) >> 8)));
						}
					} catch (Exception e) {
						// the loop ends at the end of the pixel array
					}
					break;
				case 3:
					backLayer.fadeColors(nextLayer.pixels, 0, nextAlpha);
					break;
				case 4:
					backLayer.fadeColors(frontLayer.pixels, 0, 255 - nextAlpha);
					break;
				default:
					break;
			}
			backLayer.flush();
			flushGraphics();
		}
		// A transition blocks the game loop for its whole duration, so the tick base is cleared to
		// keep the next frame from seeing a 200 ms elapsed time.
		lastTickMillis = 0;
	}

	/** Render current display frame. */
	public final void renderFrame() {
		synchronized (this) {
			if (suspended) {
				return;
			}
		}
		if (pendingTransition != 0) {
			runTransition(pendingTransition);
			pendingTransition = 0;
		}
		Graphics g = getGraphics();
		if (null == g || null == mainLayer) {
			return;
		}
		mainLayer.attach(g);
		drawScreen(mainLayer);
		mainLayer.flush();
		flushGraphics();
	}

	/** Saved soft key states. */
	private Stack stateStack = new Stack();

	/** Saves the soft key state and sets new labels by text id (negative for none). */
	public final void pushState(int leftTextId, int rightTextId) {
		// Saves the label text and argument of both soft keys so popState can restore them.
		stateStack.push(new Object[]
		{ softKeyLabels[0], softKeyLabels[1], new Integer(softKeyArgs[0]), new Integer(softKeyArgs[1]) });

		setSoftKeys((leftTextId >= 0) ? GameCore.getString(leftTextId) : null, (rightTextId >= 0) ? GameCore.getString(rightTextId) : null, leftTextId, rightTextId);
	}

	/** Restores old soft key state. */
	public final Object[] popState() {
		// Popping an empty stack clears both soft keys and returns null.
		Object[] state = (stateStack.empty() ? null : (Object[]) stateStack.pop());
		if (null == state) {
			setSoftKeys(null, null, -1, -1);
		} else {
			setSoftKeys((String) state[0], (String) state[1], ((Integer) state[2]).intValue(), ((Integer) state[3]).intValue());
		}
		return state;
	}

	/** Sets one soft key label by text id (negative for none). */
	public final void setSoftKeyById(int key, int menuId) {
		setSoftKeyLabel(key, (menuId >= 0) ? GameCore.getString(menuId) : null, menuId);
	}

	private void setSoftKeys(String leftKey, String rightKey, int leftKeyArg, int rightKeyArg) {
		setSoftKeyLabel(0, leftKey, leftKeyArg);
		setSoftKeyLabel(1, rightKey, rightKeyArg);
	}

	private void setSoftKeyLabel(int key, String text, int menuId) {
		// Compares labels by reference, so an equal string from another source is still assigned.
		if (softKeyLabels[key] == text && softKeyArgs[key] == menuId) {
			return;
		}
		this.softKeyLabels[key] = text;
		this.softKeyArgs[key] = menuId;
	}

	public void commandAction(Command c, Displayable s) {
	}

	///////////////

	/** Update game logic */
	protected void updateGame(int elapsedTime) {
	}

	/** Called after each frame is rendered. */
	protected void updateOverlay() {
	}

	//// paint-related

	/** Draws the soft key labels. */
	public void drawSoftKeys(PixelCanvas g, String leftLabel, String rightLabel, boolean leftPressed, boolean rightPressed) {
	}

	public boolean canDraw(PixelCanvas g) {
		return true;
	}

	public static void getBounds(PixelCanvas g, int[] d) {
		d[0] = g.getClipX();
		d[1] = g.getClipY();
		d[2] = g.getClipX() + g.clipW;
		d[3] = g.getClipY() + g.clipH;
	}

	public static void setClipRect(PixelCanvas g, int[] d) {
		g.setClip(d[0], d[1], d[2] - d[0], d[3] - d[1]);
	}

	public static void intersectClip(PixelCanvas g, int[] d) {
		g.intersectClip(d[0], d[1], d[2] - d[0], d[3] - d[1]);
	}

	public static void drawRegion(PixelCanvas g, int borderColor, int fillColor, int x, int y, int w, int h) {
		g.color = fillColor;
		g.fillRect(x, y, w, h);
		g.color = borderColor;
		g.drawRect(x, y, w, h);
	}

	static long nowMillis() {
		return System.currentTimeMillis();
	}

	void onLoadProgress(int percent) {

	}

	/** Throws the given throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets any throwable, checked or not, pass through methods that declare
		// none; the return type exists only so callers can write throw.
		throw (T) thrown;
	}
}
