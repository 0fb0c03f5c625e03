/*
 * Formats date strings for display by parsing server timestamps in two layouts and rendering them
 * in German-style short forms, or by formatting the current time or year. Each method builds its
 * own SimpleDateFormat objects, so calls share no state. When parsing throws a ParseException, the
 * error is printed and the current time is formatted in its place.
 */
package de.weldaro.ku1fg.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

    public String getDatum(String warndatum) {
        // No time zone is set, so input is read and printed in the device's default zone; for
        // example, a value with time 14:07:00 comes out as dd.MM.yy, 14:07h.
        SimpleDateFormat inwrndat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outwrndat = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat outwrntime = new SimpleDateFormat("HH:mm");
        Date dat = new Date();
        try {
            dat = inwrndat.parse(warndatum);
        } catch (ParseException e) {
            System.err.println("ParseError of Time: " + e.toString());
        }

        String stringdat = outwrndat.format(dat);
        String stringtime = outwrntime.format(dat);

        return stringdat + ", " + stringtime + "h";
    }

    public String getCurrDatum() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        Date dat = new Date();

        String stringdat = dateFormat.format(dat);
        String stringtime = timeFormat.format(dat);
        return stringdat + ", " + stringtime + "h";
    }

    public String getWarnDatum(String warndatum) {
        SimpleDateFormat inwrndat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Input is read as UTC but printed in the device's default zone, so in a zone one hour
        // ahead 12:00 becomes 13:00. Locale.GERMANY makes EEEE a full German day name.
        inwrndat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outwrndat = new SimpleDateFormat("EEEE, dd.MM.yy HH:mm", Locale.GERMANY);
        Date dat = new Date();
        try {
            dat = inwrndat.parse(warndatum);
        } catch (ParseException e) {
            System.err.println("ParseError of Time: " + e.toString());
        }

        String stringdat = outwrndat.format(dat);
        return stringdat + " Uhr";
    }

    public String getWarnDatumForSMS(String warndatum) {
        SimpleDateFormat inwrndat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        inwrndat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // EEE gives the abbreviated German day name, and the year is left out.
        SimpleDateFormat outwrndat = new SimpleDateFormat("EEE, dd.MM., HH:mm", Locale.GERMANY);
        Date dat = new Date();
        try {
            dat = inwrndat.parse(warndatum);
        } catch (ParseException e) {
            System.err.println("ParseError of Time: " + e.toString());
        }

        String stringdat = outwrndat.format(dat);
        return stringdat + "h";
    }

    public String getCurrYear() {
        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        Date currentDate = new Date();
        return year.format(currentDate);
    }

    /**
     * Milliseconds since the Unix epoch, the same value System.currentTimeMillis() gives.
     */
    public long getTimestamp() {
        Date currentDate = new Date();
        return currentDate.getTime();
    }
}
