/*
 * Entry point whose main method accepts arguments but does nothing.
 */
package com.quadefen.Jnpc;

public class NpcMainStop 
{
	public static void main(String[] tmp)
	{
	}
}
