import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import org.junit.Test;

// The rules of the zone grids and of the view's cells
public class LayoutTest {
	private static final String NONE = "0".repeat(240);

	@Test
	public void gridTakesTheCellsBetweenTwoPointsInAnyOrder() {
		Grid grid = new Grid(200, 120, 20, 12); // cells of 10 x 10
		assertEquals(new Rectangle(10, 20, 20, 20), grid.getZoneDim(29, 39, 10, 20));
		assertEquals(new Rectangle(190, 110, 10, 10), grid.getZoneDim(500, 500)); // outside: the nearest edge cell
		grid.setMotionzone(15, 15, -5, -5); // columns 0-1, rows 0-1
		grid.removeMotionzone(12, 12, 12, 12);
		assertEquals("11" + "0".repeat(18) + "1" + NONE.substring(21), grid.getMotionzoneString());
		grid.resize(400, 240);
		assertEquals(new Rectangle(20, 20, 20, 20), grid.getZoneDim(25, 25));
		assertEquals("11" + "0".repeat(18) + "1" + NONE.substring(21), grid.getMotionzoneString());
		grid.clearMotionzone();
		assertEquals(NONE, grid.getMotionzoneString());
	}

	@Test
	public void gridTakesTheDeviceString() {
		Grid grid = new Grid(200, 120, 20, 12);
		grid.setMotionzoneByMdBlockStr("0011");
		assertEquals("0011" + NONE.substring(4), grid.getMotionzoneString());
		grid.setMotionzoneByMdBlockStr(null);
		assertEquals(NONE, grid.getMotionzoneString());
	}

	@Test
	public void imageTableFindsTheCellUnderAPoint() {
		ImageTable table = new ImageTable(640, 480, 2, 2, 1, 1, 16);
		assertEquals(new Rectangle(321, 241, 318, 16), table.title[3]);
		assertEquals(new Rectangle(321, 257, 318, 222), table.zone[3]);
		assertEquals(1, table.getZoneNum(400, 5)); // a title bar
		assertEquals(3, table.getZoneNum(400, 300));
		assertEquals(4, table.getZoneNum(700, 10));
		assertEquals(0, new ImageTable(640, 480, 1, 1, 1, 0, 0).title[0].height);
	}

	@Test
	public void audioBlocksStackFromTheBottomOfTheMeter() {
		ImageTable table = new ImageTable(640, 480, 1, 1, 1, 0, 0);
		Rectangle meter = table.audio[0];
		assertTrue(table.zone[0].contains(meter));
		assertEquals(meter.y + meter.height, table.audioblock[0][0].y + table.audioblock[0][0].height);
		assertTrue(table.audioblock[0][1].y < table.audioblock[0][0].y);
		assertTrue(meter.contains(table.audioblock[0][table.blockcount - 1]));
	}
}
