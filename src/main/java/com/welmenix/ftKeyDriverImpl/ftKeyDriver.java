/*
 * Drives an audio-jack key through AudioKeyApi behind the KeyDriver interface. connectWithSN must
 * run first: it writes a version file, looks up the cert path, creates the API instance and
 * AudioManager, and connects by serial number. Most other instance methods use those fields and
 * throw KeyCodeException with code 2 when no wired headset is reported. modifyPIN and sign store
 * the caller's BOCCallback and pinIV in static fields. The static notification methods forward
 * device events to that callback with pinIV as the session ID, so they reach only the most recent
 * caller.
 */
package com.welmenix.ftKeyDriverImpl;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import com.welmenix.device.key.BOCCallback;
import com.welmenix.device.key.BOCMAKeyPinSecurity;
import com.welmenix.device.key.BockeyAlgorithm;
import com.welmenix.device.key.BockeyType;
import com.welmenix.device.key.KeyCertInfo;
import com.welmenix.device.key.KeyCodeException;
import com.welmenix.device.key.KeyDriver;
import com.welmenix.device.key.KeyInfo;
import com.ft.key.audio.AudioKeyApi;

import drarivia.key.audio.sdk.AudioKeyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import proguard.ftsafe.util.CertPathUtil;
import proguard.ftsafe.util.ErrorMessages;

/**
 * Instance fields are filled by connectWithSN, while the static fields are shared by every
 * instance and by the static notification methods.
 */
public class ftKeyDriver implements KeyDriver {

    private Context mCtx;
    private String mSn;
    private AudioKeyApi mAudioKeyApi;
    private KeyInfo keyInfo = null;
    /**
     * Replaced with a new empty object on each AudioKEY connect and by each certInfo call.
     */
    public static KeyCertInfo certInfo = null;
    /**
     * Holds the pinIV of the latest modifyPIN or sign call; every static callback forwarder passes
     * it as the session ID.
     */
    private static String sessionID;
    public static String certPath;
    /**
     * Last callback handed to modifyPIN or sign; the static forwarders need one of those calls to
     * have set it.
     */
    private static BOCCallback callback;
    /**
     * While true, disconnect skips its headset error once and resets the flag; connectWithSN
     * always sets it false.
     */
    public static boolean isBOC=false;

    /**
     * Assigned only in connectWithSN for AudioKEY, so the methods that read it need such a connect
     * first.
     */
    private AudioManager audioManager;

