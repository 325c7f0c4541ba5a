/*
 * Draws a road map whose segments use 16-bit map coordinates and are grouped into grid cells, and
 * lets the user pan, zoom and jump to a named street. The view is the top-left corner
 * originX/originY in map units, the map span kept on screen (viewSpan), the scale, and the detail
 * level taken from levelScales. A screen position is (coord - origin) * scale >> SHIFT, so at
 * scale == minScale the full 65536-unit range fits the shorter screen side. paint walks the
 * visible cells twice: the first pass draws lines and stores each segment's longest visible run,
 * and the second places labels on those runs. Key presses and commands change the view, then call
 * clampOrigin and repaint.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapCanvas extends Canvas implements CommandListener {
	MobileMap
		app;
	int
		width,
		height,
		originX,
		originY,
		// размер области прямоугольного отображения в объектах исходной проекции
		viewSpan,
		scale,
		minScale,
		zoomLevel;
	/**
	 * Bumped once per pass and compared with each segment's visitMark, so a segment listed in
	 * several grid cells is handled once per pass.
	 */
	short
		paintStamp;
	// выделенный город
	int
		selectedCity,
		levelScales[];
	Font
		font;
	/**
	 * lineHeight is two thirds of the font height and is the step between letters of a vertically
	 * placed label.
	 */
	int
		charWidth,
		lineHeight;
	// размер в битах целой части координата
	final static int
		SHIFT = 16,
		MAX_COORD = (1 << SHIFT) - 1,
		LEVEL_STEP = 20,
		BACKGROUND_COLOR = 0xF0BF73,
		HIGHLIGHT_COLOR = 0xFF00FF,
		ROAD_COLOR = 0xFF0000,
		MODE_NONE = 0,
		TEXT_COLOR = 0xFFFFFF;

	/**
	 * levelScales[i] is the scale a view must exceed before level i is shown; it grows with the
	 * square root of the segments at levels 0..i divided by LEVEL_STEP. Example: minScale 128 and
	 * counts {100, 300} give 400 / 20 = 20, so lvl rises to 5 (25 >= 20) and levelScales[1] = 640.
	 * levelScales[0] stays 0, and lvl never decreases, so the array is nondecreasing.
	 */
	MapCanvas(MobileMap app) {
		this.app = app;
		width = getWidth();
		height = getHeight();
		minScale = (width < height) ? width : height;

		// инициализация параметров масштабирования, оценка чтобы LEVEL_STEP городов на экране
		// помещалось
		levelScales = new int[app.levelCount];
		int
			needSegments = app.levelSegmentCounts[0],
			lvl = 1;
		for (int level_i = 1; level_i < levelScales.length; level_i++) {
			needSegments += app.levelSegmentCounts[level_i];
			while (lvl * lvl < needSegments / LEVEL_STEP)
				lvl++;
			levelScales[level_i] = minScale * lvl;
		}

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		charWidth = font.charWidth('w');
		lineHeight = font.getHeight() * 2 / 3;

		// The view must be set up before the canvas is shown and can be painted.
		resetView();

		setCommandListener(this);
		addCommand(MobileMap.searchCommand);
		addCommand(MobileMap.zoomInCommand);
		addCommand(MobileMap.zoomOutCommand);
		addCommand(MobileMap.overviewCommand);
		addCommand(MobileMap.helpCommand);
		addCommand(MobileMap.exitCommand);
		Display.getDisplay(app).setCurrent(this);
	}

	protected void paint(Graphics g) {
		// фон
		g.setColor(BACKGROUND_COLOR);
		// Only the clip area is cleared, which matches the area the system asked to repaint.
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

		// Cell index is the top gridShift bits of a coordinate. The right and bottom edges convert
		// screen size back to map units, and are capped at MAX_COORD so the index stays below
		// gridSize. Example: width 128 and scale 256 give 128 * 65536 / 256 = 32768 units of map
		// across the screen.
		paintStamp++;
		// области сетки видимые на экране на текущем масштабе
		int
			minX = originX >>> (SHIFT - MobileMap.gridShift),
			maxX = Math.min(MAX_COORD, originX + width * (1 << SHIFT) / scale) >>> (SHIFT - MobileMap.gridShift),
			minY = originY >>> (SHIFT - MobileMap.gridShift),
			maxY = Math.min(MAX_COORD, originY + height * (1 << SHIFT) / scale) >>> (SHIFT - MobileMap.gridShift);

		// дороги и расчёт меток
		for (int x = minX; x <= maxX; x++)
			for (int y = minY; y <= maxY; y++)
				drawSegments(x, y, g, false);

		// отрисовка меток только если есть на что отображать (zoomLevel = 0 единственная линия для города с
		// точкой)
		if (zoomLevel != 0) {
			// A second increment lets the text pass tell segments drawn in this frame (stamp - 1)
			// from those it has already labeled (stamp).
			paintStamp++;
			for (int x = minX; x <= maxX; x++)
				for (int y = minY; y <= maxY; y++)
					drawSegments(x, y, g, true);
		}
	}

	// сегменты находящиеся в клетке сетки отрисовка или расчёт меток
	void drawSegments(int x, int y, Graphics g, boolean textMode) {
		RoadSegment
			gridCell[] = app.grid[x][y];
		outer:
		for (int segment_l = 0; segment_l < gridCell.length; segment_l++) {
			RoadSegment
				cur = gridCell[segment_l];
			// The loader adds segments to each cell in ascending level order, so the first segment
			// above zoomLevel ends the cell.
			if (cur.level > zoomLevel)
				break;
			// сегмент отрисован на этой итерации
			if (cur.visitMark == paintStamp)
				continue;
			cur.visitMark = paintStamp;

			Street
				road = app.cities[cur.cityIndex];
			String
				s = road.name;
			int
				stringLen = s.length(),
				startPoint = 0;

			// метка выводится на сегменте, достаточно длинном для названия, если у дороги нет
			// уже посещённого сегмента с большей длиной
			if (textMode)
				if (cur.weight > (stringLen * charWidth) >> 1) {
					for (int preceding_l = 0; preceding_l < road.segments.length; preceding_l++) {
						if (road.segments[preceding_l].visitMark == paintStamp - 1 &&
								road.segments[preceding_l].weight > cur.weight)
							continue outer;
						road.segments[preceding_l].visitMark = paintStamp;
					}
					// Start drawing text at the vertex where the draw pass found the longest
					// visible run.
					startPoint = cur.pointIndex & 0xFF;
				} else
					if (cur.xs.length != 1)
						continue;
			int
				// попиксельная длинна отрисовки на экране
				sumLength = 0,
				s_l = 0,
				x_, x0, x1 = ((cur.xs[startPoint] & 0xFFFF) - originX) * scale >> SHIFT,
				y_, y0, y1 = ((cur.ys[startPoint] & 0xFFFF) - originY) * scale >> SHIFT,
				bestCount = 0,
				bestStart = 0;

			// одна точка (отрисовка точки; рядом и отображение названия, при возможности)
			if (cur.xs.length == 1) {
				g.setColor(ROAD_COLOR);
				if (!(x1 >= 0 && x1 < width && y1 >= 0 && y1 < height))
					continue;

				if (zoomLevel == 0) {
					g.drawLine(x1, y1, x1, y1);
					continue;
				}

				if (!textMode)
					continue;

				// The loop looks for another segment of the same road already labeled in this
				// pass; i < 0 means there is none. At the deepest level the full name is drawn,
				// elsewhere only the first letter.
				int
					i = road.segments.length;
				while ((--i >= 0) && // пока пусто
						(road.segments[i] == cur || road.segments[i].visitMark != paintStamp));

				// только на последнем уровне детализации выводится полное название
				if (zoomLevel == app.levelCount - 1)
					if (i < 0)
						g.drawString(s, x1, y1, Graphics.LEFT | Graphics.BASELINE);
					else
						g.drawChar(s.charAt(0), x1, y1, Graphics.LEFT | Graphics.BASELINE);
				else if (i < 0)
					g.drawChar(s.charAt(0), x1, y1, Graphics.LEFT | Graphics.BASELINE);

			} else {
				// Text is black. The draw pass uses the highlight color for the selected street
				// and TEXT_COLOR for the others.
				g.setColor(textMode ? 0 : (cur.cityIndex == selectedCity) ? HIGHLIGHT_COLOR : TEXT_COLOR);

				// позиции следующего символа метки по x и по y, -1 пока не заданы
				int
					middleX = -1,
					middleY = -1;
				for (int s_i = startPoint + 1; s_i < cur.xs.length; s_i++) {
					x_ = x1;
					y_ = y1;
					x0 = ((cur.xs[s_i] & 0xFFFF) - originX) * scale >> SHIFT;
					y0 = ((cur.ys[s_i] & 0xFFFF) - originY) * scale >> SHIFT;
					// следующий отрезок начинается с неотсечённой точки
					x1 = x0;
					y1 = y0;
					// общий план (тонкая линия)
					if (zoomLevel == 0) {
						g.drawLine(x_, y_, x0, y0);
						continue;
					}

					// отсекание по границам экрана
					if (x_ < 0) {
						sumLength = 0;
						startPoint = s_i - 1;
						if (x0 < 0)
							continue;
						y_ += (y0 - y_) * -x_ / (x0 - x_);
						x_ = 0;
					} else if (x_ > width) {
						sumLength = 0;
						startPoint = s_i - 1;
						if (x0 > width)
							continue;
						y_ += (y0 - y_) * (width - x_) / (x0 - x_);
						x_ = width;
					}
					if (x0 < 0) {
						y0 += (y_ - y0) * -x0 / (x_ - x0);
						x0 = 0;
					} else if (x0 > width) {
						y0 += (y_ - y0) * (width - x0) / (x_ - x0);
						x0 = width;
					}
					if (y_ < 0) {
						sumLength = 0;
						startPoint = s_i - 1;
						if (y0 < 0)
							continue;
						x_ += (x0 - x_) * -y_ / (y0 - y_);
						y_ = 0;
					} else if (y_ > height) {
						sumLength = 0;
						startPoint = s_i - 1;
						if (y0 > height)
							continue;
						x_ += (x0 - x_) * (height - y_) / (y0 - y_);
						y_ = height;
					}
					if (y0 < 0) {
						x0 += (x_ - x0) * -y0 / (y_ - y0);
						y0 = 0;
					} else if (y0 > height) {
						x0 += (x_ - x0) * (height - y0) / (y_ - y0);
						y0 = height;
					}

					// отрисовка линии
					if (!textMode)
						g.drawLine(x_, y_, x0, y0);

					// толщина линии растёт с уровнем детализации
					int
						thickness = zoomLevel - cur.level + 1,
						dx = 0,
						dy = 0,
						step;
					// Edges that are mostly horizontal are thickened vertically and measured by
					// their x extent. Mostly vertical edges are thickened horizontally and
					// measured by their y extent.
					if (Math.abs(x0 - x_) >= Math.abs(y0 - y_)) {
						if (!textMode) {
							do {
								dy++;
								g.drawLine(x_, y_ - dy, x0, y0 - dy);
								g.drawLine(x_, y_ + dy, x0, y0 + dy);
							} while (--thickness != 0);

							sumLength += Math.abs(x0 - x_);
							// bestCount and bestStart keep the longest run of unbroken visible
							// edges and the vertex where it began.
							if (sumLength > bestCount) {
								bestCount = sumLength;
								bestStart = startPoint;
							}
						} else
							if (x_ != x0) {
							step = (x_ < x0) ? charWidth : -charWidth;
							// справа налево название выводится перевёрнутым и обрезанным по длине участка
							if (step < 0 && s_l == 0) {
								char
									chars_[] = new char[stringLen = Math.min(cur.weight / charWidth,
											stringLen)];
								for (int i = 0; i < stringLen; i++)
									chars_[stringLen - i - 1] = s.charAt(i);
								s = new String(chars_);
							}
							// A non-negative XOR means both differences have the same sign, so
							// middleX lies outside the edge's x range. Letters restart half a step
							// inside the edge start, and the loop draws them while middleX stays
							// between the endpoints.
							if (middleX < 0 || (middleX - x_ ^ middleX - x0) >= 0)
								middleX = x_ + (step >> 1);
							while (s_l < stringLen && (middleX - x_ ^ middleX - x0) < 0) {
								g.drawChar(s.charAt(s_l++), middleX,
										y_ + (y0 - y_) * (middleX - x_) / (x0 - x_) + (lineHeight >> 1),
										Graphics.HCENTER | Graphics.BOTTOM);
								middleX += step;
							}
						}
					}
					else if (!textMode) {
						do {
							dx++;
							g.drawLine(x_ - dx, y_, x0 - dx, y0);
							g.drawLine(x_ + dx, y_, x0 + dx, y0);
						} while (--thickness != 0);

						sumLength += Math.abs(y0 - y_);
						if (sumLength > bestCount) {
							bestCount = sumLength;
							bestStart = startPoint;
						}
					} else
						if (y_ != y0) {
						// The vertical variant steps by lineHeight and interpolates x; the text is
						// not reversed here.
						step = (y_ < y0) ? lineHeight : -lineHeight;
						if (middleY < 0 || (middleY - y_ ^ middleY - y0) >= 0)
							middleY = y_ + (step >> 1);
						while (s_l < stringLen && (middleY - y_ ^ middleY - y0) < 0) {
							g.drawChar(s.charAt(s_l++), x_ + (x0 - x_) * (middleY - y_) / (y0 - y_),
									middleY + (lineHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
							middleY += step;
						}
					}
				}
				// самый длинный видимый участок становится местом метки
				cur.weight = (short) bestCount;
				cur.pointIndex = (byte) bestStart;
			}
		}
	}

	/**
	 * Each step moves the view by a quarter of viewSpan.
	 */
	public void keyPressed(int keyCode) {
		int
			offset = viewSpan >> 2;
		switch (keyCode) {
			case Canvas.KEY_STAR: // "*"
				zoomIn();
				break;
			case Canvas.KEY_POUND: // "#"
				zoomOut();
				break;
			case Canvas.KEY_NUM2: // 2
				originY -= offset;
				break;
			case Canvas.KEY_NUM3: // 3
				originX += offset;
				originY -= offset;
				break;
			case Canvas.KEY_NUM1: // 1
				originX -= offset;
				originY -= offset;
				break;
			case Canvas.KEY_NUM4: // 4
				originX -= offset;
				break;
			case Canvas.KEY_NUM5: // 5
				// Search opens its own screen, so there is no clamp or repaint.
				new PrefixInput(this);
				return;
			case Canvas.KEY_NUM6: // 6
				originX += offset;
				break;
			case Canvas.KEY_NUM7: // 7
				originX -= offset;
				originY += offset;
				break;
			case Canvas.KEY_NUM9: // 9
				// This case falls through into KEY_NUM8, so 9 moves both right and down.
				originX += offset;
			case Canvas.KEY_NUM8: // 8
				originY += offset;
				break;
			case Canvas.KEY_NUM0: // 0
				resetView();
				break;
			default:
				// Game actions clamp and repaint themselves, then return.
				switch (getGameAction(keyCode)) {
					case UP:
						originY -= offset;
						clampOrigin();
						repaint();
						break;
					case LEFT:
						originX -= offset;
						clampOrigin();
						repaint();
						break;
					case RIGHT:
						originX += offset;
						clampOrigin();
						repaint();
						break;
					case DOWN:
						originY += offset;
						clampOrigin();
						repaint();
						break;
				}
				return;
		}
		clampOrigin();
		repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == MobileMap.exitCommand)
			app.exitApp();
		else if (c == MobileMap.zoomInCommand) {
			zoomIn();
			clampOrigin();
			repaint();
		} else if (c == MobileMap.zoomOutCommand) {
			zoomOut();
			clampOrigin();
			repaint();
		} else if (c == MobileMap.overviewCommand) {
			resetView();
			repaint();
		} else if (c == MobileMap.searchCommand)
			new PrefixInput(this);
		else if (c == MobileMap.helpCommand)
			showHelp();
	}

	void showHelp() {
		Alert
			a = new Alert(
					TextResources.helpLabel,
					TextResources.helpText,
					null,
					AlertType.INFO
			);
		Display.getDisplay(app).setCurrent(a);
	}

	// корректировка координат рабочей области с границами
	void clampOrigin() {
		if (originX < 0)
			originX = 0;
		else if (originX + viewSpan > MAX_COORD)
			originX = MAX_COORD - viewSpan;
		if (originY < 0)
			originY = 0;
		else if (originY + viewSpan > MAX_COORD)
			originY = MAX_COORD - viewSpan;
	}

	// команда общий план
	void resetView() {
		scale = minScale;
		originY = originX = 0;
		viewSpan = MAX_COORD;
		zoomLevel = 0;
		selectedCity = -1;
	}

	void selectCity(int index) {
		selectedCity = index;
		// зум на заданный город
		if (index >= 0) {
			RoadSegment
				segments[] = app.cities[index].segments;
			// границы города
			int
				minX = Integer.MAX_VALUE,
				minY = Integer.MAX_VALUE,
				maxX = Integer.MIN_VALUE,
				maxY = Integer.MIN_VALUE,
				minimalLevel = 0,
				x, y, w, h, targetSpan;
			for (int i = 0; i < segments.length; i++) {
				RoadSegment
					cur = segments[i];
				// The loader stores a street's segments in ascending level order, so this ends as
				// the highest level among them.
				minimalLevel = cur.level;
				for (int j = 0; j < cur.xs.length; j++) {
					x = cur.xs[j] & 0xFFFF;
					y = cur.ys[j] & 0xFFFF;
					if (x < minX)
						minX = x;
					if (x > maxX)
						maxX = x;
					if (y < minY)
						minY = y;
					if (y > maxY)
						maxY = y;
				}
			}
			w = maxX - minX;
			h = maxY - minY;
			// The target is twice the larger side of the bounding box. Example: w 3000 and h 1000
			// give 6000, and 65535 halves four times to 4095 while the scale grows 16 times.
			targetSpan = (w > h ? w : h) << 1;
			viewSpan = MAX_COORD;
			scale = minScale;
			// уменьшаем до размера видимой области
			while (viewSpan > targetSpan) {
				viewSpan >>= 1;
				scale <<= 1;
			}
			updateZoomLevel();
			// Zoom further until the street's highest level is visible.
			while (zoomLevel < minimalLevel) {
				viewSpan >>= 1;
				scale <<= 1;
				updateZoomLevel();
			}
			// центр видимой области совпадает с центром наименьшего размера квадрата содержащего
			// границы города
			originX = minX + (w >> 1) - (viewSpan >> 1);
			originY = minY + (h >> 1) - (viewSpan >> 1);
			clampOrigin();
		}
		repaint();
	}

	void updateZoomLevel() {
		zoomLevel = 0;
		// Because levelScales is nondecreasing, this picks the highest level whose threshold is
		// strictly below scale, and 0 at least.
		while (zoomLevel + 1 < levelScales.length && levelScales[zoomLevel + 1] < scale)
			zoomLevel++;
	}

	// предотвращение переполнения при уменьшении viewSpan
	void zoomIn() {
		// Doubling is allowed only while scale < 2^14, so scale stays below 2^15 and a 16-bit
		// coordinate difference times scale fits in an int. Moving the origin by half the new span
		// keeps the center. Example: span 4000 and origin 1000 become span 2000 and origin 2000,
		// keeping center 3000.
		if ((scale >>> 14) == 0) {
			scale <<= 1;
			updateZoomLevel();
			viewSpan >>= 1;
			originX += viewSpan >> 1;
			originY += viewSpan >> 1;
		}
	}

	void zoomOut() {
		int
			wasViewSpan = viewSpan;
		scale >>= 1;
		// Reaching minScale or below returns to the overview. Otherwise the zoomIn shift is
		// undone: for example, span 2000 and origin 2000 become span 4000 and origin 1000.
		if (scale <= minScale)
			resetView();
		else {
			updateZoomLevel();
			originX -= wasViewSpan >> 1;
			originY -= wasViewSpan >> 1;
			viewSpan <<= 1;
		}
	}
}
