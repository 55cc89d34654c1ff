/*
 * Keeps one phone bill per customer name in a list shared by every instance, and turns server
 * commands into reply strings. Each command method first looks up the bill by exact customer name
 * and answers "No customer found" if there is none. It then adds a call, filters calls by a time
 * window, or hands the bill to PrettyPrinter for text. The last reply is also left in response.
 */
package com.alrelia.phonemaster;

import java.text.ParseException;
import java.util.ArrayList;

class BillManager {
    /**
     * Static, so bills outlive any one BillManager. Names are not checked for duplicates, so a
     * repeated name adds a second bill that lookups never reach.
     */
    private final static ArrayList<PhoneBill> phoneBills = new ArrayList<PhoneBill>();
    String response;

    String printPhoneBill(String name) {
        PhoneBill bill = getPhoneBill(name);
        if (bill == null) {
            response = "No customer found\n";
            return response;
        }
        final PrettyPrinter prettyPrinter = new PrettyPrinter();
        response = prettyPrinter.dumpBillToString(bill);
        return response;
    }

    String addPhoneCall(String name, String caller, String callee, String startDateTime, String endDateTime) {
        PhoneBill bill = getPhoneBill(name);
        if (bill == null) {
            response = "No customer found\n";
            return response;
        }
        try {
            final PhoneCall call = new PhoneCall(caller, callee, startDateTime, endDateTime);
            // PhoneBill re-sorts after every add, so the order calls arrive in does not matter
            // here.
            bill.addPhoneCall(call);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "Created phonecall for: " + name + "\n";
    }

    String addPhoneBill(String name) {
        createPhoneBill(name);
        return "Created phonebill for: " + name + "\n";
    }

    String searchPhoneCalls(String name, String startDateTime, String endDateTime) {
        final PhoneBill bill = getPhoneBill(name);
        if (bill == null) {
            response = "No customer found\n";
            return response;
        }
        ArrayList<PhoneCall> calls;
        try {
            calls = bill.getCallsInDuration(startDateTime, endDateTime);
        } catch (ParseException e) {
            response = "Phone call could not be parsed.\n";
            return response;
        }
        if (calls != null) {
            final PrettyPrinter prettyPrinter = new PrettyPrinter();
            // A search that matches nothing gives an empty string rather than an error message.
            response = prettyPrinter.dumpCallsToString(calls);
            return response;
        } else {
            response = "Phone call/bill does not exist.\n";
            return response;
        }
    }


    private void createPhoneBill(String customer) {
        final PhoneBill bill = new PhoneBill(customer);
        phoneBills.add(bill);
    }


    private PhoneBill getPhoneBill(String customer) {
        // Linear scan with case-sensitive equals; the first bill added for a name is the one
        // returned.
        for (PhoneBill bill : phoneBills) {
            if (bill.getCustomer().equals(customer)) {
                return bill;
            }
        }
        return null;
    }
}
