/*
 * Offers the key transfer as a begin, transmit, end sequence: start and stop take and give back
 * music-stream focus, beginTransfer answers 2 when no key is ready, and transmit and endTransfer
 * forward to AudioKeyDevice's native methods.
 */
package proguard.ftsafe.comm;

import android.content.Context;
import android.media.AudioManager;

import drarivia.key.audio.sdk.AudioKeyDevice;

/** Exchanges with the key over the audio output, holding audio focus while open. */
public class AudioChannel
{
    private final AudioManager audioManager;

    /**
     * One listener instance is kept so that abandonAudioFocus gets the same object
     * requestAudioFocus registered; focus changes are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {};

    public AudioChannel(Context context)
    {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start()
    {
        audioManager.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void stop()
    {
        audioManager.abandonAudioFocus(focus);
    }

    public int beginTransfer()
    {
        return AudioKeyDevice.isDeviceReady() ? 0 : 2;
    }

    public int transmit(byte pbInData[], int dwInDataLen, byte pbOutData[], int pdwOutDataLen[], int dwAlternativeFlags, int dwWaitFlags)
    {
        return AudioKeyDevice.native_method_1(pbInData, dwInDataLen, dwAlternativeFlags, pbOutData, pdwOutDataLen);
    }

    public void endTransfer()
    {
        AudioKeyDevice.native_method_3();
    }
}
