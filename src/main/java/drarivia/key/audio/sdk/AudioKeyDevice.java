/*
 * Wraps one process-wide audio channel to the key behind static methods. init must succeed before
 * send: it runs AudioSetup, starts DeviceMonitor, runs Initializer and starts an AudioChannel, and
 * repeat calls return at once. release clears the flag and stops these parts, after which send
 * returns a fixed not-initialized code. The class also keeps per-serial integer arrays in
 * SharedPreferences and posts toasts to the main thread through ToastRunnable.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.Properties;

import proguard.ftsafe.comm.AudioChannel;
import proguard.ftsafe.init.Initializer;
import proguard.ftsafe.io.FileUtil;

public class AudioKeyDevice
{
    private static boolean initialized = false;

    private static AudioChannel channel;

    /**
     * Read by getP, setP, showToast and ToastRunnable; release leaves it set.
     */
    public static Context appContext;

    public static void init(Context context) throws AudioKeyException
    {
        // A later init with a different context is ignored until release.
        if(initialized)
            return;

        appContext = context;

        AudioSetup.setUp(context);
        DeviceMonitor.getInstance(appContext).start();
        Initializer.init(appContext);

        channel = new AudioChannel(appContext);
        channel.start();

        // Set only after every step succeeds; if a step throws, the flag stays false and the next
        // init reruns all steps.
        initialized = true;
    }

    public static void release()
    {
        // Cleared before teardown, so a send that fails meanwhile reports the not-initialized
        // code.
        initialized = false;

        AudioSetup.tearDown();
        DeviceMonitor.getInstance(appContext).stop();

        if(channel != null)
        {
            channel.stop();
        }
    }

    /**
     * Synchronized so transfers do not interleave; pdwOutDataLen is a one-element array that
     * carries the received length.
     */
    public static synchronized int send(byte pbInData[], int dwInDataLen, byte pbOutData[], int pdwOutDataLen[], int dwAlternativeFlags, int dwWaitFlags)
    {
        if(!initialized)
        {
            return 1610813184;
        }

        int lRet = 0;
        // The transfer is bracketed only when there is input; with null data or zero length,
        // transmit runs without begin or end.
        if( pbInData != null && dwInDataLen > 0 )
        {
            lRet = channel.beginTransfer();
        }

        if(lRet != 0)
        {
            // Re-checked so that if release cleared the flag during the attempt, the caller gets
            // the not-initialized code instead of the channel's error.
            if(!initialized)
                return 1610813184;

            return lRet;
        }

       lRet = channel.transmit(pbInData, dwInDataLen, pbOutData, pdwOutDataLen, dwAlternativeFlags, dwWaitFlags);

       // Reached only when beginTransfer returned 0, so each begin is paired with exactly one end.
       if( pbInData != null && dwInDataLen > 0 )
       {
          channel.endTransfer();
       }

       if(lRet != 0)
       {
           if(!initialized)
               return 1610813184;

           return lRet;
       }

       StringBuilder sb = new StringBuilder();
       sb.append("recvLen=").append(pdwOutDataLen == null ? "NULL" : pdwOutDataLen[0]);

       return lRet;
    }


    public static native int native_method_1(byte pbAPDUIn[], int dwAPDUInLen, int dwSendType, byte pbRespAPDUOut[], int pdwRespAPDUOutLen[]);

    public static native int native_method_2(Properties properties, byte[] buffer);

    public static native void native_method_3();

    public static native int native_method_4();

    /**
     * Ready only when native_method_4 returns 0.
     */
    public static boolean isDeviceReady()
    {
        if(AudioKeyDevice.native_method_4() == 0)
            return true;
        else
            return false;
    }

    /**
     * Reads the comma list stored under "p" in the preferences named by sn; for example, "3,5"
     * with p of length 4 sets p[0]=3 and p[1]=5 and leaves the rest unchanged.
     */
    public static void getP(String sn, int[] p)
    {
       if(p == null)
           return;

       SharedPreferences preferences = appContext.getSharedPreferences(sn, Context.MODE_PRIVATE);
       String pstr = preferences.getString("p", "");
       // With nothing stored, splitting "" gives one empty element whose parse fails. The
       // exception is swallowed, so p stays untouched, and entries parsed before a bad one are
       // kept.
       String[] vs = pstr.split(",");
       if(vs == null || vs.length <= 0)
           return;

       try
       {
           for(int i = 0; i < p.length; i++)
           {
               if(i >= vs.length)
                   break;

               p[i] = Integer.parseInt(vs[i]);
           }
       }catch(Exception e){}
    }

    /**
     * Joins p with commas, for example {3,5,7} becomes "3,5,7", and commit writes it under key "p"
     * for this serial.
     */
    public static void setP(String sn, int[] p)
    {
       if(p == null)
           return;

       StringBuffer sb = new StringBuffer();
       sb.append(p[0]);
       for(int i = 1; i < p.length; i++)
       {
           sb.append(',').append(p[i]);
       }

       SharedPreferences preferences = appContext.getSharedPreferences(sn, Context.MODE_PRIVATE);
       Editor editor = preferences.edit();
       editor.putString("p", sb.toString());
       editor.commit();
    }


    static Toast toast = null;
    /**
     * Posts to the main looper, the thread on which Android toasts are shown, and does nothing
     * before init has set appContext.
     */
    public static synchronized void showToast(String msg)
    {
        if(appContext == null)
            return ;
        Handler handle = new Handler(appContext.getMainLooper());
        handle.post(new ToastRunnable(msg));
    }

    // Writes device and SDK information to external storage once
    static {

        StringBuilder sb = new StringBuilder();
        sb.append("BRAND:").append(android.os.Build.BRAND).append("\r\n");
        sb.append("MANUF:").append(android.os.Build.MANUFACTURER).append("\r\n");
        sb.append("MODEL:").append(android.os.Build.MODEL).append("\r\n");
        sb.append("Android:").append(android.os.Build.VERSION.SDK_INT).append(",").append(android.os.Build.VERSION.RELEASE).append("\r\n");
        sb.append("ID:").append(android.os.Build.ID).append("\r\n");
        sb.append("Incremental:").append(android.os.Build.VERSION.INCREMENTAL).append("\r\n");
        sb.append("------------------------------------------").append("\r\n");
        sb.append("SDK_VERSION:").append("2015.02.05").append("\r\n");

        byte[] data = sb.toString().getBytes();
        File file = new File(Environment.getExternalStorageDirectory(), "FT_AkeySDK_" + "2015.02.05" + ".txt");
        if(!file.exists())
        {
            FileUtil.write(file, data, data.length);
        }
    }
}
