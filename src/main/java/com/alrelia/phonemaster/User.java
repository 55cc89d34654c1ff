/*
 * Holds an account name, a fresh random 16-byte salt and the password hashed with that salt;
 * toString gives the name.
 */
package com.alrelia.phonemaster;

import java.security.SecureRandom;

class User {
    final String name;
    final byte[] salt = new byte[16];
    final byte[] password;

    User(String name, String password) {
        this.name = name;
        new SecureRandom().nextBytes(this.salt);
        this.password = Server.hashPassword(password, this.salt);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
