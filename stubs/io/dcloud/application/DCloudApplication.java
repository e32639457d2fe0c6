package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the application base class of the DCloud SDK, which no registry serves: a plain
 * Android application.
 */
public class DCloudApplication extends Application {
}
