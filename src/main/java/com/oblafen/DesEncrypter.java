/*
 * Encrypts a string with DES, using a key built from the UTF-8 bytes of keyStr, and returns the
 * ciphertext as Base64. DESKeySpec needs at least 8 key bytes and uses only the first 8, so a
 * shorter key throws inside the try. Any exception, including a null argument, returns null.
 * Base64.DEFAULT inserts line breaks into long output and ends it with a newline.
 */
package com.oblafen;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncrypter {
    public static String encrypt( String message , String keyStr) {
    	String encryptedStr = null;
        try  
        {
            DESKeySpec keySpec = new DESKeySpec(keyStr.getBytes("UTF8") );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] cleartext = message.getBytes("UTF8");

            Cipher cipher = Cipher.getInstance( "DES" );
            cipher.init( Cipher.ENCRYPT_MODE, key );
            encryptedStr = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
          
           } catch( Exception e ) {
        	   e.printStackTrace();
        	   return null;
        	}
    	return encryptedStr; 
    }
}
