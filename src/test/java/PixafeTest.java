/*
 * Tests the Pixafe applet by acting as its host through dynamic proxies. The AppletStub answers
 * getParameter from the shared parameter map and gives the temporary folder as codebase. The
 * AppletContext logs each image request's file name, time and thread before loading it. Class
 * setup writes three single-colour PNGs into that folder. Each test builds the applet with
 * applet(), then polls with warte() and checks painted pixels from gemalt(), the request log, and
 * the button states from frei() and label().
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Der Test spielt den Host: AppletStub und AppletContext liefern Parameter, Codebase und Bilder.
 */
public class PixafeTest {
	@ClassRule
	public static TemporaryFolder ordner = new TemporaryFolder();
	// Ein Hänger lässt den Test scheitern, statt ihn aufzuhalten
	@Rule
	public Timeout zeit = Timeout.seconds(20);

	/**
	 * The stub reads this map on every getParameter call, so changing it after init() changes what
	 * the applet sees next, as wartezeit and dateiliste rely on.
	 */
	private final Map<String, String> parameter = new HashMap<>();
	// Die vom Applet angeforderten Bilder, in Reihenfolge
	private final List<String> geladen = new Vector<>();
	/**
	 * Parallel to geladen: entry i is the time of request i. Vectors because applet threads append
	 * while the test thread reads.
	 */
	private final List<Long> zeiten = new Vector<>();
	/**
	 * Parallel to geladen: the thread that made request i, used to count live show threads.
	 */
	private final List<Thread> faeden = new Vector<>();

	@BeforeClass
	public static void bilder() throws Exception {
		// Wide, tall and square pictures test scaling against the 400x300 applet.
		bild("rot.png", 800, 400, Color.red);
		bild("blau.png", 300, 600, Color.blue);
		bild("gruen.png", 500, 500, Color.green);
	}

