package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The browser starts in the emulator and shows its page view. */
public class BrowserTest {
	@Test
	public void startShowsThePageView() throws Exception {
		Emulator.start("unnamed.Browser");
		MenuCanvas canvas = Emulator.waitFor(MenuCanvas.class);
		Emulator.waitFor("Bookmarks");
		assertSame(canvas, AppScreens.canvas);
	}
}
