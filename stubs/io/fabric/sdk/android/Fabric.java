// Stand-in for Fabric: crash reporting is not rebuilt here, so with() accepts its kits and does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
