// Stand-in for the audio key and its native library: answers shared/key-commands.md.
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import drarivia.key.audio.sdk.AudioKeyDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioKeyDevice.class)
public class ShadowAudioKeyDevice {
    public static final int FULL_TRIES = 3;
    public static String serialNumber;
    public static String pin;
    public static int tries;
    public static KeyPair keyPair;
    public static boolean flipped;
    /** The button the user presses when the key waits: OK, or cancel when false. */
    public static boolean pressOk;
    private static boolean pluggedIn;

    public static void plugIn(Context context, String sn, String newPin) throws Exception {
        serialNumber = sn;
        pin = newPin;
        tries = FULL_TRIES;
        keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        flipped = false;
        pressOk = true;
        headset(context, true);
    }

    public static void pullOut(Context context) {
        headset(context, false);
    }

    private static void headset(Context context, boolean on) {
        pluggedIn = on;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(on);
        context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0));
    }

    @Implementation
    protected static int native_method_4() {
        return pluggedIn ? 0 : 1;
    }

    @Implementation
    protected static void native_method_3() {
    }

    @Implementation
    protected static int native_method_1(byte[] in, int inLen, int sendType, byte[] out, int[] outLen) {
        // Returns 1 when unplugged and 0 otherwise, with the status word written after the reply:
        // serial "FT0001" gives bytes FT0001, 0x90, 0x00 and outLen 8.
        if (!pluggedIn) return 1;
        ByteBuffer answer = ByteBuffer.wrap(out);
        String[] fields = new String(in, 6, inLen - 6, StandardCharsets.ISO_8859_1).split("\0", 3);
        int sw = 0x9000;
        try {
            switch (in[1]) {
                case 1: answer.put(serialNumber.getBytes()); break;
                case 2: answer.put("1.0".getBytes()); break;
                case 3: answer.put((byte) tries); break;
                case 4: sw = checkPin(fields[0]); if (sw == 0x9000) pin = fields[1]; break;
                case 5:
                    sw = checkPin(fields[0]);
                    if (sw != 0x9000) break;
                    Signature signature = Signature.getInstance(in[3] == 1 ? "SHA1withRSA" : "SHA256withRSA");
                    signature.initSign(keyPair.getPrivate());
                    signature.update(fields[2].getBytes(StandardCharsets.ISO_8859_1));
                    answer.put(signature.sign());
                    break;
                case 6: answer.put(keyPair.getPublic().getEncoded()); break;
                case 7: flipped = !flipped; break;
                case 8: sw = button(); break;
                default: sw = 0x6D00;
            }
        } catch (Exception e) {
            sw = 0x6F00;
        }
        answer.putShort((short) sw);
        outLen[0] = answer.position();
        return 0;
    }

    private static int checkPin(String given) {
        if (tries == 0) return 0x6983;
        if (!given.equals(pin)) return --tries == 0 ? 0x6983 : 0x63C0 | tries;
        tries = FULL_TRIES;
        return button();
    }

    private static int button() {
        return pressOk ? 0x9000 : 0x6985;
    }
}
