/*
 * Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk). The SDK is served only
 * from its vendor's own repository, which this build cannot reach, so this file provides just the
 * members the app calls, written from those calls. No chat backend is contacted.
 */
package com.freshchat.consumer.sdk;

/**
 * The chat user's contact details. The names are plain getter/setter pairs (assigned as Kotlin
 * properties); setEmail and setPhone return the user so they can be chained.
 */
public class FreshchatUser {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * The country code may be null when the number is given without one; it is not kept.
     */
    public FreshchatUser setPhone(String countryCode, String phone) {
        this.phone = phone;
        return this;
    }
}
