import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The generated resources as the game's own loaders read them at boot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {

	@Test
	public void a_bootLoadsFontsStringsSheetsTemplatesAndMusic() throws Exception {
		GameCore game = GameDriver.boot();
		assertEquals(17, GameCore.menuFlags);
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
		for (int[] offer : (int[][]) GameDriver.field(GameCore.class, "layerMap").get(game)) {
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
}
