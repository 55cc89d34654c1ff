/*
 * Renders bills and calls as plain text for server replies. A bill is a customer header followed
 * by each call's block, in the list's order.
 */
package com.alrelia.phonemaster;

import java.util.Collection;

@SuppressWarnings("SpellCheckingInspection")
class PrettyPrinter {

    String dumpBillToString(PhoneBill bill) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Customer name is: ").append(bill.getCustomer()).append("\n");
        final Collection<PhoneCall> calls = bill.getPhoneCalls();
        sb.append(dumpCallsToString(calls));
        return sb.toString();
    }

    private String dumpCallToString(PhoneCall call) {
        final StringBuilder sb = new StringBuilder();
        // Integer division truncates, e.g. a 90-second call prints as 1 minute.
        final Long durationMinutes = call.duration.getSeconds() / 60l;

        // Each call block begins with a blank line, which separates consecutive calls.
        sb.append("\n");
        sb.append("Caller number is: ").append(call.getCaller()).append("\n");
        sb.append("Callee number is: ").append(call.getCallee()).append("\n");
        sb.append("The start time and date is: ").append(call.getStartTimeString()).append("\n");
        sb.append("The end time and date is: ").append(call.getEndTimeString()).append("\n");
        sb.append("The total call duration is: ").append(durationMinutes.toString()).append(" minutes.\n");

        return sb.toString();
    }

    String dumpCallsToString(Collection<PhoneCall> calls) {
        final StringBuilder sb = new StringBuilder();

        // An empty collection yields an empty string.
        for (PhoneCall call : calls) {
            sb.append(dumpCallToString(call));
        }

        return sb.toString();
    }
}
