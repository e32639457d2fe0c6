package com.baidu.location;

/**
 * Stand-in for the location listener of the Baidu location SDK, which no registry serves. The app
 * only uses the type.
 */
public interface BDLocationListener {
}
