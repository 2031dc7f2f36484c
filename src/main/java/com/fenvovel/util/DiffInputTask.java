/*
 * Compares pairs of component builds listed in a tab-separated input file and writes two HTML
 * reports into the workspace. execute reads the Workspace and URL settings and the component
 * lines. For each pair it stages both sides under workspace/left and workspace/right, either by
 * copying local paths or by downloading WARs from the URL prefix. Each pair is first compared
 * through MapFormat.md5 checksum files with DiffMD5Task; if those are absent or the step fails,
 * DiffTask compares the two files directly. Results go into a collapsible detail report and a
 * summary with one row per component.
 */
package com.fenvovel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class DiffInputTask {
	private File inputFile;
	private String workspace;
	private String urlPrefix;
	/**
	 * Entries of the form name,left,right built from the input lines; later steps split them on
	 * commas again to get the fields back.
	 */
	private ArrayList<String> diffList = new ArrayList<String>();
	
	/**
	 * Buffer size used by every copy loop in this class.
	 */
	static final int BUF_SIZE = 8192;
	
	
	public static void main(String[] args){
		DiffInputTask task = new DiffInputTask();
		task.setInputFile(new File("D:\\tnclient-java\\J2ME\\tools\\CompareTool\\input.txt"));
		task.execute();
	}
	
	public void execute()
	{
		System.out.println("Start to diff with input text file");
		try
		{
			FileInputStream fis = new FileInputStream(inputFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			
			while(true)
			{
				String line = br.readLine();
				if(line == null)
					break;
				else if(line.startsWith("Workspace"))
				{
					// Takes the text after the first = and trims it, so Workspace = dir gives dir;
					// a later Workspace line overrides an earlier one, and the same holds for URL.
					workspace = line.substring(line.indexOf("=") + 1).trim();
				}
				else if(line.startsWith("URL"))
				{
					urlPrefix = line.substring(line.indexOf("=") + 1).trim();
				}
				else if(line.startsWith("#"))
				{
					continue;
				}
				else
				{
					// A component line needs at least three tab-separated fields (name, left,
					// right); extra fields are ignored and shorter lines are skipped. For example
					// name<TAB>195<TAB>196 becomes name,195,196.
					String[] strs = line.split("\t");
					if(strs != null && strs.length >= 3)
					{
						diffList.add(strs[0] + "," + strs[1] + "," + strs[2]);
					}
				}	
			}
			br.close();
			isr.close();
			fis.close();
			
			// Both settings are checked only after the whole file is read, so they may appear
			// anywhere in it.
			if(workspace == null || !new File(workspace).exists())
			{
				throw new Exception("Workspace isn't exist.");
			}
			
			if(urlPrefix == null || urlPrefix.equals(""))
			{
				throw new Exception("URL prefix isn't exist.");
			}
			
			StringBuffer htmlSumarySb = new StringBuffer();
			htmlSumarySb.append("<html>\n");
			htmlSumarySb.append("<head>\n");
			htmlSumarySb.append("</head>\n");
			
			htmlSumarySb.append("<body>\n");
			htmlSumarySb.append("<table border=\"1\">\n");
			htmlSumarySb.append("<tr><td>Component Name</td><td>Added</td>"
					+ "<td>Deleted</td><td>Changed</td>"
					+ "<td>File Path</td></tr>\n");
			
			StringBuffer htmlSb = new StringBuffer();
			htmlSb.append("<html>\n");
			htmlSb.append("<head>\n");
			// menuChange toggles the display of the element whose id is passed. Each component
			// header row calls it with name_changed to show or hide that component's detail table.
			htmlSb.append("<script language='javascript'>\n");
			htmlSb.append("function menuChange(td_id)\n");
			htmlSb.append("{\n");
			htmlSb.append("    var obj=document.getElementById(td_id)\n");
			htmlSb.append("    if(obj.style.display == \"none\")\n");
			htmlSb.append("    {\n");
			htmlSb.append("        obj.style.display = \"\";\n");
			htmlSb.append("    }\n");
			htmlSb.append("    else\n");
			htmlSb.append("    {\n");
			htmlSb.append("        obj.style.display = \"none\";\n");
			htmlSb.append("    }\n");
			htmlSb.append("}\n");
			htmlSb.append("</script>\n");
			htmlSb.append("</head>\n");
			htmlSb.append("<body>\n");
			htmlSb.append("<table border=\"0\">\n");
			htmlSb.append("<tr>\n");
			htmlSb.append("<td colspan=2><B>All Components Compare Result</B></td>\n");
			htmlSb.append("</tr>\n");
			
			String leftDir = workspace + File.separator + "left"
				+ File.separator;
			String rightDir = workspace + File.separator + "right"
				+ File.separator;
			
			// Staging directories for the two sides of every pair; they stay between runs and so
			// act as a download cache.
			if(!new File(leftDir).exists())
				new File(leftDir).mkdirs();
			
			if(!new File(rightDir).exists())
				new File(rightDir).mkdirs();
			
			for(String item : diffList)
			{
				String localFile1 = "";
				String localFile2 = "";
				
				try{
					// A second field containing the platform path separator marks a local pair;
					// otherwise both fields are build numbers to download. Anything from the first
					// ( onward is dropped, so 195(rc) becomes 195.
					if(item.split(",")[1].contains(File.separator))
					{
						//local setting
						String realPath1 = item.split(",")[1];
						if(item.split(",")[1].indexOf("(") != -1)
							realPath1 = item.split(",")[1].substring(0, item.split(",")[1].indexOf("("));
					
						String realPath2 = item.split(",")[2];
						if(item.split(",")[2].indexOf("(") != -1)
							realPath2 = item.split(",")[2].substring(0, item.split(",")[2].indexOf("("));

						// A source whose parent directory path contains the workspace string is
						// used in place. Any other source is copied into left or right under its
						// own name, after an earlier copy is deleted recursively so stale files
						// don't survive.
						if(new File(realPath1).getParent().contains(workspace))
						{
							localFile1 = realPath1;
						}
						else
						{
							localFile1 = leftDir + new File(realPath1).getName();
						
							if(new File(localFile1).exists()){
								System.out.println("start to del " + localFile1);
								deleteDir(new File(localFile1));
							}
						
							System.out.println("start to copy " + realPath1 + " to " + localFile1);
							copyFile(realPath1, localFile1);
						}
				
						if(new File(realPath2).getParent().contains(workspace))
						{
							localFile2 = realPath2;
						}
						else
						{
							localFile2 = rightDir + new File(realPath2).getName();
						
							if(new File(localFile2).exists()){
								System.out.println("start to del " + localFile2);
								deleteDir(new File(localFile2));
							}
						
							System.out.println("start to copy " + realPath2 + " to " + localFile2);
							copyFile(realPath2, localFile2);
						}
					}
					else
					{
						//remote setting
						String buildNo1 = item.split(",")[1];
						if(item.split(",")[1].indexOf("(") != -1)
							buildNo1 = item.split(",")[1].substring(0, item.split(",")[1].indexOf("("));
					
						String buildNo2 = item.split(",")[2];
						if(item.split(",")[2].indexOf("(") != -1)
							buildNo2 = item.split(",")[2].substring(0, item.split(",")[2].indexOf("("));
					
						// For name foo and build 195 the file is foo-195-deploy.us.war, fetched
						// from urlPrefix followed by foo/195/foo-195-deploy.us.war.
						String file1 = item.split(",")[0] + "-" + buildNo1 + "-deploy.us.war";
						String file2 = item.split(",")[0] + "-" + buildNo2 + "-deploy.us.war";
					
						String url1 = urlPrefix + item.split(",")[0] + "/" + buildNo1 + "/" + file1;
						String url2 = urlPrefix + item.split(",")[0] + "/" + buildNo2 + "/" + file2;
					
						localFile1 = leftDir + file1;
						localFile2 = rightDir + file2;
					
						// An already downloaded WAR is reused; only missing files are fetched.
						if(!new File(localFile1).exists())
							download(url1, localFile1);
						if(!new File(localFile2).exists())
							download(url2, localFile2);
					}
				}
				catch(Exception e)
				{
					//the diff below reports this item as an error
					System.out.println("error in one item, go ahead.");
					e.printStackTrace();
				}
				
				System.out.println("start to diff " + localFile1 + " and " + localFile2);
				
				try{
					File f1, f2;
					
					// Directory sides are compared through a MapFormat.md5 file at the top of each
					// directory; if either file is missing, control falls through to DiffTask.
					if(new File(localFile1).isDirectory())
					{
						f1 = new File(localFile1 + File.separator + "MapFormat.md5");
						f2 = new File(localFile2 + File.separator + "MapFormat.md5");
						
						if(f1.exists() && f2.exists())
						{
							DiffMD5Task diffMD5Task = new DiffMD5Task();
							
							MD5Object md5Object1 = diffMD5Task.unSerialMD5Object(f1);
							MD5Object md5Object2 = diffMD5Task.unSerialMD5Object(f2);
						    String[] retStr = 
						    	diffMD5Task.compareCheckSum(md5Object1.getChildren(), 
						    		md5Object2.getChildren(), "","");
						    
						    // The third result element holds the added, deleted and changed counts
						    // as a comma-separated triple, for example 3,0,1; the second element
						    // holds the HTML rows for the detail table.
						    String[] counts = retStr[2].split(",");
						    int addCount = Integer.valueOf(counts[0]);
						    int delCount = Integer.valueOf(counts[1]);
						    int chgCount = Integer.valueOf(counts[2]);
						    
						    // Summary columns: name, added, deleted, changed, and the two raw
						    // input fields joined by vs.
						    htmlSumarySb.append("<tr><td>" + item.split(",")[0] + "</td><td>" 
									+ addCount + "</td><td>" 
									+ delCount + "</td><td>" 
									+ chgCount + "</td><td>" 
									+ item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2]
									+ "</td></tr>\n");
							
						    htmlSb.append("<tr bgcolor=#8181F7><td noWrap>Change</td><td onclick=\"menuChange('" + item.split(",")[0] + "_changed')\">" 
									+ item.split(",")[0] + "(" + item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2] +")</td></tr>\n");		
						    htmlSb.append("<tr><td>&nbsp;</td><td>\n");
						    htmlSb.append("<table border=\"0\" id = \"" +  item.split(",")[0] + "_changed\" cellPadding=5>");
						    htmlSb.append(retStr[1]);
						    htmlSb.append("</table>\n");
						    htmlSb.append("</td></tr>\n");
								
						    // Skips the DiffTask fallback, since this pair is already reported.
						    continue;
						}
					}
					else
					{
						// Non-directory sides are opened as zip archives and compared through
						// their MapFormat.md5 entries when both archives contain one.
						ZipFile zipFile1 = new ZipFile(localFile1);
						ZipEntry entry1 = zipFile1.getEntry("MapFormat.md5");
			
						ZipFile zipFile2 = new ZipFile(localFile2);
						ZipEntry entry2 = zipFile2.getEntry("MapFormat.md5");
			
						if(entry1 != null && entry2 != null)
						{
							// Each entry is extracted to workspace/MapFormat.md5.1 or .2, since
							// unSerialMD5Object is given a File rather than a stream.
							String md5File1 = workspace + File.separator + entry1.getName() + ".1";
							String md5File2 = workspace + File.separator + entry2.getName() + ".2";
							
							BufferedInputStream bis = new BufferedInputStream(zipFile1.getInputStream(entry1));
							FileOutputStream fos = new FileOutputStream(md5File1);
							BufferedOutputStream bos = new BufferedOutputStream(fos, BUF_SIZE);
							byte[] data = new byte[BUF_SIZE];
							int count;
							while ((count = bis.read(data, 0, BUF_SIZE)) != -1) {
								bos.write(data, 0, count);
							}
							bos.flush();
							bos.close();
							bis.close();
			
							bis = new BufferedInputStream(zipFile2.getInputStream(entry2));
							fos = new FileOutputStream(md5File2);
							bos = new BufferedOutputStream(fos, BUF_SIZE);
							while ((count = bis.read(data, 0, BUF_SIZE)) != -1) {
								bos.write(data, 0, count);
							}
							bos.flush();
							bos.close();
							bis.close();
			
							zipFile1.close();
							zipFile2.close();
							
							DiffMD5Task diffMD5Task = new DiffMD5Task();
							
							MD5Object md5Object1 = diffMD5Task.unSerialMD5Object(new File(md5File1));
							MD5Object md5Object2 = diffMD5Task.unSerialMD5Object(new File(md5File2));
						    String[] retStr = 
						    	diffMD5Task.compareCheckSum(md5Object1.getChildren(), 
						    		md5Object2.getChildren(), "","");
						    
						    String[] counts = retStr[2].split(",");
						    int addCount = Integer.valueOf(counts[0]);
						    int delCount = Integer.valueOf(counts[1]);
						    int chgCount = Integer.valueOf(counts[2]);
						    
						    htmlSumarySb.append("<tr><td>" + item.split(",")[0] + "</td><td>" 
									+ addCount + "</td><td>" 
									+ delCount + "</td><td>" 
									+ chgCount + "</td><td>" 
									+ item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2]
									+ "</td></tr>\n");
							
						    htmlSb.append("<tr bgcolor=#8181F7><td noWrap>Change</td><td onclick=\"menuChange('" + item.split(",")[0] + "_changed')\">" 
									+ item.split(",")[0] + "(" + item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2] +")</td></tr>\n");		
						    htmlSb.append("<tr><td>&nbsp;</td><td>\n");
						    htmlSb.append("<table border=\"0\" id = \"" +  item.split(",")[0] + "_changed\" cellPadding=5>");
						    htmlSb.append(retStr[1]);
						    htmlSb.append("</table>\n");
						    htmlSb.append("</td></tr>\n");
								
						    continue;
						}
						else
						{
							zipFile1.close();
							zipFile2.close();
						}
					}
				}
				catch(Exception e)
				{
					// Any failure in the checksum path, including a side that is not a zip
					// archive, falls back to DiffTask.
					System.out.println("Process by md5 file failed, use the diffTask instead.");
				}
				
				
				// Fallback comparison of the two staged files. DiffTask reports through its public
				// fields exception, addCount, delCount, chgCount and the three HTML buffers, which
				// are read below.
				DiffTask diffTask = new DiffTask();
				diffTask.setComponentName(item.split(",")[0]);
				diffTask.setFile1(new File(localFile1));
				diffTask.setFile2(new File(localFile2));
				diffTask.setPrefix("");
				
				diffTask.execute();
				
				// A set exception produces a red Error row whose detail table shows the exception
				// text; in the summary the three count columns are merged into one cell for it.
				if(diffTask.exception != null)
				{
					//error case
					htmlSumarySb.append("<tr><td>" + item.split(",")[0] + "</td><td colspan=3>" 
									+ diffTask.exception + "</td><td>" 
									+ item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2]
									+ "</td></tr>\n");
					htmlSb.append("<tr bgcolor=red><td noWrap>Error</td><td onclick=\"menuChange('" + item.split(",")[0] + "_changed')\">" 
									+ item.split(",")[0] + "(" + item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2] +")</td></tr>\n");		
					htmlSb.append("<tr><td>&nbsp;</td><td>\n");
					htmlSb.append("<table border=\"0\" id = \"" +  item.split(",")[0] + "_changed\" cellPadding=5>"
							+ "<tr><td>" + diffTask.exception + "</td></tr></table>\n");
					htmlSb.append("</td></tr>\n");
				}
				else if(diffTask.addCount + diffTask.delCount + diffTask.chgCount > 0)
				{
					//change case
					htmlSumarySb.append("<tr><td>" + item.split(",")[0] + "</td><td>" 
									+ diffTask.addCount + "</td><td>" 
									+ diffTask.delCount + "</td><td>" 
									+ diffTask.chgCount + "</td><td>" 
									+ item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2]
									+ "</td></tr>\n");
					
					htmlSb.append("<tr bgcolor=#8181F7><td noWrap>Change</td><td onclick=\"menuChange('" + item.split(",")[0] + "_changed')\">" 
									+ item.split(",")[0] + "(" + item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2] +")</td></tr>\n");		
					htmlSb.append("<tr><td>&nbsp;</td><td>\n");
					htmlSb.append("<table border=\"0\" id = \"" +  item.split(",")[0] + "_changed\" cellPadding=5>");
					
					// Each fragment is added only when its buffer exists and its count is
					// positive, so for counts 2,0,0 only the added rows appear.
					if(diffTask.addHtmlSb != null && diffTask.addCount > 0)
						htmlSb.append(diffTask.addHtmlSb.toString() + "\n");
					
					if(diffTask.delHtmlSb != null && diffTask.delCount > 0)
						htmlSb.append(diffTask.delHtmlSb.toString() + "\n");
					
					if(diffTask.chgHtmlSb != null && diffTask.chgCount > 0)
						htmlSb.append(diffTask.chgHtmlSb.toString() + "\n");
					
					htmlSb.append("</table>\n");
					htmlSb.append("</td></tr>\n");
				}
				else
				{
					//no change case
					htmlSumarySb.append("<tr><td>" + item.split(",")[0] + "</td><td>0</td><td>0</td><td>0</td><td>" 
									+ item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2]
									+ "</td></tr>\n");
					
					// An unchanged component gets a plain row with no onclick and no detail table.
					htmlSb.append("<tr><td noWrap>No Change</td><td>" 
							+ item.split(",")[0] + "(" + item.split(",")[1] + "&nbsp;&nbsp;vs&nbsp;&nbsp;" + item.split(",")[2] +")</td></tr>\n");						
				}
			}
			
			htmlSb.append("</table>\n");
			htmlSb.append("</body>\n");
			
			htmlSumarySb.append("</table>\n");
			htmlSumarySb.append("</body>\n");
			
			// Both reports are written only after every pair is processed, overwriting earlier
			// reports; getBytes uses the platform default charset.
			FileOutputStream fos = new FileOutputStream(workspace + File.separator + "CompareResult.html");
			fos.write(htmlSb.toString().getBytes());
			fos.flush();
			fos.close();
			System.out.println("Html report was saved as " + workspace + File.separator + "CompareResult.html");
			
			fos = new FileOutputStream(workspace + File.separator + "CompareResultSummary.html");
			fos.write(htmlSumarySb.toString().getBytes());
			fos.flush();
			fos.close();
			System.out.println("Html report was saved as " + workspace + File.separator + "CompareResultSummary.html");
			
		} catch (Exception e) {
			// Failures that reach here are printed, not rethrown; if they happen before the
			// writes, no report is produced.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes the children before the directory itself, because File.delete cannot remove a
	 * non-empty directory; a false result from delete is ignored.
	 */
	private static void deleteDir(File f)
	{
		if(f.isDirectory())
		{
			for(File item : f.listFiles())
			{
				deleteDir(item);
			}
		}
		
		f.delete();
	}
	
	/**
	 * Recursively copies a file or a directory tree, creating target directories as needed and
	 * overwriting existing files.
	 */
	private void copyFile(String realPath, String localFile) throws Exception
	{
		File f = new File(realPath);
		File l = new File(localFile);
		
		if(f.isDirectory())
		{
			if(!l.exists())
				l.mkdirs();
			for(File item : f.listFiles())
			{
				copyFile(item.getAbsolutePath(), localFile + File.separator + item.getName());
			}
		}
		else
		{
			FileInputStream fis = new FileInputStream(f);
			FileOutputStream fos = new FileOutputStream(l);
			
			byte[] buff = new byte[BUF_SIZE];
			while(true)
			{
				int readCount = fis.read(buff);
				if(readCount == -1)
					break;
				fos.write(buff, 0 , readCount);
			}
			
			fos.flush();
			fos.close();
			fis.close();
		}
	}
	
	/**
	 * Any status other than 200 throws before the local file is created, so a failed request
	 * leaves no file and a later run tries again. The body is streamed to disk in BUF_SIZE chunks.
	 */
	public static void download(String url, String localFile) throws Exception{
		System.out.println("start to download " + url + " to " + localFile);
		
		HttpClient httpClient = new HttpClient();
		HttpMethod getMethod = new GetMethod(url);
		int status = httpClient.executeMethod(getMethod);
		if(status != HttpStatus.SC_OK)
			throw new Exception("Download failed with status " + status + ": " + url);
		
		InputStream is = getMethod.getResponseBodyAsStream();
		FileOutputStream fos = new FileOutputStream(localFile);
		
		byte[] buff = new byte[BUF_SIZE];
		while(true)
		{
			int readCount = is.read(buff);
			if(readCount == -1)
				break;
			fos.write(buff, 0 , readCount);
		}
		fos.flush();
		fos.close();
		is.close();
	}
	
	/**
	 * The input file must be set before execute runs.
	 */
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}
	public File getInputFile() {
		return inputFile;
	}
	
}
