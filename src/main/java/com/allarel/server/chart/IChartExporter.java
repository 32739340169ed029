package com.allarel.server.chart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one chart to a stream.
 */
public interface IChartExporter {
	void export(OutputStream out) throws IOException;
}
