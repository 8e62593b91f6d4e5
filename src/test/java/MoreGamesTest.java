/*
 * Follows "more games" from the options list: a confirm that STAR declines, the URL read from the
 * descriptor, a failed request, then a confirmed request that ends the MIDlet. A dynamic proxy
 * replaces the emulator behind MIDletBridge so that platformRequest throws, and every other call
 * goes on to the real host. Standard output is captured to find the URL that the host prints when
 * the request goes through.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * "More games", offered by GMG-Mode and GMG-URL in the descriptor: it asks to
 * confirm, "no" returns to the list, a failed request shows "Connection Error",
 * and "yes" hands the URL to the platform and ends the MIDlet.
 */
public class MoreGamesTest {
	@Test
	public void moreGamesConfirmsThenRequestsTheDescriptorsUrl() throws Exception {
		final MainMenu menu = Emulator.toChooser();
		// Entry 10 of the options list opens the confirm; STAR answers no.
		Emulator.pick(10);
		Emulator.waitForState(117);
		Emulator.press(Emulator.STAR);
		Emulator.waitForState(111);

		Field url = MainMenu.class.getDeclaredField("buyUrl");
		url.setAccessible(true);
		String descriptorUrl = (String) url.get(menu);
		// The value set by GMG-URL in the test descriptor.
		assertEquals("http://127.0.0.1:8080/more-games", descriptorUrl);
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every method but platformRequest goes on to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("platformRequest")) {
							throw new IllegalStateException("no browser");
						}
						return method.invoke(host, args);
					}
				}));
		Method openLink = MainMenu.class.getDeclaredMethod("openLink");
		openLink.setAccessible(true);
		try {
			// openLink reports false when the request throws.
			assertFalse(((Boolean) openLink.invoke(menu)).booleanValue());
		} finally {
			// Restored in finally so that later steps and tests use the real emulator.
			MIDletBridge.setMicroEmulator(host);
		}
		// The failure shows "Connection error" on the scene.
		assertTrue(sceneShows(menu, "Connection error"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Standard output is redirected, with autoflush, until the MIDlet has ended, then restored
		// in finally.
		System.setOut(new PrintStream(out, true));
		try {
			Emulator.pick(10);
			Emulator.waitForState(117);
			Emulator.press(Emulator.POUND);
			Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
				public boolean holds() {
					return !((Boolean) Emulator.field(GameCanvas.class, menu, "running")).booleanValue();
				}
			});
		} finally {
			System.setOut(console);
		}
		// The real host printed the requested URL.
		assertTrue(out.toString().contains(descriptorUrl));
	}

	private static boolean sceneShows(MainMenu menu, String text) {
		// Looks one level deep only: the current frame of each child of the scene's top-level
		// groups.
		for (Sprite s = menu.getScene().getFirstChild(); s != null; s = s.nextSibling) {
			for (Sprite c = s instanceof WidgetGroup ? ((WidgetGroup) s).getFirstChild() : null; c != null; c = c.nextSibling) {
				Renderable r = c.animation.getCurrentFrame();
				if (r instanceof TextLabel && text.equals(Emulator.field(TextLabel.class, r, "text"))) {
					return true;
				}
			}
		}
		return false;
	}
}
