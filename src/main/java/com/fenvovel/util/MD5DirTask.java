/*
 * Builds an MD5 tree for one directory and saves it inside that directory. execute copies dir to a
 * sibling md5temp directory and walks the copy through md5File and checkFile, which call each
 * other recursively. It then writes the resulting MD5Object tree and deletes the copy. Archives
 * accepted by DiffConfig.checkIsMatch are handed to ZipUtil.unzip with a directory beside them,
 * and the files in that directory become the archive node's children. setDir must run before
 * execute.
 */
package com.fenvovel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

public class MD5DirTask {
	/**
	 * Directory to hash; must be set before execute, and its parent is where md5temp is created.
	 */
	private File dir;
	
	public static void main(String[] args){
		MD5DirTask task = new MD5DirTask();
		task.setDir(new File("E:\\test3\\left\\local_app_fwk"));
		task.execute();
	}
	
	public void execute(){
		System.out.println("Start to generate md5 with directory");
		try {			
			// E.g. dir /a/app gives /a/md5temp; a leftover copy from an earlier run is removed
			// first.
			String md5TempPath = dir.getParent() + File.separator + "md5temp";
			
			if(new File(md5TempPath).exists()){
				System.out.println("start to del " + md5TempPath);
				deleteDir(new File(md5TempPath));
			}
			
			System.out.println("start to copy " + dir.getAbsolutePath() + " to " + md5TempPath);
			// md5File passes ZipUtil.unzip directories beside each archive, so working on the copy
			// keeps them out of dir, and the final deleteDir removes them.
			copyFile(dir.getAbsolutePath(), md5TempPath);
			
			System.out.println("start to get MD5 for " + md5TempPath);
			MD5Object md5Obj = md5File(new File(md5TempPath),new File(md5TempPath).getParent() + File.separator);
			// Written into the original dir, so the result outlives the deleted copy.
			writeCheckSumtoFile(md5Obj, dir.getAbsolutePath() + File.separator + "MapFormat.md5");
			
			System.out.println("start to del " + md5TempPath);
			deleteDir(new File(md5TempPath));
			
		}catch (Exception e) {
			System.out.println("error in one item, go ahead.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints the text form, then stores the tree Java-serialized in fileName and as nested HTML
	 * tables in fileName plus .html.
	 */
	private void writeCheckSumtoFile(MD5Object md5Obj, String fileName) throws Exception{
		File file = new File(fileName);
		System.out.println(md5Obj.toText(""));
		FileOutputStream fos = new FileOutputStream(file);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(md5Obj);
		oos.flush();
		oos.close();
		
		fos = new FileOutputStream(fileName + ".html");
		fos.write(md5Obj.toHtml().getBytes());
		fos.flush();
		fos.close();
	}

	/**
	 * A file's name must contain a dot: the extension is cut off to name the unpack directory, and
	 * the archive's own digest is kept; a directory is walked in place. E.g. /t/md5temp/x.jar with
	 * prefix /t/ is named md5temp/x.jar, and its children are named relative to /t/md5temp/x.
	 */
	public MD5Object md5File(File checkFile, String prefix) throws Exception {
		String outputDir = checkFile.getAbsolutePath();
		String md5Str = "";
		if (!checkFile.isDirectory()) {
			outputDir = outputDir.substring(0,outputDir.lastIndexOf("."));
			ZipUtil.unzip(checkFile.getAbsolutePath(), outputDir);
			md5Str = MD5Util.getFileMD5String(checkFile);
		}

		MD5Object md5Obj = new MD5Object();
		md5Obj.setFileName(checkFile.getName());
		md5Obj.setFilePath(checkFile.getAbsolutePath());
		md5Obj.setFullName(checkFile.getAbsolutePath().substring(prefix.length()));
		md5Obj.setMd5Str(md5Str);
		md5Obj.setHasChildren(true);
		
		prefix = outputDir + File.separator;

		checkFile(new File(outputDir), prefix,md5Obj.getChildren());

		return md5Obj;
	}
	
	public void checkFile(File checkFile,String prefix,TreeMap<String, MD5Object> checkSumMap) throws Exception{
		if(checkFile.isDirectory()){
			// The listing is taken once, so a directory unpacked from an archive during this loop
			// is not in this array.
			for(File f : checkFile.listFiles()){
				checkFile(f,prefix,checkSumMap);
			}
		}else{
			MD5Object md5Obj = null;			
			if(DiffConfig.getInstance().checkIsMatch(checkFile.getAbsolutePath())){
				md5Obj = md5File(checkFile,prefix);
			}else{
				String md5Str = MD5Util.getFileMD5String(checkFile);
				md5Obj = new MD5Object();
				md5Obj.setFileName(checkFile.getName());
				md5Obj.setFilePath(checkFile.getAbsolutePath());
				md5Obj.setFullName(checkFile.getAbsolutePath().substring(prefix.length()));
				md5Obj.setMd5Str(md5Str);
				md5Obj.setHasChildren(false);
			}
			
			// Digit runs are replaced, e.g. lib/foo-1.2.jar becomes lib/foo-_._.jar, so entries
			// that differ only in version share a key, and the later one replaces the earlier.
			if(DiffConfig.getInstance().isRemoveVersion(md5Obj.getFullName())){
				checkSumMap.put(md5Obj.getFullName().replaceAll("[\\d]+", "_"), md5Obj);
			}else{
				checkSumMap.put(md5Obj.getFullName(), md5Obj);
			}
		}
	}
	
	
	
	/**
	 * Deletes children first, since File.delete does not remove a non-empty directory.
	 */
	private static void deleteDir(File f){
		if(f.isDirectory()){
			for(File item  : f.listFiles()){
				deleteDir(item);
			}
		}
		
		f.delete();
	}
	
	/**
	 * Copies a file in BUF_SIZE chunks, or recreates a directory with mkdirs and copies its
	 * entries into it recursively.
	 */
	private void copyFile(String realPath,String localFile) throws Exception{
		File f = new File(realPath);
		File l = new File(localFile);
		
		if(!f.isDirectory()){
			FileInputStream fis = new FileInputStream(f);
			FileOutputStream fos = new FileOutputStream(l);
			byte[] buff = new byte[MD5DirTask.BUF_SIZE];

			int readCount = 0;

			while ((readCount = fis.read(buff)) != -1) {
				fos.write(buff, 0, readCount);
			}

			fos.flush();
			fos.close();

			fis.close();	
			return;
		}
		
		if(!l.exists()){
			l.mkdirs();
		}
		
		for(File item : f.listFiles()){
			copyFile(item.getAbsolutePath(),localFile + File.separator + item.getName());
		}

	}

	static final int BUF_SIZE = 8192;
	public void setDir(File dir) {
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}
}
