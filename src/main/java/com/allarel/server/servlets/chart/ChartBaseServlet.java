/*
 * Base for chart servlets that answer GET and POST alike by rendering a JFreeChart as a PNG.
 * Subclasses supply createChart and getLegendsInfo, and exportChart calls them in that order. It
 * stores the legend data in the session under the chartID parameter, hides the chart's own legend
 * and writes the image at the size given by the width and height parameters.
 */
package com.allarel.server.servlets.chart;

import com.common.client.data.ChartStatisticInfo;
import com.allarel.web.common.CommunicateParameters;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public abstract class ChartBaseServlet extends HttpServlet implements
        CommunicateParameters.ChartParameters {
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        exportChart(request, response);
    }

    /**
     * Legend data is read before the legend is hidden, because getLegendsInfo works from the
     * plot's legend items. The session is fetched with getSession(false), so a session must
     * already exist whenever a chartID is given.
     */
    protected void exportChart(HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        JFreeChart chart = createChart(request);

        List legendsInfo = getLegendsInfo(chart);

        String chartID = getChartID(request);

        if ((chartID != null) && (legendsInfo != null)) {
            request.getSession(false).setAttribute(chartID, legendsInfo);
        }
        // Hiding the legend leaves the image to the plot alone, since the legend entries are
        // already in the session. This step needs createChart to have built a legend.
        chart.getLegend().setVisible(false);

        ChartUtilities.writeChartAsPNG(response
                        .getOutputStream(), chart,
                getChartWidth(request),
                getChartHeight(request));

        response.getOutputStream().flush();
        response.getOutputStream().close();
    }

    /**
     * Defaults to 150 pixels when the parameter is absent. A non-numeric value makes parseInt
     * throw NumberFormatException.
     */
    public int getChartHeight(HttpServletRequest request) {
        if (request.getParameter("height") == null) {
            return 150;
        }
        return Integer.parseInt(request.getParameter("height"));
    }

    /**
     * Defaults to 200 pixels and follows the same parsing rule as the height.
     */
    public int getChartWidth(HttpServletRequest request) {
        if (request.getParameter("width") == null) {
            return 200;
        }
        return Integer.parseInt(request.getParameter("width"));
    }

    /**
     * Requires a session holding a Long CUSTOMER_ID attribute. The subclasses pick their
     * per-customer DAO with this value.
     */
    public long getCustomerID(HttpServletRequest request) {
        return ((Long) request.getSession().getAttribute(
                "CUSTOMER_ID")).longValue();
    }

    public String getChartID(HttpServletRequest request) {
        return request.getParameter("chartID");
    }

    protected abstract JFreeChart createChart(
            HttpServletRequest request);

    protected abstract List<ChartStatisticInfo> getLegendsInfo(
            JFreeChart chart);
}
