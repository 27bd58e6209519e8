/*
 * Runs on the main thread after AudioKeyDevice.showToast posts it, and shows its message through
 * the single Toast kept in AudioKeyDevice.toast.
 */
package drarivia.key.audio.sdk;

import android.widget.Toast;

 final class ToastRunnable implements Runnable
{

    private final String message;

    ToastRunnable(String message)
    {
        this.message = message;
    }

    public final void run()
    {
        try
        {
        	// Created once and reused, so each message replaces the text of the toast already on
        	// screen.
        	if(AudioKeyDevice.toast == null)
        	{
        		AudioKeyDevice.toast = Toast.makeText(AudioKeyDevice.appContext, "", Toast.LENGTH_SHORT);
        	}
        	AudioKeyDevice.toast.setText(message);
            AudioKeyDevice.toast.show();
        }catch(Exception e)
        {
            e.printStackTrace();
        	// Dropping the shared Toast makes the next run create a fresh one.
        	AudioKeyDevice.toast = null;
        }
    }
}
