// Replacement of the RAID agent client library, written for this project.
package autoraidclass.concurrent;

/** The JDK's copy-on-write list. */
public class CopyOnWriteArrayList<E> extends java.util.concurrent.CopyOnWriteArrayList<E> {
}
