package com.selvovia.messenger.interfaces;

/**
 * Receives the commands that AnsaService sends to its registered clients.
 */
public interface IServiceListener {
    <T> void handleMessageFromService(int command, T object);
}
