package com.selrania.gpstrackergtsfree.utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter {

    /**
     * Epoch milliseconds of now moved by the given number of days; callers pass a negative count
     * for days back.
     */
    public Long getEpochDaysAgo(Integer days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    /**
     * Turns a stored yyyy-MM-dd date into the device's display form; text that does not parse is
     * returned as it is.
     */
    public String formatDate(String date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public String format(Long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
    }

    public boolean isValidServerAddress(String address) {
        InputValidator validator = new InputValidator();
        return validator.isValidIp(address) || validator.isValidHostname(address);
    }
}
