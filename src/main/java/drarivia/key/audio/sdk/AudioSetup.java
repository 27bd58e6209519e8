/*
 * Raises the music stream to full volume on open and restores the earlier level on close, keeping
 * that level in static fields between the two calls.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.media.AudioManager;

/** The key takes its power and signal from the audio output: full volume while open. */
final class AudioSetup
{
    private static AudioManager audioManager;

    private static int volume;

    static void setUp(Context context)
    {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // setUp and tearDown must alternate: a second setUp would save the full volume as the
        // level to restore.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    static void tearDown()
    {
        if(audioManager != null)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
