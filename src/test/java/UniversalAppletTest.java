import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;

// Each use of the applet as the launcher runs it, against the device stand-in of stubs/ (account admin, password 1234)
public class UniversalAppletTest {
	private final List<UniversalApplet> applets = new ArrayList<>();
	private DeviceStub device;
	private UniversalApplet applet;

	@After
	public void close() throws Exception {
		for (UniversalApplet a : applets) {
			a.stop();
			((Frame) a.getParent()).dispose();
		}
		if (device != null)
			device.server.close();
	}

	// The device stand-in, then the applet through the launcher; PORT in a parameter is the device's port
	private UniversalApplet start(String type, int channels, String... parameters) throws Exception {
		if (device == null)
			device = new DeviceStub(0, type, channels, "admin", "1234");
		String port = "" + device.server.getLocalPort();
		List<String> args = new ArrayList<>(List.of("http://127.0.0.1:" + port + "/"));
		for (String p : parameters)
			args.add(p.replace("PORT", port));
		applet = UniversalAppletViewer.open(args.toArray(new String[0]));
		applets.add(applet);
		return applet;
	}

	private UniversalApplet startVideo(String type, int channels, String... parameters) throws Exception {
		start(type, channels, Stream.concat(Stream.of("account=admin", "password=1234"), Stream.of(parameters)).toArray(String[]::new));
		waitFor(() -> applet.cgiGetImageThread != null
				&& Arrays.stream(applet.cgiGetImageThread).allMatch(t -> t != null && t.frameNum > 0));
		Thread.sleep(200);
		return applet;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	private Object field(String name) throws ReflectiveOperationException {
		Field f = UniversalApplet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(applet);
	}

	// What the applet shows now
	private BufferedImage shot() throws InterruptedException {
		Thread.sleep(100);
		BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
		applet.paint(image.getGraphics());
		return image;
	}

	// A point of a video zone where the stand-in draws no text
	private static Color background(BufferedImage shot, Rectangle zone) {
		return new Color(shot.getRGB(zone.x + zone.width * 4 / 5, zone.y + zone.height * 7 / 20));
	}

	private static boolean near(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen()) + Math.abs(a.getBlue() - b.getBlue()) < 40;
	}

	private static boolean contains(BufferedImage shot, Rectangle area, Color color) {
		for (int x = area.x; x < area.x + area.width; x++)
			for (int y = area.y; y < area.y + area.height; y++)
				if (shot.getRGB(x, y) == color.getRGB())
					return true;
		return false;
	}

	private Object call(String line) throws Exception {
		return UniversalAppletViewer.call(applet, line);
	}

	// The mouse: a button pressed at one point of the view and released at another, clickCount times
	private void mouse(int button, int x1, int y1, int x2, int y2, int clickCount) throws Exception {
		Robot robot = new Robot();
		Point at = applet.getLocationOnScreen();
		for (int i = 0; i < clickCount; i++) {
			robot.mouseMove(at.x + x1, at.y + y1);
			robot.mousePress(button);
			robot.delay(30);
			robot.mouseMove(at.x + (x1 + x2) / 2, at.y + (y1 + y2) / 2);
			robot.mouseMove(at.x + x2, at.y + y2);
			robot.delay(30);
			robot.mouseRelease(button);
			robot.delay(30);
		}
		robot.waitForIdle();
		Thread.sleep(100);
	}

	private void key(int keyCode) throws Exception {
		Robot robot = new Robot();
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
		robot.waitForIdle();
		Thread.sleep(100);
	}

