import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import javax.imageio.ImageIO;

// One channel's live video: the device's multipart/x-mixed-replace stream of JPEG frames
public class GetImageThread extends Thread {
	static final String STAMP_HEADER = "X-Timestamp:";
	private final UniversalApplet applet;
	private final String host;
	private final int port;
	private final String authorization;
	volatile boolean running = true;
	volatile InputStream serverInStream;
	volatile Image readImage;
	volatile int readImageWidth;
	volatile int readImageHeight;
	volatile int frameNum = 0;
	volatile int rate = 0;
	volatile boolean hasstamp = false;
	volatile String stamp = "";

	public GetImageThread(UniversalApplet applet, String account, String password, String host, int port, String cgi) {
		super(cgi);
		this.applet = applet;
		this.host = host;
		this.port = port;
		this.authorization = authorization(account, password);
	}

	static String authorization(String account, String password) {
		return account.isEmpty() ? "" : new Base64().Base64EncodeString(account + ":" + password);
	}

	// Sends GET /cgi on the socket; returns the answer's stream past a 200 status line, or null
	static InputStream request(UniversalApplet applet, Socket socket, String host, int port, String cgi, String authorization) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		socket.getOutputStream().write(applet.composeRequest(host + ":" + port, "/" + cgi, authorization).getBytes());
		return applet.getStatusCode(in) == 200 ? in : null;
	}

	@Override
	public void run() {
		try (Socket socket = new Socket(host, port)) {
			InputStream in = request(applet, socket, host, port, getName(), authorization);
			serverInStream = in;
			if (in == null) {
				System.out.println(getName() + ": request refused");
				return;
			}
			int length = -1, count = 0;
			long rateStart = System.currentTimeMillis();
			String line;
			while (running && !(line = UniversalApplet.readLine(in, 0)).isEmpty()) {
				if (line.startsWith("Content-Length"))
					length = Integer.parseInt(line.split(":")[1].trim());
				else if (line.startsWith(STAMP_HEADER)) {
					stamp = line.substring(STAMP_HEADER.length()).trim();
					hasstamp = true;
				} else if (line.equals("\r\n") && length >= 0) {
					if (length > applet.MAX_BUFFER) {
						in.skipNBytes(length);
					} else {
						BufferedImage image = ImageIO.read(new ByteArrayInputStream(in.readNBytes(length)));
						if (image != null) {
							readImageWidth = image.getWidth();
							readImageHeight = image.getHeight();
							readImage = image;
							frameNum++;
							count++;
						}
					}
					length = -1;
					long now = System.currentTimeMillis();
					if (now - rateStart >= 1000) {
						rate = (int) Math.round(count * 1000.0 / (now - rateStart));
						count = 0;
						rateStart = now;
					}
				}
			}
		} catch (IOException e) {
			if (running)
				System.out.println(getName() + ": " + e);
		}
		System.out.println(getName() + " ended");
	}
}
