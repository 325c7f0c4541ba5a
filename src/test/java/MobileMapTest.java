/*
 * Drives the MobileMap MIDlet inside a headless MicroEmulator the way a user would. Each test
 * starts the emulator afresh, presses keys or fires menu commands through the display access, and
 * waits for the event queue before checking anything. It then reads MapCanvas fields, or counts
 * pixels of known colors in an off-screen repaint. The helpers wrap every input in settle(), so
 * assertions see the state left once all queued and follow-on events have run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.ui.CommandUI;

// задания из JOBS.md: MobileMap запускается безоконным MicroEmulator так же, как его запускает хост
public class MobileMapTest {
	MobileMap
		app;
	DisplayAccess
		display;
	MapCanvas
		map;

	@Before
	public void start() throws Exception {
		// The casts below only work if MobileMap is loaded by the test's own class loader, which
		// the system class loader option requests.
		Headless.main(new String[] {"--usesystemclassloader", "MobileMap"});
		app = (MobileMap) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
		// The first screen is set through queued events, so the canvas is read only after
		// settling.
		settle();
		map = (MapCanvas) display.getCurrent();
	}

	// события эмулятора идут очередью: ждём поставленные и те, что они породили
	void settle() throws InterruptedException {
		// Two passes are needed: the first callback runs after the events already queued, the
		// second after any events those events queued in turn. A callback that does not run within
		// five seconds fails the test instead of hanging it.
		for (int pass = 0; pass < 2; pass++) {
			CountDownLatch
				done = new CountDownLatch(1);
			Display.getDisplay(app).callSerially(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	void key(int keyCode) throws InterruptedException {
		display.keyPressed(keyCode);
		settle();
	}

	// команда есть в меню текущего экрана
	void assertOffered(Command c) {
		// Commands are compared by identity, so the very Command instance must be attached to the
		// current screen; its label becomes the failure message.
		Vector
			offered = display.getCurrentUI().getCommandsUI();
		boolean found = false;
		for (int i = 0; i < offered.size(); i++)
			found |= ((CommandUI) offered.elementAt(i)).getCommand() == c;
		assertTrue(c.getLabel(), found);
	}

	void command(Command c) throws InterruptedException {
		assertOffered(c);
		// Checking the menu first makes a command the screen does not offer fail, instead of being
		// dispatched anyway.
		display.commandAction(c, display.getCurrent());
		settle();
	}

	// число пикселей цвета color на карте, отрисованной в потоке событий
	int pixels(int color) throws InterruptedException {
		final Image
			image = Image.createImage(map.width, map.height);
		// Painting runs on the event thread, as a real repaint would, into a fresh canvas-sized
		// image; settle waits for it to finish.
		Display.getDisplay(app).callSerially(() -> map.paint(image.getGraphics()));
		settle();
		int
			rgb[] = new int[map.width * map.height],
			count = 0;
		image.getRGB(rgb, 0, map.width, 0, 0, map.width, map.height);
		// Alpha is masked off, so color is compared as 0xRRGGBB.
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) == color)
				count++;
		return count;
	}

	void assertOverview() {
		assertEquals(map.minScale, map.scale);
		assertEquals(MapCanvas.MAX_COORD, map.viewSpan);
		assertEquals(0, map.zoomLevel);
		assertEquals(0, map.originX);
		assertEquals(0, map.originY);
		assertEquals(-1, map.selectedCity);
	}

	void assertOrigin(int x, int y) {
		assertEquals(x, map.originX);
		assertEquals(y, map.originY);
	}

	@Test
	public void startShowsOverviewWithCityDots() throws Exception {
		assertSame(map, display.getCurrent());
		assertOverview();
		assertTrue(pixels(MapCanvas.BACKGROUND_COLOR) > 0);
		// At overview each city is expected to show as exactly one road-colored pixel, with no
		// labels drawn.
		assertEquals(app.cities.length, pixels(MapCanvas.ROAD_COLOR));
		assertEquals(0, pixels(MapCanvas.TEXT_COLOR));
	}

	@Test
	public void keysAndArrowsPanByQuarterOfView() throws Exception {
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_STAR);
		// Each move is checked against the origin read just before it. A step is a quarter of the
		// visible span, e.g. a span of 1024 gives 256.
		int
			step = map.viewSpan >> 2,
			moves[][] = {
				{Canvas.KEY_NUM1, -1, -1},
				{Canvas.KEY_NUM2, 0, -1},
				{Canvas.KEY_NUM3, 1, -1},
				{Canvas.KEY_NUM4, -1, 0},
				{Canvas.KEY_NUM6, 1, 0},
				{Canvas.KEY_NUM7, -1, 1},
				{Canvas.KEY_NUM8, 0, 1},
				{Canvas.KEY_NUM9, 1, 1},
				{map.getKeyCode(Canvas.UP), 0, -1},
				{map.getKeyCode(Canvas.LEFT), -1, 0},
				{map.getKeyCode(Canvas.RIGHT), 1, 0},
				{map.getKeyCode(Canvas.DOWN), 0, 1}};
		for (int i = 0; i < moves.length; i++) {
			int
				x = map.originX,
				y = map.originY;
			key(moves[i][0]);
			assertOrigin(x + moves[i][1] * step, y + moves[i][2] * step);
		}
	}

	@Test
	public void panStopsAtMapEdges() throws Exception {
		// At overview the view already spans the whole map, so panning leaves every overview field
		// unchanged.
		key(Canvas.KEY_NUM9);
		assertOverview();
		key(Canvas.KEY_STAR);
		// Eight quarter-steps exceed the remaining room, so the origin clamps to 0 and then to
		// MAX_COORD minus viewSpan.
		for (int i = 0; i < 8; i++)
			key(Canvas.KEY_NUM1);
		assertOrigin(0, 0);
		for (int i = 0; i < 8; i++)
			key(map.getKeyCode(Canvas.DOWN));
		assertOrigin(0, MapCanvas.MAX_COORD - map.viewSpan);
	}

	@Test
	public void zoomByKeysAndMenuStopsAtOverview() throws Exception {
		key(Canvas.KEY_STAR);
		// Each zoom-in doubles scale and adds one level; labels appear from level 1 on.
		assertEquals(map.minScale << 1, map.scale);
		assertEquals(1, map.zoomLevel);
		assertTrue(pixels(MapCanvas.TEXT_COLOR) > 0);
		command(MobileMap.zoomInCommand);
		assertEquals(map.minScale << 2, map.scale);
		assertEquals(2, map.zoomLevel);
		command(MobileMap.zoomOutCommand);
		assertEquals(map.minScale << 1, map.scale);
		assertEquals(1, map.zoomLevel);
		key(Canvas.KEY_POUND);
		assertOverview();
		// Zooming out past the overview is a no-op.
		key(Canvas.KEY_POUND);
		assertOverview();
	}

	@Test
	public void zoomInStopsBeforeCoordinatesOverflow() throws Exception {
		for (int i = 0; i < 10; i++)
			key(Canvas.KEY_STAR);
		// Ten presses should reach the limit, where scale stays below 2^15 and one more press
		// changes neither scale nor span.
		assertTrue(map.scale < 1 << 15);
		int
			scale = map.scale,
			viewSpan = map.viewSpan;
		key(Canvas.KEY_STAR);
		assertEquals(scale, map.scale);
		assertEquals(viewSpan, map.viewSpan);
	}

	@Test
	public void keyZeroAndMenuReturnToOverview() throws Exception {
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM6);
		// Key 0 resets to the overview even after panning, and so does the overview command.
		key(Canvas.KEY_NUM0);
		assertOverview();
		command(MobileMap.zoomInCommand);
		key(Canvas.KEY_NUM3);
		command(MobileMap.overviewCommand);
		assertOverview();
	}

	// поиск: префикс, список совпадений, выбор города
	List search(String prefix) throws Exception {
		// Key 5 opens a TextBox for the prefix; the search command replaces it with a List of
		// results.
		key(Canvas.KEY_NUM5);
		TextBox
			input = (TextBox) display.getCurrent();
		input.setString(prefix);
		command(MobileMap.searchCommand);
		return (List) display.getCurrent();
	}

	void assertNames(List results, String names[]) {
		assertEquals(names.length, results.size());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], results.getString(i));
	}

	@Test
	public void searchPicksCityAndZoomsToItHighlighted() throws Exception {
		List
			results = search("Вол");
		// The prefix is capitalised but the results are lowercase, so matching ignores case.
		assertNames(results, new String[] {"волгоград", "вологда"});
		results.setSelectedIndex(1, true);
		display.commandAction(List.SELECT_COMMAND, results);
		settle();
		assertSame(map, display.getCurrent());
		int city = app.findCity("вологда");
		assertEquals("вологда", app.cities[city].name);
		assertEquals(city, map.selectedCity);
		assertEquals(app.levelCount - 1, map.zoomLevel);
		// The first point of the city's first segment serves as its position; masking with 0xFFFF
		// reads it as unsigned 16-bit, and it must lie strictly inside the view.
		int
			dotX = app.cities[city].segments[0].xs[0] & 0xFFFF,
			dotY = app.cities[city].segments[0].ys[0] & 0xFFFF;
		assertTrue(dotX > map.originX && dotX < map.originX + map.viewSpan);
		assertTrue(dotY > map.originY && dotY < map.originY + map.viewSpan);
		assertTrue(pixels(MapCanvas.HIGHLIGHT_COLOR) > 0);
	}

	@Test
	public void searchPrefixMatchingNothingListsFollowingNames() throws Exception {
		assertNames(search("п"), new String[] {"тверь", "ёлки"});
	}

	@Test
	public void backFromSearchReturnsToMapWithNoCitySelected() throws Exception {
		// Back is tried both from the empty search input and from a results list; neither leaves a
		// city selected.
		command(MobileMap.searchCommand);
		command(MobileMap.backCommand);
		assertSame(map, display.getCurrent());
		search("м");
		command(MobileMap.backCommand);
		assertSame(map, display.getCurrent());
		assertOverview();
	}

	@Test
	public void helpFromMenuShowsKeysThenReturnsToMap() throws Exception {
		// «Помощь» выбирается в меню эмулятора, как это делает пользователь
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		settle();
		List
			menu = (List) display.getCurrent();
		// The help entry is picked by its label, since its position in the emulator menu is not
		// fixed.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals("Помощь"))
				menu.setSelectedIndex(i, true);
		display.commandAction(List.SELECT_COMMAND, menu);
		settle();
		Alert
			help = (Alert) display.getCurrent();
		assertEquals("Помощь", help.getTitle());
		assertTrue(help.getString().contains("[5] поиск\n"));
		// The alert's first command dismisses it.
		command(((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(0)).getCommand());
		assertSame(map, display.getCurrent());
	}

	@Test
	public void exitEndsMidlet() throws Exception {
		assertOffered(MobileMap.exitCommand);
		// No settle follows, since the bridge should report a different current MIDlet as soon as
		// exit is handled.
		display.commandAction(MobileMap.exitCommand, map);
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void decodeBytesReadsWindows1251() {
		// Checks decoding of single-byte Windows-1251 text against a fixed expected string.
		assertEquals("АяЁё", TextResources.decodeBytes(new byte[] {(byte) 0xC0, (byte) 0xFF, (byte) 0xA8, (byte) 0xB8}));
	}
}
