/*
 * Hashing and identifier helpers built on MessageDigest, Mac and UUID. String digests come back as
 * lowercase hex, while the HMAC and checksum come back uppercase. Other helpers check a file's MD5
 * against an expected value, produce random UUID strings and hash an object's fields by
 * reflection. getChecksum and getHashCode share getFieldsToHash, which gathers selected
 * non-static, non-null field values; getChecksum then serializes that list and takes its SHA-1.
 * Missing algorithms and most errors turn into null, an empty string or zero rather than
 * exceptions. calculateMD5 is the exception: it rethrows read errors as RuntimeException.
 */
package com.fenvelin.libs.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;

public class CryptoUtils {

    /**
     * original must be non-null, and its bytes use the platform default charset, so non-ASCII text
     * can hash differently across devices. Adding 0x0100 forces three hex digits, so substring(1,
     * 3) keeps two: byte 0x0A gives 0x10A, "10a", then "0a".
     */
    public static String MD5(String original) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(original.getBytes());
            byte[] md5 = md.digest();
            StringBuffer resultatStringBuffer = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                resultatStringBuffer
                        .append(Integer.toHexString(0x0100 + (md5[i] & 0x00FF))
                                .substring(1, 3));
            }
            return resultatStringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }

    /**
     * Same encoding as MD5, giving 40 lowercase hex characters for the 20-byte digest.
     */
    public static String SHA1(String original) {
        MessageDigest sh1;
        try {
            sh1 = MessageDigest.getInstance("SHA-1");
            sh1.update(original.getBytes());
            byte[] sha1 = sh1.digest();
            StringBuffer resultatStringBuffer = new StringBuffer();
            for (int i = 0; i < sha1.length; i++) {
                resultatStringBuffer
                        .append(Integer.toHexString(0x0100 + (sha1[i] & 0x00FF))
                                .substring(1, 3));
            }
            return resultatStringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return null;
    }

    /**
     * %02x on a byte prints its low eight bits, so -1 prints "ff" and the result has 64 lowercase
     * characters. A missing algorithm is printed and null is returned.
     */
    public static String SHA256(String original) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            byte[] array = md.digest(original.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * OR-ing with 0x100 works like the addition in MD5, since the masked byte never sets bit 8.
     */
    public static String hex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                    .substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * A null message returns a fixed constant string rather than a digest. Bytes are taken in
     * CP1252, so the result matches MD5() for the same text only when the default charset encodes
     * it identically.
     */
    public static String md5Hex(String message) {
        if (message == null)
            return "mlsqdkmlsqdkmldskqm";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Returns false for an empty expected value, a null file, or any failure that calculateMD5
     * reports as null. The comparison ignores case, so upper- or lowercase expected hex both
     * match. A read error after the file opens propagates as RuntimeException.
     */
    public static boolean checkMD5(String md5, File updateFile) {
        if (md5 == null || md5.equals("") || updateFile == null) {
            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            return false;
        }
        return (calculatedDigest.equalsIgnoreCase(md5));
    }

    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reading stops when read returns -1 at end of file, and only the filled part of the
            // buffer is fed to the digest.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // BigInteger drops leading zero bytes, so %32s pads the hex back to 32 characters with
            // spaces, which are then turned into zeros. A digest starting 0x00 0x1f would
            // otherwise print only 30 characters.
            BigInteger bigInt = new BigInteger(1, md5sum);
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            // Closing in finally releases the stream on both the success path and the
            // RuntimeException path.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String generateUUID() {
        return generateUUID(false);
    }
    /**
     * UUID.toString gives 36 characters with four dashes; removing them leaves 32 hex characters.
     */
    public static String generateUUID(boolean withDash) {
        String test = UUID.randomUUID().toString();
        if (!withDash)
            test = test.replace("-", "");
        return test;
    }


    /**
     * Returns the uppercase hex HMAC-SHA512 of the url, keyed with the hex-encoded private key.
     * Returns an empty string on failure.
     */
    public static String generateHMACSHA512(String url, String privateKey) {
        String key = "";
        try {
            privateKey.getBytes();
            // parseHexBinary needs an even-length hex string, and anything else throws
            // IllegalArgumentException. A null key or url also throws inside the try. Both cases
            // are caught below and yield the empty string.
            SecretKeySpec secret = new SecretKeySpec(DatatypeConverter.parseHexBinary(privateKey), "HmacSHA512");
            Mac shaHS512 = Mac.getInstance("HmacSHA512");
            shaHS512.init(secret);

            byte[] bytes = shaHS512.doFinal(url.getBytes());
            // Hex encoding gives two characters per byte, 128 for the 64-byte MAC. All are ASCII,
            // so ISO-8859-1 decodes them one to one.
            byte[] encodeHex = new Hex().encode(bytes);

            key = new String(encodeHex, "ISO-8859-1");

        } catch (Exception e) {
            e.printStackTrace();
            key = "";
        }
        return key.toUpperCase();
    }

    /**
     * Exceptions while gathering fields leave toHash null, and getChecksumFields then returns
     * null, so callers get null rather than an exception. Because the list is serialized, every
     * included value must be Serializable, or the IOException path also ends in null.
     */
    static public String getChecksum(Object currentInstance) {
        String retour = null;
        ArrayList<Object> toHash = null;
        try {
            toHash = getFieldsToHash(currentInstance);
        } catch (NoSuchFieldException e1) {
            Logger.getLogger("Error HashMaker.getHashCode getNonIgnore() : " + e1.getMessage());
        } catch (IllegalArgumentException e1) {
            Logger.getLogger("Error HashMaker.getHashCode getNonIgnore() : " + e1.getMessage());
        } catch (IllegalAccessException e1) {
            Logger.getLogger("Error HashMaker.getHashCode getNonIgnore() : " + e1.getMessage());
        }

        try {
            retour = getChecksumFields(toHash);
        } catch (IOException e) {
            Logger.getLogger("Error HashMaker.getHashCode getCheckSum() : " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.getLogger("Error HashMaker.getHashCode getCheckSum() : " + e.getMessage());
        }

        return retour;
    }

    static public int getHashCode(Object currentInstance) {
        int retour = 0;
        ArrayList<Object> toHash = null;
        try {
            toHash = getFieldsToHash(currentInstance);
        } catch (NoSuchFieldException e1) {
            Logger.getLogger("Error HashMaker.getHashCode getNonIgnore() : " + e1.getMessage());
        } catch (IllegalArgumentException e1) {
            Logger.getLogger("Error HashMaker.getHashCode getNonIgnore() : " + e1.getMessage());
        } catch (IllegalAccessException e1) {
            Logger.getLogger("Error HashMaker.getHashCode getNonIgnore() : " + e1.getMessage());
        }

        // List hashCode combines element hashes in order, so the result depends on the order
        // getDeclaredFields returns and on each value's own hashCode. A null instance gives 0.
        retour = toHash != null ? toHash.hashCode() : 0;

        return retour;
    }

    private static ArrayList<Object> getFieldsToHash(Object currentInstance) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        ArrayList<Object> result = null;
        if (currentInstance == null)
            return result;

        Class<?> classe = currentInstance.getClass();
        // Only fields declared by the runtime class itself are read; inherited fields are not
        // included.
        Field[] fields = classe.getDeclaredFields();
        result = new ArrayList<Object>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            if (!Modifier.isStatic(fields[i].getModifiers())) {
                fields[i].setAccessible(true);
                Object attr = fields[i].get(currentInstance);


                // A value is kept only when it is non-null, not marked HashIgnore, and either
                // judged primitive by CheckPrimitive or marked HashInclude. A nested object
                // without HashInclude therefore does not affect the hash.
                if (attr != null && fields[i].getAnnotation(HashIgnore.class) == null && (CheckPrimitive.objectIsPremitive(attr) || fields[i].getAnnotation(HashInclude.class) != null))
                    result.add(attr);
            }
        }
        return result;
    }

    private static String getChecksumFields(Serializable toHash) throws IOException, NoSuchAlgorithmException {
        if (toHash == null)
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole list's Java serialization is hashed, so the checksum depends on each element's
        // class and serial form as well as its value. printHexBinary returns uppercase hex, 40
        // characters for SHA-1.
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(toHash);
        out.close();
        return DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-1").digest(baos.toByteArray()));
    }

    public static String decodeBase64(String src){
        // The decoded bytes become a String in the platform default charset.
        byte[] data = Base64.decode(src);
        String dst = new String(data);
        return dst;
    }

}
