// Stand-in for the handset's Muglet API (com.sprintpcs.util), which no package serves: it only
// reports the URI the MIDlet was launched with, read from the system property "muglet.uri"
// (null when the property is not set).
package com.sprintpcs.util;

public class Muglet {
    private static final Muglet muglet = new Muglet();

    public static Muglet getMuglet() {
        return muglet;
    }

    public String getURI() {
        return System.getProperty("muglet.uri");
    }
}
