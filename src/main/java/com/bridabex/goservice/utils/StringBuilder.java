/*
 * Wraps java.lang.StringBuilder behind appendFormat and appendString, and within this package its
 * name takes the place of the java.lang class.
 */
package com.bridabex.goservice.utils;

public class StringBuilder {
    public java.lang.StringBuilder builder;

    public StringBuilder() {
        builder =  new java.lang.StringBuilder();
    }

    public void appendFormat(String format, Object... args) {
        builder.append(String.format(format, args));
    }

    @Override
    public String toString() {
        return builder.toString();
    }

    public void appendString(String str) {
        builder.append(str);
    }

    public void append(StringBuilder sb) {
        builder.append(sb.builder);
    }
}
