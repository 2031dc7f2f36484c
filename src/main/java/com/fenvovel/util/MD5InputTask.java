/*
 * Reads a tab-separated list of application names and builds, downloads each build's war into a
 * workspace when it is not there yet, and writes an MD5 tree beside every build file. execute
 * parses the input once, checks the Workspace and URL settings, then runs md5File for each build.
 * md5File and checkFile recurse into .zip, .war and matched .jar archives. Each build runs under
 * its own try, so one failure does not stop the rest.
 */
package com.fenvovel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class MD5InputTask {
	private File inputFile;
	
	private String workspace;
	private String urlPrefix;
	
	/**
	 * Raw data lines with at least two tab-separated fields: a name followed by one or more
	 * builds.
	 */
	private ArrayList<String> diffList = new ArrayList<String>();
	
	public static void main(String[] args){
		MD5InputTask task = new MD5InputTask();
		task.setInputFile(new File("D:\\tnclient-java\\J2ME\\tools\\CompareTool\\input.txt"));
		task.execute();
	}
	
	public void execute(){
		System.out.println("Start to diff with input text file");
		try {
			String line;			
			FileInputStream fis = new FileInputStream(inputFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);			
			
			while((line=br.readLine()) != null){
				// Setting lines may appear anywhere, since both are checked only after the whole
				// file is read; the text after the first = is kept, trimmed.
				if(line.startsWith("Workspace")){
					workspace = line.substring(line.indexOf("=")+1).trim();
				}else if(line.startsWith("URL")){
					urlPrefix = line.substring(line.indexOf("=")+1).trim();
				}else if(line.startsWith("#")){
					continue;
				}else{
					String[] strs = line.split("\t");
					if(strs == null || strs.length < 2){
						continue;
					}					
					
					diffList.add(line);
				}
			}
			
			br.close();
			isr.close();
			fis.close();
			
			if(workspace == null || !new File(workspace).exists()){
				throw new Exception("Workspace isn't exist.");
			}
			
			if(urlPrefix == null || urlPrefix.equals("")){
				throw new Exception("URL prefix isn't exist.");
			}		
			
			
							
			for(String item : diffList){
				String[] items = item.split("\t");
				// Field 0 is the name; each later field is a build with any text from ( onward
				// dropped, e.g. fields app, 12(rc) and 13 yield builds 12 and 13.
				for(int i=1;i<items.length;i++){
					try{
						String buildNo = items[i];
						if(items[i].indexOf("(")!= -1){
							buildNo = items[i].substring(0,items[i].indexOf("("));
						}
						
						String localFile = null;
						// A build containing resourceFolder is taken as a local path and used as
						// is.
						if(buildNo.contains("resourceFolder")){
							localFile = buildNo;
						}else{
							// E.g. name app and build 12 give app-12-deploy.us.war and the URL
							// urlPrefix + app/12/app-12-deploy.us.war; DiffInputTask.download is
							// called only when that file is not already in the workspace.
							String file = items[0] + "-" + buildNo + "-deploy.us.war";
							String url = urlPrefix + items[0] + "/" + buildNo + "/" + file;
							localFile = workspace + File.separator + file;
							if(!new File(localFile).exists()){
								DiffInputTask.download(url,localFile);
							}
						}
						
						System.out.println("start to get MD5 for " + localFile);
						MD5Object md5Obj = md5File(new File(localFile),new File(localFile).getParent() + File.separator);
						writeCheckSumtoFile(md5Obj, localFile + ".md5");
						
					}catch (Exception e) {
						System.out.println("error in one item, go ahead.");
						e.printStackTrace();
					}				
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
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
	 * Only directories and archives accepted by checkFileType become nodes; any other file gets
	 * null, which checkFile avoids by testing checkFileType first. An archive's name must contain
	 * a dot, since its unpack directory is the path without the extension.
	 */
	public MD5Object md5File(File checkFile, String prefix) throws Exception {		
		if(checkFile.isDirectory() || checkFileType(checkFile.getAbsolutePath())){
			String outputDir = checkFile.getAbsolutePath();
			String md5Str = "";
			if(!checkFile.isDirectory()){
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
		return null;

		
	}
	
	public void checkFile(File checkFile,String prefix,TreeMap<String, MD5Object> checkSumMap) throws Exception{
		if(checkFile.isDirectory()){
			for(File f : checkFile.listFiles()){
				checkFile(f,prefix,checkSumMap);
			}
		}else{	
			if(checkFileType(checkFile.getAbsolutePath())){
				MD5Object md5Obj = md5File(checkFile,prefix);
				// Only matched .jar keys get digit runs replaced with _, e.g. lib/a-1.2.jar
				// becomes lib/a-_._.jar, so versions of one jar share a key; .zip and .war keys
				// stay exact.
				if(md5Obj.getFullName().endsWith(".jar")){
					checkSumMap.put(md5Obj.getFullName().replaceAll("[\\d]+", "_"), md5Obj);
				}else{
					checkSumMap.put(md5Obj.getFullName(), md5Obj);	
				}
			}else{
				// Other files, including jars DiffConfig rejects, become leaves keyed by their
				// unchanged relative path.
				String md5Str = MD5Util.getFileMD5String(checkFile);
				MD5Object md5Obj = new MD5Object();
				md5Obj.setFileName(checkFile.getName());
				md5Obj.setFilePath(checkFile.getAbsolutePath());
				md5Obj.setFullName(checkFile.getAbsolutePath().substring(prefix.length()));
				md5Obj.setMd5Str(md5Str);
				md5Obj.setHasChildren(false);
				checkSumMap.put(md5Obj.getFullName(), md5Obj);	
			}			
		}
	}
	
	/**
	 * Suffix tests are case-sensitive; .zip and .war always count as archives, .jar only when
	 * DiffConfig.checkIsMatch accepts the path.
	 */
	private boolean checkFileType(String absolutePath) throws Exception{
		if(absolutePath.endsWith(".zip")){
			return true;
		}
		
		if(absolutePath.endsWith(".war")){
			return true;
		}		
		
		
		if(absolutePath.endsWith(".jar")){			
			return DiffConfig.getInstance().checkIsMatch(absolutePath);
		}
		
		
		return false;
	}

	static final int BUF_SIZE = 8192;
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public File getInputFile() {
		return inputFile;
	}
}
