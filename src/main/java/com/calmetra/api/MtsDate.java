/*
 * Wraps a server date as its original text, a zone id and a parsed Calendar, read from or written
 * to a Date/ZoneId JSON object. Parsing uses MtsApi.DATE_FORMAT, so the Calendar is in the
 * device's default zone and the zone id is only carried as text.
 */
package com.calmetra.api;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MtsDate {

	private String mDate;
	private String mZoneId;
	private Calendar mCal;
	
	public MtsDate(String date, String zoneId, Calendar cal) {
		this.mDate = date;
		this.mZoneId = zoneId;
		this.mCal = cal;
	}
	
	public MtsDate(String date, String zoneId) {
		Date dt;
		this.mDate = date;
		this.mZoneId = zoneId;
		// If parsing fails, the calendar keeps the current time while mDate keeps the unparsed
		// text.
		this.mCal = Calendar.getInstance();
		
		try {
			dt = MtsApi.DATE_FORMAT.parse(date);
			this.mCal.setTime(dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static MtsDate fromJson(JSONObject dateObj) {
		String date = "";
		String zoneId = "";
		Calendar cal = Calendar.getInstance();
		Date dt;
		
		// Without a Date key, the result has empty strings and the current time.
		if (dateObj.has("Date")) {
			try {
				date = dateObj.getString("Date");
		
				dt = MtsApi.DATE_FORMAT.parse(date);
				cal.setTime(dt);

				// ZoneId is read only after Date parses; a parse failure skips it, leaving an
				// empty zone and the current time.
				if (dateObj.has("ZoneId")) {
					zoneId = dateObj.getString("ZoneId");
				}

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 

		return new MtsDate(date,zoneId,cal);
	}
	
	public String toJson() {
		String strep = "";
		strep += "{"; 
		// Values are inserted verbatim between quotes, giving the shape fromJson reads back.
		strep += "\"Date\": \"" + mDate + "\",";
		strep += "\"ZoneId\": \"" + mZoneId + "\"";  
		strep += "}";
		return strep;
	}
	
	public Calendar getCalendar() {
		// Returns the held instance, so changing it changes this object.
		return mCal;
	}
	
	public String getDateStr() {
		return mDate;
	}
	
	public String getZoneId() {
		return mZoneId;
	}
	
	
}
