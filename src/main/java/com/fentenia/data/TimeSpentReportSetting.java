package com.fentenia.data;

/**
 * Settings of the time-spent report: the period and whether only closed tickets count.
 */
public class TimeSpentReportSetting extends ReportSettingBase {
	private static final long serialVersionUID = 1L;

	private boolean closedTicketOnly;
	private Period period;

	public TimeSpentReportSetting() {
	}

	public boolean getClosedTicketOnly() {
		return closedTicketOnly;
	}

	public void setClosedTicketOnly(boolean closedTicketOnly) {
		this.closedTicketOnly = closedTicketOnly;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}
}
