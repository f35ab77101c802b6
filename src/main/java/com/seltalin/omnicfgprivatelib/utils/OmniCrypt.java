/*
 * Encrypts a plaintext with Triple DES (DESede) and returns it as unwrapped Base64. getCipherText
 * appends bytes 4–7 of an MD5 digest over the plaintext plus the shared phase bytes. It then
 * expands the 4-byte key through permuteData to the 24 bytes that DESede takes. phase is static,
 * so setPhase changes it for every caller. The single instance is created on the first getInstance
 * call.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OmniCrypt {

	private final static String cipherAlgorithm = "DESede";
	private final static int keyLength = 4;
	private static byte[] phase = {0, 0, 0, 0, 0, 0, 0};
	private static OmniCrypt instance = null;

	public static OmniCrypt getInstance() {
		if(instance == null){
			instance = new OmniCrypt();
		}
		return instance;
	}
	
	/**
	 * Copies the input into a fresh 4-byte buffer and swaps two positions. An input longer than 4
	 * bytes throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] swapByteArray(byte[] inBuffer, int in1, int in2){
		byte[] tempBuffer = new byte[]{1, 2, 3, 4};
		for(int i = 0; i < inBuffer.length; i++){
			tempBuffer[i] = inBuffer[i];
		}

		tempBuffer[in1] = inBuffer[in2];
		tempBuffer[in2] = inBuffer[in1];
		return tempBuffer;
	}
	
	/**
	 * Writes the original key and then five chained swaps, giving 6 × 4 = 24 bytes. For key abcd
	 * the blocks are abcd, abdc, acdb, acbd, adbc and adcb: the six orderings of the last three
	 * bytes.
	 */
	private byte[] permuteData(byte[] originKey) throws Exception{
		byte[] tempBuffer;
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		byteOS.reset();
		byteOS.write(originKey);
		//case 6
        tempBuffer = swapByteArray(originKey, 2, 3);
        byteOS.write(tempBuffer);
        //case 5    
        tempBuffer = swapByteArray(tempBuffer, 1, 3);
        byteOS.write(tempBuffer);
        //case 4
        tempBuffer = swapByteArray(tempBuffer, 2, 3);
        byteOS.write(tempBuffer);
        //case 3
        tempBuffer = swapByteArray(tempBuffer, 1, 3);
        byteOS.write(tempBuffer);
        //case 2
        tempBuffer = swapByteArray(tempBuffer, 2, 3);
        byteOS.write(tempBuffer);
		return byteOS.toByteArray();
	}

	/**
	 * Returns null when the key is not exactly 4 bytes, or on any exception. The cipher uses the
	 * provider's default mode and padding for "DESede".
	 */
	public String getCipherText(byte[] plainText, byte[] originKey) {
		if(originKey.length != keyLength) return null;
		byte[] tempBuffer = null;
		ByteArrayOutputStream byteOS = null;
		try {
			byteOS = new ByteArrayOutputStream();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			
			byteOS.reset();
			byteOS.write(plainText);
			byteOS.write(phase);
			md5.update(byteOS.toByteArray());
			tempBuffer = md5.digest();
			byteOS.reset();
			byteOS.write(plainText);
			byteOS.write(tempBuffer, 4, 4);
			
			tempBuffer = byteOS.toByteArray();
			
			byte[] newKey = permuteData(originKey);
			SecretKeySpec secretKey = new SecretKeySpec(newKey, cipherAlgorithm);
			Cipher cipher = Cipher.getInstance(cipherAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return Base64.encodeToString(cipher.doFinal(tempBuffer), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void setPhase(byte[] phase){
		if(phase != null) OmniCrypt.phase = phase;
	}

	public byte[] getPhase() {
		return phase;
	}
	
}
