/*
 * Base for servlets that draw a 3D pie chart of the customer's deployments grouped by status.
 * Subclasses choose which deployment types count through getDeployTypes. getChartData seeds a zero
 * slice for each status in statusMap and adds one per deployment to its status's slice.
 * createChart styles the pie, and getLegendsInfo reads each legend item back as key, count and
 * colour for the base class to store in the session.
 */
package com.allarel.server.servlets.chart;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.ServerBundle;
import com.allarel.server.DaoManager;
import com.allarel.task.Deployment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

public abstract class DeploymentChartBaseServlet extends ChartBaseServlet {
    /**
     * Maps deployment status codes to the slice keys they are counted under. Each of the five
     * codes 0, 2, 3, 5 and 6 maps to itself, so the map serves as the set of statuses that get a
     * slice. The slices are seeded by iterating its values, so their order follows HashMap
     * iteration order.
     */
    private static final HashMap<Integer, Integer> statusMap = new HashMap();
    static Log _logger = LogFactory.getLog(DeploymentChartBaseServlet.class);

    static {
        statusMap.put(Integer.valueOf(0), Integer.valueOf(0));
        statusMap.put(Integer.valueOf(3), Integer.valueOf(3));
        statusMap.put(Integer.valueOf(2), Integer.valueOf(2));
        statusMap.put(Integer.valueOf(6), Integer.valueOf(6));
        statusMap.put(Integer.valueOf(5), Integer.valueOf(5));
    }

    /**
     * The deployment types whose records are counted; the list is passed straight to the task DAO
     * query.
     */
    public abstract List<Short> getDeployTypes();

    private PieDataset getChartData(HttpServletRequest request) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        try {
            // Seeding every status at zero gives each one a legend entry even when there are no
            // deployments. It also lets the increment below read an existing value.
            Iterator iterator = statusMap.values().iterator();
            while (iterator.hasNext()) {
                Integer section = (Integer) iterator.next();
                dataset.setValue(section, 0.0D);
            }

            Integer status = null;
            for (Deployment deployment : DaoManager.getInstance()
                    .getTaskDao(getCustomerID(request))
                    .getDeployments(getDeployTypes(), null)) {
                status = statusMap
                        .get(Integer.valueOf(deployment.getStatus()));

                // Adds one to the status's slice. For example, a third deployment with status 2
                // moves that slice from 2 to 3.
                dataset.setValue(status,
                        dataset.getValue(status)
                                .intValue() + 1);
            }
        } catch (Exception e) {
            // On failure, the counts already added stay in the returned dataset.
            _logger.error("error", e);
        }
        return dataset;
    }

    @Override
    protected JFreeChart createChart(HttpServletRequest request) {
        JFreeChart chart = ChartFactory.createPieChart3D(null,
                getChartData(request), true, false, false);
        chart.setTextAntiAlias(false);
        chart.setBorderVisible(false);
        chart.setBackgroundImageAlpha(0.0F);

        chart.getLegend().setVerticalAlignment(
                VerticalAlignment.CENTER);
        chart.getLegend().setHorizontalAlignment(
                HorizontalAlignment.RIGHT);
        chart.getLegend().setPosition(RectangleEdge.RIGHT);

        chart.getLegend().setFrame(
                new LineBorder(Color.WHITE, new BasicStroke(0.0F),
                        new RectangleInsets()));

        Font font = new Font("SansSerif", Font.PLAIN, 14);
        chart.getLegend().setItemFont(font);

        PiePlot3D plot = (PiePlot3D) chart.getPlot();
        // Sets the localized no-data text from the request's bundle, drawn in grey.
        plot.setNoDataMessage(ServerBundle.getMessage(
                request, "No_Data"));
        plot.setNoDataMessagePaint(Color.GRAY);

        plot
                .setLegendLabelGenerator(new StandardPieSectionLabelGenerator(
                        "{0}: {1} ( {2} )"));
        // A null label generator removes the labels on the slices, so the counts appear only in
        // the legend text.
        plot.setLabelGenerator(null);
        plot.setOutlineVisible(false);
        plot.setBackgroundAlpha(0.0F);
        plot.setForegroundAlpha(0.65F);
        // The false flag lets the pie stretch into an ellipse to fill the plot area, and the true
        // flag triggers a redraw.
        plot.setCircular(false, true);
        return chart;
    }

    @Override
    protected List<ChartStatisticInfo> getLegendsInfo(
            JFreeChart chart) {
        ArrayList list = new ArrayList();

        Iterator iterator = chart.getPlot().getLegendItems()
                .iterator();

        // When the plot has no dataset, an empty list is returned, so the base class still stores
        // a list under the chart ID.
        PieDataset plotDataset = ((PiePlot3D) chart.getPlot())
                .getDataset();
        if (plotDataset == null) {
            return list;
        }
        while (iterator.hasNext()) {
            LegendItem item = (LegendItem) iterator.next();

            Comparable seriesKey = item.getSeriesKey();
            PieDataset dataset = (PieDataset) item
                    .getDataset();
            ChartStatisticInfo info = new ChartStatisticInfo();
            info.setKey(seriesKey);
            info.setValue(dataset
                    .getValue(seriesKey));
            Color fillPaint = (Color) item.getFillPaint();
            info.setColor(fillPaint.getRed(),
                    fillPaint.getGreen(), fillPaint.getBlue());
            list.add(info);
        }
        return list;
    }
}