    @Override
    public int connectWithSN(Context ctx, String sn, BockeyType type)
    {
        // Runs on every connect, before the key type is checked.
        libVersion();
        try {
            // A failure here is only printed, and certPath keeps its previous value.
            certPath = CertPathUtil.getCertPath(ctx);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        mCtx = ctx;
        mSn = sn;

        if(type == BockeyType.AudioKEY)
        {
            // Resets the shared certificate info for this connection before the headset check, so
            // it is cleared even if the connect then fails.
            certInfo = new KeyCertInfo();
            isBOC=false;
            mAudioKeyApi  = AudioKeyApi.getInstance(ctx);
            audioManager = (AudioManager) mCtx.getSystemService (Context.AUDIO_SERVICE);
            // The API instance and audioManager are already set when this throws, so later calls
            // can still check the headset.
            if (!audioManager.isWiredHeadsetOn()) {
                throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
            }

            // A nonzero connect result becomes a KeyCodeException with the text from
            // ErrorMessages.
            int ret = mAudioKeyApi.connect(mSn);
            if(ret != 0)
                throw new KeyCodeException(ret, ErrorMessages.getMessage(ret));
        }
        else
        {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }
        return 0;
    }

    @Override
    public  int disconnect(BockeyType type) {
        // Without a headset this throws unless isBOC is set; in that case it clears isBOC and
        // carries on.
        if (!audioManager.isWiredHeadsetOn()) {
            if(isBOC==false) {
                throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
            }isBOC=false;
        }
        // For AudioKEY nothing is called on the API; the method just returns 0.
        if(type == BockeyType.AudioKEY)
        {
        }
        else
        {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }
        return 0;
    }

    @Override
    public  KeyInfo keyInfo()
    {
        if (!audioManager.isWiredHeadsetOn()) {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }else{
            try {
                // The result is cached in keyInfo, and a failure is rethrown under the same
                // errorCode.
                keyInfo=mAudioKeyApi.getKeyInfo();
            }catch (AudioKeyException e){
                throw new KeyCodeException(e.errorCode,  ErrorMessages.getMessage(e.errorCode));
            }
        }
        return keyInfo;
    }
    @Override
    public  String driverVerion()
    {
        // Fixed string, separate from the version text that libVersion writes.
        return "1.0.0";
    }

    @Override
    public  int modifyPIN(String oldPIN, String newPIN, String randomNumber, String pinIV, BOCCallback data)
    {

        if (!audioManager.isWiredHeadsetOn()) {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }
        // Stored before the call so that device prompts raised during modifyPin reach this caller
        // with pinIV as the session ID.
        callback=data;
        sessionID=pinIV;
        // Both PINs pass as the bytes of the given strings, together with randomNumber and pinIV,
        // through decryptKeyPinFromData before reaching the key.
        oldPIN = BOCMAKeyPinSecurity.decryptKeyPinFromData(oldPIN.getBytes(),randomNumber,pinIV);
        newPIN = BOCMAKeyPinSecurity.decryptKeyPinFromData(newPIN.getBytes(),randomNumber,pinIV);
        int ret = mAudioKeyApi.modifyPin(oldPIN,newPIN,pinIV,callback);
        // Codes 0 and 6 are returned to the caller, and any other code is thrown; for example, ret
        // 6 returns 6.
        if ((ret != 0)&(ret!=6) )
        {
            throw new KeyCodeException(ret,  ErrorMessages.getMessage(ret));
        }
        return ret;

    }

    @Override
    public   int pinModifyRemainNumbers()
    {
        if (!audioManager.isWiredHeadsetOn()) {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }else{
            try {
                return mAudioKeyApi.getPinRemainRetries();
            }catch (AudioKeyException e){
                throw new KeyCodeException(e.errorCode,  ErrorMessages.getMessage(e.errorCode));
            }
        }
    }



    @Override
    public  int sign(String data, String key, String signParam, String randomNumber, String pinIV, BockeyAlgorithm padding, BockeyAlgorithm digest, BOCCallback callback2)
    {
        // Callback and session are replaced before the headset check, so even a call that then
        // throws changes where static events go.
        callback= callback2;
        sessionID= pinIV;

        if (!audioManager.isWiredHeadsetOn()) {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }

        // Only the key PIN is decrypted; data and signParam go to the key as given.
        String keyPin = BOCMAKeyPinSecurity.decryptKeyPinFromData(key.getBytes(),randomNumber,pinIV);
        int ret = mAudioKeyApi.sign(data,keyPin,signParam,pinIV,padding,digest,callback);
        if (ret!= 0&&ret!=6)
        {
            throw new KeyCodeException(ret,  ErrorMessages.getMessage(ret));
        }
        return ret;

    }

    @Override
    public  KeyCertInfo certInfo(String sn) {

        if (!audioManager.isWiredHeadsetOn()) {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }
        // If getCertInfo throws, the shared certInfo stays as this empty object.
        certInfo = new KeyCertInfo();
        try {
            certInfo = mAudioKeyApi.getCertInfo(sn);
        }catch (AudioKeyException e){
            throw new KeyCodeException(e.errorCode,  ErrorMessages.getMessage(e.errorCode));
        }
        return certInfo;
    }



    @Override
    public  void reverseKeyScreen()
    {
        if (!audioManager.isWiredHeadsetOn()) {
            throw new KeyCodeException(2, "\ufffd\u8c78\u03b4\ufffd\ufffd\ufffd\ufffd");
        }
        int result = 0;
        try
        {
            // An error code from the exception is kept in result, so the channel is closed in
            // finally before any exception is thrown below.
            this.mAudioKeyApi.openChannel();
            result = this.mAudioKeyApi.reverseScreen();
        }catch(AudioKeyException e)
        {
            result = e.errorCode;
        }finally{
            // static call, always closes the channel
            this.mAudioKeyApi.closeChannel();
        }

        if(result != 0)
            throw new KeyCodeException(result, ErrorMessages.getMessage(result));
    }

    /**
     * Each forwarder uses whatever callback and sessionID the last modifyPIN or sign stored.
     */
    public static void callShowChangePINView(int retry) {
        callback.keyModifyPinNeedConfirm(retry,sessionID);
    }
    public static void modifyPinPressOk() {
        callback.keyModifyPinDidConfirm(sessionID);
    }

    public static void signNeedPressKey() {
        callback.keySignNeedConfirm(sessionID);
    }

    public static void signNeedPressOkKey() {
        callback.keySignDidConfirm(sessionID);
    }

    public static void pinWarningNeedConfirm(int retry) {
        // This callback takes the retry count as a string.
        callback.keyPinWarningNeedConfirm(String.valueOf(retry),sessionID);
    }


    public static void pinWarningDidConfirm() {
        callback.keyPinWarningDidConfirm(sessionID);
    }
    public static void pinWarningDidCancel() {
        callback.keyPinWarningDidCancel(sessionID);
    }
    public static void pinWarningFailWithError(int errCode) {
        callback.keyPinWarningFailWithError(errCode,sessionID);
    }
    /**
     * Writes a fixed version string to a file at the root of external storage, replacing any
     * existing one; errors are only printed.
     */
    private void libVersion(){

        if (hasSdcard()) {
            String out_file_name = null;
            File out_file = null;
            out_file_name = Environment.getExternalStorageDirectory()
                    + File.separator + "FTSafe_VersionCode.txt";
            String content="1.0.150507.0";
            out_file = new File(out_file_name);
            if(out_file.exists()){
                out_file.delete();
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(out_file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                out.write(content.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * True only for MEDIA_MOUNTED, so storage mounted read-only counts as absent.
     */
    private boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
}
