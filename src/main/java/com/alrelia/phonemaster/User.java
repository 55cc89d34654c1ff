package com.alrelia.phonemaster;

class User {
    final String name;
    final byte[] password;

    User(String name, String password) {
        this.name = name;
        this.password = Server.hashPassword(password);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
