/*
 * Creates the game canvas on the first start, shows it and starts the canvas thread and a TaskLoop
 * thread. Later starts only bring the canvas back when another screen is current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMAM2 extends MIDlet
{
	public static GloftMAM2 instance;

	private static GameCanvas canvas;

	public GloftMAM2()
	{
		instance = this;
	}

	public void startApp()
	{
		// A non-null canvas means both threads already run, so a resume must not start them again.
		if (canvas == null)
		{
			canvas = new GameCanvas();

			GameCanvas.midlet = this;

			Display.getDisplay(this).setCurrent(canvas);

			new Thread(canvas).start();

			new Thread(new TaskLoop()).start();
		}
		else if (Display.getDisplay(this).getCurrent() != canvas)
		{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp()
	{
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);

		notifyDestroyed();

		instance = null;
	}
}
