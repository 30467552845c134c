/*
 * Encrypts a photo or any file with a hybrid scheme: a fresh AES key encrypts the content in CBC
 * mode, and the RSA public key from the app's assets encrypts that AES key. encryptPhoto returns
 * the bytes, while encryptFile writes them to a new file beside the input. Both methods share the
 * key, IV and cipher helpers and produce the same layout. The RSA key is read from assets again on
 * every call, and nothing but the Context is kept between calls.
 */
package com.quavavia.missinginformation.common;

import android.content.Context;
import android.util.Log;

import com.quavavia.missinginformation.scanner.models.Photo;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class ImageEncryptor {
    /**
     * Used to open the public key asset and to resolve the photo's file.
     */
    private final Context context;

    public ImageEncryptor(Context context) {
        // Fails at construction on a null context rather than at the first encryption.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    // Output layout: RSA-encrypted AES key, IV, then the AES/CBC ciphertext of the photo.
    public final byte[] encryptPhoto(Photo photo) {
        // A new AES-256 key and 16-byte IV are made on each call, so the same photo encrypts
        // differently each time. The whole result is held in memory before returning. The
        // RSA-wrapped key is as long as the RSA modulus, and a reader needs that length to find
        // where the IV starts.
        try {
            Intrinsics.checkNotNullParameter(photo, "photo");
            PublicKey rsaPublicKey = loadPublicKey();
            SecretKey aesKey = generateAesKey();
            Cipher rsacipher = createRsaCipher(rsaPublicKey);
            // The raw 32 bytes of the AES key become one RSA block; with a 2048-bit RSA key that
            // block is 256 bytes.
            byte[] encryptedAesKey = rsacipher.doFinal(aesKey == null ? null : aesKey.getEncoded());
            byte[] iv = generateIv();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Key block first, then IV, then ciphertext: a reader splits the output at these
            // offsets, so this order cannot change without changing the reader.
            outputStream.write(encryptedAesKey);
            outputStream.write(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Padding lets input of any length encrypt; even an empty file yields one full 16-byte
            // block.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
            FileInputStream inputStream = new FileInputStream(photo.getFile(context));
            // Holds the exception from the block below, so closeFinally can attach a close failure
            // to it instead of replacing it.
            Throwable failure = null;
            try {
                while (true) {
                    // update can return null, or fewer bytes than were read, while less than a
                    // full 16-byte block is buffered; doFinal flushes the rest. PKCS5 padding
                    // always adds 1 to 16 bytes: a 1000-byte photo gives 1008 bytes of ciphertext,
                    // and a 1024-byte one gives 1040.
                    byte[] buffer = new byte[1024];
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Only the bytes actually read are passed; the rest of a short final buffer
                    // holds zeros that are not part of the file.
                    byte[] encryptedBuffer = aesCipher.update(buffer, 0, read);
                    if (encryptedBuffer != null) {
                        outputStream.write(encryptedBuffer);
                    }
                }
                // Worked total with a 2048-bit RSA key: a 1000-byte photo gives 256 + 16 + 1008 =
                // 1280 bytes of output.
                byte[] finalBlock = aesCipher.doFinal();
                if (finalBlock != null) {
                    outputStream.write(finalBlock);
                }
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                // Runs on both paths, so the input stream is closed even when encryption throws.
                CloseableKt.closeFinally(inputStream, failure);
            }
            byte[] encrypted = outputStream.toByteArray();
            Intrinsics.checkNotNullExpressionValue(encrypted, "outputStream.toByteArray()");
            return encrypted;
        } catch (Throwable thrown) {
            // Checked exceptions, such as an IOException or a GeneralSecurityException from a bad
            // key asset, leave the method unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    private final SecretKey generateAesKey() throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException if no provider offers AES, which reaches the caller
        // through sneakyThrow.
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // 256 bits gives a 32-byte key, which is the plaintext the RSA cipher wraps.
        keyGen.init(256);
        return keyGen.generateKey();
    }

    private final byte[] generateIv() {
        // 16 bytes matches the AES block size that CBC requires.
        byte[] iv = new byte[16];
        // A fresh SecureRandom on each call. The IV is written unencrypted into the output,
        // because decryption needs it.
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    private final PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] publicKeyBytes = readPublicKeyBytes();
        // The asset must hold a DER SubjectPublicKeyInfo structure; PEM text or a bare PKCS#1 key
        // makes generatePublic throw InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Reads the DER-encoded X.509 public key shipped in the app's assets.
     */
    private final byte[] readPublicKeyBytes() throws IOException {
        InputStream inputStream = context.getAssets().open("photo-encryption-public-key.der");
        Intrinsics.checkNotNullExpressionValue(inputStream, "context.assets.open(\"pho…cryption-public-key.der\")");
        byte[] publicKeyBytes = new byte[inputStream.available()];
        inputStream.read(publicKeyBytes);
        inputStream.close();
        return publicKeyBytes;
    }

    private final Cipher createRsaCipher(PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // PKCS#1 v1.5 padding limits the plaintext to the modulus size minus 11 bytes. The 32-byte
        // AES key fits within that.
        Cipher rsacipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Each call builds a new cipher, so no state carries over from one encryption to the next.
        rsacipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return rsacipher;
    }

    // Writes the encrypted copy next to the input as "Encrypted_<name>" and returns its path.
    public final String encryptFile(String inputPath) {
        try {
            Intrinsics.checkNotNullParameter(inputPath, "fileName"); // input file path
            PublicKey rsaPublicKey = loadPublicKey();
            SecretKey aesKey = generateAesKey();
            Cipher rsacipher = createRsaCipher(rsaPublicKey);

            byte[] encryptedAesKey = rsacipher.doFinal(aesKey == null ? null : aesKey.getEncoded());
            byte[] iv = generateIv();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            File file = new File(inputPath);
            String filePath = file.getAbsolutePath();
            String fPath = file.getPath();
            String ffParent = file.getParent();
            // Base name without its extension; it is only logged and plays no part in the output
            // path.
            String fName = ImageCompressor.stripExtension(file.getName());

            Log.d("AppTest", "enter encrypt fPath " + filePath);
            Log.d("AppTest", "enter encrypt getFilename fName " + fName);

            Log.d("AppTest", "enter encrypt getFilename ff " + fPath);
            Log.d("AppTest", "enter encrypt getFilename ffParent " + ffParent);

            // Same output layout as encryptPhoto, written in the input file's directory.
            String newPath = file.getParent() + "/Encrypted_" + file.getName();
            Log.d("AppTest", "enter getFilename newPath " + newPath);


            outputStream.write(encryptedAesKey);
            outputStream.write(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
            FileInputStream inputStream = new FileInputStream(inputPath);
            Throwable failure = null;

            try {
                while (true) {
                    byte[] buffer = new byte[1024];
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    byte[] encryptedBuffer = aesCipher.update(buffer, 0, read);
                    if (encryptedBuffer != null) {
                        outputStream.write(encryptedBuffer);
                    }
                }

                byte[] finalBlock = aesCipher.doFinal();
                if (finalBlock != null) {
                    outputStream.write(finalBlock);
                }
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(inputStream, failure);
            }

            File fff = new File(newPath);
            // FileOutputStream truncates any existing file at this path.
            FileOutputStream os = new FileOutputStream(fff);
            // toByteArray copies the buffer, so at this point the encrypted data is held twice in
            // memory.
            os.write(outputStream.toByteArray());
            os.close();

            Log.d("JordanTest", "encrypted file will be stoored at " + newPath);

            // Built from getParent, so the returned path is relative when the input path is
            // relative.
            return newPath;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape without a throws clause, because T is
        // inferred as RuntimeException at the call sites. It never returns; callers write "throw
        // sneakyThrow(...)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
