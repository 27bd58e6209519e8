package drarivia.key.audio.sdk;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowAudioKeyDevice;

@RunWith(RobolectricTestRunner.class)
public class AudioKeyDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final byte[] readSerial = {(byte) 0x80, 1, 0, 0, 0, 0};

    @After
    public void tearDown() {
        AudioKeyDevice.release();
    }

    private boolean monitored() {
        return shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_HEADSET_PLUG));
    }

    @Test
    public void initOpensTheChannelOnceAndReleaseClosesIt() throws Exception {
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        AudioKeyDevice.init(app);
        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC));
        assertTrue(monitored());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        AudioKeyDevice.init(null);
        assertSame(app, AudioKeyDevice.appContext);
        AudioKeyDevice.release();
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
        assertFalse(monitored());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void sendCarriesACommandToTheKey() throws Exception {
        byte[] out = new byte[64];
        int[] len = new int[1];
        assertEquals(1610813184, AudioKeyDevice.send(readSerial, 6, out, len, 0, 0));
        ShadowAudioKeyDevice.plugIn(app, "FT0001", "123456");
        AudioKeyDevice.init(app);
        assertEquals(0, AudioKeyDevice.send(readSerial, 6, out, len, 0, 0));
        assertEquals(8, len[0]);
        assertEquals("FT0001\u0090\u0000", new String(out, 0, 8, "ISO-8859-1"));
        ShadowAudioKeyDevice.pullOut(app);
        assertEquals(2, AudioKeyDevice.send(readSerial, 6, out, len, 0, 0));
    }

    @Test
    public void isDeviceReadyWhilePluggedIn() throws Exception {
        ShadowAudioKeyDevice.plugIn(app, "FT0001", "123456");
        assertTrue(AudioKeyDevice.isDeviceReady());
        ShadowAudioKeyDevice.pullOut(app);
        assertFalse(AudioKeyDevice.isDeviceReady());
    }

    @Test
    public void getPReadsWhatSetPStoredUpToABadEntry() throws Exception {
        AudioKeyDevice.init(app);
        AudioKeyDevice.setP("FT0001", new int[] {3, 5});
        int[] p = {9, 9, 9};
        AudioKeyDevice.getP("FT0001", p);
        assertArrayEquals(new int[] {3, 5, 9}, p);
        app.getSharedPreferences("FT0001", 0).edit().putString("p", "4,x,6").commit();
        AudioKeyDevice.getP("FT0001", p);
        assertArrayEquals(new int[] {4, 5, 9}, p);
    }

    @Test
    public void toastsShowOnTheMainLooper() throws Exception {
        ShadowAudioKeyDevice.plugIn(app, "FT0001", "123456");
        AudioKeyDevice.init(app);
        Thread thread = new Thread(() -> AudioKeyDevice.showToast("hello"));
        thread.start();
        thread.join();
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ShadowAudioKeyDevice.pullOut(app);
        ShadowLooper.idleMainLooper();
        assertEquals("The audio key was pulled out", ShadowToast.getTextOfLatestToast());
    }

    // An extra instrumented package gives this test a sandbox of its own, where it loads the class first.
    @Test
    @Config(instrumentedPackages = "com.ft.key.audio")
    public void loadingTheClassWritesTheDeviceFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "FT_AkeySDK_2015.02.05.txt");
        assertFalse(file.exists());
        AudioKeyDevice.isDeviceReady();
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("SDK_VERSION:2015.02.05\r\n"));
    }
}
