/*
 * Loads the key's native library; repeat loads of the same name are ignored by System.loadLibrary.
 */
package proguard.ftsafe.init;

import android.content.Context;

public class Initializer
{
    /** Loads the native library that AudioKeyDevice's native methods live in. */
    public static void init(Context context)
    {
        System.loadLibrary("ftaudiokey");
    }
}
