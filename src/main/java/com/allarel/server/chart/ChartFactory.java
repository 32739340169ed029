package com.allarel.server.chart;

import com.allarel.web.common.CommunicateParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Makes the chart viewer's charts from data staged in the session: a map of section or column key
 * to value, drawn as a pie or as a bar chart whose series is the data source type.
 */
public class ChartFactory {
	static final int WIDTH = 400;
	static final int HEIGHT = 300;

	public static IChartExporter createChart(String title, Integer chartType, String dataSourceType, Object data) {
		Map<?, ?> values = (Map<?, ?>) data;
		final JFreeChart chart;
		if (chartType.intValue() == CommunicateParameters.ChartParameters.CHART_TYPE_PIE) {
			DefaultPieDataset dataset = new DefaultPieDataset();
			if (values != null) {
				for (Map.Entry<?, ?> e : values.entrySet()) {
					dataset.setValue((Comparable<?>) e.getKey(), (Number) e.getValue());
				}
			}
			chart = org.jfree.chart.ChartFactory.createPieChart(title, dataset, true, false, false);
		} else if (chartType.intValue() == CommunicateParameters.ChartParameters.CHART_TYPE_BAR) {
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			if (values != null) {
				for (Map.Entry<?, ?> e : values.entrySet()) {
					dataset.addValue((Number) e.getValue(), dataSourceType, (Comparable<?>) e.getKey());
				}
			}
			chart = org.jfree.chart.ChartFactory.createBarChart(title, null, null, dataset,
					PlotOrientation.VERTICAL, false, false, false);
		} else {
			throw new IllegalArgumentException("Unknown chart type: " + chartType);
		}
		return new IChartExporter() {
			public void export(OutputStream out) throws IOException {
				ChartUtilities.writeChartAsPNG(out, chart, WIDTH, HEIGHT);
			}
		};
	}
}
