package com.allarel.web.common;

/**
 * Names that the client and the server share.
 */
public interface CommunicateParameters {

	/**
	 * Chart types of the chart viewer (request parameter chartType).
	 */
	interface ChartParameters {
		int CHART_TYPE_PIE = 1;
		int CHART_TYPE_BAR = 2;
	}
}
