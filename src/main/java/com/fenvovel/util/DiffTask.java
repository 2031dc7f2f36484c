/*
 * Computes per-file MD5 checksums of one or two directory trees, unzipping any input that is not a
 * directory. With one tree it saves the checksums; with two it writes a text report of added,
 * deleted and changed files. checkFile fills a sorted map from relative path to digest=absolute
 * path. compareCheckSum walks both maps and pairs keys that differ only in digits when DiffConfig
 * allows. For entries DiffConfig marks as matching, it runs a nested DiffTask on the two files and
 * merges that child's public buffers, counts and exception string into its own report.
 */
package com.fenvovel.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * ant compare task
 *
 */
public class DiffTask {
    /**
     * Required input; a non-directory is unzipped next to itself before scanning.
     */
    private File file1;
    /**
     * Optional; when null, execute only saves file1's checksums.
     */
    private File file2;
    private String componentName;
    /**
     * Put before entry names in HTML rows; a parent task sets it to the chain of enclosing entry
     * names.
     */
    private String prefix;
    /**
     * The folder actually scanned: file1 itself, or the extraction target for an archive. Nested
     * tasks resolve keys against it.
     */
    private String outputDir1;
    private String outputDir2;
    
    /**
     * Report sections built by compareCheckSum and kept public so a parent task can splice a
     * child's results into its own. They stay null when execute only writes checksums or fails
     * before comparing.
     */
    public StringBuffer addSb;
    public StringBuffer delSb;
    public StringBuffer chgSb;
    public StringBuffer addHtmlSb;
    public StringBuffer delHtmlSb;
    public StringBuffer chgHtmlSb;
    
    /**
     * Totals for this task, including those merged in from nested tasks.
     */
    public int chgCount = 0;
    public int delCount = 0;
    public int addCount = 0;
    /**
     * Stack trace text of a failure inside execute; a parent task rethrows it as a new Exception.
     */
    public String exception = null;
    
    /**
     * Indent put before each text report line; nested tasks use two tabs.
     */
    private String lineIndent = "";
    
    /**
     * Arguments are component name, first file and optional second file; with only one argument,
     * args[1] throws. Paths are made absolute so getParent names a real folder for the output
     * file.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage:\njava -jar CompareTool.jar componentName file1 [file2]\nOr used for Ant task");
            return;
        }
        
        DiffTask task = new DiffTask();
        task.setComponentName(args[0]);   
        File f1 = new File(args[1]).getAbsoluteFile();
        task.setFile1(f1);
        if (args.length > 2) {
            File f2 = new File(args[2]).getAbsoluteFile();
            task.setFile2(f2);
        }
        
        task.execute();
    }
    
    public void execute() {
        try {            
            if (file1 == null) {
                System.out.println("The first file must be provided.");
                return;
            }
            
            outputDir1 = file1.getAbsolutePath();                        
            
            //if it is not a directory
            if (!file1.isDirectory()) {
                //if it is a zip file with other extension, then outputDir1 should not have extension
                outputDir1 = outputDir1.substring(0, outputDir1.lastIndexOf("."));
                
                // The archive is extracted into a folder named after it minus its last extension,
                // e.g. /x/app.war into /x/app. A path with no dot makes substring throw, and the
                // catch records it.
                ZipUtil.unzip(file1.getAbsolutePath(), outputDir1);
            }
            
            TreeMap<String, String> checkSumMap1 = new TreeMap<String, String>();
            // The prefix ends in a separator, so keys come out relative without a leading one.
            checkFile(new File(outputDir1), outputDir1 + File.separator, checkSumMap1);
            
            //compare 2 files: directory or zip file
            if (file2 != null) {
                outputDir2 = file2.getAbsolutePath();

                if (!file2.isDirectory()) {
                    //if it is a zip file with other extension, then outputDir2 should not have extension
                    outputDir2 = outputDir2.substring(0, outputDir2.lastIndexOf("."));
                    
                    ZipUtil.unzip(file2.getAbsolutePath(), outputDir2);
                }  
                
                TreeMap<String, String> checkSumMap2 = new TreeMap<String, String>();                
                checkFile(new File(outputDir2), outputDir2 + File.separator, checkSumMap2);
                
                // The report is named first--second.txt and placed in file2's folder.
                compareCheckSum(checkSumMap1, checkSumMap2, file2.getParent() + File.separator + file1.getName() + "--" + file2.getName() + ".txt");                
            } else {
                // Single-tree mode: checksums go to <file1 name>.txt beside file1.
                String savePath = file1.getParent() + File.separator + file1.getName() + ".txt";
                writeCheckSumtoFile(checkSumMap1, savePath);
                System.out.println("Check sum was saved in " + savePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            //record the exception stack
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The trace is printed and also kept as text in exception; this is how a nested task's
            // failure reaches its parent.
            PrintStream ps = new PrintStream(baos);            
            e.printStackTrace(ps);
            exception = baos.toString();                     
        }
        
        return;
    }
    
    /**
     * write check sum to the file
     */
    public void writeCheckSumtoFile(TreeMap<String, String> checkSumMap, String savePath) throws Exception {
        // Writes one key=digest line per entry in sorted key order and drops the path part of each
        // value; uses the platform default charset.
        FileOutputStream fos = new FileOutputStream(savePath);        
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(osw);
        
        //for sorted key
        Iterator<String> it = checkSumMap.keySet().iterator();        
        while (it.hasNext()) {
            String key = it.next();
            String value = checkSumMap.get(key);
            // Cuts at the first '=', so the digest must contain none while the path may.
            String chksum = value.substring(0, value.indexOf("="));
            bw.write(key + "=" + chksum + System.getProperty("line.separator"));
        }
        
        bw.flush();
        bw.close();
        fos.close();
    }
    
