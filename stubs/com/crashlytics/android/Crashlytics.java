// Stand-in for the Crashlytics kit: a plain kit object that Fabric.with accepts; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
