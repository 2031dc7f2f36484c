/*
 * Streams a file through MD5 in 8192-byte chunks and returns the 16-byte digest as lowercase hex.
 */
package com.fenvovel.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class MD5Util {
	static final int BUF_SIZE = 8192;
	
	/**
	 * get the md5 of the file bytes as 32 lowercase hex characters
	 */
	public static String getFileMD5String(File file) throws Exception{
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream fis = new FileInputStream(file);
		byte[] buff = new byte[BUF_SIZE];
		int readCount = 0;
		while((readCount = fis.read(buff)) != -1){
			// Only the first readCount bytes are fresh; the buffer tail may still hold bytes from
			// an earlier read.
			md.update(buff, 0, readCount);
		}
		fis.close();
		
		StringBuffer sb = new StringBuffer();
		for(byte b : md.digest()){
			// Masking turns byte -1 into 255, printed "ff"; %02x pads 10 to "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