    /**
     * recursively get the file checksum
     */
    public void checkFile(File checkFile, String prefix, TreeMap<String, String> checkSumMap) throws Exception {
        // A directory adds nothing itself, only its files, so empty folders never appear in the
        // map.
        if (checkFile.isDirectory()) {
            for (File f : checkFile.listFiles()) {
                checkFile(f, prefix, checkSumMap);
            }
        } else {
            // Example: prefix /x/app/ and file /x/app/lib/a.jar give key lib/a.jar and value
            // <digest>=/x/app/lib/a.jar.
            String md5Str = MD5Util.getFileMD5String(checkFile);     
            //key is the path relative to prefix, value is md5sum=absolute path
            checkSumMap.put(checkFile.getAbsolutePath().substring(prefix.length()),  md5Str + "=" + checkFile.getAbsolutePath());
        }
    }
       
    /**
     * recursively compare file md5
     */
    private void compareCheckSum(TreeMap<String, String> checkSumMap1, TreeMap<String, String> checkSumMap2, String reportFilePath) throws Exception {
        // Fills this task's six buffers and three counts, then writes only the text sections to
        // reportFilePath. It removes processed keys from checkSumMap2, so whatever is left at the
        // end is reported as added.
        System.out.println("Start get the compare report");
        
        String line_separator = System.getProperty("line.separator");
        
        //added record
        addSb = new StringBuffer(line_separator + lineIndent + "Items added:" + line_separator);
        addHtmlSb = new StringBuffer();
        //deleted record
        delSb = new StringBuffer(line_separator + lineIndent + "Items deleted:" + line_separator);
        delHtmlSb = new StringBuffer();
        //changed record
        chgSb = new StringBuffer(line_separator + lineIndent + "Items changed:" + line_separator);
        chgHtmlSb = new StringBuffer();
        
        //for sorted key
        Iterator<String> it = checkSumMap1.keySet().iterator();        
        while (it.hasNext()) {
            String key = it.next();   
            
            // Ignored keys are skipped in both passes.
            boolean isIgnore = DiffConfig.getInstance().checkIsIgnore(key);
            if (isIgnore) {
                continue;
            }

            String value = checkSumMap1.get(key);
            // Values are split at the first '=' into digest and absolute path; the path becomes
            // the link target of the digest in HTML rows.
            String chksum1 = value.substring(0, value.indexOf("="));   
            String url1 = value.substring(value.indexOf("=") + 1);   
            
            if (checkSumMap2.containsKey(key)) {
                String value2 = checkSumMap2.get(key);
                
                String chksum2 = value2.substring(0, value2.indexOf("="));
                String url2 = value2.substring(value2.indexOf("=") + 1);

                //exists on the both sides
                if (!chksum1.equals(chksum2)) {
                    //does not match
                    boolean isMatch = DiffConfig.getInstance().checkIsMatch(key);
                    if (isMatch) {
                        //if matches: compare the get the detail compare information of the files or folders
                        DiffTask task = new DiffTask();
                        // Adds the key's last path segment to the component name, e.g. core with
                        // lib/x.jar gives core_x.jar.
                        task.setComponentName(componentName + "_" + key.substring(key.lastIndexOf(File.separator) + 1));
                        task.setFile1(new File(outputDir1 + File.separator + key));
                        task.setFile2(new File(outputDir2 + File.separator + key));
                        
                        task.setLineIndent("\t\t");
                        task.setPrefix(prefix + key.substring(key.lastIndexOf(File.separator) + 1) + "&nbsp;-&nbsp;");
                        task.execute();
                        
                        //throw the exception
                        if (task.exception != null) {
                            // The child's stack trace text becomes this exception's message and
                            // ends this execute through its own catch.
                            throw new Exception(task.exception);
                        }
                        //if sum: is diff or added > 0 or deleted > 0 or changed > 0, then add to the change flag by directly combining all the string including the final line_seperator and assign the chgCount
                        if (task.addCount + task.delCount + task.chgCount > 0) {
                            // The entry itself is not counted; only the child's totals are added.
                            // When the child finds no difference at all, the differing digest does
                            // not appear in the report.
                            chgCount += task.chgCount;
                            addCount += task.addCount;
                            delCount += task.delCount;
                            
                            chgSb.append(lineIndent + "\t" + key + "=" + chksum1 + ":" +  chksum2 + line_separator);                    
                            chgHtmlSb.append("<tr><td noWrap>~~" + prefix + key + "</td><td><a href=\"" + url1 + "\">" + chksum1 + "</a></td><td><a href=\"" + url2 + "\">" + chksum2 + "</a></td></tr>\n");
                            
                            // Child text sections are inserted whole, headings included, but child
                            // HTML sections only when their count is positive.
                            chgSb.append(task.addSb.toString() + task.delSb.toString() + task.chgSb.toString() +  line_separator);
                            if (task.addHtmlSb != null && task.addCount > 0) {                                
                                chgHtmlSb.append(task.addHtmlSb.toString() + "\n");
                            }
                            if (task.delHtmlSb != null && task.delCount > 0) {
                                chgHtmlSb.append(task.delHtmlSb.toString() + "\n");
                            }
                            if (task.chgHtmlSb != null && task.chgCount > 0) {
                                chgHtmlSb.append(task.chgHtmlSb.toString() +  "\n");
                            }
                        }
                    } else {
                        // Not chosen for deep comparison, so the entry is counted once as changed.
                        chgCount++;
                        chgSb.append(lineIndent + "\t" + key + "=" + chksum1 + ":" +  chksum2 + line_separator);                    
                        chgHtmlSb.append("<tr><td noWrap>~~" + prefix + key + "</td><td><a href=\"" + url1 + "\">" + chksum1 + "</a></td><td><a href=\"" + url2 + "\">" + chksum2 + "</a></td></tr>\n");
                    }
                }
                
                //remove cycled item
                checkSumMap2.remove(key);                         
            } else {
                //check if the other map contains the key without version infomation
                String key2 = null;
                String key1 = key;
                String compareKey1;
                // No exact match on the right: look for a right key whose form equals this key's
                // form once digit runs are replaced.
                if (DiffConfig.getInstance().isRemoveVersion(key1)) {
                    // Each run of digits becomes one underscore. For example, lib/foo-1.2.10.jar
                    // becomes lib/foo-_._._.jar, which equals the form of lib/foo-2.0.3.jar.
                    compareKey1 = key1.replaceAll("[\\d]+", "_");
                } else {
                    compareKey1 = key1;
                }

                String compareKey2 = null;
                // Linear scan of the remaining right keys in sorted order. The first equal form
                // wins, so among several candidates the lowest-sorting one is paired.
                Iterator<String> it2 = checkSumMap2.keySet().iterator();    
                while (it2.hasNext()) {
                    String tmp = it2.next();
                    if (DiffConfig.getInstance().isRemoveVersion(tmp)) {
                        compareKey2 = tmp.replaceAll("[\\d]+", "_");
                    } else {
                        compareKey2 = tmp;
                    }
                    
                    if (compareKey2.equals(compareKey1)) {
                        key2 = tmp;
                        break;
                    }
                }    
                
                // A paired key is handled like an exact match but reported under the
                // digit-replaced name compareKey1.
                if (key2 != null) {
                    String value2 = checkSumMap2.get(key2);
                    String chksum2 = value2.substring(0, value2.indexOf("="));
                    String url2 = value2.substring(value2.indexOf("=") + 1);
                    
                    boolean isMatch = DiffConfig.getInstance().checkIsMatch(key);
                    if (isMatch) {
                        //if matches: compare the get the detail compare information of the files or folders
                        DiffTask task = new DiffTask();
                        task.setComponentName(componentName + "_" + compareKey1.substring(compareKey1.lastIndexOf(File.separator) + 1));
                        task.setFile1(new File(outputDir1 + File.separator + key1));
                        task.setFile2(new File(outputDir2 + File.separator + key2));
                        
                        task.setLineIndent("\t\t");
                        task.setPrefix(prefix + compareKey1.substring(compareKey1.lastIndexOf(File.separator) + 1) + "&nbsp;-&nbsp;");
                        task.execute();
                        
                        //throw the exception
                        if (task.exception != null) {
                            throw new Exception(task.exception);
                        }
                        //if sum: is diff or added > 0 or deleted > 0 or changed > 0, then add to the change flag by directly combining all the string including the final line_seperator and assign the chgCount
                        if (task.addCount + task.delCount + task.chgCount > 0) {
                            chgCount += task.chgCount;
                            addCount += task.addCount;
                            delCount += task.delCount;
                            
                            chgSb.append(lineIndent + "\t" + compareKey1 + "=" + chksum1 + ":" + chksum2 + line_separator);                    
                            chgHtmlSb.append("<tr><td noWrap>~~" + prefix + compareKey1 + "</td><td><a href=\"" + url1 + "\">" + chksum1 + "</a></td><td><a href=\"" + url2 + "\">" + chksum2 + "</a></td></tr>\n");
                            
                            chgSb.append(task.addSb.toString() + task.delSb.toString() + task.chgSb.toString() +  line_separator);
                            if (task.addHtmlSb != null && task.addCount > 0) {                                
                                chgHtmlSb.append(task.addHtmlSb.toString() + "\n");
                            }
                            if (task.delHtmlSb != null && task.delCount > 0) {
                                chgHtmlSb.append(task.delHtmlSb.toString() + "\n");
                            }
                            if (task.chgHtmlSb != null && task.chgCount > 0) {
                                chgHtmlSb.append(task.chgHtmlSb.toString() +  "\n");
                            }
                        }
                    } else {
                        // Without deep comparison, a pair is reported only if the digests differ;
                        // equal digests under different version numbers produce no line.
                        if (!chksum1.equals(chksum2)) {
                            chgCount++;
                            chgSb.append(lineIndent + "\t" + compareKey1 + "=" + chksum1 + ":" +  chksum2 + line_separator);                    
                            chgHtmlSb.append("<tr><td noWrap>~~" + prefix + compareKey1 + "</td><td><a href=\"" + url1 + "\">" + chksum1 + "</a></td><td><a href=\"" + url2 + "\">" + chksum2 + "</a></td></tr>\n");
                        }
                    }
                   
                    //remove cycled item
                    checkSumMap2.remove(key2);      
                } else {
                    //deleted
                    delCount++;
                    // No counterpart by exact or version-free matching, so the key is deleted,
                    // with an empty right digest.
                    delSb.append(lineIndent + "\t" + key + "=" + chksum1 + ":" + line_separator);
                    delHtmlSb.append("<tr><td noWrap>--" + prefix + key + "</td><td><a href=\"" + url1 + "\">" + chksum1 + "</a></td><td>&nbsp;</td></tr>\n");
                }
            }
        }
        
        //get the added record
        it = checkSumMap2.keySet().iterator();        
        while (it.hasNext()) {
            String key = it.next();
            
            // Right keys left here were neither matched exactly nor paired by version; ignored
            // ones are skipped again.
            boolean isIgnore = DiffConfig.getInstance().checkIsIgnore(key);
            if (isIgnore) {
                continue;
            }
            
            String value = checkSumMap2.get(key);
            String chksum2 = value.substring(0, value.indexOf("="));  
            String url2 = value.substring(value.indexOf("=") + 1);
            
            addCount++;
            // Added lines have an empty left digest: key=:digest.
            addSb.append(lineIndent + "\t" + key + "=:" + chksum2 + line_separator);
            addHtmlSb.append("<tr><td noWrap>++" + prefix + key + "</td><td>&nbsp;</td><td><a href=\"" + url2 + "\">" + chksum2 + "</a></td></tr>\n");
        }
        
        // Only the text sections go to the file, in added, deleted, changed order, using the
        // platform default charset. The HTML buffers stay in memory for a parent task to read.
        FileOutputStream fos = new FileOutputStream(reportFilePath);        
        
        fos.write(addSb.toString().getBytes());    
        fos.write(delSb.toString().getBytes());  
        fos.write(chgSb.toString().getBytes());        
        fos.flush();
        fos.close();

        
        System.out.println("Text report was saved in " + reportFilePath);
        
        return;
    }

    /**
     * @param file1 the file1 to set
     */
    public void setFile1(File file1) {
        this.file1 = file1;
    }

    /**
     * @return the file1
     */
    public File getFile1() {
        return file1;
    }

    /**
     * @param file2 the file2 to set
     */
    public void setFile2(File file2) {
        this.file2 = file2;
    }

    /**
     * @return the file2
     */
    public File getFile2() {
        return file2;
    }

    /**
     * @param componentName the componentName to set
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * @return the componentName
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * @param lineIndent the lineIndent to set
     */
    public void setLineIndent(String lineIndent) {
        this.lineIndent = lineIndent;
    }

    /**
     * @return the lineIndent
     */
    public String getLineIndent() {
        return lineIndent;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix;
    }
}
