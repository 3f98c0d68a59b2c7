/*
 * Turns the record list of a JSON response into start/end Calendar pairs, clipped to a requested
 * window and split per day. The constructor parses each record's times and clips them to the
 * window. It then hands each pair to addRange, which stores one pair for each calendar day.
 * Calendars use the Europe/Paris zone.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordTimeSlots {
    /**
     * No time zone is set on this format, so parsing reads record times in the device's default
     * zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private List<Calendar[]> ranges;

    public RecordTimeSlots(JSONObject obj, Date start, Date end) throws ParseException, JSONException {
        // take the "record" array off the response
        JSONArray recordArray = obj.getJSONObject("data").getJSONObject("context").getJSONObject("data").getJSONArray("record");
        ranges = new ArrayList<>(recordArray.length());
        for (int i = 0; i < recordArray.length(); i++) {
            // make the ranges easier to work with by converting them to Calendars
            JSONObject record = recordArray.getJSONObject(i);
            String string_startTime = record.getString("s_time");
            String string_endTime = record.getString("e_time");
            Calendar startTime = toCalendar(dateFormat.parse(string_startTime));
            Calendar endTime = toCalendar(dateFormat.parse(string_endTime));

            // A record that lies wholly outside the window matches none of the four cases and is
            // skipped.
            boolean isInRangeCompletely = !startTime.getTime().before(start) && !endTime.getTime().after(end);
            // Example with a window of 08:00 to 18:00: a record from 06:00 to 10:00 is clipped to
            // 08:00 to 10:00. A record ending exactly at 08:00 is skipped, since its end must be
            // after the window start.
            boolean isInRangeAtStart = startTime.getTime().before(start) && endTime.getTime().after(start) && !endTime.getTime().after(end);
            // A record from 16:00 to 20:00 becomes 16:00 to 18:00. One starting before 08:00 and
            // ending after 18:00 falls to the last case and becomes the whole window.
            boolean isInRangeAtEnd = startTime.getTime().before(end) && endTime.getTime().after(end) && !startTime.getTime().before(start);
            boolean isContainingEntireRange = startTime.getTime().before(start) && endTime.getTime().after(end);
            if (isInRangeCompletely) {
                addRange(startTime, endTime);
            } else if (isInRangeAtStart) {
                startTime.setTime(start);
                addRange(startTime, endTime);
            } else if (isInRangeAtEnd) {
                endTime.setTime(end);
                addRange(startTime, endTime);
            } else if (isContainingEntireRange) {
                startTime.setTime(start);
                endTime.setTime(end);
                addRange(startTime, endTime);
            }
        }
    }

    /**
     * Splits at midnight, recursing until both ends share a day. For example, 22:00 on the 3rd
     * to 02:00 on the 4th gives 22:00 to 23:59:59 on the 3rd, then 00:00:00 to 02:00 on the 4th.
     */
    public void addRange(Calendar startCalendar, Calendar endCalendar) {
        if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)
                && startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR)) {
            ranges.add(new Calendar[]{startCalendar, endCalendar});
        } else {
            // Fresh copies leave the caller's calendars untouched.
            Calendar newStart = toCalendar(startCalendar.getTime());
            Calendar newEnd = toCalendar(startCalendar.getTime());

            newEnd.set(Calendar.HOUR_OF_DAY, 23);
            newEnd.set(Calendar.MINUTE, 59);
            newEnd.set(Calendar.SECOND, 59);
            ranges.add(new Calendar[]{newStart, newEnd});
            Calendar newEnd2 = toCalendar(newEnd.getTime());
            // One second past 23:59:59 is 00:00:00 of the next day, which starts the next piece.
            newEnd2.add(Calendar.SECOND, 1);
            addRange(newEnd2, endCalendar);
        }
    }

    public Calendar toCalendar(Date date) {
        // Day boundaries in addRange follow this zone, whatever the device's zone is.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<Calendar[]> getRanges() {
        return ranges;
    }
}
