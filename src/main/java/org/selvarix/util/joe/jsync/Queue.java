package org.selvarix.util.joe.jsync;

/**
 * A first-in first-out queue whose get() waits for an element. It waits on the queue object
 * itself, so subclasses may synchronize on it around get().
 */
public class Queue
{
	protected static class Node
	{
		public Object obj;
		Node next;

		Node(Object obj)
		{
			this.obj = obj;
		}
	}

	protected Node first = null, last = null;

	/** Waits until an element is there and takes it; null when interrupted. */
	public synchronized Object get()
	{
		return take(-1);
	}

	/** Waits at most timeout ms (0: not at all) for an element and takes it; null when none came. */
	public synchronized Object get(long timeout)
	{
		// A negative timeout counts as 0, so an empty queue returns null at once.
		return take(Math.max(timeout, 0));
	}

	/** Takes the first element, waiting at most timeout ms (-1: for ever); overriders not called. */
	private Object take(long timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		try {
			// Rechecked after each wake, since another get() may have taken the element first.
			while (first == null) {
				long left = end - System.currentTimeMillis();
				if (timeout >= 0 && left <= 0)
					return null;
				wait(timeout >= 0 ? left : 0);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller can still see it.
			Thread.currentThread().interrupt();
			return null;
		}
		Node n = first;
		first = n.next;
		if (first == null)
			last = null;
		return n.obj;
	}

	public synchronized void put(Object o)
	{
		Node n = new Node(o);
		if (last == null)
			first = n;
		else
			last.next = n;
		last = n;
		notifyAll();
	}
}
