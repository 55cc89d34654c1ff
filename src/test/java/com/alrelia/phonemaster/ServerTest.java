/*
 * Runs end-to-end checks against a live Server over HTTPS. Every request body is newline-joined
 * lines: a name, a password, a command, then its arguments. Replies are read as text with trailing
 * whitespace stripped and compared to the server's exact messages. All tests share one server
 * started once, so bills and users persist between tests, and each test uses its own customer
 * names to stay independent.
 */
package com.alrelia.phonemaster;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerTest {
    private static Server server;
    private static URL url;
    private static SSLContext context;

    @BeforeAll
    static void start() throws Exception {
        final int port;
        // Binding port 0 makes the OS pick a free port, which is released before Server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new Server(port);
        url = new URL("https://localhost:" + port + "/");
        final KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = ServerTest.class.getResourceAsStream("/keystore.jks")) {
            // The keystore password comes from the keystore.password system property; if it is
            // absent, getProperty returns null and this throws.
            store.load(in, System.getProperty("keystore.password").toCharArray());
        }
        // Trust managers built from the test keystore let the client accept the server's
        // certificate; no key managers are given, so the client presents no certificate.
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String request(String method, String... lines) throws IOException {
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setRequestMethod(method);
        connection.setRequestProperty("Connection", "close");
        // A body is written only when lines are given, so request("GET") sends none.
        if (lines.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // Lines are joined with "\n" and no trailing newline is added.
                out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            // stripTrailing drops the reply's final newline so assertions can compare exact
            // message text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).stripTrailing();
        }
    }

    /**
     * Prefixes the admin credentials, e.g. post("get userlist") sends "admin\nadminpassword\nget
     * userlist".
     */
    private static String post(String... command) throws IOException {
        final String[] lines = new String[command.length + 2];
        lines[0] = "admin";
        lines[1] = "adminpassword";
        System.arraycopy(command, 0, lines, 2, command.length);
        return request("POST", lines);
    }

    /**
     * Each time string such as "01/02/2020 1:00 pm" splits into three tokens, giving nine
     * arguments: customer, caller number, callee, then three for start and three for end.
     */
    private static String addCall(String customer, String callee, String start, String end) throws IOException {
        final String[] startParts = start.split(" ");
        final String[] endParts = end.split(" ");
        return post("add call", customer, "503-555-1234", callee,
                startParts[0], startParts[1], startParts[2], endParts[0], endParts[1], endParts[2]);
    }

    /**
     * Only whole lines equal to name are counted, so a name is not matched inside a longer one.
     */
    private static long count(String name, String list) {
        return Arrays.stream(list.split("\n")).filter(name::equals).count();
    }

    @Test
    void startLoadsTheAccountFromUsersFile() throws IOException {
        assertEquals(1, count("admin", post("get userlist")));
    }

    @Test
    void newNameRegistersOnlyWithALongPasswordAndIsListed() throws IOException {
        // A 9-character password is refused, so "shorty" never appears in the list below.
        assertEquals("Passwords must be at least 10 characters long.", request("POST", "shorty", "123456789", "get userlist"));
        assertEquals("Wrong password.", request("POST", "admin", "wrongpassword1", "get userlist"));
        // Two users with the same password get different hashes because each User draws its own
        // salt.
        assertFalse(Arrays.equals(new User("a", "samepassword").password, new User("b", "samepassword").password));
        // The first request registers newcomer; the second logs in again, and the count of 1 shows
        // that repeat logins add no duplicate.
        request("POST", "newcomer", "newcomer1234", "get userlist");
        final String list = request("POST", "newcomer", "newcomer1234", "get userlist");
        assertEquals(1, count("newcomer", list), list);
        assertEquals(1, count("admin", list), list);
        assertEquals(0, count("shorty", list), list);
    }

    @Test
    void userlistTakesNoArguments() throws IOException {
        // Arguments are the lines after the command line, so "x" and "y" count as 2.
        assertEquals("Wrong number of arguments. Found 2 args, expected 0.", post("get userlist", "x", "y"));
    }

    @Test
    void addBillTakesNameOnOneOrTwoLines() throws IOException {
        // The reply gives the name in lower case, and a name split over two lines is joined with a
        // space.
        assertEquals("Created phonebill for: ann lee", post("add bill", "Ann Lee"));
        assertEquals("Created phonebill for: bo kim", post("add bill", "bo", "kim"));
        assertTrue(post("print bill", "bo kim").startsWith("Customer name is: bo kim"));
    }

    @Test
    void addCallValidatesItsArguments() throws IOException {
        post("add bill", "cal caller");
        assertEquals("Created phonecall for: cal caller", addCall("cal caller", "503-555-0001", "01/02/2020 1:00 pm", "01/02/2020 1:30 pm"));
        // Ten digits without dashes are rejected, and the messages from nested checks are stacked
        // with newlines.
        assertEquals("Callee phone number malformed.\nInvalid add call request", addCall("cal caller", "5035550001", "01/02/2020 1:00 pm", "01/02/2020 1:30 pm"));
        // An end before the start gives a negative duration.
        assertEquals("duration is negative.\nDuration invalid.\nInvalid add call request", addCall("cal caller", "503-555-0001", "01/02/2020 1:30 pm", "01/02/2020 1:00 pm"));
        // The end time lacks its am/pm token, leaving 8 arguments.
        assertEquals("Wrong number of arguments. Found 8 args, expected 9.", post("add call", "cal caller", "503-555-1234", "503-555-0001", "01/02/2020", "1:00", "pm", "01/02/2020", "1:30"));
        assertEquals("No customer found", addCall("no bill", "503-555-0001", "01/02/2020 1:00 pm", "01/02/2020 1:30 pm"));
    }

    @Test
    void searchGivesOnlyCallsInsideTheWindow() throws IOException {
        post("add bill", "sea search");
        addCall("sea search", "503-555-0001", "03/01/2020 9:00 am", "03/01/2020 9:10 am");
        addCall("sea search", "503-555-0002", "03/01/2020 11:00 am", "03/01/2020 11:10 am");
        addCall("sea search", "503-555-0003", "03/01/2020 1:00 pm", "03/01/2020 1:10 pm");
        // The window runs from 10:00 am to 12:00 pm, so only the 11:00 am call falls inside it.
        final String found = post("search calls", "sea search", "03/01/2020", "10:00", "am", "03/01/2020", "12:00", "pm");
        assertTrue(found.contains("503-555-0002") && !found.contains("503-555-0001") && !found.contains("503-555-0003"), found);
        // Month 13 makes the start date malformed.
        assertEquals("Date malformed.\nInvalid search request", post("search calls", "sea search", "13/01/2020", "10:00", "am", "03/01/2020", "12:00", "pm"));
    }

    @Test
    void printBillListsCallsInStartOrderWithDurations() throws IOException {
        post("add bill", "pri print");
        // Calls are added in reverse date order, so the expected listing order must come from
        // sorting by start time.
        addCall("pri print", "503-555-0002", "04/02/2020 8:00 pm", "04/02/2020 8:45 pm");
        addCall("pri print", "503-555-0001", "04/01/2020 8:00 am", "04/01/2020 8:05 am");
        final String bill = post("print bill", "pri print");
        assertTrue(bill.startsWith("Customer name is: pri print\n"), bill);
        final int first = bill.indexOf("Callee number is: 503-555-0001");
        final int second = bill.indexOf("Callee number is: 503-555-0002");
        // first > 0 holds because the customer line comes before any call.
        assertTrue(first > 0 && second > first, bill);
        assertTrue(bill.contains("The total call duration is: 5 minutes.") && bill.contains("The total call duration is: 45 minutes."), bill);
        assertEquals("No customer found", post("print bill", "nobody here"));
    }

    @Test
    void badRequestsGetTheServersMessage() throws IOException {
        // Credentials with no command line cannot be parsed as a request.
        assertEquals("Could not parse input request", request("POST", "admin", "adminpassword"));
        // The name line exceeds the server's per-line length limit.
        assertEquals("Line contains too many characters", post("add bill", "a name that is far too long for a line"));
        assertEquals("Unknown command", post("delete bill"));
        assertEquals("Unsupported HTTP request type.", request("GET"));
    }
}
