/*
 * Finds files with identical MD5 digests inside each listed directory or archive and reports them
 * in one HTML page. execute reads the workspace and the tab-separated name and path entries,
 * copying any path outside the workspace into it. For each entry it adds a header row and a nested
 * table that getSameCheckResult fills with a row per digest shared by two or more files. The page
 * is saved as MD5SameCheck.html in the workspace.
 */
package com.fenvovel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class MD5SameCheckTask {
	private File inputFile;
	
	private String workspace;
	
	/**
	 * Entries are stored as name,path from the first two tab fields; neither may contain a comma,
	 * since they are split on commas again below.
	 */
	private ArrayList<String> checkList = new ArrayList<String>();
	
	public static void main(String[] args){
		MD5SameCheckTask task = new MD5SameCheckTask();
		task.setInputFile(new File("D:\\tnclient-java\\J2ME\\tools\\CompareTool\\inputSameCheck.txt"));
		task.execute();
	}
	
	public void execute(){
		System.out.println("Start to get same check with input text file");
		try {
			String line;			
			FileInputStream fis = new FileInputStream(inputFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);			
			
			while((line=br.readLine()) != null){
				if(line.startsWith("Workspace")){
					workspace = line.substring(line.indexOf("=")+1).trim();
				}else if(line.startsWith("#")){
					continue;
				}else{
					String[] strs = line.split("\t");
					if(strs == null || strs.length < 2){
						continue;
					}					
					
					checkList.add(strs[0] + "," + strs[1]);
				}
			}
			
			br.close();
			isr.close();
			fis.close();
			
			if(workspace == null || !new File(workspace).exists()){
				throw new Exception("Workspace isn't exist.");
			}	
							
			StringBuffer htmlSumarySb = new StringBuffer();
			htmlSumarySb.append("<html>\n");
			htmlSumarySb.append("<head>\n");
			htmlSumarySb.append("</head>\n");
			htmlSumarySb.append("<body>\n");
			htmlSumarySb.append("<table border=\"1\">\n");
			
			for(String item : checkList){
				String realPath = item.split(",")[1];
				String localFile = null;
				// A substring test on the parent's path text decides whether the entry is already
				// in the workspace; if not, any old copy with the same name is deleted and a fresh
				// one is made there.
				if(!new File(realPath).getParent().contains(workspace)){
					localFile =  workspace + File.separator + new File(realPath).getName();
					
					if(new File(localFile).exists()){
						System.out.println("start to del " + localFile);
						deleteDir(new File(localFile));
					}
					
					System.out.println("start to copy " + realPath + " to " + localFile);
					copyFile(realPath, localFile);
				}else{
					localFile = realPath;
				}
				
				System.out.println("start to get same check with " + localFile);
				// The header shows name(path); the inner table's id is the name plus _changed, the
				// same value the header's onclick passes to menuChange.
				htmlSumarySb.append("<tr bgcolor=red><td noWrap onclick=\"menuChange('" + item.split(",")[0] + "_changed')\">" + item.split(",")[0] + "(" + item.split(",")[1] + ")</td></tr>\n");
				htmlSumarySb.append("<tr><td><table border=\"0\" id = \"" + item.split(",")[0] + "_changed\" cellPadding=5>\n");
				htmlSumarySb.append("<tr><td>Count</td><td>MD5 Value</td><td>File Path</td></tr>\n");
				getSameCheckResult(new File(localFile),htmlSumarySb);
				htmlSumarySb.append("</table></td></tr>\n");			
			}			
			
			htmlSumarySb.append("</table>\n");			
			htmlSumarySb.append("</body>\n");	
			FileOutputStream fos = new FileOutputStream(workspace + File.separator + "MD5SameCheck.html");
			fos.write(htmlSumarySb.toString().getBytes());
			fos.flush();
			fos.close();
			System.out.println("Html report was saved as " + workspace + File.separator + "MD5SameCheck.html");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For a file, the name must contain a dot: the archive is unpacked to its path minus the
	 * extension, which is then scanned; a directory is scanned in place. Returns the scanned
	 * directory.
	 */
	public String getSameCheckResult(File checkFile,StringBuffer htmlSumarySb) throws Exception {
		String outputDir = checkFile.getAbsolutePath();
		if (!checkFile.isDirectory()) {
			outputDir = outputDir.substring(0,outputDir.lastIndexOf("."));
			ZipUtil.unzip(checkFile.getAbsolutePath(), outputDir);
		}
		
		HashMap<String, ArrayList<String>> md5Map = new HashMap<String, ArrayList<String>>();
		
		fetchFileMD5(new File(outputDir),md5Map);
		
		// Groups digests by how many files share them; the TreeMap puts rows in ascending count,
		// e.g. digests shared by 2 files before those shared by 5, while equal counts follow
		// HashMap order.
		TreeMap<Integer, ArrayList<String>> countMap = new TreeMap<Integer, ArrayList<String>>();
		Iterator<String> it = md5Map.keySet().iterator();

		while(it.hasNext()){
			String key = it.next();
			Integer count = md5Map.get(key).size();
			ArrayList<String> md5KeyArray = countMap.get(count);
			if(md5KeyArray == null){
				md5KeyArray = new ArrayList<String>();
				countMap.put(count, md5KeyArray);
			}
			md5KeyArray.add(key);
		}
		
		Iterator<Integer> itc = countMap.keySet().iterator();
		while(itc.hasNext()){
			Integer key = itc.next();
			// A count of 1 means a unique file, so only duplicates are reported.
			if(key < 2){
				continue;
			}
			
			ArrayList<String> md5KeyArray = countMap.get(key);
			for(String md5Key : md5KeyArray){
				ArrayList<String> md5Array = md5Map.get(md5Key);
				StringBuffer filePathSb = new StringBuffer();
				for(String item : md5Array){
					filePathSb.append(item + "<br/>");
				}
				// E.g. three files with digest d give one row: 3, d, and the three paths, each
				// followed by <br/>.
				htmlSumarySb.append("<tr><td>" + key + "</td><td>" + md5Key + "</td><td noWrap>" + filePathSb.toString() + "</td></tr>\n");
			}
		}

		return outputDir;
	}
	
	/**
	 * Every regular file in the tree adds its absolute path to the list for its digest; archives
	 * are not unpacked here, so they count as single files.
	 */
	private void fetchFileMD5(File checkFile, HashMap<String, ArrayList<String>> md5Map) throws Exception{
		if(checkFile.isDirectory()){
			for(File f : checkFile.listFiles()){
				fetchFileMD5(f, md5Map);
			}
		}else{
			String md5Str = MD5Util.getFileMD5String(checkFile);
			ArrayList<String> md5Array = md5Map.get(md5Str);
			if(md5Array == null){
				md5Array = new ArrayList<String>();
				md5Map.put(md5Str, md5Array);
			}
			md5Array.add(checkFile.getAbsolutePath());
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
	 * entries into it recursively; a file's target parent must already exist.
	 */
	private void copyFile(String realPath,String localFile) throws Exception{
		File f = new File(realPath);
		File l = new File(localFile);
		
		if(!f.isDirectory()){
			FileInputStream fis = new FileInputStream(f);
			FileOutputStream fos = new FileOutputStream(l);
			byte[] buff = new byte[MD5SameCheckTask.BUF_SIZE];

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
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public File getInputFile() {
		return inputFile;
	}
}
