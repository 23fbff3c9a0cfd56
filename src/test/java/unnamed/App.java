package unnamed;

import com.fenvefen.vmetronome.VMetronome;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts VMetronome under MicroEmulator's headless launcher and drives it as a user would. */
final class App {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
	static VMetronome midlet;
	static DisplayAccess display;

	/**
	 * A fresh start with fresh memory record stores; with "--rms", "file" the stores are files under
	 * user.home (target/home in the tests) that outlive the start.
	 */
	static VMetronome start(String... rms) {
		String[] args = { "--appclassloader", "system", "--propertiesjad", "VMetronome.jad", "--rms", "memory",
				VMetronome.class.getName() };
		if (rms.length == 2) {
			args[4] = rms[0];
			args[5] = rms[1];
		}
		Headless.main(args);
		midlet = (VMetronome) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		settle();
		return midlet;
	}

	/** A fresh start that answers the key-setup wizard and passes the trial gate with "Try now...". */
	static VMetronome startTrial() {
		start();
		press(LEFT_SOFT, RIGHT_SOFT, CLEAR, FIRE);
		return midlet;
	}

	/** Waits until the queued events are handled, then paints the screen as the phone would. */
	static void settle() {
		for (int i = 0; i < 2; i++) {
			final CountDownLatch latch = new CountDownLatch(1);
			display.getDisplay().callSerially(new Runnable() {
				public void run() {
					paint();
					latch.countDown();
				}
			});
			try {
				latch.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Image paint() {
		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		if (display.getCurrent() != null) {
			display.paint(g);
		}
		return image;
	}

	static void press(int... keys) {
		for (int key : keys) {
			display.keyPressed(key);
			display.keyReleased(key);
			settle();
		}
	}

	/** Presses the digit and '#' keys of the text, e.g. "44#". */
	static void type(String keys) {
		for (char c : keys.toCharArray()) {
			press(c);
		}
	}

	static Displayable current() {
		return display.getCurrent();
	}

	static MetronomeCanvas screen() {
		return (MetronomeCanvas) display.getCurrent();
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The items of a screen, or of its open popup. */
	static Vector items(Object screenOrPopup) {
		return (Vector) field(screenOrPopup, "items");
	}

	static Alert popup() {
		return (Alert) field(screen(), "popup");
	}

	/** The texts of the labels and wrapped texts on the screen, joined by '|'. */
	static String texts(Object screenOrPopup) {
		StringBuffer b = new StringBuffer();
		for (Object o : items(screenOrPopup)) {
			if (o instanceof LabelItem) b.append(((LabelItem) o).text).append('|');
			if (o instanceof StringItem) b.append(field(o, "text")).append('|');
		}
		return b.toString();
	}

	static String softLabels() {
		KeyBinding l = (KeyBinding) field(screen(), "leftLabel"), r = (KeyBinding) field(screen(), "rightLabel");
		return (l == null ? "" : l.label) + "/" + (r == null ? "" : r.label);
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			settle();
		}
	}
}
