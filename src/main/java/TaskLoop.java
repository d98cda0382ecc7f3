public final class TaskLoop implements Runnable
{
	public final synchronized void run()
	{
		while (true)
		{
			// Break out of the main program loop if the MIDlet is finished.

			if (GameCanvas.quitRequested)
			{

				return;
			}

			// This loop spins without sleeping while paused.
			if (GameCanvas.appHidden)
			{

				continue;
			}

			// Take the pending task into a local variable.

			int currentTask = GameCanvas.pendingSound;

			// Reset the pending task marker so we don't accidentally run the
			// same task again.

			GameCanvas.pendingSound = -1;

			// Only -1 means no task; the second test is always true.
			if (currentTask == -1 && currentTask != 7)
			{
				try
				{

					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}

				continue;
			}

			Thread.yield();

			try
			{

				GameCanvas.playSound(currentTask);

				// Task 7 runs again straight away, while other tasks are followed by a
				// quarter-second pause.
				if (currentTask != 7)
				{

					// Wait a little after every task other than task 7.

					Thread.sleep(250);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
