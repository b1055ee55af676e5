// Replacement of the GUI builder's pane layout constraints: which pane a component is, next to which, where, and its share.
package com.borland.jbcl.layout;

public class PaneConstraints
{
	public String name, splitComponentName, position;
	public float proportion;

	public PaneConstraints(String name, String splitComponentName, String position, float proportion)
	{
		this.name = name;
		this.splitComponentName = splitComponentName;
		this.position = position;
		this.proportion = proportion;
	}
}
