package com.quavavia.missinginformation.common;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.quavavia.missinginformation.scanner.models.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A photo encrypted for upload opens with the backend's private key (stubs/backend/data). */
@RunWith(RobolectricTestRunner.class)
public class ImageCompressor2Test {

    @Test
    public void encryptedPhotoDecryptsWithThePrivateKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] image = new byte[3000];
        new Random(7).nextBytes(image);
        Photo photo = new Photo("page-1.jpg");
        Files.write(photo.getFile(context).toPath(), image);

        byte[] encrypted = new ImageCompressor2(context).encryptPhoto(photo);

        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(Paths.get("stubs/backend/data/photo-encryption-private-key.der"))));
        int keyBlock = (((RSAPrivateKey) key).getModulus().bitLength() + 7) / 8;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] aesKey = rsa.doFinal(encrypted, 0, keyBlock);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(encrypted, keyBlock, keyBlock + 16)));
        assertArrayEquals(image, aes.doFinal(encrypted, keyBlock + 16, encrypted.length - keyBlock - 16));
    }
}
