import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The IP camera's audio input level, 0 to 100, asked of the device about five times a second
public class AudioInThread extends Thread {
	private final UniversalApplet applet;
	private final String host;
	private final int port;
	private final String cgi;
	private final String authorization;
	volatile boolean running = true;
	volatile int readAudioInVolumn = -1;

	public AudioInThread(UniversalApplet applet, String account, String password, String host, int port, String cgi) {
		this.applet = applet;
		this.host = host;
		this.port = port;
		this.cgi = cgi;
		this.authorization = GetImageThread.authorization(account, password);
	}

	@Override
	public void run() {
		while (running) {
			try (Socket socket = new Socket(host, port)) {
				InputStream in = GetImageThread.request(applet, socket, host, port, cgi, authorization);
				if (in != null) {
					int length = 0;
					String line;
					while (!(line = UniversalApplet.readLine(in, 0)).equals("\r\n") && !line.isEmpty())
						if (line.startsWith("Content-Length"))
							length = Integer.parseInt(line.split(":")[1].trim());
					Matcher m = Pattern.compile("volume=(\\d+)").matcher(new String(in.readNBytes(length)));
					if (m.find())
						readAudioInVolumn = Math.min(100, Integer.parseInt(m.group(1)));
				}
			} catch (IOException e) {
				System.out.println(getName() + ": " + e);
			}
			try {
				sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}
}
