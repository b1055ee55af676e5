package tool;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own; finished() then runs on the event thread.
 */
public abstract class SwingWorker
{
	private Thread thread;

	public abstract Object construct();

	/** Called on the event dispatch thread after construct() returns. */
	public void finished()
	{
	}

	public SwingWorker()
	{
		// The thread is only created here; nothing runs until start().
		thread = new Thread(new Runnable() {
			public void run()
			{
				try {
					construct();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() { finished(); }
					});
				}
			}
		}, "SwingWorker");
	}

	public void start()
	{
		thread.start();
	}
}
