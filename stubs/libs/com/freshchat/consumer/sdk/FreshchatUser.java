/*
 * Stand-in for the Freshchat SDK's FreshchatUser (support chat, a service these machines lack):
 * the member's details the app hands to the support chat, which the stand-in drops.
 */
package com.freshchat.consumer.sdk;

public class FreshchatUser {

    FreshchatUser() {
    }

    public FreshchatUser setFirstName(String firstName) {
        return this;
    }

    public FreshchatUser setLastName(String lastName) {
        return this;
    }

    public FreshchatUser setEmail(String email) {
        return this;
    }
}
