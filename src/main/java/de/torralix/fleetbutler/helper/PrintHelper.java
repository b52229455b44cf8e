/*
 * Formats a date as a medium-length date, without time, in the device's current locale.
 */
package de.torralix.fleetbutler.helper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class PrintHelper {

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
