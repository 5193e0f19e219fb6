// Stand-in for the crash reporting kit (not served): a kit that collects nothing.
package com.crashlytics.android;

public class Crashlytics {
}
