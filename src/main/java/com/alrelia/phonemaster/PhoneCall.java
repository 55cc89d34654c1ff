/*
 * Represents one call as caller and callee numbers plus parsed start and end instants, with its
 * length computed once at construction. The shared comparator sets the order of PhoneBill's sorted
 * list.
 */
package com.alrelia.phonemaster;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Comparator;
import java.util.Date;

class PhoneCall {
    /**
     * Earlier start comes first; ties are broken by caller string.
     */
    static final Comparator<PhoneCall> callComparator = (o1, o2) -> {

        final int timeCompare = o1.startTime.compareTo(o2.startTime);
        if (timeCompare != 0) {
            return timeCompare;
        }
        return o1.caller.compareTo(o2.caller);
    };
    private final String caller;
    private final String callee;
    /**
     * Parses the constructor's text and formats times back out, so output follows this pattern
     * rather than the input's spelling, e.g. "1/2/2020 9:05 pm" comes back with two-digit month,
     * day and hour.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
    Duration duration;
    private Date startTime;
    private Date endTime;

    PhoneCall(String caller, String callee, String startTime, String endTime) throws ParseException {
        this.caller = caller;
        this.callee = callee;
        this.startTime = this.formatter.parse(startTime);
        this.endTime = this.formatter.parse(endTime);
        // Fixed at construction; never negative for input that passed validateDuration.
        this.duration = Duration.between(this.startTime.toInstant(), this.endTime.toInstant());
    }

    String getCaller() {
        return this.caller;
    }

    String getCallee() {
        return this.callee;
    }

    String getStartTimeString() {
        return this.formatter.format(this.startTime);
    }

    String getEndTimeString() {
        return this.formatter.format(this.endTime);
    }

    int compareStartTime(Date startTime) {
        return this.startTime.compareTo(startTime);
    }

    int compareEndTime(Date endTime) {
        return this.endTime.compareTo(endTime);
    }
}
