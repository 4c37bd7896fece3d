package com.welbetia.services;

/**
 * Finds the app's services for a screen; the chat screen holds one.
 */
public class ServiceLocator {
}
