package com.common.server;

import java.awt.Color;
import java.awt.Font;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;

import com.common.utils.StringUtils;

/** Helpers of the servlets and DAOs: error messages, mail text links, chart looks. */
public class ServerUtils {

	/**
	 * A message for the client about a value, e.g. ("customer", "Acme", "Already_exists") gives
	 * "The customer "Acme" already exists."; a reason that is no key of the ServerBundle is used as it is.
	 */
	public static String createErrorMessage(String subject, String value, String reason) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.common.server.ServerMessages", java.util.Locale.ROOT);
		String text = bundle.containsKey(reason) ? bundle.getString(reason) : reason;
		return "The " + subject + " \"" + value + "\" " + text;
	}

	/** Puts a link to url in the place of token in an HTML text. */
	public static String replaceURL(String content, String token, String url) {
		return StringUtils.replaceString(content, token, "<a href=\"" + url + "\">" + url + "</a>");
	}

	/** White pie chart with the "no data" text of the request's language. */
	public static void configurePieChart(JFreeChart chart, HttpServletRequest request) {
		chart.setBackgroundPaint(Color.WHITE);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setOutlineVisible(false);
		plot.setNoDataMessage(ServerBundle.getMessage(request, "No_Data"));
	}

	/**
	 * White bar chart with the given title (none when null), the "no data" text of the request's language
	 * and axis labels in the given font size.
	 */
	public static void configureBarChart(JFreeChart chart, String title, HttpServletRequest request, int fontSize) {
		chart.setBackgroundPaint(Color.WHITE);
		if (title != null)
			chart.setTitle(title);
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setNoDataMessage(ServerBundle.getMessage(request, "No_Data"));
		Font font = new Font("SansSerif", Font.PLAIN, fontSize);
		plot.getDomainAxis().setTickLabelFont(font);
		plot.getRangeAxis().setTickLabelFont(font);
	}
}
