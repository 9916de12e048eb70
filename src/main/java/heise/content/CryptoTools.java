/*
 * Decrypts downloaded content and derives a PDF password from one key string. That string joins a
 * slice of the unique device id to a slice of the file's name. The String and File overloads turn
 * their input into bytes and pass it to the byte[] overload, which hashes the key with SHA-256 and
 * runs AES decryption. getPdfKey builds the same key string but returns its MD5 digest as
 * lowercase hex instead.
 */
package heise.content;

import android.content.Context;

import heise.remoting.Constants;
import heise.utils.Preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTools {

    public static String decrypt(Context context, String filename, String input)
            throws Exception {
        // Text input is taken as its UTF-8 bytes before decryption.
        return decrypt(context, filename, input.getBytes(Constants.UTF_8));
    }

    public static String decrypt(Context context, String filename, File file)
            throws Exception {
        // The whole file is read into one buffer sized from file.length() before decrypting.
        byte[] data = new byte[(int) file.length()];
        BufferedInputStream streamReader =
                new BufferedInputStream(new FileInputStream(file));
        streamReader.read(data, 0, data.length);
        streamReader.close();

        return decrypt(context, filename, data);
    }

    public static String decrypt(Context context, String filename, byte[] input)
            throws Exception {
        String passString = Preferences.getInstance(context).getUniqueDeviceId(context);

        // Keeps the last path segment, then its characters 2 through 15: for
        // "issues/ab0123456789abcdef.html" that gives "0123456789abcd". A segment shorter than 16
        // characters, or a device id shorter than 24, throws StringIndexOutOfBoundsException.
        filename = filename.substring(filename.lastIndexOf("/") + 1);
        filename = filename.substring(2, 16);

        String key = passString.substring(3, 24) + filename;
        // The 32-byte SHA-256 digest is used directly as an AES-256 key.
        byte[] passBytes = sha256Hash(key);

        byte[] bytes = decrypt(passBytes, input);

        return new String(bytes, Constants.UTF_8);
    }

    public static String getPdfKey(Context context, String filename) throws Exception {
        String passString = Preferences.getInstance(context).getUniqueDeviceId(context);

        filename = filename.substring(filename.lastIndexOf("/") + 1);
        filename = filename.substring(2, 16);

        String key = passString.substring(3, 24) + filename;
        byte[] passBytes = md5Hash(key);

        StringBuilder sb = new StringBuilder();
        for (byte b : passBytes) {
            // OR-ing with 0x100 forces three hex digits so a leading zero survives: byte 0x0a
            // becomes "10a" and is trimmed to "0a". The 16-byte MD5 gives 32 characters.
            sb.append(Integer.toHexString(0x100 | (b & 0xff)).substring(1, 3));
        }
        return sb.toString();
    }

    private static byte[] decrypt(byte[] passBytes, byte[] input) throws Exception {
        SecretKeySpec key = new SecretKeySpec(passBytes, "AES");
        // With NoPadding the input length must be a multiple of the 16-byte block or doFinal
        // throws, and no padding is stripped from the output.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(input);
    }

    public static byte[] sha256Hash(String key) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        return digester.digest(key.getBytes(Constants.UTF_8));
    }

    public static byte[] md5Hash(String key) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        return digester.digest(key.getBytes(Constants.UTF_8));
    }

}
