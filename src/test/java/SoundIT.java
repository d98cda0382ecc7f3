import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundIT {
	@Test
	public void requestsReachTaskLoopAndPlayUntilTheSoundIsTurnedOff() throws Exception {
		Phone.start();
		Phone.waitState(7);
		// "yes" on the prompt turns the sound on.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		// The title's end requests the title music (18): TaskLoop takes the request and
		// playSound starts its clip.
		Phone.waitState(8);
		Phone.waitFor("the title music", () -> Phone.i("currentMusicId") == 18);
		Phone.tap(Phone.FIRE);
		Phone.waitState(0);
		// Sound off stops the music; the cursor sound that follows is taken but not played.
		Menus.select(Menus.SOUND);
		// The cursor sounds of the moves are played out before the toggle.
		Phone.waitFor("the cursor sound request taken", () -> Phone.i("nextState") == -1);
		Phone.frames(5);
		Phone.tap(Phone.FIRE);
		assertEquals(false, Phone.get("soundEnabled2"));
		assertEquals(-1, Phone.i("currentMusicId"));
		Phone.tap(Phone.UP);
		Phone.waitFor("the cursor sound request taken", () -> Phone.i("nextState") == -1);
		assertEquals(-1, Phone.i("currentMusicId"));
	}
}
