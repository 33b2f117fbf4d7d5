import java.awt.Rectangle;

// The layout of the view: rows x columns cells, each a title bar above an image zone, with an audio meter at the zone's right edge
public class ImageTable {
	final int blockcount = 10;
	final int blockborder = 1;
	final int audioWidth = 12;
	int row;
	int column;
	private final int border;
	private final int titleHeight;
	Rectangle[] title;
	Rectangle[] zone;
	Rectangle[] audio;
	Rectangle[][] audioblock;

	public ImageTable(int width, int height, int row, int column, int border, int hasTitle, int titleHeight) {
		this.row = row;
		this.column = column;
		this.border = border;
		this.titleHeight = hasTitle == 1 ? titleHeight : 0;
		resize(width, height);
	}

	public void resize(int width, int height) {
		int cells = row * column;
		title = new Rectangle[cells];
		zone = new Rectangle[cells];
		audio = new Rectangle[cells];
		audioblock = new Rectangle[cells][blockcount];
		for (int n = 0; n < cells; n++) {
			int r = n / column, c = n % column;
			int x = c * width / column, y = r * height / row;
			int w = (c + 1) * width / column - x - 2 * border, h = (r + 1) * height / row - y - 2 * border;
			title[n] = new Rectangle(x + border, y + border, w, titleHeight);
			zone[n] = new Rectangle(x + border, y + border + titleHeight, w, h - titleHeight);
			audio[n] = new Rectangle(zone[n].x + zone[n].width - audioWidth - 2, zone[n].y + 2, audioWidth, zone[n].height - 4);
			int blockHeight = audio[n].height / blockcount;
			for (int i = 0; i < blockcount; i++)
				audioblock[n][i] = new Rectangle(audio[n].x, audio[n].y + audio[n].height - (i + 1) * blockHeight, audioWidth, blockHeight);
		}
	}

	// The cell under a point; row * column when the point is in none
	public int getZoneNum(int x, int y) {
		for (int n = 0; n < row * column; n++)
			if (title[n].union(zone[n]).contains(x, y))
				return n;
		return row * column;
	}
}
