import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// The host's part, as a browser's Java plug-in plays it: arguments are the page's address, then name=value parameters;
// each line on standard input is one JavaScript call of an applet method, its name then its arguments
public class UniversalAppletViewer implements AppletStub {
	private final URL page;
	private final Map<String, String> parameters = new HashMap<>();

	UniversalAppletViewer(String[] args) throws MalformedURLException {
		page = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return page;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	// Shows the applet in a window of the given size, then init() and start()
	static UniversalApplet open(String[] args) throws MalformedURLException {
		UniversalAppletViewer viewer = new UniversalAppletViewer(args);
		int width = Integer.parseInt(viewer.parameters.getOrDefault("width", "640"));
		int height = Integer.parseInt(viewer.parameters.getOrDefault("height", "480"));
		UniversalApplet applet = new UniversalApplet();
		applet.setStub(viewer);
		Frame frame = new Frame("UniversalApplet");
		frame.setLayout(null);
		frame.add(applet);
		frame.addNotify();
		Insets insets = frame.getInsets();
		frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
		applet.setBounds(insets.left, insets.top, width, height);
		frame.addComponentListener(new ComponentAdapter() {
			private Insets placed = insets;

			public void componentResized(ComponentEvent e) {
				Insets now = frame.getInsets();
				if (now.equals(placed)) {
					applet.resize(frame.getWidth() - now.left - now.right, frame.getHeight() - now.top - now.bottom);
				} else { // the window manager's borders are known now: the applet keeps its size
					placed = now;
					applet.setLocation(now.left, now.top);
					frame.setSize(applet.getWidth() + now.left + now.right, applet.getHeight() + now.top + now.bottom);
				}
			}
		});
		frame.setVisible(true);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		applet.requestFocus();
		return applet;
	}

	// One JavaScript call: the public method found by name and argument count, arguments converted to int or String
	static Object call(UniversalApplet applet, String line) throws ReflectiveOperationException {
		String[] words = line.trim().split(" +");
		for (Method method : UniversalApplet.class.getMethods()) {
			if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
				Object[] arguments = new Object[words.length - 1];
				for (int i = 0; i < arguments.length; i++)
					arguments[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
				return method.invoke(applet, arguments);
			}
		}
		throw new NoSuchMethodException(words[0]);
	}

	public static void main(String[] args) throws Exception {
		UniversalApplet applet = open(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.isBlank())
				continue;
			try {
				Object result = call(applet, line);
				if (result != null)
					System.out.println(result);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
}
