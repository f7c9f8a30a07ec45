/*
 * Context reading that holds a time in epoch milliseconds and exposes it both as a Calendar in the
 * default time zone and as bracketed text.
 */
package be.evvono.priman.androidProviders.context.ntpTime;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.context.ContextInformation;

import java.util.Calendar;

public class NTPTime extends ContextInformation {
	
	public NTPTime(Technology tech, long timeStamp) {
		super(tech, timeStamp);
	}

	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getTimestamp());
		return cal;
	}
	
	@Override
	public String getData() {
		Calendar cal = getCalendar();
		// The month is shifted up from Calendar's zero-based value, so March prints as 3, while
		// day of week keeps Calendar's numbering of 1 for Sunday through 7 for Saturday.
		return "[" + getTimestamp() + "," + cal.get(Calendar.YEAR) + "," + (1 + cal.get(Calendar.MONTH)) + "," + cal.get(Calendar.DAY_OF_MONTH) + "," + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) + "," + cal.get(Calendar.DAY_OF_WEEK)  + "]";
	}
	
}
