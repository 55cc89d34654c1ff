/*
 * Checks the text fields of server commands with regular expressions and date parsing, and records
 * a readable reason for every rejection in one shared StringBuilder. The validateHTTP methods are
 * the entry points. Each chains name, phone, date, time and duration checks with short-circuit &&,
 * so only the first failing check adds its message, followed by a request-level summary line.
 * Callers must clear response before each request, because nothing here resets it.
 */
package com.alrelia.phonemaster;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InputValidator {
    /**
     * Accumulates messages across calls until the caller truncates it; its contents become the
     * error reply.
     */
    final StringBuilder response = new StringBuilder();

    boolean validateName(String to_validate) {
        // Needs at least two word characters, with at most one space between the runs: "bob" and
        // "john smith" match, while "a", "o'neil" or a hyphenated phone number do not.
        final Pattern namePattern = Pattern.compile("^\\w+\\s?\\w+");
        final Matcher nameMatcher = namePattern.matcher(to_validate);
        if (!nameMatcher.matches()) {
            response.append("Invalid name\n");
            response.append("name is").append(to_validate);
            return false;
        }
        return true;
    }

    private boolean validatePhoneNumber(String to_validate) {
        // Exactly ddd-ddd-dddd, e.g. 503-555-0100, with no parentheses or spaces.
        final Pattern phonePattern = Pattern.compile("^\\d{3}-\\d{3}-\\d{4}$");
        final Matcher phoneMatcher = phonePattern.matcher(to_validate);
        return phoneMatcher.matches();
    }

    private boolean validateDate(String to_validate) {
        // Month/day/year with optional leading zeros and a four-digit year from 1900 up. Day
        // limits follow the month, and 2/29 is accepted only for leap years.
        final Pattern datePattern = Pattern.compile("^(((0?[1-9]|1[012])/(0?[1-9]|1\\d|2[0-8])|(0?[13456789]|1[012])/(29|30)|(0?[13578]|1[02])/31)/(19|[2-9]\\d)\\d{2}|0?2/29/((19|[2-9]\\d)(0[48]|[2468][048]|[13579][26])|(([2468][048]|[3579][26])00)))$");
        final Matcher dateMatcher = datePattern.matcher(to_validate);
        return dateMatcher.matches();
    }

    private boolean validateTime(String to_validate) {
        // Hour 1-12 with an optional leading zero, two-digit minutes, one space, then am or pm in
        // either case, e.g. "9:05 pm" or "12:30 AM".
        final Pattern timePattern = Pattern.compile("^((0?[1-9])|10|11|12):([0-5][0-9])\\s(?i)([ap])m(?-i)$");
        final Matcher timeMatcher = timePattern.matcher(to_validate);
        return timeMatcher.matches();
    }

    /**
     * Counts apply after a first and last name have been joined into one argument. For add call
     * that is name, two numbers and two three-part date-times (1+2+3+3=9); for search calls it is
     * 1+3+3=7.
     */
    boolean validateArgNumber(int length, String callType) {
        switch (callType) {
            case "add call":
                if (length != 9) {
                    response.append("Wrong number of arguments. Found ").append(length).append(" args, expected 9.\n");
                    return false;
                } else return true;
            case "search calls":
                if (length != 7) {
                    response.append("Wrong number of arguments. Found ").append(length).append(" args, expected 7.\n");
                    return false;
                } else return true;
            case "add bill":
            case "print bill":
                if (length != 1) {
                    response.append("Wrong number of arguments. Found ").append(length).append(" args, expected 1.\n");
                    return false;
                } else return true;
            case "get userlist":
                if (length != 1) {
                    response.append("Wrong number of arguments. Found ").append(length).append(" args, expected 0.\n");
                    return false;
                } else return true;
            default:
                response.append("Error in validate arg number: unknown command\n");
                return false;
        }

    }

    boolean validateHTTPSearch(String customer, String startDateTime, String endDateTime) {
        // Parsing for the duration check only runs after both date-times have matched the date and
        // time patterns.
        if (validateName(customer) && validateDateTime(startDateTime) && validateDateTime(endDateTime) && validateDuration(startDateTime, endDateTime)) {
            return true;
        } else {
            response.append("Invalid search request\n");
            return false;
        }
    }

    boolean validateHTTPAddCall(String customer, String caller, String callee, String startDateTime, String endDateTime) {
        if (validateName(customer) && validateCall(caller, callee, startDateTime, endDateTime)) {
            return true;
        } else {
            response.append("Invalid add call request\n");
            return false;
        }
    }

    boolean validateHTTPPrint(String customer) {
        if (!validateName(customer)) {
            response.append("Invalid print request\n");
            return false;
        } else {
            return true;
        }
    }

    private boolean validateDateTime(String to_validate) {
        // Expects the "date time am/pm" shape the server assembles from three arguments, so
        // start[1] and start[2] exist.
        final String[] start = to_validate.split(" ");
        if (!validateDate(start[0])) {
            response.append("Date malformed.\n");
            return false;
        }
        if (!validateTime(start[1] + ' ' + start[2])) {
            response.append("Time malformed.\n");
            return false;
        }
        return true;
    }


    private boolean validateCall(String caller, String callee, String startDateTime, String endDateTime) {
        if (!validatePhoneNumber(caller)) {
            response.append("Caller phone number malformed.\n");
            return false;
        }
        if (!validatePhoneNumber(callee)) {
            response.append("Callee phone number malformed.\n");
            return false;

        }
        // Each date-time is split the same way as in validateDateTime. The checks run in order, so
        // the reply names the first malformed field.
        final String[] start = startDateTime.split(" ");
        final String[] end = endDateTime.split(" ");
        if (!validateDate(start[0])) {
            response.append("Start date malformed.\n");
            return false;
        }
        if (!validateTime(start[1] + ' ' + start[2])) {
            response.append("Start time malformed.\n");
            return false;
        }
        if (!validateDate(end[0])) {
            response.append("End date malformed.\n");
            return false;
        }
        if (!validateTime(end[1] + ' ' + end[2])) {
            response.append("End time malformed.\n");
            return false;
        }
        if (!validateDuration(startDateTime, endDateTime)) {
            response.append("Duration invalid.\n");
            return false;
        }
        return true;
    }

    private boolean validateDuration(String startDateTime, String endDateTime) {
        // Same pattern that PhoneCall and PhoneBill parse with, so a pair accepted here parses the
        // same way when the call is stored.
        final SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        Date startTime;
        Date endTime;
        try {
            startTime = formatter.parse(startDateTime);
            endTime = formatter.parse(endDateTime);
        } catch (ParseException e) {
            response.append("Date / time malformed.\n");
            return false;
        }
        // Duration.between is end minus start, so it is negative only when the end precedes the
        // start; an identical start and end passes as zero.
        final Duration duration = Duration.between(startTime.toInstant(), endTime.toInstant());

        // the end must not come before the start
        if (duration.isNegative()) {
            response.append("duration is negative.\n");
            return false;
        }
        return true;
    }

}
