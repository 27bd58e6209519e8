// Stand-in for the host app's key-driver API.
package com.welmenix.device.key;

import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BOCMAKeyPinSecurity {
    public static String decryptKeyPinFromData(byte[] data, String randomNumber, String pinIV) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(randomNumber.getBytes(), "AES"), new IvParameterSpec(pinIV.getBytes()));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
