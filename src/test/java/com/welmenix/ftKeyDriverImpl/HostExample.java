/*
 * Holds the host-side helpers the driver tests share, plus a runnable walk-through. PINs are
 * encrypted under RANDOM and IV before they reach the driver, signatures are checked against the
 * Base64 key from certInfo, and Events records each callback in order. run calls the driver in a
 * fixed order and prints each result, so later steps see earlier state, such as the PIN changed to
 * 654321.
 */
package com.welmenix.ftKeyDriverImpl;

import android.content.Context;
import android.os.Environment;

import com.welmenix.device.key.BOCCallback;
import com.welmenix.device.key.BockeyAlgorithm;
import com.welmenix.device.key.BockeyType;
import com.welmenix.device.key.KeyCodeException;
import com.welmenix.device.key.KeyDriver;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ShadowAudioKeyDevice;

/** The example host: does the part of the app that loads ftKeyDriver, with the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final String SN = "FT0001";
    /**
     * RANDOM serves as the AES key and IV as the CBC vector; each is 16 ASCII characters, so 16
     * bytes, the size AES-128 and its block need.
     */
    private static final String RANDOM = "0123456789abcdef", IV = "fedcba9876543210";

    /** Encrypts a PIN as the host's PIN pad does. */
    static String encrypt(String pin) throws Exception {
        // ShadowAudioKeyDevice compares PINs as plain text, so a right PIN matches only if the
        // driver decrypts this with the same RANDOM and IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RANDOM.getBytes(), "AES"), new IvParameterSpec(IV.getBytes()));
        // Example: the six-byte PIN 123456 pads to one 16-byte block, which Base64 writes as 24
        // characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(pin.getBytes()));
    }

    static int sign(KeyDriver driver, String pin, BOCCallback events) throws Exception {
        // Signs the fixed text "pay 10" with "Pay 10?" as signParam, PKCS1 padding and SHA-256,
        // the scheme that verifies checks.
        return driver.sign("pay 10", encrypt(pin), "Pay 10?", RANDOM, IV, BockeyAlgorithm.PKCS1, BockeyAlgorithm.SHA256, events);
    }

    static int modifyPin(KeyDriver driver, String oldPin, String newPin, BOCCallback events) throws Exception {
        return driver.modifyPIN(encrypt(oldPin), encrypt(newPin), RANDOM, IV, events);
    }

    static boolean verifies(String cert, String data, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The cert string is decoded as an X.509 public key, which works because certInfo returns
        // the encoded public key itself.
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(cert))));
        verifier.update(data.getBytes());
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    /** Prints and keeps each key event. */
    static class Events implements BOCCallback {
        final List<String> seen = new ArrayList<>();
        /**
         * The Base64 signature from the latest keySignDidFinish, kept for verifies.
         */
        String signature;

        void add(String event) {
            System.out.println("  " + event);
            seen.add(event);
        }

        public void keyModifyPinNeedConfirm(int retry, String id) { add("modifyPinNeedConfirm " + retry); }
        public void keyModifyPinDidConfirm(String id) { add("modifyPinDidConfirm"); }
        public void keySignNeedConfirm(String id) { add("signNeedConfirm"); }
        public void keySignDidConfirm(String id) { add("signDidConfirm"); }
        public void keySignDidFinish(String signature, String id) { this.signature = signature; add("signDidFinish"); }
        public void keyPinWarningNeedConfirm(String retry, String id) { add("pinWarningNeedConfirm " + retry); }
        public void keyPinWarningDidConfirm(String id) { add("pinWarningDidConfirm"); }
        public void keyPinWarningDidCancel(String id) { add("pinWarningDidCancel"); }
        public void keyPinWarningFailWithError(int errCode, String id) { add("pinWarningFailWithError " + errCode); }
    }

    static void step(String name, Callable<Object> step) throws Exception {
        try {
            System.out.println(name + ": " + step.call());
        } catch (KeyCodeException e) {
            System.out.println(name + ": KeyCodeException " + e.code + " " + e.getMessage());
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioKeyDevice.plugIn(app, SN, "123456");
        KeyDriver driver = new ftKeyDriver();
        Events events = new Events();
        step("connectWithSN", () -> driver.connectWithSN(app, SN, BockeyType.AudioKEY));
        step("keyInfo", () -> driver.keyInfo());
        step("pinModifyRemainNumbers", driver::pinModifyRemainNumbers);
        // Read outside step because later steps need the value, so a failure here stops the run.
        String cert = driver.certInfo(SN).cert;
        step("certInfo", () -> cert);
        step("sign", () -> sign(driver, "123456", events));
        step("signature verifies", () -> verifies(cert, "pay 10", events.signature));
        step("modifyPIN", () -> modifyPin(driver, "123456", "654321", events));
        step("reverseKeyScreen", () -> { driver.reverseKeyScreen(); return "done"; });
        // After modifyPIN the PIN is 654321, so 111111 is wrong: the warning events print and then
        // code 4, with two tries left.
        step("sign with a wrong PIN", () -> sign(driver, "111111", events));
        step("disconnect", () -> driver.disconnect(BockeyType.AudioKEY));
    }
}
