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
		// The move to the Sound entry plays the cursor sound (1).
		Menus.select(Menus.SOUND);
		Phone.waitFor("the cursor sound", () -> Phone.i("currentMusicId") == 1);
		Phone.tap(Phone.FIRE);
		assertEquals(false, Phone.get("audioEnabled"));
		Phone.waitFor("the sound stopped", () -> Phone.i("currentMusicId") == -1);
		Phone.tap(Phone.UP);
		Phone.waitFor("the cursor sound request taken", () -> Phone.i("pendingSound") == -1);
		Phone.frames(5);
		assertEquals(-1, Phone.i("currentMusicId"));
	}
}
