/*
 * Draws a 3D pie chart of how many of the current customer's agents are in each status. It also
 * reports each slice's key, count and colour as legend data. The base servlet calls createChart,
 * which builds the dataset through getChartData and sets a fixed colour per status. It then calls
 * getLegendsInfo, which reads those colours back from the plot's legend items. The base servlet
 * stores that legend data in the session, hides the chart's own legend and writes the PNG.
 */
package com.allarel.server.servlets.chart;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.ServerUtils;
import com.allarel.server.DaoManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class AgentChartServlet extends ChartBaseServlet {
    static Log _logger = LogFactory.getLog(AgentChartServlet.class);

    /**
     * Builds one slice from each entry of the customer's status-to-count map. Only codes 0, 1 and
     * 10 become slices, and any other code is skipped. If the lookup throws, the error is logged
     * and the slices added so far are returned, possibly none.
     */
    private PieDataset getChartData(HttpServletRequest request) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        try {
            long customerID = getCustomerID(request);
            Iterator iterator = DaoManager.getInstance().getAgentDao(customerID)
                    .getAgentStatus().entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Integer count = (Integer) entry.getValue();
                // Map agent status codes to chart sections
                switch (((Integer) entry.getKey()).shortValue()) {
                    case 0:
                        dataset.setValue(
                                ChartStatisticInfo.KeyTypes.AGENT_OFFLINE,
                                count.intValue());
                        break;
                    case 1:
                        dataset.setValue(
                                ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI,
                                count.intValue());
                        break;
                    // Case 10 is the last case, so falling out of the switch needs no break.
                    case 10:
                        dataset.setValue(
                                ChartStatisticInfo.KeyTypes.AGENT_ONLINE,
                                count.intValue());
                }
            }
        } catch (Exception e) {
            _logger.error("", e);
        }
        return dataset;
    }

    @Override
    protected JFreeChart createChart(HttpServletRequest request) {
        // The chart has a null title, a legend, and no tooltips or URLs. The legend is built so
        // that getLegendsInfo can read item keys and paints from it.
        JFreeChart chart = ChartFactory.createPieChart3D(null,
                getChartData(request), true, false, false);
        // The shared pie styling runs before the legend and colour settings below, so those
        // settings are applied after it.
        ServerUtils.configurePieChart(chart, request);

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

        // The cast holds because createPieChart3D builds a PiePlot3D. Fixed colours per status key
        // give each status the same colour on every request, and getLegendsInfo reads back these
        // same paints.
        PiePlot3D plot = (PiePlot3D) chart.getPlot();
        plot.setSectionPaint(
                ChartStatisticInfo.KeyTypes.AGENT_ONLINE, Color.GREEN);
        plot.setSectionPaint(
                ChartStatisticInfo.KeyTypes.AGENT_OFFLINE, Color.YELLOW);
        plot.setSectionPaint(
                ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI, Color.BLUE);
        // Legend labels show the key, then the value, then the percentage. For example, a status
        // holding 3 of 12 agents shows its key, 3 and 25%.
        plot
                .setLegendLabelGenerator(new StandardPieSectionLabelGenerator(
                        "{0}: {1} ( {2} )"));
        return chart;
    }

    /**
     * Turns each legend item into a ChartStatisticInfo holding the slice key, its value looked up
     * in the item's dataset, and the RGB parts of its fill. The cast to Color relies on the
     * section paints being Color objects, as the fixed paints set in createChart are.
     */
    @Override
    protected List<ChartStatisticInfo> getLegendsInfo(
            JFreeChart chart) {
        ArrayList list = new ArrayList();

        Iterator iterator = chart.getPlot().getLegendItems()
                .iterator();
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
