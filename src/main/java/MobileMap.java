/*
 * Loads the whole map from a bundled resource when constructed, and shows the map canvas on start.
 * The stream holds a short street count, then each street's segment count, name length and name
 * bytes. Next come gridSize * gridSize short cell sizes, then a level count. For each level there
 * is a segment count and, per segment, a street index, an unsigned point count and x/y short
 * pairs. Segments are read level by level, so every cell array and every street's segment array
 * ends up in ascending level order, which drawing and zooming rely on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public class MobileMap extends MIDlet {
	final static Command
		exitCommand = new Command(TextResources.exitLabel, Command.BACK, 2),
		backCommand = new Command(TextResources.backLabel, Command.BACK, 2),
		searchCommand = new Command(TextResources.searchLabel, Command.SCREEN, 1),
		zoomInCommand = new Command(TextResources.zoomInLabel, Command.SCREEN, 2),
		zoomOutCommand = new Command(TextResources.zoomOutLabel, Command.SCREEN, 2),
		overviewCommand = new Command(TextResources.overviewLabel, Command.SCREEN, 2),
		helpCommand = new Command(TextResources.helpLabel, Command.SCREEN, 3);
	final static String mapResourcePath = "/city.map";
	final static int
		gridShift = 3,
		gridSize = 1 << gridShift;
	int
		levelCount,
		levelSegmentCounts[];
	Street
		cities[];
	RoadSegment
		grid[][][];

	// поиск первого города, с префиксом prefix
	int findCity(String prefix) {
		int
			l = 0,
			r = cities.length;
		while (l < r) {
			// The addition binds tighter than the unsigned shift, so this is the midpoint of l and
			// r.
			int m = l + r >>> 1;
			if (prefix.compareTo(cities[m].name) > 0)
				l = m + 1;
			else
				r = m;
		}
		return r;
	}

	public MobileMap() throws Exception {
		DataInputStream iFile = new DataInputStream(getClass().getResourceAsStream(mapResourcePath));
		short citiesCount = iFile.readShort();
		cities = new Street[citiesCount];
		for (int city_i = 0; city_i < citiesCount; city_i++) {
			byte segmentsCount = iFile.readByte();
			byte nameLength = iFile.readByte();
			Street curCity = new Street();
			curCity.segments = new RoadSegment[segmentsCount];
			byte nameData[] = new byte[nameLength];
			for (int cp_i = 0; cp_i < nameLength; cp_i++)
				nameData[cp_i] = iFile.readByte();
			curCity.name = TextResources.decodeBytes(nameData);
			cities[city_i] = curCity;
		}

		grid = new RoadSegment[gridSize][gridSize][];
		for (int x = 0; x < gridSize; x++)
			for (int y = 0; y < gridSize; y++)
				grid[x][y] = new RoadSegment[iFile.readShort()];

		levelCount = iFile.readByte();
		levelSegmentCounts = new int[levelCount];
		int
			fill[][] = new int[gridSize][gridSize];
		short
			curCitySegment[] = new short[citiesCount];
		for (int level = 0; level < levelCount; level++) {
			short segmentsOnLevel = iFile.readShort();
			levelSegmentCounts[level] = segmentsOnLevel;
			for (int segment_i = 0; segment_i < segmentsOnLevel; segment_i++) {
				RoadSegment
					curSegment = new RoadSegment();
				curSegment.cityIndex = iFile.readShort();
				// Each street's next free slot comes from its counter, so the header's segment
				// count must equal the segments that refer to the street.
				cities[curSegment.cityIndex].segments[curCitySegment[curSegment.cityIndex]++] = curSegment;
				curSegment.level = (byte) level;
				int pointsCount = iFile.readByte() & 0xFF;
				curSegment.xs = new short[pointsCount];
				curSegment.ys = new short[pointsCount];
				int
					xl = Integer.MAX_VALUE,
					xr = Integer.MIN_VALUE,
					yl = Integer.MAX_VALUE,
					yr = Integer.MIN_VALUE;
				for (int point_i = 0; point_i < pointsCount; point_i++) {
					int
						x = iFile.readShort() & 0xFFFF,
						y = iFile.readShort() & 0xFFFF;
					if (x < xl)
						xl = x;
					if (x > xr)
						xr = x;
					if (y < yl)
						yl = y;
					if (y > yr)
						yr = y;
					curSegment.xs[point_i] = (short) x;
					curSegment.ys[point_i] = (short) y;
				}
				// координаты 16-битные, старшие gridShift бит дают номер клетки сетки
				xl >>>= MapCanvas.SHIFT - gridShift;
				xr >>>= MapCanvas.SHIFT - gridShift;
				yl >>>= MapCanvas.SHIFT - gridShift;
				yr >>>= MapCanvas.SHIFT - gridShift;
				// The segment is listed in every cell its bounding box touches, and fill tracks
				// each cell's next slot. Example: x from 5000 to 20000 covers cells 0 to 2.
				for (int xx = xl; xx <= xr; xx++)
					for (int yy = yl; yy <= yr; yy++)
						grid[xx][yy][fill[xx][yy]++] = curSegment;
			}
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		new MapCanvas(this);
	}

	public void exitApp() {
		destroyApp(true);

		notifyDestroyed();
	}
}
