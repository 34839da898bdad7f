/*
 * Stand-in for the Freshchat SDK's FreshchatUser (support chat, a service these machines lack):
 * the member's details the app hands to the support chat.
 */
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    private String firstName;
    private String lastName;
    private String email;

    FreshchatUser() {
    }

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }
}
