// Replacement of the RAID agent client library, written for this project.
package autoraidclass.concurrent;

/** The JDK's concurrent map, with the copy the library's callers take. */
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> implements Cloneable {
	public ConcurrentHashMap() {
	}

	public ConcurrentHashMap(java.util.Map<K, V> m) {
		super(m);
	}

	public Object clone() {
		return new ConcurrentHashMap<K, V>(this);
	}
}
