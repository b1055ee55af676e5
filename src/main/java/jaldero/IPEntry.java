/*
 * Holds one IP address and its alive flag, and turns them into a two-cell table row.
 */
package jaldero;

import java.util.Vector;

public class IPEntry
{
    String ip;
    boolean isAlive = true;

    public IPEntry(String ip)
    {
        this.ip = ip;
    }
    public String toString()
    {
        return "IP Entry:" + ip;
    }

    public Vector toTableVector()
    {
        Vector vect = new Vector();
        // The local address is always reported as valid and tagged as itself.
        if(JaldeRo.ip.equals(this.ip))
        {
            isAlive = true;
            vect.add(this.ip + "(Myself)");
        }
        else
        {
            vect.add(this.ip);
        }
        if(isAlive)
            vect.add("Valid");
        else
            vect.add("Not Valid");
        return vect;
    }
}
