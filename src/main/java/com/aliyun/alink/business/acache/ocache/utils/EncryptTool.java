/*
 * Computes lowercase hex digests of files with MD5 or SHA-256 and of strings with MD5, and checks
 * a file against the hash stored in a BundleEntry. valid prefers sha256 over md5 and turns every
 * checked failure into false.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

import com.aliyun.alink.business.acache.ocache.bean.BundleEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptTool {
    /**
     * Each byte is masked with 0xFF into 0 to 255 and written as two hex digits, padding with a
     * zero: byte -1 gives "ff", byte 10 gives "0a". A null or empty array gives null.
     */
    private String bytesToHexString(byte[] bytes) {
        String ret = "";
        if (bytes != null && bytes.length > 0) {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                String tmp = Integer.toHexString(v);
                if (tmp.length() < 2) {
                    sb.append(0);
                }
                sb.append(tmp);
            }
            ret = sb.toString();
        } else {
            ret = null;
        }
        return ret;
    }

    public String hashMD5(File file) throws NoSuchAlgorithmException, IOException {
        // A missing, empty or unreadable file yields null before any digest is created.
        if (file == null || !file.exists() || file.length() == 0 || !file.canRead()) {
            return null;
        }
        // If reading throws inside the try, the exception is swallowed and this empty string is
        // returned.
        String ret = "";
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(is, digest);
            byte[] buffer = new byte[1024];
            // Reading to the end is what feeds the digest; DigestInputStream updates it with every
            // byte read.
            while (dis.read(buffer) > 0)
                ;
            digest = dis.getMessageDigest();
            ret = bytesToHexString(digest.digest());
        } catch (Exception e) {
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return ret;
    }

    /**
     * Same steps as the file MD5 method but with SHA-256, giving 64 hex characters instead of 32.
     */
    public String hashSHA256(File file) throws NoSuchAlgorithmException, IOException {
        if (file == null || !file.exists() || file.length() == 0 || !file.canRead()) {
            return null;
        }
        String ret = "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(is, digest);
            byte[] buffer = new byte[1024];
            while (dis.read(buffer) > 0)
                ;
            digest = dis.getMessageDigest();
            ret = bytesToHexString(digest.digest());
        } catch (Exception e) {
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return ret;
    }

    /**
     * TextUtils.equals is case-sensitive, so the expected hashes must be lowercase hex. A null
     * file hash never equals a non-empty expected value; bundleEntry must be non-null, as only
     * checked exceptions are caught.
     */
    public boolean valid(File file, BundleEntry bundleEntry) {
        try {
            if (!TextUtils.isEmpty(bundleEntry.sha256)) {
                return TextUtils.equals(hashSHA256(file), bundleEntry.sha256);
            } else if (!TextUtils.isEmpty(bundleEntry.md5)) {
                return TextUtils.equals(hashMD5(file), bundleEntry.md5);
            } else {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string; a null value gives null, as does any caught failure.
     */
    public String hashMD5(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("utf-8"));
            return bytesToHexString(digest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
