/*
 * Stand-in for the Freshchat SDK's MethodNotAllowedException (support chat, a service these
 * machines lack): the checked exception its user calls may throw.
 */
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {
}