	private static void bild(String name, int w, int h, Color c) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = b.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		ImageIO.write(b, "png", new File(ordner.getRoot(), name));
	}

	private Pixafe applet(String program, String files, String timer) {
		parameter.put("PROGRAM", program);
		parameter.put("FILES", files);
		parameter.put("TIMER", timer);
		// Every call on this context is treated as an image request whose first argument is the
		// URL.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (p, m, a) -> {
					URL url = (URL) a[0];
					geladen.add(new File(url.getPath()).getName());
					zeiten.add(System.currentTimeMillis());
					faeden.add(Thread.currentThread());
					return Toolkit.getDefaultToolkit().createImage(url);
				});
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return parameter.get(a[0]);
					case "getCodeBase": return ordner.getRoot().toURI().toURL();
					case "getAppletContext": return context;
					// Any other stub method answers null.
					default: return null;
					}
				});
		// The stub is set before init() so init can read parameters, and the size matches the
		// 400x300 canvas that gemalt() paints.
		Pixafe pixafe = new Pixafe();
		pixafe.setStub(stub);
		pixafe.setSize(400, 300);
		pixafe.init();
		return pixafe;
	}

	/**
	 * Calls paint directly on a fresh buffer, so the pixels show the applet's current state
	 * without going through AWT repainting.
	 */
	private static BufferedImage gemalt(Pixafe pixafe) {
		BufferedImage b = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = b.getGraphics();
		pixafe.paint(g);
		g.dispose();
		return b;
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 s, which stays well inside the 20 s timeout. It
	 * returns false instead of throwing, so assertTrue reports the failure.
	 */
	private static boolean warte(BooleanSupplier bedingung) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (bedingung.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/**
	 * Buttons are numbered from 1, so button n is component n-1. Calling mouseClicked directly
	 * runs the handler on the test thread, which lets the checks right after a click see its
	 * loads.
	 */
	private static void klick(Pixafe pixafe, int nummer) {
		pixafe.mouseClicked(new MouseEvent(pixafe.getComponent(nummer - 1), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
	}

	// Welche der Buttons 1 bis 5 freigegeben sind, z.B. "00111"
	private static String frei(Pixafe pixafe) {
		String s = "";
		for (int i = 0; i < 5; i++) s += pixafe.getComponent(i).isEnabled() ? "1" : "0";
		return s;
	}

	/**
	 * The third component is the stop/weiter toggle.
	 */
	private static String label(Pixafe pixafe) {
		return ((Button) pixafe.getComponent(2)).getLabel();
	}

	@Test
	public void bilderschau() throws Exception {
		// The trailing comma in FILES must not add an empty entry.
		Pixafe pixafe = applet("www.bildschau.example", "rot.png,blau.png,gruen.png,", "300");
		pixafe.start();
		// 800x400 in 400x300: 400x200 bei y = 50, auf Schwarz
		assertTrue(warte(() -> {
			BufferedImage b = gemalt(pixafe);
			return b.getRGB(200, 49) == Color.black.getRGB() && b.getRGB(200, 50) == Color.red.getRGB()
					&& b.getRGB(0, 150) == Color.red.getRGB() && b.getRGB(399, 249) == Color.red.getRGB()
					&& b.getRGB(200, 250) == Color.black.getRGB();
		}));
		// A fourth request shows the show wraps from gruen back to rot.
		assertTrue(warte(() -> geladen.size() >= 4));
		pixafe.stop();
		assertEquals(Arrays.asList("rot.png", "blau.png", "gruen.png", "rot.png"), geladen.subList(0, 4));
		for (int i = 1; i < 4; i++) {
			long abstand = zeiten.get(i) - zeiten.get(i - 1);
			// Gaps of at least 300 ms but under the 1000 ms default prove TIMER is used.
			assertTrue("Abstand " + abstand, abstand >= 300 && abstand < 1000);
		}
		// 500x500 in 400x300: 300x300 bei x = 50
		klick(pixafe, 5);
		// The scale is min(0.8, 0.6) = 0.6, giving 300x300 at x = (400-300)/2 = 50, so columns 50
		// to 349 are green.
		assertTrue(warte(() -> {
			BufferedImage b = gemalt(pixafe);
			return b.getRGB(49, 150) == Color.black.getRGB() && b.getRGB(50, 150) == Color.green.getRGB()
					&& b.getRGB(349, 299) == Color.green.getRGB() && b.getRGB(350, 150) == Color.black.getRGB();
		}));
	}

	@Test
	public void parameterPruefung() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			// A missing PROGRAM and a different host must both yield no buttons and some yellow
			// pixel in row 45.
			for (String program : new String[] { null, "www.andere.example" }) {
				Pixafe pixafe = applet(program, "rot.png", "100");
				pixafe.start();
				assertEquals(0, pixafe.getComponentCount());
				BufferedImage b = gemalt(pixafe);
				boolean gelb = false;
				for (int x = 0; x < 400; x++) gelb |= b.getRGB(x, 45) == Color.yellow.getRGB();
				assertTrue(gelb);
			}
			// The host check ignores case.
			assertEquals(5, applet("WWW.Bildschau.Example", "rot.png", "100").getComponentCount());

			// Without FILES nothing is requested within 300 ms.
			applet("www.bildschau.example", null, "100").start();
			Thread.sleep(300);
			assertTrue(geladen.isEmpty());	// keine Schau
		} finally {
			System.setOut(out);
		}
		// Checked only after System.out is restored in finally.
		assertTrue(text.toString().contains("Notwendiger Parameter 'PROGRAM' nicht gesetzt."));
		assertTrue(text.toString().contains("Notwendiger Parameter 'FILES' nicht gesetzt."));
	}

	@Test
	public void wartezeit() {
		Pixafe pixafe = applet("www.bildschau.example", "rot.png", "250");
		assertEquals(250, pixafe.getDelay());
		parameter.remove("TIMER");
		// A missing TIMER and the non-numeric "3 s" both fall back to 1000.
		assertEquals(1000, pixafe.getDelay());
		parameter.put("TIMER", "3 s");
		assertEquals(1000, pixafe.getDelay());
	}

	@Test
	public void dateiliste() {
		// Commas and runs of spaces both separate names, and empty entries are dropped.
		Pixafe pixafe = applet("www.bildschau.example", "rot.png, blau.png,,gruen.png  gelb.png", "100");
		assertArrayEquals(new String[] { "rot.png", "blau.png", "gruen.png", "gelb.png" }, pixafe.getImageList().getItems());
		parameter.put("FILES", "rot.png blau.png ");
		assertArrayEquals(new String[] { "rot.png", "blau.png" }, pixafe.getImageList().getItems());
	}

	@Test
	public void buttons() throws Exception {
		Pixafe pixafe = applet("www.bildschau.example", "rot.png,blau.png,gruen.png", "200");
		pixafe.start();
		assertTrue(warte(() -> geladen.size() == 1));
		klick(pixafe, 3);	// stop am Anfang
		assertEquals(" weiter ", label(pixafe));
		// At the first picture, buttons 1 and 2 are disabled.
		assertEquals("00111", frei(pixafe));
		klick(pixafe, 4);	// vor
		assertEquals("blau.png", geladen.get(1));
		assertEquals("11111", frei(pixafe));

		klick(pixafe, 3);	// weiter
		assertEquals(" stop ", label(pixafe));
		klick(pixafe, 4);	// vor zum Ende, während die Schau läuft
		assertEquals("gruen.png", geladen.get(2));
		assertEquals(" weiter ", label(pixafe));
		// Stepping onto the last picture pauses the show and disables buttons 4 and 5. The 800 ms
		// sleep, four 200 ms intervals, shows no further requests.
		assertEquals("11100", frei(pixafe));
		Thread.sleep(800);
		assertEquals(3, geladen.size());

		// Resuming at the end starts again from rot.
		klick(pixafe, 3);	// weiter: rot, blau, gruen
		assertTrue(warte(() -> geladen.size() == 6));
		assertEquals(Arrays.asList("rot.png", "blau.png", "gruen.png"), geladen.subList(3, 6));
		klick(pixafe, 3);	// stop am Ende
		assertEquals("11100", frei(pixafe));
		klick(pixafe, 1);	// start
		assertEquals("rot.png", geladen.get(6));
		assertEquals("00111", frei(pixafe));

		klick(pixafe, 3);	// weiter
		klick(pixafe, 5);	// ende, während die Schau läuft
		assertEquals("gruen.png", geladen.get(7));
		assertEquals(" weiter ", label(pixafe));
		assertEquals("11100", frei(pixafe));
		Thread.sleep(800);
		assertEquals(8, geladen.size());

		klick(pixafe, 2);	// zurück
		assertEquals("blau.png", geladen.get(8));
		assertEquals("11111", frei(pixafe));
		klick(pixafe, 2);
		klick(pixafe, 2);	// zurück am Anfang
		// Stepping back at the first picture requests nothing, so the count stays at 10.
		assertEquals(10, geladen.size());
		assertEquals("00111", frei(pixafe));
		pixafe.stop();
	}

	@Test
	public void stopBeendetSchau() throws Exception {
		// fehlt.png does not exist in the folder.
		Pixafe pixafe = applet("www.bildschau.example", "fehlt.png,rot.png", "100");
		pixafe.start();
		assertTrue(pixafe.isAlive());
		// Ein fehlendes Bild bleibt schwarz und hält die Schau nicht auf
		assertTrue(warte(() -> geladen.contains("rot.png")));
		klick(pixafe, 3);
		klick(pixafe, 1);
		assertEquals("fehlt.png", geladen.get(geladen.size() - 1));
		// The missing picture leaves the centre black.
		assertEquals(Color.black.getRGB(), gemalt(pixafe).getRGB(200, 150));
		klick(pixafe, 3);

		pixafe.stop();
		pixafe.start();	// gleich wieder: nur ein Faden zeigt weiter
		int n = geladen.size();
		assertTrue(warte(() -> geladen.size() >= n + 4));
		// One thread for requests n+1 to n+3 shows the restart did not leave two shows running.
		assertEquals(1, new HashSet<>(faeden.subList(n + 1, n + 4)).size());
		pixafe.stop();
		assertTrue(warte(() -> !pixafe.isAlive()));
	}
}
