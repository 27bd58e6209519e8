/*
 * Drives the audio key with numbered commands, each sent as one frame by command, which also turns
 * the key's status word into an AudioKeyException code. Public calls wrap their commands in open,
 * which lets exceptions through, or in code, which returns them as int codes; both close the
 * channel in a finally block. Steps the user sees are reported through ftKeyDriver's static
 * methods before and after the command that waits for a button.
 */
package com.ft.key.audio;

import android.content.Context;

import com.welmenix.device.key.BOCCallback;
import com.welmenix.device.key.BockeyAlgorithm;
import com.welmenix.device.key.KeyCertInfo;
import com.welmenix.device.key.KeyInfo;
import com.welmenix.ftKeyDriverImpl.ftKeyDriver;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyException;

/** The key's commands; each call but reverseScreen opens and closes the channel around its own. */
public class AudioKeyApi
{
    private static AudioKeyApi instance;

    private final Context context;

    private AudioKeyApi(Context context)
    {
        this.context = context;
    }

    /**
     * One instance per application context; any Activity of the same app gets the cached one.
     */
    public static synchronized AudioKeyApi getInstance(Context context)
    {
        Context app = context.getApplicationContext();
        if(instance == null || instance.context != app)
            instance = new AudioKeyApi(app);
        return instance;
    }

    public void openChannel() throws AudioKeyException
    {
        AudioKeyDevice.init(context);
    }

    public static void closeChannel()
    {
        AudioKeyDevice.release();
    }

    /** Sends 80 ins p1 p2 Lc data; returns the answer without its status word. */
    private static byte[] command(int ins, int p1, int p2, byte[] data) throws AudioKeyException
    {
        // Frame layout: 0x80, instruction, p1, p2, a two-byte big-endian length, then the data;
        // command(1) with no fields gives the six bytes 80 01 00 00 00 00.
        byte[] in = ByteBuffer.allocate(6 + data.length).put((byte) 0x80).put((byte) ins).put((byte) p1).put((byte) p2)
                .putShort((short) data.length).put(data).array();
        byte[] out = new byte[1024];
        int[] len = new int[1];
        int ret = AudioKeyDevice.send(in, in.length, out, len, 0, 0);
        if(ret != 0)
            throw new AudioKeyException(ret);
        // len[0] counts the answer plus its two trailing status bytes, which are split off here
        // and left out of the returned copy.
        int n = len[0] - 2;
        int sw = (out[n] & 0xFF) << 8 | out[n + 1] & 0xFF;
        // 0x6983 gives 5, 0x6985 gives 6, any 0x63Cx gives 4, and everything else gives 1; for
        // 0x63C2, masking with 0xFFF0 leaves 0x63C0, so 4.
        if(sw != 0x9000)
            throw new AudioKeyException(sw == 0x6983 ? 5 : sw == 0x6985 ? 6 : (sw & 0xFFF0) == 0x63C0 ? 4 : 1);
        return Arrays.copyOf(out, n);
    }

    private static byte[] command(int ins, String... fields) throws AudioKeyException
    {
        return command(ins, 0, 0, String.join("\0", fields).getBytes());
    }

    private static String serialNumber() throws AudioKeyException
    {
        return new String(command(1));
    }

    private interface Call<T>
    {
        T run() throws AudioKeyException;
    }

    private <T> T open(Call<T> call) throws AudioKeyException
    {
        try
        {
            openChannel();
            return call.run();
        }finally
        {
            closeChannel();
        }
    }

    /** As open, but a failure becomes its code; a wrong PIN shows the PIN warning first. */
    private int code(Call<Integer> call)
    {
        try
        {
            openChannel();
            return call.run();
        }catch(AudioKeyException e)
        {
            // pinWarning runs before the finally closes the channel, so its own commands still
            // reach the key; it always returns 4, so the caller still sees a wrong PIN.
            return e.errorCode == 4 ? pinWarning() : e.errorCode;
        }finally
        {
            closeChannel();
        }
    }

    public int connect(String sn)
    {
        return code(() -> sn.equals(serialNumber()) ? 0 : 3);
    }

    public KeyInfo getKeyInfo() throws AudioKeyException
    {
        return open(() -> new KeyInfo(serialNumber(), new String(command(2))));
    }

    public int getPinRemainRetries() throws AudioKeyException
    {
        return open(() -> (int) command(3)[0]);
    }

    public KeyCertInfo getCertInfo(String sn) throws AudioKeyException
    {
        return open(() -> {
            if(!sn.equals(serialNumber()))
                throw new AudioKeyException(3);
            KeyCertInfo info = new KeyCertInfo();
            info.cert = Base64.getEncoder().encodeToString(command(6));
            return info;
        });
    }

    public int modifyPin(String oldPin, String newPin, String pinIV, BOCCallback callback)
    {
        return code(() -> {
            // The view gets the tries left before the PIN is checked; modifyPinPressOk is reached
            // only when command 4 answers 0x9000.
            ftKeyDriver.callShowChangePINView(command(3)[0]);
            command(4, oldPin, newPin);
            ftKeyDriver.modifyPinPressOk();
            return 0;
        });
    }

    public int sign(String data, String pin, String signParam, String pinIV, BockeyAlgorithm padding, BockeyAlgorithm digest, BOCCallback callback)
    {
        return code(() -> {
            ftKeyDriver.signNeedPressKey();
            // p1 and p2 are the enum ordinals of padding and digest, so reordering BockeyAlgorithm
            // changes what the key is told; data goes last of the three NUL-separated fields.
            byte[] signature = command(5, padding.ordinal(), digest.ordinal(), String.join("\0", pin, signParam, data).getBytes());
            ftKeyDriver.signNeedPressOkKey();
            // pinIV is handed back in the callback's session argument.
            callback.keySignDidFinish(Base64.getEncoder().encodeToString(signature), pinIV);
            return 0;
        });
    }

    /** After a wrong PIN with tries left: the key shows the warning until a button is pressed. */
    private static int pinWarning()
    {
        try
        {
            ftKeyDriver.pinWarningNeedConfirm(command(3)[0]);
            command(8);
            ftKeyDriver.pinWarningDidConfirm();
        }catch(AudioKeyException e)
        {
            if(e.errorCode == 6)
                ftKeyDriver.pinWarningDidCancel();
            else
                ftKeyDriver.pinWarningFailWithError(e.errorCode);
        }
        return 4;
    }

    public int reverseScreen() throws AudioKeyException
    {
        // Opens no channel itself, so with none open send fails and its code is thrown.
        command(7);
        return 0;
    }
}
