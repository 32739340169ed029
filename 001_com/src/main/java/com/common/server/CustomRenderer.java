package com.common.server;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer3D;

/** A 3D bar renderer that paints the bars of each category with the colours given, in turn. */
public class CustomRenderer extends BarRenderer3D {
	private static final long serialVersionUID = 1L;

	private final Paint[] colors;

	public CustomRenderer(Paint[] colors) {
		this.colors = colors;
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		return colors[column % colors.length];
	}
}
