import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

// A grid of xDivide x yDivide cells over the view: the motion zones or a privacy mask
public class Grid {
	final Color zoneColor = new Color(255, 0, 0, 96);
	final Color gridlineColor = new Color(255, 255, 255, 128);
	private int width;
	private int height;
	private final int xDivide;
	private final int yDivide;
	private final boolean[] marked;
	Image zoneImage;
	Image gridlineImage;

	public Grid(int width, int height, int xDivide, int yDivide) {
		this.xDivide = xDivide;
		this.yDivide = yDivide;
		this.marked = new boolean[xDivide * yDivide];
		resize(width, height);
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		BufferedImage lines = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = lines.getGraphics();
		g.setColor(gridlineColor);
		for (int c = 1; c < xDivide; c++)
			g.drawLine(c * width / xDivide, 0, c * width / xDivide, height);
		for (int r = 1; r < yDivide; r++)
			g.drawLine(0, r * height / yDivide, width, r * height / yDivide);
		g.dispose();
		gridlineImage = lines;
		drawZones();
	}

	private void drawZones() {
		BufferedImage zones = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = zones.getGraphics();
		g.setColor(zoneColor);
		for (int i = 0; i < marked.length; i++) {
			if (marked[i]) {
				Rectangle cell = cellRect(i % xDivide, i / xDivide, i % xDivide, i / xDivide);
				g.fillRect(cell.x, cell.y, cell.width, cell.height);
			}
		}
		g.dispose();
		zoneImage = zones;
	}

	private int column(int x) {
		return Math.max(0, Math.min(xDivide - 1, (int) ((long) x * xDivide / Math.max(width, 1))));
	}

	private int row(int y) {
		return Math.max(0, Math.min(yDivide - 1, (int) ((long) y * yDivide / Math.max(height, 1))));
	}

	private Rectangle cellRect(int c1, int r1, int c2, int r2) {
		int x = c1 * width / xDivide, y = r1 * height / yDivide;
		return new Rectangle(x, y, (c2 + 1) * width / xDivide - x, (r2 + 1) * height / yDivide - y);
	}

	public Rectangle getZoneDim(int x, int y) {
		return getZoneDim(x, y, x, y);
	}

	public Rectangle getZoneDim(int x1, int y1, int x2, int y2) {
		return cellRect(Math.min(column(x1), column(x2)), Math.min(row(y1), row(y2)),
				Math.max(column(x1), column(x2)), Math.max(row(y1), row(y2)));
	}

	private void markZone(int x1, int y1, int x2, int y2, boolean mark) {
		for (int r = Math.min(row(y1), row(y2)); r <= Math.max(row(y1), row(y2)); r++)
			for (int c = Math.min(column(x1), column(x2)); c <= Math.max(column(x1), column(x2)); c++)
				marked[r * xDivide + c] = mark;
		drawZones();
	}

	public void setMotionzone(int x1, int y1, int x2, int y2) {
		markZone(x1, y1, x2, y2, true);
	}

	public void removeMotionzone(int x1, int y1, int x2, int y2) {
		markZone(x1, y1, x2, y2, false);
	}

	public void clearMotionzone() {
		Arrays.fill(marked, false);
		drawZones();
	}

	// One character a cell, row by row from the top left: 1 marked, 0 not
	public String getMotionzoneString() {
		StringBuilder s = new StringBuilder();
		for (boolean m : marked)
			s.append(m ? '1' : '0');
		return s.toString();
	}

	public void setMotionzoneByMdBlockStr(String mdBlockStr) {
		for (int i = 0; i < marked.length; i++)
			marked[i] = mdBlockStr != null && i < mdBlockStr.length() && mdBlockStr.charAt(i) == '1';
		drawZones();
	}
}
