/*
 * Draws a 3D bar chart of the customer's alerts per day over the last week, month or three months,
 * chosen by the chartDataSourceType parameter. getChartData first lays down a zero for each day in
 * the range and then adds one per alert on its day. It copies the days in order into a category
 * dataset keyed by ShortDate. createChart wraps that dataset in a bar chart without a legend.
 * exportChart replaces the base flow: it writes the PNG and, when a mapID is given, stores an HTML
 * image map in the session under that ID instead of legend data.
 */
package com.allarel.server.servlets.chart;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.CustomRenderer;
import com.common.server.ServerBundle;
import com.common.server.ServerUtils;
import com.common.server.ShortDate;
import com.allarel.alert.Alert;
import com.allarel.server.DaoManager;

import java.awt.Color;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public class AlertChartServlet extends ChartBaseServlet {
    static Log _logger = LogFactory.getLog(AlertChartServlet.class);

    private String getChartDataSourceType(HttpServletRequest request) {
        return request.getParameter("chartDataSourceType");
    }

    /**
     * The range ends at midnight at the start of tomorrow, so today is included, and it starts 7,
     * 30 or 90 days before that. For example, at 15:00 on day D, endDate is D+1 00:00 and the
     * weekly start is D-6 00:00, which covers seven days, D-6 through D.
     */
    private DefaultCategoryDataset getChartData(HttpServletRequest request) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        TimeSeries series = new TimeSeries("Alert Info");
        Date now = new Date();
        Date startDate = null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date endDate = calendar.getTime();
        // There is a single row key, so every bar belongs to one series.
        String rowKey = "rk";
        if ("alertInLastWeek".equals(getChartDataSourceType(request))) {
            // The calendar already holds endDate, so the step back counts from tomorrow's
            // midnight.
            calendar.add(Calendar.DAY_OF_YEAR, -7);
            startDate = calendar.getTime();
        } else if ("alertInLastMonth".equals(getChartDataSourceType(request))) {
            calendar.add(Calendar.DAY_OF_YEAR, -30);
            startDate = calendar.getTime();
        } else if ("alertInLastThreeMonth".equals(getChartDataSourceType(request))) {
            calendar.add(Calendar.DAY_OF_YEAR, -90);
            startDate = calendar.getTime();
        }

        try {
            List alerts = DaoManager.getInstance()
                    .getAlertDao(getCustomerID(request))
                    .getAlertsBetween(startDate, endDate);
            // Start every day of the range at zero alerts
            Day day = new Day(startDate);
            Day endDay = new Day(endDate);
            // Fills every day from the start up to, but not including, endDay with zero, so days
            // without alerts still get a bar. For the weekly range that is seven entries.
            while (!day.equals(endDay)) {
                series.addOrUpdate(day, 0.0D);
                day = (Day) day.next();
            }
            Iterator alertIterator = alerts.iterator();
            while (alertIterator.hasNext()) {
                Alert alert = (Alert) alertIterator.next();
                Date timestamp = alert.getTimestamp();
                Day alertDay = new Day(timestamp);
                // An alert whose day has no entry yet starts from zero rather than from a
                // pre-filled value.
                Number count = series.getValue(alertDay);
                if (count == null) {
                    count = Integer.valueOf(0);
                }
                // Each alert adds one to its day's count. For example, three alerts on the same
                // day leave that day at 3.
                series.addOrUpdate(alertDay, count.intValue() + 1);
            }
            // TimeSeries keeps its items sorted by period, so categories are added oldest first
            // and the bars run left to right in date order.
            Iterator itemIterator = series.getItems().iterator();
            while (itemIterator.hasNext()) {
                TimeSeriesDataItem item = (TimeSeriesDataItem) itemIterator.next();
                dataset.addValue(item.getValue(),
                        rowKey, new ShortDate(item
                                .getPeriod().getStart()));
                System.out.println(
                        "dataset.addValue. val:"
                                + item
                                .getValue()
                                + ", time:"
                                + new ShortDate(item
                                .getPeriod().getStart()));
            }
        } catch (Exception e) {
            // On failure, the returned dataset holds only the values added before the exception.
            _logger.error("error", e);
        }
        return dataset;
    }

    @Override
    protected JFreeChart createChart(HttpServletRequest request) {
        // The chart has an empty title, localized axis labels from the request's bundle, vertical
        // bars, a legend, tooltips and no URLs. With tooltips on, the rendering info collects
        // chart entities for the image map.
        JFreeChart chart = ChartFactory.createBarChart3D("",
                ServerBundle.getMessage(request, "Time"),
                ServerBundle.getMessage(request, "Alerts"),
                getChartData(request), PlotOrientation.VERTICAL, true,
                true, false);

        // This class supplies its own exportChart, so the base step that hides the legend never
        // runs on this legend-less chart.
        chart.removeLegend();

        CategoryPlot categoryPlot = chart.getCategoryPlot();
        categoryPlot.setBackgroundPaint(Color.WHITE);
        // 1.5707963267948966 radians is a quarter turn, so the date labels stand upright along the
        // axis.
        categoryPlot.getDomainAxis()
                .setCategoryLabelPositions(CategoryLabelPositions
                        .createUpRotationLabelPositions(1.5707963267948966D));

        // The renderer is given a single paint, dark green, for the bars.
        categoryPlot.setRenderer(new CustomRenderer(
                new Paint[]{new Color(0, 128, 0)}));

        ServerUtils.configureBarChart(chart, null,
                request, 10);
        return chart;
    }

    /**
     * Renders into a byte buffer first while filling info with chart entities, so the image map
     * comes from the same rendering before any bytes are sent. The PNG is then written to the
     * response in one call. No legend data is stored. Any exception is logged, and the response
     * then carries no image.
     */
    @Override
    protected void exportChart(HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        try {
            JFreeChart chart = createChart(request);
            ChartRenderingInfo info = new ChartRenderingInfo(
                    new StandardEntityCollection());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ChartUtilities.writeChartAsPNG(stream,
                    chart, getChartWidth(request),
                    getChartHeight(request),
                    info);
            // A missing or blank mapID skips storing the image map.
            String mapID = request.getParameter("mapID");
            if ((mapID != null) && (mapID.trim().length() > 0)) {
                request.getSession().setAttribute(mapID,
                        ChartUtilities.getImageMap(mapID, info));
            }
            response.getOutputStream().write(
                    stream.toByteArray());
            response.getOutputStream().flush();
            response.getOutputStream().close();
        } catch (Exception e) {
            _logger.error("AlertChart", e);
        }
    }

    /**
     * Returns null, which the base flow treats as no legend data to store. This class's
     * exportChart does not call it.
     */
    @Override
    protected List<ChartStatisticInfo> getLegendsInfo(
            JFreeChart chart) {
        return null;
    }
}
