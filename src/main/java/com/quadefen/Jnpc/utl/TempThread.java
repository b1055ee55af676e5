/*
 * Daemon thread that carries a list of arguments, which its run code reads back by index through
 * getArgument().
 */
package com.quadefen.Jnpc.utl;

import java.util.ArrayList;

public class TempThread extends Thread
{
    ArrayList args;  //store all parameters
    
    public TempThread(ArrayList args)
    {
        this.args = args;
        setDaemon(true);
    }
    
    public Object getArgument(int index)
    {
        return args.get(index);
    }
}
