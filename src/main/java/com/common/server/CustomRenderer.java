package com.common.server;

import java.awt.Paint;

import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.renderer.category.BarRenderer3D;

/**
 * A 3D bar renderer that paints the bars of each category with the colours given, in turn. It keeps the item
 * tooltips that a chart made with tooltips has, so the chart's image map has an area per bar.
 */
public class CustomRenderer extends BarRenderer3D {
	private static final long serialVersionUID = 1L;

	private final Paint[] colors;

	public CustomRenderer(Paint[] colors) {
		this.colors = colors;
		setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		return colors[column % colors.length];
	}
}
