/*
 * Listens for headset plug broadcasts on one context and shows a toast through AudioKeyDevice when
 * the plug state drops to 0. start and stop register and unregister the single receiver, and
 * registered keeps stop from unregistering a receiver that was never registered.
 */
package drarivia.key.audio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** Tells the user when the key is pulled out while the channel is open. */
final class DeviceMonitor extends BroadcastReceiver
{
    private static DeviceMonitor instance;

    private final Context context;

    private boolean registered;

    private DeviceMonitor(Context context)
    {
        this.context = context;
    }

    static synchronized DeviceMonitor getInstance(Context context)
    {
        if(instance == null || instance.context != context)
            instance = new DeviceMonitor(context);
        return instance;
    }

    void start()
    {
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        registered = true;
    }

    void stop()
    {
        if(registered)
            context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A broadcast without the state extra reads as 0, so it also counts as the key being
        // pulled out.
        if(intent.getIntExtra("state", 0) == 0)
            AudioKeyDevice.showToast("The audio key was pulled out");
    }
}
