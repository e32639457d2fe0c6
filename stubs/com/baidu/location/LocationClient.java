package com.baidu.location;

/**
 * Stand-in for the location client of the Baidu location SDK, which no registry serves. The app
 * only uses the type.
 */
public class LocationClient {
}
