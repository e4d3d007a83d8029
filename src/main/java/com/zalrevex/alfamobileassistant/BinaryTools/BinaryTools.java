/*
 * Returns the device's preferred ABI, the first entry of Build.SUPPORTED_ABIS.
 */
package com.zalrevex.alfamobileassistant.BinaryTools;

import android.content.Context;
import android.os.Build;

public class BinaryTools {

    public static String getArchitecture(Context context) {
        return Build.SUPPORTED_ABIS[0];
    }
}
