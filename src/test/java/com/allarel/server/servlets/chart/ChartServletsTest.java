/*
 * Drives each chart servlet through a simulated GET made by a logged-in customer. It then reads
 * back the PNG width from the response bytes and the legend rows the servlet left in the session
 * under the chart id. Each test seeds rows for a new customer id so that counts from other tests
 * cannot leak in. The alert chart's per-day values are taken from what it prints, which is
 * captured by redirecting System.out.
 */
package com.allarel.server.servlets.chart;

import static com.fentenia.server.TicketTestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.client.data.ChartStatisticInfo;
import com.common.server.Dao;
import com.fentenia.server.TicketTestSupport.Call;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ChartServletsTest {

	/** One GET of a logged-in customer. */
	static Call get(long customerID, String... nameValues) {
		return new Call(nameValues).login(customerID, null);
	}

	static int pngWidth(Call get) throws Exception {
		// Decodes the written bytes as an image; a response that is not an image fails here.
		return ImageIO.read(new ByteArrayInputStream(get.out.toByteArray())).getWidth();
	}

	/** The legend rows the servlet left in the session, key (as text) to value. */
	static Map<String, Number> legend(Call get, String chartID) {
		Map<String, Number> map = new HashMap<String, Number>();
		// The session value under the chart id is read as a list of ChartStatisticInfo. Keys are
		// turned into text so enum, number and string keys all compare the same way.
		for (Object o : (List<?>) get.session.get(chartID)) {
			ChartStatisticInfo info = (ChartStatisticInfo) o;
			map.put(String.valueOf(info.getKey()), info.getValue());
		}
		return map;
	}

	private static long customer() {
		return Dao.nextID();
	}

	@Test
	public void agentChartCountsTheCustomersAgentsPerStatus() throws Exception {
		long cid = customer();
		// Five agents with four distinct statuses give three legend rows, so one of the statuses
		// is not charted. Only status 10 appears twice, so it is the one counted as online (2).
		int[] statuses = {10, 10, 0, 1, 5};
		for (int status : statuses) {
			exec("INSERT INTO agent_t (AGENT_ID_C, CUSTOMER_ID_C, STATUS_C) VALUES (?,?,?)", Dao.nextID(), cid, status);
		}
		// The requested width of 300 comes back as the PNG width.
		Call get = get(cid, "chartID", "agents", "width", "300", "height", "200").run("GET", new AgentChartServlet());
		assertEquals(300, pngWidth(get));
		Map<String, Number> legend = legend(get, "agents");
		assertEquals(3, legend.size());
		assertEquals(2, legend.get(String.valueOf(ChartStatisticInfo.KeyTypes.AGENT_ONLINE)).intValue());
		assertEquals(1, legend.get(String.valueOf(ChartStatisticInfo.KeyTypes.AGENT_OFFLINE)).intValue());
		assertEquals(1, legend.get(String.valueOf(ChartStatisticInfo.KeyTypes.AGENT_ONLINE_NO_UI)).intValue());
	}

	@Test
	public void deviceChartDrawsMoreThanSixDeviceTypes() throws Exception {
		long cid = customer();
		// Gives each customer a block of 8 type codes: a customer id mod 100,000,000 of 5 gives
		// codes 1,000,000,040 to 1,000,000,046. The largest start, 1,000,000,000 + 99,999,999*8,
		// still fits in an int.
		int first = 1000000000 + (int) (cid % 100000000L) * 8;
		for (int i = 0; i < 7; i++) {
			exec("INSERT INTO device_type_t (CODE_C, TYPE_C) VALUES (?,?)", first + i, "Kind" + (first + i));
		}
		// Two devices of the first type, none of the middle types, and one of the seventh type.
		for (int type : new int[] {first, first, first + 6}) {
			exec("INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, TYPE_C) VALUES (?,?,?,?)", Dao.nextID(), cid, "PC", type);
		}
		// No width is passed, and the assert expects 200.
		Call get = get(cid, "chartID", "devices").run("GET", new DeviceChartServlet());
		assertEquals(200, pngWidth(get));
		Map<String, Number> legend = legend(get, "devices");
		assertEquals(2, legend.get("Kind" + first).intValue());
		// A type with no devices still has a legend row with 0, so all seven types are drawn.
		assertEquals(0, legend.get("Kind" + (first + 3)).intValue());
		assertEquals(1, legend.get("Kind" + (first + 6)).intValue());
	}

	@Test
	public void remoteShutdownChartCountsItsDeploymentsPerStatus() throws Exception {
		long cid = customer();
		// Each pair is {type, status}. Only the four type-1 rows are counted, so status 3, whose
		// only row is type 2, shows 0.
		int[][] deployments = {{1, 0}, {1, 2}, {1, 2}, {1, 6}, {2, 3}};
		for (int[] d : deployments) {
			exec("INSERT INTO deployment_t (DEPLOY_ID_C, CUSTOMER_ID_C, TYPE_C, STATUS_C) VALUES (?,?,?,?)", Dao.nextID(), cid, d[0], d[1]);
		}
		Map<String, Number> legend = legend(get(cid, "chartID", "shutdowns").run("GET", new RemoteShutdownDeploymentChartServlet()), "shutdowns");
		// The keys are sorted as text to get one stable string; statuses 0, 2, 3, 5 and 6 all
		// appear, with or without rows.
		assertEquals("{0=1, 2=2, 3=0, 5=0, 6=1}", legend.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.map(e -> e.getKey() + "=" + e.getValue().intValue()).collect(java.util.stream.Collectors.joining(", ", "{", "}")));
	}

	@Test
	public void alertChartCountsAlertsPerDayFromTheFirstMidnightOfTheWindow() throws Exception {
		long cid = customer();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		long day = 86400000L;
		long today = midnight.getTimeInMillis();
		// Half an hour into the day six days ago (the first day of the 7-day window), two alerts
		// today, and one alert 8 days ago, outside the window.
		long[] times = {today - 6 * day + 1800000L, today + 60000L, today + 120000L, today - 8 * day};
		for (long time : times) {
			exec("INSERT INTO alert_t (ALERT_ID_C, CUSTOMER_ID_C, TIMESTAMP_C) VALUES (?,?,?)", Dao.nextID(), cid, new Timestamp(time));
		}
		// the servlet reports each day's count on standard output
		java.io.PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so every printed line reaches the buffer. The finally block restores the
		// real System.out even if the servlet throws.
		System.setOut(new java.io.PrintStream(printed, true));
		Call get;
		try {
			get = get(cid, "chartDataSourceType", "alertInLastWeek", "mapID", "alertMap", "width", "500").run("GET", new AlertChartServlet());
		} finally {
			System.setOut(stdout);
		}
		assertEquals(500, pngWidth(get));
		// The session key named by mapID holds an HTML image map for the chart.
		assertTrue(((String) get.session.get("alertMap")).startsWith("<map id=\"alertMap\""));
		java.text.SimpleDateFormat monthDay = new java.text.SimpleDateFormat("MM-dd");
		String days = printed.toString();
		// Splitting yields one more piece than there are matches, so this asserts exactly 7
		// addValue lines, one per day including today.
		assertEquals(7, days.split("dataset.addValue").length - 1);
		assertTrue(days, days.contains("val:1.0, time:" + monthDay.format(new java.util.Date(times[0]))));
		// Both of today's alerts fall on today's date, so they are counted together as 2.0.
		assertTrue(days, days.contains("val:2.0, time:" + monthDay.format(new java.util.Date(today))));
	}

	@Test
	public void chartViewerExportsTheDataStagedInTheSessionOnce() throws Exception {
		// LinkedHashMap keeps the staged series in insertion order.
		Map<String, Integer> data = new LinkedHashMap<String, Integer>();
		data.put("Windows", 3);
		data.put("Linux", 1);
		for (String type : new String[] {"1", "2"}) {
			// Each pass uses a new Call, so the staged data is put into a fresh session for chart
			// types 1 and 2.
			Call get = get(0, "chartType", type, "chartDataSourceType", "os", "chartDataID", "staged");
			get.session.put("staged", data);
			get.run("GET", new ChartViewerServlet());
			assertEquals(400, pngWidth(get));
			// The viewer removes the staged entry after drawing it, so the same data cannot be
			// exported twice.
			assertFalse(get.session.containsKey("staged"));
		}
		// without a chart type nothing is written
		Call get = get(0, "chartDataSourceType", "os", "chartDataID", "staged");
		get.session.put("staged", data);
		// With no chartType the response body stays empty.
		assertEquals(0, get.run("GET", new ChartViewerServlet()).out.size());
	}
}
