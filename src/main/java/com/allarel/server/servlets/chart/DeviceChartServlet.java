/*
 * Draws a 3D pie chart of the customer's device count per device type. It also returns each
 * slice's key, count and colour as legend data. getChartData asks the inventory DAO for the device
 * types and for a count of each. createChart gives every slice a colour derived from one base
 * green and styles the pie. getLegendsInfo then reads those colours back from the legend items for
 * the base class to store in the session.
 */
package com.allarel.server.servlets.chart;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.ServerBundle;
import com.allarel.inventory.DeviceType;
import com.allarel.server.DaoManager;
import com.allarel.server.InventoryDao;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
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
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

public class DeviceChartServlet extends ChartBaseServlet {
    static Log _logger = LogFactory.getLog(DeviceChartServlet.class);

    /**
     * Builds one slice per device type, keyed by the DeviceType object itself, so the legend text
     * uses its string form. A failure in the DAO is logged, and the slices added so far are
     * returned.
     */
    private PieDataset getChartData(HttpServletRequest request) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        try {
            InventoryDao inventoryDao = DaoManager.getInstance()
                    .getInventoryDao(getCustomerID(request));

            Iterator iterator = inventoryDao.getDeviceTypes().iterator();
            while (iterator.hasNext()) {
                DeviceType deviceType = (DeviceType) iterator
                        .next();
                dataset.setValue(deviceType, inventoryDao.getDeviceCountByType(deviceType));
            }
        } catch (Exception e) {
            _logger.error("error", e);
        }
        return dataset;
    }

    @Override
    protected JFreeChart createChart(HttpServletRequest request) {
        // The dataset is kept in a local so the colour steps below can read its keys and size.
        PieDataset chartData = getChartData(request);
        JFreeChart chart = ChartFactory.createPieChart3D(null,
                chartData, true, false, false);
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
        Color color = new Color(85, 255, 85);
        // Skipped when there are no slices, because there is then no first key to colour.
        if (chartData.getItemCount() > 0) {
            plot.setSectionPaint(chartData.getKey(0), color);
        }

        // Each further section is shifted from the base color by a step of 30, repeating after six
        int size = chartData.getKeys().size();
        // For example, slice 1 gets offset 30 and colour (115, 225, 115), and slice 5 gets offset
        // 150 and colour (235, 105, 235). Slice 6 wraps to offset 0 and repeats the base (85, 255,
        // 85). The largest offset of 150 keeps every channel between 0 and 255.
        for (int i = 1; i < size; i++) {
            int offset = (i % 6) * 30;
            plot.setSectionPaint(chartData.getKey(i),
                    new Color(color.getRed() + offset, color
                            .getGreen() - offset, color.getBlue() + offset));
        }
        plot.setNoDataMessage(ServerBundle.getMessage(
                request, "No_Data"));
        plot.setNoDataMessagePaint(Color.GRAY);
        // Legend items use the plot's default box shape.
        plot.setLegendItemShape(Plot.DEFAULT_LEGEND_ITEM_BOX);
        plot
                .setLegendLabelGenerator(new StandardPieSectionLabelGenerator(
                        "{0}: {1} ( {2} )"));
        // No labels are drawn on the slices; the counts appear only in the legend text.
        plot.setLabelGenerator(null);
        plot.setOutlineVisible(false);
        plot.setBackgroundAlpha(0.0F);
        plot.setForegroundAlpha(0.65F);
        plot.setCircular(false, true);
        return chart;
    }

    /**
     * Produces one entry per legend item, holding the key, the value from the item's dataset and
     * the RGB parts of the fill. The cast to Color holds for the Color paints set in createChart.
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