	@Test
	public void startsWithParametersAndStopsWhenRefused() throws Exception {
		startVideo("IPCam", 1, "host=127.0.0.1", "port=PORT", "cgi=getimage");
		assertNotEquals(Color.BLACK, background(shot(), applet.imageCoor.zone[0]));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			start("IPCam", 1, "account=admin", "password=wrong");
			waitFor(() -> printed.toString().contains("You are not my friend"));
		} finally {
			System.setOut(out);
		}
		assertNull(applet.cgiGetImageThread);
	}

	@Test
	public void connectsFromJavaScript() throws Exception {
		start("IPCam", 1);
		Thread.sleep(500);
		assertNull(applet.cgiGetImageThread);
		assertEquals(false, call("ConnectVideo ftp:/127.0.0.1/getimage"));
		assertEquals(true, call("ConnectVideo http://admin:1234@127.0.0.1:" + device.server.getLocalPort() + "/getimage"));
		waitFor(() -> applet.cgiGetImageThread != null && applet.cgiGetImageThread[0].frameNum > 0);
		// the page hidden and shown again: the new worker thread starts after the call and still connects
		applet.stop();
		applet.start();
		waitFor(() -> applet.cgiGetImageThread != null && applet.cgiGetImageThread[0].frameNum > 0);
	}

	@Test
	public void ipCameraShowsVideoAndReadsTheDeviceZones() throws Exception {
		device = new DeviceStub(0, "IPCam", 1, "admin", "1234");
		device.mdBlock = "1" + "0".repeat(238) + "1";
		startVideo("IPCam", 1, "motionUI=true");
		assertEquals(device.mdBlock, applet.gridline.getMotionzoneString());
		BufferedImage shot = shot();
		Color video = background(shot, applet.imageCoor.zone[0]);
		assertFalse(near(video, Color.BLACK) || near(video, Color.GRAY));

		// a device that ends its motion-zone answer before the blank line after the headers: the view starts all the same
		try (ServerSocket cut = new ServerSocket(0)) {
			new Thread(() -> {
				String body = "MAC address = 02:00:00:00:00:02\r\nDevice type = IPCam\r\n";
				while (true) {
					try (Socket socket = cut.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						boolean server = in.readLine().startsWith("GET /server ");
						while (!in.readLine().isEmpty())
							;
						socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n" + (server ? "\r\n" + body : "")).getBytes());
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			start("IPCam", 1, "host=127.0.0.1", "port=" + cut.getLocalPort());
			waitFor(() -> applet.cgiGetImageThread != null);
		}
	}

	@Test
	public void audioMeterTurnsRedOverTheThreshold() throws Exception {
		startVideo("IPCam", 1);
		AudioInThread audio = applet.cgiAudioInThread[0];
		Rectangle[] blocks = applet.imageCoor.audioblock[0];
		call("EnableAudioInUI");
		call("SetAudioVolumnDetectionThreshold 30");
		call("EnableAudioVolumnDetection");
		waitFor(() -> audio.readAudioInVolumn >= 60);
		BufferedImage shot = shot();
		assertTrue(contains(shot, blocks[0], Color.GREEN));
		assertTrue(contains(shot, blocks[4], Color.RED));
		call("DisableAudioVolumnDetection");
		assertTrue(contains(shot(), blocks[4], Color.GREEN));
		call("DisableAudioInUI");
		assertFalse(contains(shot(), blocks[0], Color.GREEN));
	}

	@Test
	public void motionZonesAreMarkedAndSent() throws Exception {
		startVideo("IPCam", 1, "motionUI=true");
		Color unmarked = pixel(564, 330);
		new Robot().mouseMove(applet.getLocationOnScreen().x + 500, applet.getLocationOnScreen().y + 330);
		waitFor(() -> !near(unmarked, pixel(500, 330)));
		// cells are 32 x 40 in a 640 x 480 view
		mouse(InputEvent.BUTTON1_DOWN_MASK, 100, 90, 10, 10, 1); // columns 0-3, rows 0-2
		mouse(InputEvent.BUTTON3_DOWN_MASK, 40, 50, 40, 50, 1); // column 1, row 1
		call("UpdateMotionUI");
		String row = "0".repeat(16);
		waitFor(() -> device.mdBlock.equals("1111" + row + "1011" + row + "1111" + row + "0".repeat(180)));
		call("CleanMotionGrid");
		assertEquals("0".repeat(240), applet.gridline.getMotionzoneString());
	}

	@Test
	public void privacyMaskIsSentAndCleared() throws Exception {
		startVideo("IPCam", 1);
		call("EnablePrivacyMaskUI");
		call("SetPrivacyMaskUI 2");
		mouse(InputEvent.BUTTON1_DOWN_MASK, 600, 470, 630, 470, 1); // columns 18-19, row 11
		waitFor(() -> ("0".repeat(238) + "11").equals(device.privacyMasks.get(2)));
		assertEquals("0".repeat(240), applet.privacymask.getMotionzoneString());
		call("CleanPrivacyMask 2");
		waitFor(() -> device.privacyMasks.isEmpty());
	}

	@Test
	public void dvrShowsAGridOfChannels() throws Exception {
		startVideo("DVR", 3);
		ImageTable cells = applet.imageCoor;
		BufferedImage shot = shot();
		assertNotEquals(background(shot, cells.zone[0]), background(shot, cells.zone[1]));
		assertNotEquals(background(shot, cells.zone[1]), background(shot, cells.zone[2]));
		assertEquals(Color.BLACK, background(shot, cells.zone[3]));
		assertTrue(contains(shot, cells.title[0], Color.WHITE));
		mouse(InputEvent.BUTTON1_DOWN_MASK, 500, 100, 500, 100, 1);
		assertEquals(Color.RED.getRGB(), shot().getRGB(cells.title[1].x - 1, 200));

		startVideo("DVR", 3, "channel=2", "channels=2");
		assertEquals("getimage01", applet.cgiGetImageThread[0].getName());
		assertEquals("getimage02", applet.cgiGetImageThread[1].getName());
	}

	@Test
	public void doubleClickOpensOneChannelAndF3ChangesItsSize() throws Exception {
		startVideo("DVR", 4);
		Color second = background(shot(), applet.imageCoor.zone[1]);
		mouse(InputEvent.BUTTON1_DOWN_MASK, 500, 100, 500, 100, 2);
		assertTrue(near(second, new Color(shot().getRGB(400, 200))));
		assertEquals(Color.BLACK, new Color(shot().getRGB(5, 240)));
		key(KeyEvent.VK_F3);
		assertEquals("100%", field("displayMsgString"));
		key(KeyEvent.VK_F3);
		assertEquals("FIT TO SCREEN", field("displayMsgString"));
		key(KeyEvent.VK_F3);
		assertEquals("STRETCH", field("displayMsgString"));
		assertTrue(near(second, new Color(shot().getRGB(5, 240))));
		mouse(InputEvent.BUTTON1_DOWN_MASK, 300, 300, 300, 300, 2);
		assertFalse(near(second, background(shot(), applet.imageCoor.zone[0])));
	}

	@Test
	public void rightDoubleClickCyclesChannels() throws Exception {
		startVideo("DVR", 2);
		BufferedImage grid = shot();
		Color first = background(grid, applet.imageCoor.zone[0]), second = background(grid, applet.imageCoor.zone[1]);
		mouse(InputEvent.BUTTON1_DOWN_MASK, 100, 100, 100, 100, 2);
		mouse(InputEvent.BUTTON3_DOWN_MASK, 100, 100, 100, 100, 2);
		Rectangle view = new Rectangle(0, 0, 640, 480);
		assertTrue(contains(shot(), view, applet.infoColor));
		waitFor(() -> near(second, pixel(400, 200)));
		waitFor(() -> near(first, pixel(400, 200)));
		mouse(InputEvent.BUTTON3_DOWN_MASK, 100, 100, 100, 100, 2);
		assertFalse(contains(shot(), view, applet.infoColor));
	}

	private Color pixel(int x, int y) {
		try {
			return new Color(shot().getRGB(x, y));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void hardwareInfoShowsResolutionAndRate() throws Exception {
		startVideo("DVR", 4);
		Rectangle top = new Rectangle(0, 0, 640, 40);
		call("ShowHwInfo");
		assertTrue(contains(shot(), top, applet.infoColor));
		mouse(InputEvent.BUTTON1_DOWN_MASK, 100, 100, 100, 100, 1);
		key(KeyEvent.VK_F2);
		assertFalse(contains(shot(), top, applet.infoColor));
	}

	@Test
	public void nvrShowsAScreenDumpOrAGrid() throws Exception {
		startVideo("NVR", 1, "cgi=screendump");
		assertEquals("screendump", applet.cgiGetImageThread[0].getName());
		assertNotEquals(Color.BLACK, background(shot(), applet.imageCoor.zone[0]));
		device.server.close();
		device = null;
		startVideo("NVR", 4);
		assertEquals(4, applet.imageCoor.zone.length);
		assertEquals("getimage03", applet.cgiGetImageThread[3].getName());
	}

	@Test
	public void pcVideoServerStartsFromTheGivenChannel() throws Exception {
		startVideo("CMX", 4, "channel=2", "channels=2");
		assertEquals("getimage1", applet.cgiGetImageThread[0].getName());
		assertEquals("getimage2", applet.cgiGetImageThread[1].getName());
		BufferedImage shot = shot();
		assertNotEquals(Color.BLACK, background(shot, applet.imageCoor.zone[1]));
	}

	@Test
	public void resizeReLaysTheView() throws Exception {
		startVideo("DVR", 4, "motionUI=true");
		Frame frame = (Frame) applet.getParent();
		frame.setSize(frame.getWidth() + 160, frame.getHeight() + 120);
		waitFor(() -> applet.imageCoor.zone[3].x + applet.imageCoor.zone[3].width + 1 == 800
				&& applet.imageCoor.zone[3].y + applet.imageCoor.zone[3].height + 1 == 600);
		Rectangle last = applet.imageCoor.zone[3];
		assertEquals(800, applet.gridline.gridlineImage.getWidth(null));
		assertNotEquals(Color.BLACK, background(shot(), last));
	}

	@Test
	public void stopEndsTheReaders() throws Exception {
		startVideo("IPCam", 1);
		Thread video = applet.cgiGetImageThread[0], audio = applet.cgiAudioInThread[0];
		applet.stop();
		video.join(2000);
		audio.join(2000);
		assertFalse(video.isAlive() || audio.isAlive());
	}

	@Test
	public void f2FontStopsAtTheLargestSize() throws Exception {
		start("IPCam", 1);
		assertEquals(62, applet.chooseF2FontSize(10000));
	}
}
