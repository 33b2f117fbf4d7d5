/*
 * Shows live JPEG frames from a networked camera or recorder inside an applet, and lets the page
 * edit motion-detection and privacy-mask grids on that device. init reads the connection
 * parameters and starts a 500 ms worker that runs queued motion and privacy CGI calls and steps
 * the cycled channel. start launches run, which waits until parameters or ConnectVideo supply a
 * target, queries /server for MAC, type and channel count, and starts one GetImageThread per shown
 * channel. A 31 ms timer calls displayImage to compose frames, overlays and messages into an
 * off-screen buffer under bufferImageLock, and paint copies that buffer to the screen. Listeners
 * and the public methods mostly change shared flags and grid cells that those loops read.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several threads touch these fields: the AWT event thread (listeners, paint), the repaint Timer
 * thread (displayImage), the worker started in init, the run thread and the displayMsg timers.
 * bufferImageLock, timerLock and mdBlockThreadLock guard the buffer, the message timer count and
 * the queued CGI requests.
 */
public class UniversalApplet extends Applet implements Runnable  {
	public static final long serialVersionUID = 1L;
	/**
	 * Applet size as last read; composing, hit tests and table layouts use it, and resize
	 * refreshes it.
	 */
	private Dimension dim;
	/**
	 * Off-screen frame that displayImage composes and paint copies; created once at 1920x1080
	 * whatever the applet size, and bufferImageLock is held while drawing into or copying it.
	 */
	private Image bufferImage;
	private Graphics bufferGraphics;
	
	private Image readImage;
	private int readImageWidth;
	private int readImageHeight;
	
	private int imgId;
	/**
	 * Stays -1 until run has built the layout and set it to 0; displayImage draws nothing while it
	 * is negative, so the buffer is left untouched during setup.
	 */
	private int frameNum;
	/**
	 * Counts calls to paint.
	 */
	private int gframeNum=0;
	
	/**
	 * Number of displayMsg timers still pending, guarded by timerLock; the message is hidden only
	 * when it drops back to zero.
	 */
	private int timerCount = 0;
	/**
	 * Thread running run; stop sets it to null, and run's main loop ends once it no longer equals
	 * the current thread. Volatile so that change is seen across threads.
	 */
	volatile private Thread socketThread;
	private boolean running = true;
	/**
	 * When true displayImage draws displayMsgString in a box at the top-left; set by displayMsg
	 * and cleared by its timers or a double-click.
	 */
	private boolean displayMsgEnabled = false;
	private String displayMsgString = null;
	
	// Connection data given as applet parameters or by ConnectVideo
	private boolean usingDataFromPara = false;
	// Server socket
	private Socket serverSock;
	private InputStream serverInStream;
	private OutputStream serverOutStream;
	/**
	 * Target of every CGI request and of the image and audio threads; filled from parameters in
	 * init or from ConnectVideo.
	 */
	private String serverHost;
	private int serverPort;
	private String account;
	private String password;
	/**
	 * Base64 of account:password, or empty when no account is set; composeRequest sends it as a
	 * Basic Authorization header.
	 */
	private String authorization;
	/**
	 * Path of the image CGI without a leading slash; multi-channel devices get a channel number
	 * appended to it in run.
	 */
	private String videoCgi;
	final int MAX_BUFFER = 262144;
	private int imageSize;

	private long startMilliSec;
	/**
	 * Base time for channel cycling; the worker adds 2000 ms per step instead of rereading the
	 * clock, so steps stay on a 2 s schedule.
	 */
	private long startCircleMilliSec;
	
	/**
	 * Cursor in use when the listeners are set up, restored when a drag ends.
	 */
	Cursor m_cursorDefault; 
	/**
	 * Shown while a zone rectangle is being dragged.
	 */
	Cursor m_cursorHand; 
	private final ReentrantLock timerLock = new ReentrantLock();
	/**
	 * Held while composing or copying bufferImage and while resize relays out the grids and
	 * tables, so a frame is never drawn with half-resized tables.
	 */
	private final ReentrantLock bufferImageLock = new ReentrantLock();
	/**
	 * Motion-detection grid of xDivide by yDivide cells over the applet; edited by mouse drags and
	 * sent to the device as the mdBlock string.
	 */
	Grid gridline;
	/**
	 * Privacy-mask grid with the same geometry; each left drag is sent to the device at once and
	 * then cleared.
	 */
	Grid privacymask;
	/**
	 * Pointer positions of the current drag; press and drag points are both set on press, so the
	 * first rectangle drawn covers only the pressed cell.
	 */
	private int ptMousePressedX = 0, ptMousePressedY = 0;
	private int ptMouseDraggedX = 0, ptMouseDraggedY = 0;
	private int ptMouseReleasedX = 0, ptMouseReleasedY = 0;
	/**
	 * Grid cell under the pointer, tinted when showCurrentCursorRect is set.
	 */
	private Rectangle currentCursorRect = new Rectangle(0,0,1,1);
	private Rectangle mouseDraggedRect = new Rectangle(0,0,1,1);
	/**
	 * Whether the motion grid is shown and editable; read from the motionUI parameter and toggled
	 * by the public methods.
	 */
	private boolean motionUIEnabled = false;
	private boolean drawDraggedRectEnabled = true;
	/**
	 * True between a press that starts a zone drag and its release; displayImage draws the dragged
	 * rectangle only while it is set.
	 */
	private boolean draggingRect = false;
	private boolean drawCurrentCursorRectEnabled = true;
	private boolean showCurrentCursorRect = false;
	/**
	 * Select the colour of the dragged rectangle: red-tinted while adding cells, gray while
	 * removing.
	 */
	private boolean setMotionzoneMode = false;
	private boolean removeMotionzoneMode = false;
	
	/**
	 * Whether drawAudioRect overlays the volume meter on the video cells.
	 */
	private boolean audioInUIEnabled = false;
	private boolean privacyMaskUIEnabled = false;
	/**
	 * Mask number sent as pmID with each privacy-mask set request.
	 */
	private int privacyMaskId = 1;
	/**
	 * Mask number the worker clears on its next pass; written under mdBlockThreadLock.
	 */
	private int clearPrivacyMaskId = 1;
	
	/**
	 * Grid divisions, 20 columns by 12 rows, given to both Grid objects.
	 */
	final int xDivide = 20;
	final int yDivide = 12;
	/**
	 * Overlay colours carry alpha so the video shows through them.
	 */
	final Color onSelectColor = new Color(255, 32, 32, 128);
	final Color onDeSelectColor = new Color(128, 128, 128, 168);
	final Color currentCursorRectColor = new Color(96, 255, 255, 128);
	final Color infoColor = new Color(0, 0, 255, 255);
	
	
	// Device data
	private String deviceMAC = null;
	/**
	 * Starts as IPCam and is replaced by the Device type line of the /server reply; run later
	 * rewrites it to DVR or empty, which decides whether the double-click view features apply.
	 */
	private String deviceType = "IPCam";
	/**
	 * Channel count from the JPEG channel line of /server, kept only if positive; run may override
	 * it with the channels parameter, and it sizes the thread arrays and the layout.
	 */
	private int deviceJpegChannels = 1;
	/**
	 * Cells in the multi-channel layout, the square of the layout side; cells past
	 * deviceJpegChannels are painted black.
	 */
	private int zones = 1;
	
	// CGI mdblock
	private String mdBlockStr = null;
	/**
	 * Worker started in init that runs queued motion and privacy-mask CGI calls and advances the
	 * cycled channel.
	 */
	Thread mdBlockThread;
	/**
	 * Request flags set by the public methods and consumed by the worker, read and written under
	 * mdBlockThreadLock.
	 */
	boolean getMdBlockThreadEnabled = false;
	boolean setMdBlockThreadEnabled = false;
	boolean clearPrivacyMaskThreadEnabled = false;
	final ReentrantLock mdBlockThreadLock = new ReentrantLock(); 
	
	// F2 hardware info
	boolean pressF2 = false;

	// Start Thread
	protected Object waitConnectVideoObj = new Object();
	/**
	 * One image thread per channel, indexed like the layout cells; volatile because stop clears it
	 * from another thread while displayImage reads it.
	 */
	volatile GetImageThread[] cgiGetImageThread = null;
	
	// ImageTable
	ImageTable imageCoor;
	/**
	 * Channel shown in single view, outlined in red in grid view, and advanced by channel cycling.
	 */
	private int selectedJpegChannel = 0;
	/**
	 * 1x1 layout covering the whole applet for single view; singleResizeCoor is rebuilt from it on
	 * every frame.
	 */
	ImageTable singleCoor;
	ImageTable singleResizeCoor;
	/**
	 * Single view shows only selectedJpegChannel; toggled by left double-click on a DVR-type
	 * device.
	 */
	private boolean viewSingleChannel = false;
	/**
	 * Channel cycling in single view, toggled by right double-click; the worker moves to the next
	 * channel every 2 s.
	 */
	private boolean viewCircleChannel = false;
	/**
	 * Single-view scaling: -1 native size centred when smaller, 0 native size always centred, 1
	 * fit keeping aspect, 2 stretch. F3 steps it modulo viewSingleChannelTotalMode, so the first
	 * press goes from -1 to 0 and -1 is not reached again.
	 */
	private int viewSingleChannelMode = -1;
	private int viewSingleChannelTotalMode = 3;

	// Audio
	volatile AudioInThread[] cgiAudioInThread = null;

	// Audio volumn threshold
	int audioVolumnDetectionThreshold = 30;
	/**
	 * When set, meter blocks above audioVolumnDetectionThreshold turn red once the volume exceeds
	 * it.
	 */
	boolean audioVolumnDetectionEnable = false;
	
