/*
 * Runs the HTTPS service. Each POST body is decoded, lowercased and split into lines: the first
 * two are a user name and password, the third is a command, and the rest are its arguments. serve
 * checks the line shapes, logs in or registers the user, validates and parses the arguments into
 * static fields, and calls BillManager. Replies are padded and capped in length. Request state
 * lives in static fields and the shared validator, so handling relies on serve being synchronized.
 */
package com.alrelia.phonemaster;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class Server extends NanoHTTPD {
    /**
     * PBKDF2 iteration count used by hashPassword.
     */
    private static final int HASHCOUNT = 50000;
    private static final int LONGPAD = 1000;
    private static final String USER_DATA_FILENAME = "users.txt";
    private static final int MAX_USERS = 151;
    private static final InputValidator validator = new InputValidator();
    /**
     * Chosen once per process, 0 to 1000 ms inclusive, and slept before every login check.
     */
    private static final int PAD_MILL = ThreadLocalRandom.current().nextInt(0, 1001);
    private final List<User> users = new ArrayList<>();
    private final BillManager manager = new BillManager();
    // input variables
    private static String customer;
    /**
     * Filled by parseCommand and read by the command branch in serve. Values persist between
     * requests, but each command sets every field it later reads.
     */
    private static String caller;
    private static String callee;
    private static String startDateTime;
    private static String endDateTime;
    /**
     * Error text for the current request, set when validateAndParseInput fails.
     */
    private static String validationMessage;
    /**
     * Built up during serve and read by the early-return paths; reset to empty at the start of
     * each request.
     */
    private static String response;

    Server(int port) throws IOException {
        super(port);
        // Loads the keystore from the classpath, using the password in the keystore.password
        // system property, before the listener starts.
        this.makeSecure(makeSSLSocketFactory("/keystore.jks", System.getProperty("keystore.password").toCharArray()), null);
        final int timeout = 100;
        // Sets a 100 ms socket read timeout. Passing false makes the listener thread non-daemon,
        // which keeps the JVM alive after main returns.
        start(timeout, false);
        addUserData();
        System.out.println("Server started, running on port " + port);
        response = "";
    }

    /**
     * Maps positional arguments onto the static fields and assumes validateArgNumber has already
     * confirmed the count. For example, add call [name, caller, callee, date, time, ampm, date,
     * time, ampm] gives startDateTime "date time ampm".
     */
    private static boolean parseCommand(String[] input, String commandType) {
        switch (commandType) {
            case "add call":
                customer = input[0];
                caller = input[1];
                callee = input[2];
                startDateTime = input[3] + ' ' + input[4] + ' ' + input[5];
                endDateTime = input[6] + ' ' + input[7] + ' ' + input[8];
                break;
            case "print bill":
            case "add bill":
                customer = input[0];
                break;
            case "search calls":
                customer = input[0];
                startDateTime = input[1] + ' ' + input[2] + ' ' + input[3];
                endDateTime = input[4] + ' ' + input[5] + ' ' + input[6];
                break;
            case "get userlist":
                break;
            default:
                validationMessage = "command not found\n";
                return false;
        }
        return true;
    }

    /**
     * Dispatches to the validator entry point for each command; get userlist has no arguments to
     * check.
     */
    private static boolean validateCommandArgs(String commandType) {
        switch (commandType) {
            case "add call":
                return validator.validateHTTPAddCall(customer, caller, callee, startDateTime, endDateTime);
            case "search calls":
                return validator.validateHTTPSearch(customer, startDateTime, endDateTime);
            case "add bill":
                return validator.validateName(customer);
            case "print bill":
                return validator.validateHTTPPrint(customer);
            case "get userlist":
                return true;
        }
        return false;
    }

    /**
     * Drops the first n lines by rejoining the tail with newlines and splitting again. With
     * nothing left, e.g. three lines and n=3, the result is a one-element array holding an empty
     * string, which is why get userlist counts one argument.
     */
    private static String[] truncateArgs(String[] lines, int lenToTruncate) {
        // remove first n arguments
        if (lenToTruncate > lines.length) {
            return lines;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = lenToTruncate; i < lines.length; i++) {
            sb.append(lines[i]);
            sb.append('\n');
        }
        return sb.toString().split("\n");
    }

    static byte[] hashPassword(String password, byte[] salt) {
        try {
            // Produces a 256-bit key, so the result is 32 bytes. The same salt and password always
            // give the same bytes, which checkPassword relies on.
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, HASHCOUNT, 256)).getEncoded();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean indexExists(String[] list, int index) {
        return index >= 0 && index < list.length;
    }

    /**
     * Appends spaces up to length; text already that long comes back unchanged. For example, a
     * 16-character reply gains 984 spaces to reach 1000.
     */
    private String addPad(String toPad, int length) {
        final StringBuilder sb = new StringBuilder();
        length = length - toPad.length();
        for (int i = 0; i < length; i++) {
            sb.append(' ');
        }
        return sb.insert(0, toPad).toString();
    }

    /**
     * Synchronized, so two requests never touch the static fields or the validator at once. Early
     * failures return without padding; all other replies are padded to 1000 characters and cut to
     * at most 16000.
     */
    public synchronized Response serve(IHTTPSession session) {
        final Map<String, String> files = new HashMap<>();
        final Method method = session.getMethod();
        response = "";

        if (Method.POST.equals(method)) {
            // Null means body parsing or decoding failed, and response already holds the reason.
            final String body = preprocess(session, files);
            if (body == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, response);
            }

            // Accepts both \n and \r\n line endings.
            final String[] lines = body.split("\\r?\\n");
            // check line length
            if (!checkLineLengths(lines)) {
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, response);
            }

            // checkLineLengths guarantees at least three lines, so lines[0] to lines[2] exist. An
            // unknown name registers a new user here, so a first request both creates the account
            // and runs its command.
            final User user = checkLogin(lines[0], lines[1]);
            // we couldn't log in
            if (user == null) {
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, response);
            }

            final String commandType = lines[2];

            // get ready to parse command args
            final String[] commandArgs = truncateArgs(lines, 3);

            // we have a login and our command args may be correct. Let's parse the command and validate its arguments
            switch (commandType) {
                case "add bill":
                    if (validateAndParseInput(commandArgs, "add bill")) {
                        response = manager.addPhoneBill(customer);
                    } else {
                        response = validationMessage;
                    }
                    break;
                case "add call":
                    if (validateAndParseInput(commandArgs, "add call")) {
                        response = manager.addPhoneCall(customer, caller, callee, startDateTime, endDateTime);
                    } else {
                        response = validationMessage;
                    }
                    break;
                case "search calls":
                    if (validateAndParseInput(commandArgs, "search calls")) {
                        response = manager.searchPhoneCalls(customer, startDateTime, endDateTime);
                    } else {
                        response = validationMessage;
                    }
                    break;
                case "print bill":
                    if (validateAndParseInput(commandArgs, "print bill")) {
                        response = manager.printPhoneBill(customer);
                    } else {
                        response = validationMessage;
                    }
                    break;
                case "get userlist":
                    if (validateAndParseInput(commandArgs, "get userlist")) {
                        response = printUserlist();
                    } else {
                        response = validationMessage;
                    }
                    break;
                default:
                    response = "Unknown command\n";
                    break;
            }
        } else {
            response = "Unsupported HTTP request type.\n";
        }

        // Validation errors are padded too, so every reply that reaches this point has the
        // 1000-character minimum.
        response = addPad(response, LONGPAD);

        // Caps the body at 16000 characters, so longer bill listings are cut off mid-text.
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, response.substring(0, Math.min(response.length(), 16000)));

    }

    private String printUserlist() {
        StringBuilder sb = new StringBuilder();
        // Output is in load order from users.txt followed by registrations; each line's format
        // comes from User.toString.
        for(User user:users){
            sb.append(user.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    private String preprocess(IHTTPSession session, Map<String, String> files) {
        try {
            session.parseBody(files);
        } catch (final IOException ioe) {
            response = "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage();
            return null;
        } catch (final NanoHTTPD.ResponseException re) {
            response = re.getMessage();
            return null;
        }
        // The decoded parameter string is taken as the whole command text.
        String body = session.getQueryParameterString();
        try {
            body = URLDecoder.decode(body, "UTF-8");
        } catch (final UnsupportedEncodingException e1) {
            response = "COULD NOT DECODE MESSAGE\n";
            return null;
        }

        // Lowercasing covers every line, including the password, so "Secret" and "secret" log in
        // as the same user. Trimming strips surrounding spaces and blank lines.
        body = body.toLowerCase();
        body = body.trim();
        return body;
    }

    private boolean checkLineLengths(String[] lines) {
        // At least the name, password and command lines are required, and every line, arguments
        // included, must be 30 characters or fewer.
        if (lines.length < 3) {
            response = "Could not parse input request\n";
            return false;
        }
        for (final String line : lines) {
            if (line.length() > 30) {
                response = "Line contains too many characters\n";
                return false;
            }
        }
        return true;
    }

    private boolean validateAndParseInput(String[] input, String commandType) {
        // Clears messages left by earlier requests, so validationMessage holds only this request's
        // reasons.
        validator.response.setLength(0);

        // join a first and last name into one argument
        if (isFirstAndLast(input)) {
            // For example, ["john", "smith", "503-555-0100", ...] becomes ["john smith",
            // "503-555-0100", ...]. A phone number fails the name pattern, so it is never merged.
            final ArrayList<String> newInput = new ArrayList<>();
            newInput.add(input[0] + ' ' + input[1]);
            newInput.addAll(Arrays.asList(input).subList(2, input.length));
            input = newInput.toArray(new String[0]);
        }

        final int length = input.length;
        
        // Counts are checked before parseCommand, so it can index input without going out of
        // bounds.
        if (!validator.validateArgNumber(length, commandType)) {
            validationMessage = validator.response.toString();
            return false;
        }

        // parse command arguments. if the command could not be parsed, return false
        if (!parseCommand(input, commandType)) {
            validationMessage = "parse command error\n";
            return false;
        }

        // validate our command. if we cannot valid command return false
        if (!validateCommandArgs(commandType)) {
            validationMessage = validator.response.toString();
            return false;
        }
        // success!
        return true;
    }

    private boolean isFirstAndLast(String[] input) {
        // Both of the first two arguments must match the name pattern; a single-argument command,
        // or a date in second place, stops the merge.
        if (indexExists(input, 0) && indexExists(input, 1) && validator.validateName(input[0]) && validator.validateName(input[1])) {
            return true;
        } else {
            // Discards the "Invalid name" messages this probe adds, since a non-name here is not
            // an error.
            validator.response.setLength(0);
            return false;
        }
    }

    private User checkLogin(String name, String password) {
        try {
            // Runs on every login attempt, whether or not the name exists.
            Thread.sleep(PAD_MILL);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }

        // Linear scan by exact name. A known name with the wrong password stops here and never
        // falls through to registration.
        for (User user1 : users) {
            if (user1.name.equals(name)) {
                if (checkPassword(user1, password)) {
                    return user1;
                }
                response = "Wrong password.\n";
                return null;
            }
        }

        // Reached only for new names: registration is refused at 151 users or for passwords under
        // 10 characters.
        if (users.size() >= MAX_USERS) {
            response = "Max user limit reached.\n";
            return null;
        }

        if (password.length() < 10) {
            response = "Passwords must be at least 10 characters long.\n";
            return null;
        }

        final User user = new User(name, password);
        users.add(user);

        return user;

    }

    private boolean checkPassword(User user, String password) {
        // Re-hashes the candidate with the stored salt and compares the bytes.
        return Arrays.equals(user.password, hashPassword(password, user.salt));
    }

    private User search(String name, String password) {
        final int n = users.size();
        int leftIndex = 0;
        int rightIndex = n - 1;
        int middleIndex;

        while (leftIndex <= rightIndex) {
            middleIndex = Math.floorDiv(leftIndex + rightIndex, 2);

            if (users.get(middleIndex).name.equals(name) && checkPassword(users.get(middleIndex), password)) {
                return users.get(middleIndex);
            } else {
                if (users.get(middleIndex).name.compareTo(name) < 0) {
                    leftIndex = middleIndex + 1;
                } else {
                    rightIndex = middleIndex - 1;
                }
            }
        }
        return null;
    }

    /**
     * Reads users.txt from the working directory, one "name password" pair per line, split on
     * single spaces. An IOException is printed and leaves any users read so far in place.
     */
    private void addUserData() {
        BufferedReader br = null;
        FileReader fr = null;
        try {
            String currentLine;
            fr = new FileReader(USER_DATA_FILENAME);
            br = new BufferedReader(fr);
            while ((currentLine = br.readLine()) != null) {
                final String[] lines = currentLine.split(" ");
                final User newUser = new User(lines[0], lines[1]);
                users.add(newUser);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
