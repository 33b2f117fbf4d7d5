// Stand-in for the device the applet talks to (an IP camera, DVR, NVR or PC video server "CMX"), which can't be had here.
// Not the device: it answers the applet's HTTP requests on 127.0.0.1 and no more, and prints what it is sent.
// Start: java stubs/DeviceStub.java PORT TYPE CHANNELS [ACCOUNT PASSWORD]   (TYPE: IPCam, DVR, NVR or CMX)
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DeviceStub {
	final ServerSocket server;
	final String type;
	final int channels;
	final String authorization;
	volatile String mdBlock = "0".repeat(240);
	final Map<Integer, String> privacyMasks = new ConcurrentHashMap<>();
	final long started = System.currentTimeMillis();

	DeviceStub(int port, String type, int channels, String account, String password) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.type = type;
		this.channels = channels;
		this.authorization = account == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				} catch (IOException e) {
				}
			}
		});
		accept.start();
		System.out.println(type + " with " + channels + " channel(s) listening on 127.0.0.1:" + server.getLocalPort());
	}

	public static void main(String[] args) throws IOException {
		new DeviceStub(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
	}

	void answer(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			if (request == null)
				return;
			System.out.println(request);
			boolean allowed = authorization == null;
			for (String line; (line = in.readLine()) != null && !line.isEmpty();)
				allowed |= line.equalsIgnoreCase("Authorization: " + authorization);
			OutputStream out = socket.getOutputStream();
			String path = request.split(" ")[1];
			if (!allowed)
				send(out, "401 Unauthorized", "");
			else if (path.equals("/server"))
				send(out, "200 OK", "MAC address = 02:00:00:00:00:01\r\nDevice type = " + type + "\r\nJPEG channel = " + channels + "\r\n");
			else if (path.equals("/motion?cmd=get"))
				send(out, "200 OK", "mdBlock=" + mdBlock + "\r\n");
			else if (path.startsWith("/motion?cmd=set")) {
				mdBlock = query(path, "mdBlock");
				System.out.println("mdBlock now " + mdBlock);
				send(out, "200 OK", "OK\r\n");
			} else if (path.startsWith("/privacymask?cmd=set")) {
				String clear = query(path, "pmClear");
				if (clear != null)
					privacyMasks.remove(Integer.parseInt(clear));
				else
					privacyMasks.put(Integer.parseInt(query(path, "pmID")), query(path, "pmBlock"));
				System.out.println("privacy masks now " + privacyMasks);
				send(out, "200 OK", "OK\r\n");
			} else if (path.equals("/getvolume"))
				send(out, "200 OK", "volume=" + volume() + "\r\n");
			else
				stream(out, path);
		} catch (IOException e) {
		}
	}

	static String query(String path, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(path);
		return m.find() ? m.group(1) : null;
	}

	static void send(OutputStream out, String status, String body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	// The audio level rises from 0 to 100 and falls back over ten seconds
	int volume() {
		int t = (int) ((System.currentTimeMillis() - started) / 50 % 200);
		return t <= 100 ? t : 200 - t;
	}

	// Video channel: the digits that end the path (none: channel 0), ten JPEG frames a second until the client closes
	void stream(OutputStream out, String path) throws IOException {
		Matcher m = Pattern.compile("(\\d*)$").matcher(path);
		m.find();
		int channel = m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1));
		out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		BufferedImage image = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		for (int frame = 1;; frame++) {
			String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			g.setColor(Color.getHSBColor(0.25f + channel * 0.13f, 0.6f, 0.9f));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(Color.BLACK);
			g.drawString("CH " + (channel + 1), 20, 50);
			g.drawString("frame " + frame, 20, 150);
			g.drawString(time, 20, 250);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\nX-Timestamp: " + time + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			jpeg.writeTo(out);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
