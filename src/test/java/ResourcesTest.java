import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The generated resources as the game's own loaders read them at boot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {

	@Test
	public void a_bootLoadsFontsStringsSheetsTemplatesAndMusic() throws Exception {
		GameCore game = GameDriver.boot();
		assertEquals(17, GameCore.loadedMode);
		for (int font = 0; font < 4; font++) {
			assertTrue(GameScreen.getFontHeight(font) > 0);
		}
		assertEquals("New game", GameCore.getString(33));
		assertEquals("Continue", GameCore.getString(32));
		Method getSprite = GameScreen.class.getDeclaredMethod("getSprite", int.class);
		getSprite.setAccessible(true);
		for (int sheet = 0; sheet < 33; sheet++) {
			assertNotNull("sheet " + sheet, getSprite.invoke(null, sheet));
		}
		assertEquals(16, GameScreen.spriteHeight(15 << 8 | 24));
		EffectData[] templates = (EffectData[]) GameDriver.field(GameCore.class, "objectSlots").get(game);
		assertTrue(templates.length > 35);
		assertTrue(templates[1].isFlagged());
		assertEquals(17, ((byte[][]) GameDriver.field(GameScreen.class, "midiData").get(null)).length);
		// readTrailer, the last section: every area's track is one that can be played (0..16)
		for (int track : (int[]) GameDriver.field(GameCore.class, "musicTracks").get(game)) {
			assertTrue(track >= 0 && track <= 16);
		}
	}

	/** The screens' own strings have labels; the action menus' rows name their own; the hint fits. */
	@Test
	public void c_screensDrawLabels() throws Exception {
		GameCore game = GameDriver.boot();
		for (int id : new int[] { 6, 27, 28, 29, 39, 127, 140, 141, 142, 143, 193, 67, 68, 69, 70, 71, 72, 73, 74, 75 }) {
			assertFalse(GameCore.getString(id).startsWith("Text "));
		}
		int[][] entries = (int[][]) GameDriver.field(GameCore.class, "entryData").get(game);
		for (int group = 0; group < 7; group++) {
			for (int value : entries[group]) {
				assertTrue(value > 20);
			}
		}
		// an offer's notice (text, row text) too
		for (int[] offer : (int[][]) GameDriver.field(GameCore.class, "offerDefs").get(game)) {
			assertTrue(offer[7] > 20 && offer[8] > 20 && offer[9] > 20);
		}
		assertTrue(GameScreen.getTextWidth(3, GameCore.getString(64)) <= 170);
	}

	/** The readers of initResources, in its order, consume /bin.all to its last byte. */
	@Test
	public void b_binAllEndsWhereTheLastReaderStops() throws Exception {
		GameCore game = GameDriver.boot();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		InputStream in = getClass().getResourceAsStream("/bin.all");
		for (int b; (b = in.read()) >= 0;) {
			all.write(b);
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(all.toByteArray());
		DataInputStream dis = new DataInputStream(bytes);
		GameScreen.loadPalettes(dis);
		GameScreen.readStringArray(dis);
		game.loadMapLayers(dis);
		String[] readers = { "readScripts", "readHeader", "readGroups", "readSpriteTable", "readEventRules",
				"readEntries", "readStageData", null, "readData", "readUnits", "readCycles", "readEntryTriples",
				"readItems", "readItemTable", "readTimers", "readOffers", "readItemDefs", "readRanges",
				"readTables", "readSpriteRecords", "readTrailer" };
		for (String reader : readers) {
			if (null == reader) {
				GameScreen.readShortArrays3(dis);
				continue;
			}
			Method m = GameCore.class.getDeclaredMethod(reader, DataInputStream.class);
			m.setAccessible(true);
			m.invoke(game, dis);
		}
		assertEquals(0, bytes.available());
	}

	/** A path count of -1 reads no path; a template takes its parent's count (section 5) when it has none. */
	@Test
	public void d_loadersReadNoPathAndTheParentsCount() throws Exception {
		GameCore game = GameDriver.boot();
		EffectData[] templates = (EffectData[]) GameDriver.field(GameCore.class, "objectSlots").get(game);
		Actor actor = new Actor(templates[2], 0);
		actor.readPath(new DataInputStream(new ByteArrayInputStream(new byte[] {-1})));
		assertEquals(null, actor.path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// type 5, parent 5, level, flags, value, category, cost, duration, no sections
		out.writeInt(5);
		out.writeInt(5);
		out.writeShort(0);
		for (int i = 0; i < 5; i++) {
			out.writeInt(0);
		}
		out.writeShort(0);
		templates[5].imageIndex = 3;
		EffectData child = new EffectData();
		child.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		templates[5].imageIndex = 0;
		assertEquals(3, child.imageIndex);
	}

	/** Palette indices above 127 draw; an image outside the clip draws nothing; collision cells end at the map's border. */
	@Test
	public void e_drawingAndCollisionStayInsideTheirBounds() throws Exception {
		GameDriver.boot();
		// an 8 x 1 bitmap of 256 colours: index 200 is 0x123456, index 255 magenta (transparent)
		byte[] file = new byte[54 + 1024 + 8];
		ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0x4D42).putInt(file.length).putInt(0).putInt(54 + 1024);
		b.putInt(40).putInt(8).putInt(1).putShort((short) 1).putShort((short) 8).putInt(0).putInt(8).putLong(0).putLong(0);
		for (int i = 0; i < 256; i++) {
			b.putInt(255 == i ? 0xFF00FF : 200 == i ? 0x123456 : 0);
		}
		b.put(new byte[] {(byte) 200, (byte) 255, (byte) 200, (byte) 200, (byte) 200, (byte) 200, (byte) 200, (byte) 200});
		IndexedBitmap image = IndexedBitmap.load(new ByteArrayInputStream(file));
		PixelCanvas canvas = new PixelCanvas(16, 16);
		canvas.setClip(0, 0, 8, 8);
		canvas.drawImage(image, 0, 0, 8, 1, -20, 0, true, false, null);
		canvas.drawImage(image, 0, 0, 8, 1, 0, 2, false, false, null);
		// logical pixel (x, y) is pixels[2 * (y * 32 + x)]
		for (int x = 0; x < 16; x++) {
			assertEquals(0, canvas.pixels[2 * x]);
		}
		assertEquals(0x123456, canvas.pixels[2 * 64]);
		assertEquals(0, canvas.pixels[2 * 65]);
		assertEquals(0x123456, canvas.pixels[2 * 71]);
		// a 3 x 3 map of 10 px cells: cell 0 diagonal (3), cell 1 covered (1), cell 8 past the
		// bitmap's two bytes
		TileMap map = new TileMap();
		set(map, "mapWidth", (short) 3);
		set(map, "mapHeight", (short) 3);
		set(map, "tileWidth", 10);
		set(map, "tileHeight", 10);
		set(map, "attributes", new byte[] {1, 0});
		Vector<Object> shapes = new Vector<Object>();
		shapes.add(new byte[] {(byte) 0xD0, 0});
		set(map, "shapes", shapes);
		assertTrue(map.containsPoint(15, 5, 1));
		assertFalse(map.containsPoint(3, 3, 1));
		assertFalse(map.containsPoint(25, 25, 1));
	}

	private static void set(Object owner, String name, Object value) throws Exception {
		GameDriver.field(owner.getClass(), name).set(owner, value);
	}
}