	/**
	 * Called once by the applet host before start. Reads connection parameters, builds both grids
	 * for the current size, creates the off-screen buffer and listeners, then starts the CGI
	 * worker and the 31 ms repaint timer; both run before any stream exists, which displayImage
	 * tolerates by returning early.
	 */
	@Override
	public void init() {
		String version = "4.1.0.0";
		if (version != null)
			System.out.println("Welcome to Universal Applet version " + version);
		else
			System.out.println("Welcome to Universal Applet");
		dim = this.getSize();
		// Boolean.parseBoolean returns false for null or anything other than true, so without a
		// motionUI parameter the motion grid starts hidden.
		String motionUIEnabledStr = getParameter("motionUI");
		this.motionUIEnabled = Boolean.parseBoolean(motionUIEnabledStr);
		gridline = new Grid(dim.width, dim.height, xDivide, yDivide);
		privacymask = new Grid(dim.width, dim.height, xDivide, yDivide);

		imgId = 0;
		frameNum = -1;
		this.socketThread = null;
		
		// Giving an account or a host parameter sets usingDataFromPara, so run starts at once
		// instead of waiting for ConnectVideo.
		account = getParameter("account");
		if (account == null)
			account = "";
		else
			usingDataFromPara = true;
		password = getParameter("password");
		if (password == null)
			password = "";
		// No account means no Authorization header; otherwise account:password is Base64-encoded
		// once here.
		if (account.equals(""))
			authorization = "";
		else
			authorization = new Base64().Base64EncodeString(account + ":" + password);
		// Defaults to the host the applet was loaded from.
		serverHost = getParameter("host");
		if (serverHost == null)
			serverHost = getCodeBase().getHost();
		else
			usingDataFromPara = true;
		// A port parameter must be numeric or parseInt throws and init stops here. Without it the
		// codebase port is used, and getPort returns -1 when the URL names none, so the scheme's
		// default port is taken instead.
		String serverPortString = getParameter("port");
		if (serverPortString != null) 
			serverPort = Integer.parseInt(serverPortString);
		else {
			serverPort = getCodeBase().getPort();
			if (serverPort == -1) 
				serverPort = getCodeBase().getDefaultPort();
		}
		videoCgi = getParameter("cgi");
		// getimage is the default only when parameters supplied the target; otherwise videoCgi
		// stays null until ConnectVideo sets it.
		if (videoCgi == null) {
			if (usingDataFromPara)
				videoCgi = "getimage";
		}
		
		this.setBackground(Color.black);
		this.bufferImage = createImage(1920, 1080);
		this.bufferGraphics = this.bufferImage.getGraphics();
		this.setLayout(null);
		// Focusable so the key listener can receive F2 and F3.
		setFocusable(true);
		setupListener();
		
		// CGI mdblock
		mdBlockThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 500 ms. Holding mdBlockThreadLock across the CGI call means a caller
				// of UpdateMotionUI or CleanPrivacyMask waits until the running request finishes.
				while (true) {
					mdBlockThreadLock.lock();
					try {
						// Run one pending request per pass: set before get before privacy mask clear
						if (setMdBlockThreadEnabled) {
							setMdBlockThreadEnabled = false;
							cgiMdBlockSet();
						} else if (getMdBlockThreadEnabled) {
							getMdBlockThreadEnabled = false;
							cgiMdBlockGet();
						} else if (clearPrivacyMaskThreadEnabled) {
							clearPrivacyMaskThreadEnabled = false;
							cgiPrivacyMaskClear(clearPrivacyMaskId);
						}
							
						// Cycling advances one channel per whole 2 s since startCircleMilliSec.
						// Example: base 0, check at 2100 ms gives 2100/1000 = 2, so the base moves
						// to 2000 and channel 3 of 4 wraps to 0 by the modulo.
						if (viewCircleChannel) {
							if (((System.currentTimeMillis() - startCircleMilliSec)/1000) >= 2) {
								startCircleMilliSec += 2000; 
								selectedJpegChannel = (selectedJpegChannel + 1) % deviceJpegChannels;
							}
						}
					} finally {
						mdBlockThreadLock.unlock();
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
					}
				}
			}
		});
		mdBlockThread.start();		

        scheduleRepaint(31); // repaint period in ms
	}
	
	/**
	 * Copies the composed buffer to the screen; holding bufferImageLock means it never copies a
	 * frame displayImage is halfway through.
	 */
	@Override
	public void paint(Graphics g) {
		if (true) {
			bufferImageLock.lock();
			try {
				g.drawImage(this.bufferImage, 0, 0, this);
			} finally {
				bufferImageLock.unlock();
			}
			gframeNum++;
		} else {
			int x1 = 25, y1 = 20;
			g.clearRect(0, 0, dim.width, dim.height);
			if (this.displayMsgEnabled) {
				g.setColor(new Color(128, 255, 128));
				g.drawString(this.displayMsgString, x1, y1);
			} else
				g.setColor(new Color(128, 255, 128));
			gframeNum++;
		}
	}
	
	/**
	 * Calls paint directly, skipping the background clear that AWT's default update does first, so
	 * the frame is replaced without a blank flash.
	 */
	@Override
	public void update(Graphics g) {
	    paint(g);
	}

	/**
	 * Returns early when the size is unchanged. Otherwise the new size is applied, then grids and
	 * layout tables are resized under bufferImageLock so displayImage never draws with some tables
	 * at the old size and some at the new.
	 */
	@Override
	public void resize(int width, int height) {
		dim = this.getSize();
		if (dim.width == width && dim.height == height)
			return;
		super.resize(width, height);
		bufferImageLock.lock();
		try {
			// Read again after super.resize, since the early check used the size from before
			// resizing.
			dim = this.getSize();
			if (this.gridline != null)
				this.gridline.resize(width, height);
			if (this.privacymask != null)
				this.privacymask.resize(width, height);
			if (this.imageCoor != null)
				this.imageCoor.resize(width, height);
			if (this.singleCoor != null)
				this.singleCoor.resize(width, height);
			if (this.singleResizeCoor != null)
				this.singleResizeCoor.resize(width, height);
		} finally {
			bufferImageLock.unlock();
		}
	}
	
	/**
	 * Only logs the request and does not pass it on, so setSize leaves the applet size as is;
	 * resize is the override that relays out.
	 */
	@Override
	public void setSize(int width, int height) {
		System.out.println("[setSize] w = " + width + " h = " + height);
	}

	/**
	 * Starts the run thread once; while socketThread is set, a second start call does nothing.
	 */
	@Override
	public void start() { // created or re-visited
		if (this.socketThread == null) {
			this.socketThread = new Thread(this);
			this.socketThread.start();
		}
	}
	
	/**
	 * Signals each image thread to stop through its running flag, closes its input stream and
	 * drops the thread references, then does the same for audio threads; clearing socketThread
	 * makes run's main loop exit.
	 */
	@Override
	public void stop() { // hidden or revisit page
		System.out.println("stop all...");
		if (this.mdBlockThread != null)
			this.mdBlockThread = null;
		if (this.cgiGetImageThread != null) {
			for (int i=0; i<this.deviceJpegChannels; i++) {
				if (this.cgiGetImageThread[i] != null) {
					System.out.println("delete " + cgiGetImageThread[i].getName() + " ...");
					this.cgiGetImageThread[i].running = false;
					try {
						if (this.cgiGetImageThread[i].serverInStream != null) {
							this.cgiGetImageThread[i].serverInStream.close();
							this.cgiGetImageThread[i].serverInStream = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.cgiGetImageThread[i] = null;
				}
			}
			this.cgiGetImageThread = null;
		}
		if (this.cgiAudioInThread != null) {
			for (int i=0; i<this.deviceJpegChannels; i++) {
				if (this.cgiAudioInThread[i] != null) {
					this.cgiAudioInThread[i].running = false;
					this.cgiAudioInThread[i] = null;
				}
			}
			this.cgiAudioInThread = null;
		}
		if (this.socketThread != null)
			this.socketThread = null;
	}
	
	/**
	 * Drops both grids when the host destroys the applet.
	 */
	@Override
	public void destroy() {
		System.out.println("destroy");
		this.gridline = null;
		this.privacymask = null;
	}
	
	/**
	 * Composes one frame into the off-screen buffer; called by the repaint timer every 31 ms.
	 * Returns until run has set frameNum and built imageCoor and the thread array. It paints a
	 * gray background, then either the multi-channel grid or the selected channel, then edit
	 * overlays, the message box and the drag rectangle, in that order so later layers sit on top.
	 */
	public void displayImage() {
		if (frameNum < 0)
			return;
		if (this.imageCoor == null)
			return;
		if (this.cgiGetImageThread == null)
			return;
		// Held for the whole frame so paint and resize cannot interleave with partial drawing.
		bufferImageLock.lock();
		try {
			// BufferImage Display
			Graphics g = this.bufferGraphics;
			int xOffset = 0, yOffset = 0;
			Color originalColor;

			originalColor = g.getColor();
			// The whole applet area is cleared and filled gray first; anything a later step does
			// not cover shows gray.
			g.clearRect(0, 0, this.dim.width, this.dim.height);

			// Fill background
			g.setColor(Color.GRAY);
			g.fillRect(xOffset, yOffset, this.dim.width, this.dim.height);
				
			// for circle
			if (this.viewCircleChannel) {
				// Circle view skips channels that have no thread or no frame yet, trying at most
				// one full round; if none has a frame the selection comes back to where it
				// started. Example: 4 channels, channel 1 empty and channel 2 ready, so 1 becomes
				// 2.
				for (int i=0; i<this.deviceJpegChannels; i++) {
					if (this.cgiGetImageThread[this.selectedJpegChannel] == null || this.cgiGetImageThread[this.selectedJpegChannel].readImage == null) {
				    	this.selectedJpegChannel ++;
				    	this.selectedJpegChannel %= this.deviceJpegChannels;
					} else {
						break;
					}
						    				
				}
			}

			// Multi-channel
			if (!this.viewSingleChannel) {
				// Show video images according to channels
				for (int i=0; i<this.deviceJpegChannels; i++) {
					// Grid view puts channel i in layout cell i, with its volume meter over it
					// when the audio UI is on.
					drawVideoRect(this.cgiGetImageThread[i], this.imageCoor, i);
					if (this.cgiAudioInThread != null && this.audioInUIEnabled) {
						drawAudioRect(this.cgiAudioInThread[i], this.imageCoor, i);
					}
				}
				// Set zones without stream to black
				for (int i=this.deviceJpegChannels; i<this.zones; i++) {
					// Cells beyond the channel count are drawn black; with 5 channels the layout
					// is 3x3, so cells 5 to 8 are black.
					drawVideoRect(null, this.imageCoor, i);
				}
				//Highlight selected jpeg channel
				if (this.deviceJpegChannels>1 && this.selectedJpegChannel<this.deviceJpegChannels) {
					// The red outline spans the title strip and the image below it, one pixel
					// outside; it appears only with more than one channel.
					g.setColor(Color.RED);
					g.drawRect(this.imageCoor.title[this.selectedJpegChannel].x-1, this.imageCoor.title[this.selectedJpegChannel].y-1, 
							   this.imageCoor.title[this.selectedJpegChannel].width+1, this.imageCoor.title[this.selectedJpegChannel].height+this.imageCoor.zone[this.selectedJpegChannel].height+1);
				}
			} else { // Single channel	
				// zone adjust
				this.singleResizeCoor.title[0] = (Rectangle) this.singleCoor.title[0].clone();
				// singleResizeCoor is recopied from singleCoor every frame so the centring and
				// scaling below start fresh instead of compounding.
				this.singleResizeCoor.zone[0] = (Rectangle) this.singleCoor.zone[0].clone();
				if ((this.singleResizeCoor.title[0].height > 0) && 
						(this.cgiGetImageThread[this.selectedJpegChannel].hasstamp == false)) {
					// A stream without a stamp gets no title strip: the strip's height is added to
					// the image area above it.
					this.singleResizeCoor.zone[0].y -= this.singleResizeCoor.title[0].height;
					this.singleResizeCoor.zone[0].height += this.singleResizeCoor.title[0].height;
					this.singleResizeCoor.title[0].height = 0;
				}
					
				// Rates are image size over area size; below 1 the image is smaller than the area
				// on that axis. Example: 640x480 into 1000x700 gives 0.64 and about 0.69.
				Rectangle readRect = (Rectangle) this.singleResizeCoor.zone[0].clone();
				double xResizeRate = ((double)this.cgiGetImageThread[this.selectedJpegChannel].readImageWidth)/readRect.width;
				double yResizeRate = ((double)this.cgiGetImageThread[this.selectedJpegChannel].readImageHeight)/readRect.height;
				if (this.viewSingleChannelMode == -1) { //原大 focus at center
					// Native-size mode centres only when the image is smaller on both axes;
					// otherwise the area is used unchanged and the image is scaled into it.
					// Example: 640x480 in an area at (0,16) sized 1000x700 lands at x 180, y 126,
					// over a black fill of the full area.
					if ((xResizeRate < 1) && (yResizeRate < 1)) {
						// zone adjust
						this.singleResizeCoor.zone[0].x = readRect.x + (readRect.width - this.cgiGetImageThread[this.selectedJpegChannel].readImageWidth) / 2;
						this.singleResizeCoor.zone[0].y = readRect.y + (readRect.height - this.cgiGetImageThread[this.selectedJpegChannel].readImageHeight) / 2;
						this.singleResizeCoor.zone[0].width = this.cgiGetImageThread[this.selectedJpegChannel].readImageWidth;
						this.singleResizeCoor.zone[0].height = this.cgiGetImageThread[this.selectedJpegChannel].readImageHeight;

						// Fill background
						g.setColor(Color.BLACK);
						g.fillRect(readRect.x, readRect.y, readRect.width, readRect.height);
					}
					drawVideoRect(this.cgiGetImageThread[this.selectedJpegChannel], this.singleResizeCoor, 0);
				} else if (this.viewSingleChannelMode == 0) { // 100% 與原大類似，只是哪邊窄就置中於該邊
					// zone adjust
					this.singleResizeCoor.zone[0].x = readRect.x + (readRect.width - this.cgiGetImageThread[this.selectedJpegChannel].readImageWidth) / 2;
					this.singleResizeCoor.zone[0].y = readRect.y + (readRect.height - this.cgiGetImageThread[this.selectedJpegChannel].readImageHeight) / 2;
					this.singleResizeCoor.zone[0].width = this.cgiGetImageThread[this.selectedJpegChannel].readImageWidth;
					this.singleResizeCoor.zone[0].height = this.cgiGetImageThread[this.selectedJpegChannel].readImageHeight;

					// Fill background
					g.setColor(Color.BLACK);
					g.fillRect(readRect.x, readRect.y, readRect.width, readRect.height);

					drawVideoRect(this.cgiGetImageThread[this.selectedJpegChannel], this.singleResizeCoor, 0);
				} else if (this.viewSingleChannelMode == 1) { // fit to screen
					// Fit mode divides by the larger of the two rates so the whole image fits and
					// keeps its aspect. Example: 640x480 into 1000x400 gives 0.64 and 1.2, so
					// height fills 400 and width becomes 640/1.2 = 533, centred at offset
					// (1000-533)/2 = 233.
					if (xResizeRate < yResizeRate) {
						double newXdim = this.cgiGetImageThread[this.selectedJpegChannel].readImageWidth/yResizeRate;
						// zone adjust
						this.singleResizeCoor.zone[0].x = readRect.x + (readRect.width - (int)newXdim) / 2;
						this.singleResizeCoor.zone[0].y = readRect.y;
						this.singleResizeCoor.zone[0].width = (int)newXdim;
						this.singleResizeCoor.zone[0].height = readRect.height;
					} else {
						// Width-limited case: width fills the area and height is divided by the x
						// rate, then centred vertically.
						double newYdim = this.cgiGetImageThread[this.selectedJpegChannel].readImageHeight/xResizeRate;
						// zone adjust
						this.singleResizeCoor.zone[0].x = readRect.x;
						this.singleResizeCoor.zone[0].y = readRect.y + (readRect.height - (int)newYdim) / 2;
						this.singleResizeCoor.zone[0].width = readRect.width;
						this.singleResizeCoor.zone[0].height = (int)newYdim;
					}
					
					// Fill background
					g.setColor(Color.BLACK);
					g.fillRect(readRect.x, readRect.y, readRect.width, readRect.height);

					drawVideoRect(this.cgiGetImageThread[this.selectedJpegChannel], this.singleResizeCoor, 0);
				} else { // stretch
					// Stretch draws into the area unchanged, ignoring aspect.
					drawVideoRect(this.cgiGetImageThread[this.selectedJpegChannel], this.singleResizeCoor, 0);
				}
				if (this.cgiAudioInThread != null && this.audioInUIEnabled) {
					// The meter uses singleCoor, so its position does not move with the centring
					// above.
					drawAudioRect(this.cgiAudioInThread[this.selectedJpegChannel], this.singleCoor, 0);
				}
			}
			
			// The motion overlay wins when both edit modes are on. Its zone image and gridline
			// image are copied unscaled over the applet area, then the cell under the pointer is
			// tinted.
			if (this.motionUIEnabled) {
				// Display zone overlay
				g.drawImage(this.gridline.zoneImage, xOffset, yOffset, this.dim.width, this.dim.height, xOffset, yOffset, this.dim.width, this.dim.height, null);
				// Display gridline
				g.drawImage(this.gridline.gridlineImage, xOffset, yOffset, this.dim.width, this.dim.height, xOffset, yOffset, this.dim.width, this.dim.height, null);
				
				if (this.drawCurrentCursorRectEnabled && this.showCurrentCursorRect) {
					g.setColor(currentCursorRectColor);
					g.fillRect(this.currentCursorRect.x, this.currentCursorRect.y, this.currentCursorRect.width, this.currentCursorRect.height);
				}
				
			} else if (this.privacyMaskUIEnabled) { 			
				// Display zone overlay
				g.drawImage(this.privacymask.zoneImage, xOffset, yOffset, this.dim.width, this.dim.height, xOffset, yOffset, this.dim.width, this.dim.height, null);
				// Display gridline
				g.drawImage(this.privacymask.gridlineImage, xOffset, yOffset, this.dim.width, this.dim.height, xOffset, yOffset, this.dim.width, this.dim.height, null);

				if (this.drawCurrentCursorRectEnabled && this.showCurrentCursorRect) {
					g.setColor(currentCursorRectColor);
					g.fillRect(this.currentCursorRect.x, this.currentCursorRect.y, this.currentCursorRect.width, this.currentCursorRect.height);
				}
			}
	
			// display message			
			if (this.displayMsgEnabled) {
				// The box is sized from font metrics: its width is the text width plus 10 and its
				// height one line, with its top placed so the baseline at y 40 falls inside; the
				// text sits 5 pixels in.
				FontMetrics fm = g.getFontMetrics();
				int ascent = fm.getAscent();
				int descent = fm.getDescent();
				int textHeight = fm.getHeight();
				int xCenter = 20, yCenter = 40;
				g.setColor(new Color(0, 0, 0, 138));
				g.fillRect(xCenter, yCenter-ascent-descent/2, fm.stringWidth(displayMsgString)+10, textHeight);
				g.setColor(new Color(128, 255, 128));
				g.drawRect(xCenter, yCenter-ascent-descent/2, fm.stringWidth(displayMsgString)+10, textHeight);
				g.drawString(displayMsgString, xCenter+5, yCenter);
			}
			
			// Refresh performace calculations
			if (false) {
				frameNum++;
				float fframe = ((float)frameNum);
				double totalTime = ((System.currentTimeMillis()-this.startMilliSec));
				double frameRate = (fframe*1000)/totalTime;
				String refreshRate = "";
				DecimalFormat twoDForm;
				if (frameRate>1)
					twoDForm = new DecimalFormat("0.0");
			    else
			    	twoDForm = new DecimalFormat("0.00");
				refreshRate = twoDForm.format(frameRate);
				int offset = 60;
				Point p1 = new Point(20, this.dim.height-offset-40);
				Point p2 = new Point(20, this.dim.height-offset-20);
				int ptDen = 1;
				String str1 = "Frame refresh rate : " + refreshRate;
				String str2 = "Frame number : " + this.frameNum;
				g.setColor(Color.white);
				g.drawString(str1, p1.x-ptDen, p1.y);
				g.drawString(str1, p1.x+ptDen, p1.y);
				g.drawString(str1, p1.x, p1.y-ptDen);
				g.drawString(str1, p1.x, p1.y+ptDen);
				g.drawString(str2, p2.x-ptDen, p2.y);
				g.drawString(str2, p2.x+ptDen, p2.y);
				g.drawString(str2, p2.x, p2.y-ptDen);
				g.drawString(str2, p2.x, p2.y+ptDen);
				g.setColor(new Color(255, 0, 255));
				g.drawString("Frame refresh rate : " + refreshRate, p1.x, p1.y);
				g.drawString("Frame number : " + this.frameNum, p2.x, p2.y);
			}
				
			// paint draggedRect
			if (this.motionUIEnabled && this.drawDraggedRectEnabled && this.draggingRect) {
				// Drawn last so the drag rectangle sits above the grid overlay and any message.
				this.drawDraggedRect(this.gridline, this.ptMousePressedX, this.ptMousePressedY, this.ptMouseDraggedX, this.ptMouseDraggedY);
			}
			
			if (this.privacyMaskUIEnabled && this.drawDraggedRectEnabled && this.draggingRect) {
				this.drawDraggedRect(this.privacymask, this.ptMousePressedX, this.ptMousePressedY, this.ptMouseDraggedX, this.ptMouseDraggedY);
			}
			
			// Restores the buffer colour saved at the start.
			g.setColor(originalColor);
			
		} finally {
			bufferImageLock.unlock();
		}
	}
	
	/**
	 * Draws one cell of a layout table: the frame or a black fill, the title strip with the
	 * stream's stamp text, then the F2 resolution line and the circle channel label. It works on
	 * copies of the table's rectangles, so merging the title into the image area never alters the
	 * table.
	 */
	public void drawVideoRect(GetImageThread getImageThread, ImageTable imageCoor, int num) {
		// Prevent outof index
		if (num > imageCoor.column*imageCoor.row) 
			return;

		Graphics g = this.bufferGraphics;
		
		Rectangle rect_title = imageCoor.title[num]; 
		Rectangle rect_zone = imageCoor.zone[num]; 
		
		Rectangle rect_titlecopy = new Rectangle(rect_title);
		Rectangle rect_zonecopy = new Rectangle(rect_zone);

		// 多個channel中，不顯示的channel不畫出title，同時zone height 把title 部份加進去。
		if (!this.viewSingleChannel && (rect_titlecopy.height > 0) && (getImageThread != null) && 
			(getImageThread.hasstamp == false)) {
			// In grid view a stream without a stamp has its title strip blacked out and merged
			// into the image area; single view does the same merge in displayImage before calling
			// here.
			g.setColor(Color.BLACK);
			g.fillRect(rect_titlecopy.x, rect_titlecopy.y, rect_titlecopy.width, rect_titlecopy.height);
			rect_zonecopy.y -= rect_titlecopy.height;
			rect_zonecopy.height += rect_titlecopy.height;
			rect_titlecopy.height = 0;
		}
								
		// Draw video image
		if (getImageThread != null && getImageThread.readImage != null) {
			// For CMX devices the source rectangle trims edges by height class: up to 288 rows it
			// starts at (2,2) and ends 3 rows short, up to 576 it ends 6 rows short, larger frames
			// are used whole. Example: a 352x288 frame is read from x 2 to 352 and y 2 to 285 and
			// scaled into the cell.
			if (this.deviceType.compareTo("CMX") == 0) {
				if (getImageThread.readImageHeight <= 288)
					g.drawImage(getImageThread.readImage, rect_zonecopy.x, rect_zonecopy.y, 
							rect_zonecopy.x + rect_zonecopy.width, rect_zonecopy.y + rect_zonecopy.height, 
							2, 2, getImageThread.readImageWidth, getImageThread.readImageHeight-3, null);
				else if (getImageThread.readImageHeight <= 576)
					g.drawImage(getImageThread.readImage, rect_zonecopy.x, rect_zonecopy.y, 
							rect_zonecopy.x + rect_zonecopy.width, rect_zonecopy.y + rect_zonecopy.height, 
							2, 2, getImageThread.readImageWidth, getImageThread.readImageHeight-6, null);
				else
					g.drawImage(getImageThread.readImage, rect_zonecopy.x, rect_zonecopy.y, 
							rect_zonecopy.x + rect_zonecopy.width, rect_zonecopy.y + rect_zonecopy.height, 
							0, 0, getImageThread.readImageWidth, getImageThread.readImageHeight, null);
			} else {
				// Other devices scale the whole frame into the cell.
				g.drawImage(getImageThread.readImage, rect_zonecopy.x, rect_zonecopy.y, 
							rect_zonecopy.width, rect_zonecopy.height, null);
			}
		} else {
			g.setColor(Color.BLACK);
			g.fillRect(rect_zonecopy.x, rect_zonecopy.y, rect_zonecopy.width, rect_zonecopy.height);
		}

		// Draw timestamp
		if (rect_titlecopy.height > 0) {
			// The strip is refilled black each frame; stamp text is 11 point white, 2 pixels in,
			// with its top at the strip's top.
			g.setColor(Color.BLACK);
			g.fillRect(rect_titlecopy.x, rect_titlecopy.y, rect_titlecopy.width, rect_titlecopy.height);
			if (getImageThread != null) {
				Font origFont = g.getFont();
				Font font = origFont.deriveFont(11F); // normal
				g.setFont(font);
				FontMetrics fm = g.getFontMetrics();
				String timeStr = getImageThread.stamp;
				g.setColor(Color.WHITE);
				g.drawString(timeStr, rect_titlecopy.x+2, rect_titlecopy.y+fm.getAscent());
				g.setFont(origFont);
			}
		}
		
		// 預設版面的底色與硬體資訊(按左邊的F2會顯示)
		Rectangle rect_info = new Rectangle(rect_zonecopy);
		// rect_info is where the F2 line and channel label go. In single view with F2 or cycling
		// on, it is inset on each side by how far the title starts inside the zone and pushed
		// below the title. Example: zone x 0 width 1000, title x 10, gives x 10 width 980.
		if (this.viewSingleChannel && (this.pressF2 || this.viewCircleChannel)) {
			if (rect_title.x > rect_zone.x) {
				rect_info.x = rect_title.x;
				rect_info.width = rect_zone.width - ((rect_title.x-rect_zone.x)*2);
			}
			if (rect_title.y+rect_title.height > rect_zone.y) {
				rect_info.y = rect_title.y+rect_title.height;
				rect_info.height = rect_zone.height - ((rect_title.y+rect_title.height-rect_zone.y)*2);
			}
		}
		
		if (this.pressF2 && getImageThread != null) {
			Font origFont = g.getFont();
			// chooseF2FontSize picks a size whose line height is about a fifteenth of the info
			// area's height.
			Font font = origFont.deriveFont((float)chooseF2FontSize(rect_info.height/15));
			g.setFont(font);
        	FontMetrics fm = g.getFontMetrics();
        	String xResolutionStr = "";
        	
        	// The text stays empty until the stream reports a nonzero frame count.
        	if (getImageThread.frameNum != 0)
        		xResolutionStr = "" + getImageThread.readImageWidth + " X " + getImageThread.readImageHeight+"  "+getImageThread.rate+" fps";	
        	
        	int padding = 10;
        	// Right-aligned with 10 px padding, treating text narrower than 80 px as 80 wide; if
        	// it does not fit, it starts 10 px from the left. Example: area 640 wide, text 150
        	// wide gives offset 640-150-10 = 480.
        	int dimX = fm.stringWidth(xResolutionStr)>80?fm.stringWidth(xResolutionStr):80;
       		int preXPos = rect_info.width-dimX-padding;
        	int xPos = rect_info.x;
        	if (preXPos>=padding)
        		xPos += preXPos;
        	else
        		xPos += padding;
       		int yPos = rect_info.y+fm.getAscent()+fm.getLeading();
       		g.setColor(Color.WHITE);
       		// Four white copies offset by one pixel form an outline, then infoColor is drawn on
       		// top so the text reads over any image.
       		g.drawString(xResolutionStr, xPos-1, yPos);
       		g.drawString(xResolutionStr, xPos+1, yPos);
       		g.drawString(xResolutionStr, xPos, yPos-1);
       		g.drawString(xResolutionStr, xPos, yPos+1);
        	g.setColor(this.infoColor);
        	g.drawString(xResolutionStr, xPos, yPos);
			g.setFont(origFont);
        		 
		}
		
		// Add for circle //
		if (this.viewCircleChannel) {
			Font origFont = g.getFont();
			// Bold channel label, numbered from 1, sized to about a twelfth of the area height and
			// placed 20 px from its left edge.
			Font font = origFont.deriveFont(Font.BOLD,(float)chooseF2FontSize(rect_info.height/12));
			g.setFont(font);
        	FontMetrics fm = g.getFontMetrics();
        	String channelStr = "CH " + (this.selectedJpegChannel+1);
        	
        	int padding = 20;
        	int xPos = rect_info.x+padding;
       		int yPos = rect_info.y+fm.getAscent()+fm.getLeading();
       		g.setColor(Color.WHITE);
        	g.drawString(channelStr, xPos-1, yPos);
        	g.drawString(channelStr, xPos+1, yPos);
        	g.drawString(channelStr, xPos, yPos-1);
        	g.drawString(channelStr, xPos, yPos+1);
        	g.setColor(this.infoColor);
        	g.drawString(channelStr, xPos, yPos);
			g.setFont(origFont);
		}
		// Add for circle //
		
    	g = null;
    	rect_title = null;
    	rect_zone = null;
    	rect_titlecopy = null;
    	rect_zonecopy = null;
	}
	
	/**
	 * Returns the smallest even size from 10 whose line height, measured with the buffer's font,
	 * reaches dimY. If none does by 62 the loop exits at 64 and Math.min caps it at 62; a dimY no
	 * larger than the height at size 10 returns 10.
	 */
	public int chooseF2FontSize(int dimY) {
		Font origFont = this.bufferGraphics.getFont();
		int maxSize = 62;
		int fontSize;
		for (fontSize=10; fontSize<=maxSize; fontSize+=2) {
			Font font = origFont.deriveFont((float) (fontSize));
			FontMetrics fm = this.bufferGraphics.getFontMetrics(font);
			if (fm.getHeight()>=dimY)
				break;
		}

		return Math.min(fontSize, maxSize);
	}
	
	
	/**
	 * Draws a bar of blockcount blocks from the table's audioblock rectangles for cell num;
	 * nothing is drawn when there is no audio thread or its volume is negative.
	 */
	public void drawAudioRect(AudioInThread audioInThread, ImageTable imageCoor, int num) {
		// Prevent outof index
		if (num > imageCoor.column*imageCoor.row) 
			return;
		
		Rectangle[] audioBlock = imageCoor.audioblock[num];
		if (audioInThread != null && audioInThread.readAudioInVolumn >= 0) {
			// draw audio in volumn
			int borderWidth = imageCoor.blockborder;
			int readAudioInVolumn = audioInThread.readAudioInVolumn;
			// Lit blocks are the volume divided by 10, rounded up: 35 gives 4.4 cast to 4, 30
			// gives 3, 0 gives 0.
			int colorBlockCount = (int)((readAudioInVolumn+10-1)/10.0);
			Graphics g = this.bufferGraphics;
			for (int i=0; i<imageCoor.blockcount; i++) {
				// draw border
				g.setColor(Color.BLACK);
				// The border is borderWidth nested one-pixel rectangles, each one pixel further
				// in.
				for (int j=0; j<borderWidth; j++) {
					g.drawRect(audioBlock[i].x+j, audioBlock[i].y+j, audioBlock[i].width-j*2-1, audioBlock[i].height-j*2-1);
				}
				// With detection on and the volume above the threshold, blocks whose top value
				// (i+1)*10 exceeds the threshold turn red. Example: threshold 30, volume 45 lights
				// 5 blocks, the first three green and blocks 4 and 5 red.
				if (this.audioVolumnDetectionEnable && (readAudioInVolumn > this.audioVolumnDetectionThreshold) && ((i+1)*10 > this.audioVolumnDetectionThreshold))
					g.setColor(Color.RED);
				else
					g.setColor(Color.GREEN);
				
				if (i < colorBlockCount)
					g.fillRect(audioBlock[i].x+borderWidth, audioBlock[i].y+borderWidth, audioBlock[i].width-borderWidth*2, audioBlock[i].height-borderWidth*2);         
			}
			
			audioBlock = null;
		}
	}
	
	/**
	 * Main thread body started by start. It waits until init or ConnectVideo has supplied a
	 * target, reads device facts from /server, builds the layout table and starts image threads
	 * for the device type, then idles until stop.
	 */
	@Override
	public void run() {
		if (this.usingDataFromPara == false) {
			synchronized(waitConnectVideoObj) {
				System.out.println("waiting for javascript ...");
				try {
					// The loop guards against spurious wakeups; ConnectVideo sets the flag and
					// notifies under the same monitor.
					while (this.usingDataFromPara == false)
						waitConnectVideoObj.wait();
				} catch(InterruptedException e) {
					System.out.println(e);
				}
			}
		}
		System.out.println("main process thread start");
		
		// Get device MAC
		System.out.println("retrieving server data ...");
        this.cgiServer();
        System.out.println("server data got");
        
        // A reply without a MAC address line leaves deviceMAC null and run ends here with no
        // streams, so displayImage keeps returning early.
        if (this.deviceMAC == null) {
        	System.out.println("Bye-bye! You are not my friend.");
        	return;
        }
        	
        // Get motion block data
        if (this.deviceType.compareTo("IPCam") == 0) {
        	// Only IPCam devices fetch the motion grid at start; it is decoded into gridline
        	// before any stream begins.
        	System.out.println("retrieving motion block data ...");
        	this.cgiMdBlockGet();
        	this.gridline.setMotionzoneByMdBlockStr(this.mdBlockStr);
        	System.out.println("motion block data got");
        }
        
        this.startMilliSec = System.currentTimeMillis();
        
        // Single-view tables are built before the streams so a double-click can switch views as
        // soon as drawing starts.
        this.singleCoor = new ImageTable(this.dim.width, this.dim.height, 1, 1, 1, 1, 16);
        this.singleResizeCoor = new ImageTable(this.dim.width, this.dim.height, 1, 1, 1, 1, 16);

        // DVR: the channel parameter picks a 1-based first channel, reset to 1 when out of range,
        // and given alone it shows just that channel; channels sets how many are shown. Threads
        // fetch videoCgi plus a two-digit index wrapping at the device count. Example: 8 channels,
        // channel 7, channels 4 gives 06, 07, 00, 01.
        if (this.deviceType.compareTo("DVR") == 0) {
        	System.out.println("DVR start");
        	int start_channel = 0;
        	int allchannel = this.deviceJpegChannels;
    		// Start channel setting
			String channel_str = getParameter("channel");
			String channels_str = getParameter("channels");
			if (channel_str != null) {
    			int tmp_channel = Integer.parseInt(channel_str);
    			if ((tmp_channel < 1) || (tmp_channel > this.deviceJpegChannels))
    				tmp_channel = 1;
    			start_channel = tmp_channel - 1;
    			
    			if (channels_str != null) {
    				this.deviceJpegChannels = Integer.parseInt(channels_str);
    			} else {
    				this.deviceJpegChannels = 1;
    			}
    		} else if (channels_str != null) {
				this.deviceJpegChannels = Integer.parseInt(channels_str);
    		}
    		// One shown channel clears deviceType, which turns off the DVR-only double-click view
    		// switching.
    		if (this.deviceJpegChannels == 1)
          		this.deviceType = "";
          		
          	int zoneRow, zoneColumn;
    		// Layout side is floor(sqrt(n-1))+1, the smallest square holding n cells: 1 gives 1x1,
    		// 4 gives 2x2, 5 gives 3x3.
    		int sqrRoot = (int)Math.sqrt(this.deviceJpegChannels-1) + 1;
    		zoneRow = zoneColumn = sqrRoot;
    		this.zones = zoneRow * zoneColumn;
    		this.imageCoor = new ImageTable(this.dim.width, this.dim.height, zoneRow, zoneColumn, 1, 1, 16);
    		this.cgiGetImageThread = new GetImageThread[this.deviceJpegChannels];

        	// frameNum 0 lets displayImage start drawing; threads not yet created are drawn as
        	// black cells.
        	this.frameNum = 0;
        	for (int i=0; i<this.deviceJpegChannels; i++) {
        		this.cgiGetImageThread[i] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi+String.format("%02d", (start_channel + i)%allchannel));
        		this.cgiGetImageThread[i].start();
        	}
       } else if (this.deviceType.compareTo("CMX") == 0) {
        	// CMX: the channels parameter alone sets the count, default 1; one channel keeps CMX
        	// so drawVideoRect trims its frames, more switch the type to DVR. Without a channel
        	// parameter one channel uses videoCgi as is and several append 00, 01 and on; with it,
        	// unpadded indexes start at channel minus 1, so channel 1 with 2 channels gives 0 and
        	// 1.
        	System.out.println("PC server start");
    		// Start channel setting
			String channels_str = getParameter("channels");
			if (channels_str != null) {
    			this.deviceJpegChannels = Integer.parseInt(channels_str);
    		} else {
    			this.deviceJpegChannels = 1;
    		}
    		if (this.deviceJpegChannels != 1)
          		this.deviceType = "DVR";
          		
          	int zoneRow, zoneColumn;
    		int sqrRoot = (int)Math.sqrt(this.deviceJpegChannels-1) + 1;
    		zoneRow = zoneColumn = sqrRoot;
    		this.zones = zoneRow * zoneColumn;
    		this.imageCoor = new ImageTable(this.dim.width, this.dim.height, zoneRow, zoneColumn, 1, 1, 16);
    		this.cgiGetImageThread = new GetImageThread[this.deviceJpegChannels];

        	this.frameNum = 0;
        	String parameter_channel = getParameter("channel");
        	if (parameter_channel == null) {
        		if (this.deviceJpegChannels == 1) {
                	this.cgiGetImageThread[0] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi);
                	this.cgiGetImageThread[0].start();
        		} else {
        			// All channels
                	for (int i=0; i<this.deviceJpegChannels; i++) {
                		this.cgiGetImageThread[i] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi+String.format("%02d", i));
                		this.cgiGetImageThread[i].start();
                	}
        		}
        	} else {
        		int start_channel = Integer.parseInt(parameter_channel);
            	for (int i=0; i<this.deviceJpegChannels; i++) {
            		this.cgiGetImageThread[i] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi+String.format("%d", start_channel + i - 1));
            		this.cgiGetImageThread[i].start();
            	}
        	}
        } else if ((this.deviceType.compareTo("NVR") == 0) && (this.deviceJpegChannels==1)) {
        	// NVR with one channel: a single stream on videoCgi in a 1x1 layout.
        	System.out.println("NVR screendump start");
        	this.zones = 1;
    		this.imageCoor = new ImageTable(this.dim.width, this.dim.height, 1, 1, 1, 1, 16);
    		this.cgiGetImageThread = new GetImageThread[1];
    		this.cgiGetImageThread[0] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi);
    		this.cgiGetImageThread[0].start();

        	this.frameNum = 0;
        } else if ((this.deviceType.compareTo("NVR") == 0) && (this.deviceJpegChannels>1)) {
        	// NVR with several channels follows the DVR setup, relabelling the type DVR when more
        	// than one is shown and keeping NVR when one is.
        	System.out.println("NVR " + this.deviceJpegChannels + "ch start");
        	int start_channel = 0;
        	int allchannel = this.deviceJpegChannels;
    		// Start channel setting
			String channel_str = getParameter("channel");
			String channels_str = getParameter("channels");
			if (channel_str != null) {
    			int tmp_channel = Integer.parseInt(channel_str);
    			if ((tmp_channel < 1) || (tmp_channel > this.deviceJpegChannels))
    				tmp_channel = 1;
    			start_channel = tmp_channel - 1;
    			
    			if (channels_str != null) {
    				this.deviceJpegChannels = Integer.parseInt(channels_str);
    			} else {
    				this.deviceJpegChannels = 1;
    			}
    		} else if (channels_str != null) {
				this.deviceJpegChannels = Integer.parseInt(channels_str);
    		}
    		if (this.deviceJpegChannels != 1)
          		this.deviceType = "DVR";
          		
          	int zoneRow, zoneColumn;
    		int sqrRoot = (int)Math.sqrt(this.deviceJpegChannels-1) + 1;
    		zoneRow = zoneColumn = sqrRoot;
    		this.zones = zoneRow * zoneColumn;
    		this.imageCoor = new ImageTable(this.dim.width, this.dim.height, zoneRow, zoneColumn, 1, 1, 16);
    		this.cgiGetImageThread = new GetImageThread[this.deviceJpegChannels];

        	this.frameNum = 0;
        	for (int i=0; i<this.deviceJpegChannels; i++) {
        		this.cgiGetImageThread[i] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi+String.format("%02d", (start_channel + i)%allchannel));
        		this.cgiGetImageThread[i].start();
        	}
        } else {
        	// Any other type, IPCam included, gets one image stream and one volume thread polling
        	// getvolume; this is the only branch that creates cgiAudioInThread.
        	System.out.println("IPCam start");
        	this.zones = 1;
    		this.imageCoor = new ImageTable(this.dim.width, this.dim.height, 1, 1, 1, 0, 0);
    		this.cgiGetImageThread = new GetImageThread[1];
    		this.cgiGetImageThread[0] = new GetImageThread(this, account, password, serverHost, serverPort, videoCgi);
    		this.cgiGetImageThread[0].start();
    		// audio volumn
    		this.cgiAudioInThread = new AudioInThread[1];
    		this.cgiAudioInThread[0] = new AudioInThread(this, account, password, serverHost, serverPort, "getvolume");
    		this.cgiAudioInThread[0].start();
    		this.frameNum = 0;
        }
           
        // Main loop
		while (running && this.socketThread == Thread.currentThread()) {
			// Idles in 33 ms sleeps while the image threads and timers do the work; the loop ends
			// when stop clears socketThread.
			try {
				Thread.sleep(33);
			}
			catch (InterruptedException ex) {
				System.out.println(ex);
			}
		}
		
	}
	
	/**
	 * Shows msg until two seconds after the latest call. Each call counts up timerCount and
	 * schedules a one-shot Timer that counts down and cancels itself; only the last pending timer
	 * hides the message. Example: calls at 0 s and 1.5 s keep it shown until 3.5 s, with the
	 * second text.
	 */
	private void displayMsg(String msg) {
		displayMsgEnabled = true;
		this.displayMsgString = msg;
		
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
        		timerLock.lock();
                try {
                	timerCount--;
                } finally {
                	timerLock.unlock();
                }
                timer.cancel();
        		if (timerCount==0)
        			displayMsgEnabled = false;
            }
        };
        
		timerLock.lock();
        try {
        	timerCount++;
        } finally {
        	timerLock.unlock();
        }
        timer.schedule(task, 2000);
	}
	
	/**
	 * Builds a GET request with CRLF line ends and a closing blank line; callers pass host as
	 * host:port, and a Basic Authorization line carries the encoded credentials when there are
	 * any.
	 */
	public String composeRequest(String host, String uri, String authorization){
		StringBuffer request = new StringBuffer();
		request.append("GET "+uri+" HTTP/1.1"+"\r\n");
		request.append("Accept: */*"+"\r\n");	
		request.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)" + "\r\n");
		request.append("Host: "+ host + "\r\n");
		request.append("Connection: Keep-Alive"+"\r\n");
		if (authorization != null && authorization != "")
			request.append("Authorization: "+"Basic "+ authorization + "\r\n");
		request.append("\r\n");
		return request.toString();
	}
	
	/**
	 * Reads the status line and returns its second space-separated field; HTTP/1.1 200 OK gives
	 * 200. A line that does not match, including the empty string readLine returns at end of
	 * stream, gives 500.
	 */
	public int getStatusCode(InputStream in) throws IOException {
		String statusLine = null;
		int statusCode = 500;
		statusLine = readLine(in, 0);
		Matcher m = Pattern.compile("HTTP/([^ ]*) ([^ ]*) (.*)").matcher(statusLine);
		if (m.find())
			statusCode = Integer.parseInt(m.group(2));
		return statusCode;
	}
	
	/**
	 * amount 0 reads bytes up to and including a newline or to end of stream; any other amount
	 * reads exactly that many bytes. The line ending stays in the result, which is why callers
	 * compare with \r\n and trim. Bytes are decoded with the platform default charset.
	 */
	static String readLine(InputStream in, int amount) throws IOException {
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		int byteValue;
		int i = 0;
		if (amount == 0) {
			while ((byteValue = in.read()) != -1) {
				bytes.add((byte) byteValue);
				if (byteValue == '\n')
					break;
			}
		} else {
			while (true) {
				byteValue = in.read();
				bytes.add((byte) byteValue);
				if (++i >= amount)
					break;
			}
		}
		byte[] byteArray = new byte[bytes.size()];
		for (i = 0; i < bytes.size(); i++)
			byteArray[i] = bytes.get(i).byteValue();
		bytes.clear();
		return new String(byteArray);
	}
	
	public boolean ConnectVideo(String url) {
		System.out.println("hello javascript");
        boolean re = false;
		String sAccount = null;
		String sPassword = null;
		String sHost = null;
		String sPort = null;
		String sCgi = null;
		Pattern pReg = Pattern.compile("http://(?:([^:@]*)(?::([^:@]*))?(?::(\\d+))?@)?([^/:]+)(?::(\\d+))?/(.+)");
		Matcher mReg = pReg.matcher(url);
		if (mReg.find() && mReg.groupCount() == 6) {
			sAccount = mReg.group(1);
			if (sAccount == null)
				sAccount = "";
			sPassword = mReg.group(2);
			if (sPassword == null)
				sPassword = "";
			sHost = mReg.group(4);
			if (mReg.group(5) != null)
				sPort = mReg.group(5);
			else
				sPort = "80";
			sCgi = mReg.group(6);
			
			// set parameters
			this.account = sAccount;
			this.password = sPassword;
			this.serverHost = sHost;
			this.serverPort = Integer.parseInt(sPort);
			this.videoCgi = sCgi;
			if (this.account.equals(""))
				authorization = "";
			else
				authorization = new Base64().Base64EncodeString(account + ":" + password);
			
			synchronized(waitConnectVideoObj) {
				this.usingDataFromPara = true;
				waitConnectVideoObj.notify();
				re = true;
			}
		}
		return re;
	}
	
	/**
	 * Ignored while single view is on.
	 */
	public void EnableMotionUI() {
		if (!this.viewSingleChannel)
			motionUIEnabled = true;
	}

	public void DisableMotioinUI() {
		motionUIEnabled = false;
	}

	/**
	 * Queues a motion set for the worker, which sends gridline's current cells; ignored unless the
	 * motion UI is on.
	 */
	public void UpdateMotionUI() {
		if (motionUIEnabled) {
			mdBlockThreadLock.lock();
			try {
				setMdBlockThreadEnabled = true;
			} finally {
				mdBlockThreadLock.unlock();
			}
		}
	}
	
	/**
	 * Clears the local motion grid only; the device keeps its zones until UpdateMotionUI sends the
	 * grid.
	 */
	public void CleanMotionGrid() {
		if (motionUIEnabled) {
			this.gridline.clearMotionzone();
		}
	}
	
	/**
	 * Same toggle as the F2 key.
	 */
	public void ShowHwInfo()	{
		this.pressF2 = !this.pressF2;
	} 
	
	public void EnablePrivacyMaskUI() {
		if (!this.viewSingleChannel)
			this.privacyMaskUIEnabled = true;
	}

	public void DisablePrivacyMaskUI() {
		this.privacyMaskUIEnabled = false;
	}
	
	/**
	 * Sets the mask number used by later privacy-mask set requests.
	 */
	public void SetPrivacyMaskUI(int pmid) {
		this.privacyMaskId = pmid;
	}
	
	/**
	 * Queues clearing mask pmid on the device for the worker; ignored unless the privacy-mask UI
	 * is on.
	 */
	public void CleanPrivacyMask(int pmid) {
		if (this.privacyMaskUIEnabled) {
			mdBlockThreadLock.lock();
			try {
				this.clearPrivacyMaskId = pmid;
				clearPrivacyMaskThreadEnabled = true;
			} finally {
				mdBlockThreadLock.unlock();
			}
		}
	}
	
	public void EnableAudioInUI() {
		this.audioInUIEnabled = true;
	}
	
	public void DisableAudioInUI() {
		this.audioInUIEnabled = false;
	}

	/**
	 * Compared in drawAudioRect with the volume and with each block's (i+1)*10 value.
	 */
	public void SetAudioVolumnDetectionThreshold(int threshold) {
		this.audioVolumnDetectionThreshold = threshold;
	}
	
	public void EnableAudioVolumnDetection() {
		this.audioVolumnDetectionEnable = true;
	}
	
	public void DisableAudioVolumnDetection() {
		this.audioVolumnDetectionEnable = false;
	}
	
	/**
	 * Installs key and mouse listeners, which run on the AWT event thread and mostly change shared
	 * fields and grid cells; a finished privacy-mask drag is the case that sends a request from
	 * here.
	 */
	public void setupListener() {
		m_cursorDefault = this.getCursor();
		m_cursorHand=new Cursor(Cursor.HAND_CURSOR);
		KeyAdapter keyL = new KeyAdapter() {	
	        public void keyReleased(KeyEvent e) {
	        	int keyCode = e.getKeyCode();
	        	
	        	// F2 toggles the resolution line; F3 works only in single view and steps the
	        	// scaling mode, the first press going from -1 to 0 (100%), then 1, 2 and back to
	        	// 0.
	        	if (keyCode == KeyEvent.VK_F2) {
		              	pressF2 = !pressF2;
		        } else if ((keyCode == KeyEvent.VK_F3) && (viewSingleChannel)) {
		        	viewSingleChannelMode++;
		        	viewSingleChannelMode %= viewSingleChannelTotalMode;
		        	switch(viewSingleChannelMode) {
		        	case 0:
		        		displayMsg("100%");
		        		break;
		        	case 1:
		        		displayMsg("FIT TO SCREEN");
		        		break;
		        	case 2:
		        		displayMsg("STRETCH");
		        		break;
		        	}
		        }
	        }
		};
		this.addKeyListener(keyL);
		
		MouseMotionAdapter mouseMotionA = new MouseMotionAdapter() {
			// Move
			public void mouseMoved(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				if (motionUIEnabled) {
					showCurrentCursorRect = true;
					// Tracks the cell under the pointer; the motion grid is used when both edit
					// UIs are on.
					currentCursorRect = gridline.getZoneDim(x, y);
				} else if (privacyMaskUIEnabled) {
					showCurrentCursorRect = true;
					currentCursorRect = privacymask.getZoneDim(x, y);
				}	
			}            
			// Drag
			public void mouseDragged(MouseEvent e) {
				if (motionUIEnabled || privacyMaskUIEnabled) {
					int x = e.getX();
					int y = e.getY();
					
					// getModifiers is compared against exact masks, so a drag with a modifier key
					// or a second button held does not move the drag point.
					int eventType = e.getModifiers();
					switch (eventType) {
					case InputEvent.BUTTON1_MASK:
						ptMouseDraggedX = x;
						ptMouseDraggedY = y;
						break;
					case InputEvent.BUTTON3_MASK:
						ptMouseDraggedX = x;
						ptMouseDraggedY = y;
						break;
					}
				}
			}
		};            
		this.addMouseMotionListener(mouseMotionA);
        this.addMouseListener(new MouseAdapter() {
        	
            public void mouseEntered(MouseEvent e) {
            	if (motionUIEnabled) {
            	}
        	}
        	
        	public void mouseExited(MouseEvent e) {
            	if (motionUIEnabled || privacyMaskUIEnabled) {
            		showCurrentCursorRect = false;
            	}
        	}
        	
        	public void mousePressed(MouseEvent e) {
     			int x = e.getX();
     			int y = e.getY();
     			
     			// Multi-buttons accepted
     			int eventType = e.getModifiers();
     			// Right press starts a removal drag only in the motion UI; left press starts an
     			// adding drag in either edit UI. Both set press and drag points to the press
     			// position.
     			switch (eventType) {
     			case InputEvent.BUTTON3_MASK:
     				if (!motionUIEnabled)
     					break;
     				setCursor(m_cursorHand);
            		draggingRect = true;
            		showCurrentCursorRect = false;
            		removeMotionzoneMode = true;
     				ptMousePressedX = x;
    				ptMousePressedY = y;
    				ptMouseDraggedX = x;
    				ptMouseDraggedY = y;
    				break;
     			case InputEvent.BUTTON1_MASK:
     				if (!motionUIEnabled && !privacyMaskUIEnabled)
     					break;
     				setCursor(m_cursorHand); 
     				draggingRect = true;
     				showCurrentCursorRect = false;
            		setMotionzoneMode = true;
     				ptMousePressedX = x;
    				ptMousePressedY = y;
    				ptMouseDraggedX = x;
    				ptMouseDraggedY = y;
    				break;
    			}
        	}
        	
        	public void mouseReleased(MouseEvent e) {
        		int x = e.getX();
     			int y = e.getY();
     			int eventType = e.getModifiers();
     			switch (eventType) {
     			case InputEvent.BUTTON3_MASK:
     				// Right release removes the motion cells spanned from press to release.
     				if (motionUIEnabled) {
     					if (draggingRect) {
     						setCursor(m_cursorDefault);
     						draggingRect = false;
     						showCurrentCursorRect = true;
     						removeMotionzoneMode = false;
     						ptMouseReleasedX = x;
     						ptMouseReleasedY = y;
    						gridline.removeMotionzone(ptMousePressedX, ptMousePressedY, ptMouseReleasedX, ptMouseReleasedY);
     					}
     				}
     				break;
     			case InputEvent.BUTTON1_MASK:
     				// Left release in the motion UI adds the spanned cells to the local grid only;
     				// the device sees them when UpdateMotionUI is called.
     				if (motionUIEnabled && draggingRect) {
     					setCursor(m_cursorDefault); 
            			draggingRect = false;
            			showCurrentCursorRect = true;
            			setMotionzoneMode = false;
     					ptMouseReleasedX = x;
     					ptMouseReleasedY = y;
    					gridline.setMotionzone(ptMousePressedX, ptMousePressedY, ptMouseReleasedX, ptMouseReleasedY);
     				} else if (privacyMaskUIEnabled && draggingRect) {
     					setCursor(m_cursorDefault); 
     					draggingRect = false;
     					showCurrentCursorRect = true;
     					setMotionzoneMode = false;
     					ptMouseReleasedX = x;
     					ptMouseReleasedY = y;
     					// Privacy-mask cells are marked, sent at once on this event thread with
     					// privacyMaskId, then cleared, so each request carries only the latest
     					// drag's cells.
     					privacymask.setMotionzone(ptMousePressedX, ptMousePressedY, ptMouseReleasedX, ptMouseReleasedY);
     					cgiPrivacyMaskSet();
     					privacymask.clearMotionzone();
     				}
	    			
     				// change channel
     				if ((imageCoor != null) && !viewSingleChannel) {
     					// Left release also selects the clicked cell's channel in grid view; cells
     					// past the channel count are ignored.
     					int num = imageCoor.getZoneNum(x, y);
    					if (num < deviceJpegChannels) {
    						selectedJpegChannel = num;
    					}
    				}
			
     				break;
     			}
        	}
        	
            public void mouseClicked(MouseEvent e) {
            	int x = e.getX();
     			int y = e.getY();
     			int eventType = e.getModifiers();
     			switch (eventType) {
     			case InputEvent.BUTTON3_MASK:
     				if (!motionUIEnabled && !privacyMaskUIEnabled) {
     					// Right double-click in DVR single view toggles channel cycling; switching
     					// it on restarts the 2 s schedule from now.
     					if ((e.getClickCount() == 2) && (deviceType.compareTo("DVR") == 0) && (imageCoor != null) && viewSingleChannel) {
     						if (viewCircleChannel) {
     							viewCircleChannel = false;
     		     			} else {
     		     				viewCircleChannel = true;
     		     				startCircleMilliSec = System.currentTimeMillis();
     		     			}
     					}
     				}
     				break;
     			case InputEvent.BUTTON1_MASK:
     				if (!motionUIEnabled && !privacyMaskUIEnabled) {
	     				// Left double-click on a DVR device: in grid view it opens the clicked
	     				// channel in single view, in single view it returns to grid view and stops
	     				// cycling; either way the message is hidden.
	     				if ((e.getClickCount() == 2) && (deviceType.compareTo("DVR") == 0) && (imageCoor != null)) {
	     					if (!viewSingleChannel) {
	     						int num = imageCoor.getZoneNum(x, y);
		    					if (num < deviceJpegChannels) {
		    						selectedJpegChannel = num;
		    						viewSingleChannel = true;
		    					}
	     		     		} else {
	     		     			viewSingleChannel = false;
	     		     			viewCircleChannel = false;
	     		     		}
	     					displayMsgEnabled = false;
	     				}
     				}
     				break;
     			}
            }
            
        });
		
		
	}
	
	/**
	 * Fills the area the grid reports for the press and current points, red-tinted while adding
	 * and gray while removing; called from displayImage under bufferImageLock.
	 */
	public void drawDraggedRect(Grid grid, int pMouseX, int pMouseY, int mouseX, int mouseY) {
		if (setMotionzoneMode)
			bufferGraphics.setColor(onSelectColor);
		else if (removeMotionzoneMode)
			bufferGraphics.setColor(onDeSelectColor);
		
		this.mouseDraggedRect = grid.getZoneDim(pMouseX, pMouseY, mouseX, mouseY);
		bufferGraphics.fillRect(this.mouseDraggedRect.x, this.mouseDraggedRect.y, this.mouseDraggedRect.width, this.mouseDraggedRect.height);
	}
		
    /**
     * Runs displayImage then repaint on a Timer thread every time ms from now. Timer.schedule with
     * a period uses fixed delay, so a slow frame pushes the next one back instead of bunching runs
     * together.
     */
    private void scheduleRepaint(int time) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	displayImage();
            	repaint();
            }
        }, 0, time); // repaint every time ms
    }
	
	// Closes a CGI call's socket, on its error paths too
	private static void closeSocket(Socket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches /motion?cmd=get and stores the value of the mdBlock body line in mdBlockStr, leaving
	 * it unchanged when no such line arrives. A non-200 status is logged and parsing continues.
	 * Headers are read to the blank line for Content-Length, then body lines until mdBlock, until
	 * the length counted down by line lengths reaches zero, or to end of stream.
	 */
	private void cgiMdBlockGet() {
		// connect
		 Socket socket = null;
		 InputStream in = null;
		 OutputStream out = null;
		 try {
            socket = new Socket(this.serverHost, this.serverPort);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            OutputStreamWriter os = new OutputStreamWriter(out);
            
            String indata = null;
            String line = null;
            int len = 0;
            os.write(this.composeRequest(this.serverHost+":"+this.serverPort, "/motion?cmd=get", this.authorization));
            os.flush();
            		
            int httpstatus = this.getStatusCode(in);
            if (httpstatus != 200)
            	System.out.print("cgiMdBlockGet Error\r\n");

            // Content-Length:xxxx\r\n
            do {
            	line = readLine(in,0);
            	if (line.startsWith("Content-Length")) {
            		String[] split = line.split(":");
            		len = Integer.parseInt(split[1].trim());
            	}
            } while((line.equals("\r\n")) == false && !line.isEmpty());
        
            // read until the mdBlock line or the end of the body
            do {
	            indata = readLine(in,0);
	            len = len - indata.length();
	            if (indata.startsWith("mdBlock")){
	            	String[] split  = indata.trim().split("=");
	            	// split drops trailing empty strings, so mdBlock= with no value gives one
	            	// element and an empty mdBlockStr.
	            	if (split.length == 1)
	            		this.mdBlockStr = "";
	            	else 
	            		this.mdBlockStr = split[1].trim();
	            	break;
	            }
            } while (len>0 && !indata.isEmpty());

            // Closed here on success; the finally block closes the socket again for the error
            // paths, and closing an already closed socket has no effect.
            if (out != null)
            	out.close();
            if (in != null)
            	in.close();
            if (socket != null)
            	socket.close();
		} catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	closeSocket(socket);
        	in = null;
            out = null;
            socket = null;
        }
		 
		 return;
	}
	
	// CGI motion set mdblock: GET /motion?cmd=set&mdBlock=string
	private void cgiMdBlockSet() {
		// connect
		 Socket socket = null;
		 InputStream in = null;
		 OutputStream out = null;
		 try {
            socket = new Socket(this.serverHost, this.serverPort);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            OutputStreamWriter os = new OutputStreamWriter(out);
            
            String indata = null;
            String line = null;
            int len = 0;
            // The grid string goes into the query as it is, without URL encoding. A 200 reply has
            // its headers and body read and dropped, 204 has no body to read, and other statuses
            // are logged.
            String mdBlockStr = this.gridline.getMotionzoneString();
            String subUrl1 = "/motion?cmd=set";
            String subUrl2 = "&mdBlock=" + mdBlockStr;
            os.write(this.composeRequest(this.serverHost+":"+this.serverPort, subUrl1+subUrl2, this.authorization));
            os.flush();
            		
            int httpstatus = this.getStatusCode(in);
            switch(httpstatus) {
            case 200:
            	// Content-Length:xxxx\r\n
                do {
                	line = readLine(in,0);
                	if (line.startsWith("Content-Length")) {
                		String[] split = line.split(":");
                		len = Integer.parseInt(split[1].trim());
                	}
                } while((line.equals("\r\n")) == false && !line.isEmpty());
            
                // ignore message body
                do {
    	            indata = readLine(in,0);
    	            len = len - indata.length();
                } while (len>0 && !indata.isEmpty());
                break;
            case 204:           	
            	break;
            default:
            	System.out.print("cgiMdBlockSet Error\r\n");
            	break;
            }

            if (out != null)
            	out.close();
            if (in != null)
            	in.close();
            if (socket != null)
            	socket.close();
		} catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	closeSocket(socket);
        	in = null;
            out = null;
            socket = null;
        }
		 
		 return;
	}
	
	/**
	 * Fetches /server and reads key=value body lines: MAC address (upper-cased), Device type, and
	 * JPEG channel, kept only when a positive number. run uses the type and count to choose its
	 * setup branch and stops when no MAC was read.
	 */
	private void cgiServer() {
		// connect
		 Socket socket = null;
		 InputStream in = null;
		 OutputStream out = null;
		 try {
            socket = new Socket(this.serverHost, this.serverPort);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            OutputStreamWriter os = new OutputStreamWriter(out);
            
            String indata = null;
            String line = null;
            int len = 0;
            os.write(this.composeRequest(this.serverHost+":"+this.serverPort, "/server", this.authorization));
            os.flush();
            		
            int httpstatus = this.getStatusCode(in);
            if (httpstatus != 200)
            	System.out.print("cgiServer Error\r\n");

            // Content-Length:xxxx\r\n
            do {
            	line = readLine(in,0);
            	if (line.startsWith("Content-Length")) {
            		String[] split = line.split(":");
            		len = Integer.parseInt(split[1].trim());
            	}
            } while((line.equals("\r\n")) == false && !line.isEmpty());
        
            do {
            	indata = readLine(in,0);
	            len = len - indata.length();
	            // Lines are trimmed before the prefix checks, so a blank body line becomes empty
	            // and also ends the loop.
	            indata = indata.trim();
	            if (indata.startsWith("MAC address")) {
	            	this.deviceMAC = indata.split("=")[1].trim().toUpperCase();
	            } else if (indata.startsWith("Device type")) {
	            	this.deviceType = indata.split("=")[1].trim();
	            } else if (indata.startsWith("JPEG channel")) {
	            	try {
	            		int channels = Integer.parseInt(indata.split("=")[1].trim());
	            		if (channels > 0)
	            			this.deviceJpegChannels = channels;
	            	} catch (NumberFormatException e) {
	            		e.printStackTrace();
	            	}
	            }
            } while (len>0 && !indata.isEmpty());

            if (out != null)
            	out.close();
            if (in != null)
            	in.close();
            if (socket != null)
            	socket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	closeSocket(socket);
        	in = null;
            out = null;
            socket = null;
        }
		 
		 return;
	}
	
	// CGI privacy mask set: GET /privacymask?cmd=set&pmBlock=string&pmID=id
	private void cgiPrivacyMaskSet() {
		// connect
		 Socket socket = null;
		 InputStream in = null;
		 OutputStream out = null;
		 try {
            socket = new Socket(this.serverHost, this.serverPort);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            OutputStreamWriter os = new OutputStreamWriter(out);

            // Sends the privacy grid string and privacyMaskId, then closes right after writing;
            // the reply is not read.
            String pmBlockStr = this.privacymask.getMotionzoneString();
            String subUrl1 = "/privacymask?cmd=set";
            String subUrl2 = "&pmBlock=" + pmBlockStr;
            String subUrl3 = "&pmID=" + privacyMaskId;
            os.write(this.composeRequest(this.serverHost+":"+this.serverPort, subUrl1+subUrl2+subUrl3, this.authorization));
            os.flush();

            if (out != null)
            	out.close();
            if (in != null)
            	in.close();
            if (socket != null)
            	socket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	closeSocket(socket);
        	in = null;
            out = null;
            socket = null;
        }
		 
		 return;
	}
	
	private void cgiPrivacyMaskClear(int pmid) {
		// connect
		 Socket socket = null;
		 InputStream in = null;
		 OutputStream out = null;
		 try {
            socket = new Socket(this.serverHost, this.serverPort);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            OutputStreamWriter os = new OutputStreamWriter(out);
            
            // Uses cmd=set with pmClear naming the mask; like the set request, it writes and
            // closes without reading the reply.
            String subUrl1 = "/privacymask?cmd=set";
            String subUrl2 = "&pmClear=" + pmid;
            os.write(this.composeRequest(this.serverHost+":"+this.serverPort, subUrl1+subUrl2, this.authorization));
            os.flush();

            if (out != null)
            	out.close();
            if (in != null)
            	in.close();
            if (socket != null)
            	socket.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	closeSocket(socket);
        	in = null;
            out = null;
            socket = null;
        }
		 
		 return;
	}
	
	
}
