/*
 * Extends Queue with a count that put raises and both get forms lower, all under this object's
 * lock; peek returns the first element without removing it.
 */
package org.selvarix.util.joe.jsync;

public class Wheel extends Queue
{	
    protected int size = 0;
	public synchronized Object get ()
	{
		Object o = super.get();
		size--; 
		return o;
	}
	public synchronized Object get (long timeout)
	{
		Object o = super.get(timeout);
		size--; 
		return o;
	}
	public synchronized Object peek ()
    {
        return (first == null) ? null : first.obj;
    }
	public synchronized void put (Object o)
	{
		super.put(o);
		size++;
	}   
	public synchronized int size ()
	{
	    return size;
	}
}
