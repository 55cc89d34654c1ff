/*
 * Starts the HTTPS server on port 8001 and exits with status 1 if it cannot start.
 */
package com.alrelia.phonemaster;

import java.io.IOException;

class Phonemaster {
    public static void main(String[] args) {
        try {
            new Server(8001);
        } catch (IOException ioe) {
            System.out.println("Error starting HTTP server, exiting.");
            System.exit(1);
        }
    }
}
