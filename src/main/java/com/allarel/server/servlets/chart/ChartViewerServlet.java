/*
 * Serves charts built by a separate chart factory from request parameters and from data left in
 * the session. exportChart first checks that chartType and chartDataSourceType are present. It
 * then gets an exporter from getChartExporter and lets it write to the response stream. The chart
 * data is taken from the session under the chartDataID parameter and removed there, so each stored
 * dataset serves one request.
 */
package com.allarel.server.servlets.chart;

import com.allarel.server.chart.ChartFactory;
import com.allarel.server.chart.IChartExporter;
import com.allarel.web.common.CommunicateParameters;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChartViewerServlet extends HttpServlet implements CommunicateParameters.ChartParameters {
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        exportChart(request, response);
    }

    /**
     * Hook for subclasses; in this class it always passes.
     */
    protected boolean validateFields() {
        return true;
    }

    public Integer getChartType(HttpServletRequest request) {
        return getIntegerParameter(request, "chartType");
    }

    /**
     * Returns null when the parameter is absent. A present but non-numeric value throws
     * NumberFormatException.
     */
    private Integer getIntegerParameter(HttpServletRequest request, String name) {
        if (request.getParameter(name) != null) {
            return Integer.valueOf(request.getParameter(name));
        }
        return null;
    }

    public String getChartDataSourceType(HttpServletRequest request) {
        return request.getParameter("chartDataSourceType");
    }

    /**
     * Both parameters must be present; their values are not checked here.
     */
    public boolean validateBaseFields(HttpServletRequest request) throws IOException {
        Integer chartType = getChartType(request);
        return (getChartDataSourceType(request) != null) && (chartType != null);
    }

    public void exportChart(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // When validation fails, the method returns without writing anything, so the response body
        // stays empty.
        if ((!validateFields()) || (!validateBaseFields(request))) {
            return;
        }
        System.out.println("begin create chart.....");
        IChartExporter exporter = getChartExporter(request);
        exporter.export(response.getOutputStream());

        response.getOutputStream().flush();
        response.getOutputStream().close();
    }

    // Takes the chart data out of the session; it is used only once
    private Object getChartData(HttpServletRequest request) {
        String chartDataID = request.getParameter("chartDataID");
        // A repeated request with the same ID finds nothing and gets null.
        if (request.getSession().getAttribute(chartDataID) != null) {
            Object data = request.getSession().getAttribute(chartDataID);
            request.getSession().removeAttribute(chartDataID);
            return data;
        }
        return null;
    }

    /**
     * Calling this consumes the session data, so it should run only once per request.
     */
    public IChartExporter getChartExporter(HttpServletRequest request) {
        return ChartFactory.createChart(null, getChartType(request),
                getChartDataSourceType(request), getChartData(request));
    }
}
