// Replacement of the GUI builder's pane layout: the "Root" pane fills the container's whole inner area.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaneLayout implements LayoutManager2
{
	final Map<Component, PaneConstraints> m_panes = new LinkedHashMap<Component, PaneConstraints>();

	public void addLayoutComponent(Component comp, Object constraints)
	{
		PaneConstraints pc = constraints instanceof PaneConstraints ? (PaneConstraints)constraints : new PaneConstraints(comp.getName(), null, "Root", 1.0F);
		// JBCL's PaneLayout also splits space into Top, Bottom, Left and Right panes; this stub
		// throws for any position but Root.
		if (!"Root".equals(pc.position))
			throw new IllegalArgumentException("PaneLayout: only the \"Root\" pane is laid out, not " + pc.position);
		m_panes.put(comp, pc);
	}

	public void addLayoutComponent(String name, Component comp)
	{
		addLayoutComponent(comp, null);
	}

	public void removeLayoutComponent(Component comp)
	{
		m_panes.remove(comp);
	}

	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		for (Component c : m_panes.keySet())
			c.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
	}

	Dimension size(Container parent, boolean preferred)
	{
		Insets in = parent.getInsets();
		Dimension d = new Dimension(0, 0);
		for (Component c : m_panes.keySet())
		{
			Dimension s = preferred ? c.getPreferredSize() : c.getMinimumSize();
			d.width = Math.max(d.width, s.width);
			d.height = Math.max(d.height, s.height);
		}
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		return d;
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return size(parent, false);
	}

	public Dimension maximumLayoutSize(Container parent)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent)
	{
		return 0.5F;
	}

	public float getLayoutAlignmentY(Container parent)
	{
		return 0.5F;
	}

	public void invalidateLayout(Container parent)
	{
	}
}
