/*
 * Holds one customer's calls, kept sorted by start time and then by caller, and answers
 * time-window queries over them.
 */
package com.alrelia.phonemaster;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

class PhoneBill {
    private final String customer;
    private final ArrayList<PhoneCall> calls = new ArrayList<>();

    PhoneBill(String customer) {
        this.customer = customer;
    }

    String getCustomer() {
        return this.customer;
    }

    void addPhoneCall(PhoneCall newCall) {
        this.calls.add(newCall);
        // The whole list is re-sorted after every add, so readers always see start-time order.
        this.calls.sort(PhoneCall.callComparator);
    }

    Collection<PhoneCall> getPhoneCalls() {
        // Returns the live list itself, so callers see later additions.
        return this.calls;
    }

    ArrayList<PhoneCall> getCallsInDuration(String startDateTime, String endDateTime) throws ParseException {
        final ArrayList<PhoneCall> callsInDuration = new ArrayList<>();
        final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        final Date startDateTimeDate = formatter.parse(startDateTime);
        final Date endDateTimeDate = formatter.parse(endDateTime);

        for (final PhoneCall call : this.calls) {
            // Keeps only calls lying wholly inside the window, e.g. a 9:00-9:30 call is found for
            // 8:00-10:00 but not for 9:15-10:00.
            if (call.compareStartTime(startDateTimeDate) >= 0 && call.compareEndTime(endDateTimeDate) <= 0) {
                callsInDuration.add(call);
            }
        }
        return callsInDuration;
    }
}
