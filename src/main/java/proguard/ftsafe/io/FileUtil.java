/*
 * Writes the first len bytes of data to a file, truncating whatever it held, and closes the stream
 * even when the write fails.
 */
package proguard.ftsafe.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil
{
    // Runs in a static initializer, so a failure is printed.
    public static void write(File file, byte[] data, int len)
    {
        try(FileOutputStream out = new FileOutputStream(file))
        {
            out.write(data, 0, len);
        }catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
