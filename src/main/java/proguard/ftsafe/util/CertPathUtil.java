/*
 * Gives the app's external cert directory only while external storage is mounted read-write;
 * read-only or removed storage raises IOException.
 */
package proguard.ftsafe.util;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;

public class CertPathUtil
{
    public static String getCertPath(Context context) throws IOException
    {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new IOException("No external storage");
        return context.getExternalFilesDir("cert").getPath();
    }
}
