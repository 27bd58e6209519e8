/*
 * Carries a key failure as a bare int code, with no message.
 */
package drarivia.key.audio.sdk;

public class AudioKeyException extends Exception
{
    public int errorCode;

    public AudioKeyException(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
