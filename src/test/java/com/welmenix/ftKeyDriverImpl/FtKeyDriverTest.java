/*
 * Robolectric tests of ftKeyDriver through the KeyDriver interface, with ShadowAudioKeyDevice
 * answering the commands. setUp mounts external storage, plugs in key FT0001 with PIN 123456 and
 * three tries, and requires connectWithSN to return 0, so every test starts connected to a fresh
 * key. Failures are checked by the code of the KeyCodeException the driver throws, and key events
 * go into one HostExample.Events per test.
 */
package com.welmenix.ftKeyDriverImpl;

import static com.welmenix.ftKeyDriverImpl.HostExample.SN;
import static com.welmenix.ftKeyDriverImpl.HostExample.modifyPin;
import static com.welmenix.ftKeyDriverImpl.HostExample.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import com.welmenix.device.key.BockeyType;
import com.welmenix.device.key.KeyCodeException;
import com.welmenix.device.key.KeyDriver;

import drarivia.key.audio.sdk.AudioKeyDevice;

import java.io.File;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ShadowAudioKeyDevice;

@RunWith(RobolectricTestRunner.class)
public class FtKeyDriverTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final KeyDriver driver = new ftKeyDriver();
    private final HostExample.Events events = new HostExample.Events();

    @Before
    public void setUp() throws Exception {
        // Connecting writes a file to external storage and sets the cert path there, so storage
        // has to be mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioKeyDevice.plugIn(app, SN, "123456");
        assertEquals(0, driver.connectWithSN(app, SN, BockeyType.AudioKEY));
    }

    private static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(KeyCodeException.class, call).code);
    }

    @Test
    public void connectWithSN() {
        assertTrue(new File(Environment.getExternalStorageDirectory(), "FTSafe_VersionCode.txt").exists());
        assertEquals(app.getExternalFilesDir("cert").getPath(), ftKeyDriver.certPath);
        // A different serial is reported as a thrown KeyCodeException with code 3, not as a return
        // value.
        assertCode(3, () -> driver.connectWithSN(app, "FT0002", BockeyType.AudioKEY));
        ShadowAudioKeyDevice.pullOut(app);
        assertCode(2, () -> driver.connectWithSN(app, SN, BockeyType.AudioKEY));
    }

    @Test
    public void disconnectNeedsTheHeadsetUnlessIsBOC() {
        assertEquals(0, driver.disconnect(BockeyType.AudioKEY));
        ShadowAudioKeyDevice.pullOut(app);
        assertCode(2, () -> driver.disconnect(BockeyType.AudioKEY));
        // With isBOC set, one disconnect succeeds although the key is out and the next one needs
        // it again; isBOC stays true after this test.
        ftKeyDriver.isBOC = true;
        assertEquals(0, driver.disconnect(BockeyType.AudioKEY));
        assertCode(2, () -> driver.disconnect(BockeyType.AudioKEY));
    }

    @Test
    public void keyInfoAndVersion() {
        assertEquals(SN, driver.keyInfo().serialNumber());
        assertEquals("1.0", driver.keyInfo().version());
        assertEquals("1.0.0", driver.driverVerion());
    }

    @Test
    public void modifyPinChangesThePinOrIsCancelled() throws Exception {
        assertEquals(0, modifyPin(driver, "123456", "654321", events));
        assertEquals("654321", ShadowAudioKeyDevice.pin);
        assertEquals("[modifyPinNeedConfirm 3, modifyPinDidConfirm]", events.seen.toString());
        ShadowAudioKeyDevice.pressOk = false;
        // With cancel pressed, ShadowAudioKeyDevice accepts the old PIN but answers 0x6985, so
        // modifyPin returns 6 rather than throwing, and the PIN is unchanged.
        assertEquals(6, modifyPin(driver, "654321", "111111", events));
        assertEquals("654321", ShadowAudioKeyDevice.pin);
    }

    @Test
    public void wrongPinCountsDownWithAWarning() throws Exception {
        assertEquals(3, driver.pinModifyRemainNumbers());
        assertCode(4, () -> modifyPin(driver, "000000", "111111", events));
        assertEquals(2, driver.pinModifyRemainNumbers());
        ShadowAudioKeyDevice.pressOk = false;
        assertCode(4, () -> modifyPin(driver, "000000", "111111", events));
        // Trace: 3 tries shown, the wrong PIN drops them to 2 (0x63C2, code 4), the warning shows
        // 2 and OK confirms; then 2 shown, a drop to 1, the warning shows 1 and cancel gives
        // DidCancel, yet the code stays 4.
        assertEquals("[modifyPinNeedConfirm 3, pinWarningNeedConfirm 2, pinWarningDidConfirm, modifyPinNeedConfirm 2,"
                + " pinWarningNeedConfirm 1, pinWarningDidCancel]", events.seen.toString());
    }

    @Test
    public void signVerifiesWithTheCertificate() throws Exception {
        assertEquals(0, sign(driver, "123456", events));
        assertTrue(HostExample.verifies(driver.certInfo(SN).cert, "pay 10", events.signature));
        assertEquals("[signNeedConfirm, signDidConfirm, signDidFinish]", events.seen.toString());
        assertCode(4, () -> sign(driver, "000000", events));
        assertCode(4, () -> sign(driver, "000000", events));
        // The third wrong PIN takes the tries from 1 to 0, so the answer is 0x6983 and the code 5;
        // after that even the right PIN gets 5.
        assertCode(5, () -> sign(driver, "000000", events));
        assertCode(5, () -> sign(driver, "123456", events));
    }

    @Test
    public void certInfoIsTheKeysPublicKey() {
        // The cert field is the Base64 of the key's encoded public key, not of a certificate.
        byte[] key = ShadowAudioKeyDevice.keyPair.getPublic().getEncoded();
        assertEquals(Base64.getEncoder().encodeToString(key), driver.certInfo(SN).cert);
        assertCode(3, () -> driver.certInfo("FT0002"));
    }

    @Test
    public void reverseKeyScreenLeavesTheChannelClosed() {
        driver.reverseKeyScreen();
        assertTrue(ShadowAudioKeyDevice.flipped);
        // A bare six-byte frame sent right after returns the code ErrorMessages names as channel
        // not open.
        int closed = AudioKeyDevice.send(new byte[6], 6, new byte[8], new int[1], 0, 0);
        assertEquals(1610813184, closed);
        ShadowAudioKeyDevice.pullOut(app);
        // The headset flag is set on again while ShadowAudioKeyDevice stays unplugged, so the code
        // 2 cannot rest on the AudioManager state alone, and the channel still ends closed.
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        assertCode(2, driver::reverseKeyScreen);
        assertEquals(closed, AudioKeyDevice.send(new byte[6], 6, new byte[8], new int[1], 0, 0));
    }
}
