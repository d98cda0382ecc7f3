import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {
	@Test
	public void bootsPastTheSplashToTheSoundPrompt() throws Exception {
		Phone.start();
		assertTrue(Phone.current().getClass().getName().equals("GameCanvas"));
		// run() sets 17; the loader frame moves on to the logo (5), then the sound prompt (7).
		Phone.waitState(7);
	}
}
