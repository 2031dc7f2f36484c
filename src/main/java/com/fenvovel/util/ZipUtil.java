/*
 * Extracts each entry of a zip archive under an output folder, creating folders as needed and
 * copying contents through a fixed buffer. An entry whose canonical path falls outside that folder
 * stops extraction with an exception.
 */
package com.fenvovel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
	static final int BUF_SIZE = 8192;
	
	/**
	 * extract every entry of the zip file under outputDir
	 */
	public static void unzip(String zipFile, String outputDir) throws Exception{
		ZipFile zip = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while(entries.hasMoreElements()){
			ZipEntry entry = entries.nextElement();
			File f = new File(outputDir, entry.getName());
			// The trailing separator matters: with output /out, entry ../out2/x resolves to
			// /out2/x, which starts with /out but not with /out/, so it is rejected.
			if(!f.getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath() + File.separator))
				throw new Exception("Entry is outside of the output folder: " + entry.getName());
			if(entry.isDirectory()){
				f.mkdirs();
				continue;
			}
			
			// A file entry can come before, or without, its directory entry, so its parent folders
			// are made here.
			f.getParentFile().mkdirs();
			InputStream is = zip.getInputStream(entry);
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buff = new byte[BUF_SIZE];
			int readCount = 0;
			while((readCount = is.read(buff)) != -1){
				fos.write(buff, 0, readCount);
			}
			fos.flush();
			fos.close();
			is.close();
		}
		zip.close();
	}
}
