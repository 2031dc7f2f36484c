/*
 * Compares two serialized checksum trees and writes the differences as an HTML page and a text
 * report. execute reads both trees through unSerialMD5Object, whose stream accepts only classes
 * that isExpectedClass allows: java.lang, java.util, MD5Object's own package, and arrays of these
 * or of primitives. It then hands the two top-level child maps to compareCheckSum. That method
 * walks the first map in key order and recurses into changed entries that have children. It
 * returns text, HTML rows and an added,deleted,changed count string. execute wraps the rows in a
 * page whose Change row shows or hides the results, and saves both outputs beside the second file.
 */
package com.fenvovel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * md5 compare task
 *
 */
public class DiffMD5Task {
    /**
     * Left side of the comparison; its entries missing on the right count as deleted. Both files
     * must be set before execute, otherwise getName throws and the catch only prints the trace.
     */
    private File md5file1;
    private File md5file2;
    
    /**
     * Runs one comparison of two fixed checksum files and ignores its arguments.
     */
    public static void main(String[] args) {
    	DiffMD5Task task = new DiffMD5Task();
        task.setMd5file1(new File("E:\\test3\\left\\local_app_fwk\\MapFormat.md5"));
        task.setMd5file2(new File("E:\\test3\\right\\local_app_fwk\\MapFormat.md5"));
        task.execute();
    }
    
    /**
     * Reads, compares and saves in one pass; a failure at any step is printed, and the outputs not
     * yet written are skipped.
     */
    public void execute() {
        try {            
            //record the report
            StringBuffer htmlSb = new StringBuffer();
            htmlSb.append("<html>\n");
            htmlSb.append("<head>\n");
            // menuChange switches an element between hidden and shown by its id; the Change row
            // below calls it with the id of the nested result table.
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
            htmlSb.append("<td colspan=2><B>Component Compare Result</B></td>\n");
            htmlSb.append("</tr>\n");
            htmlSb.append("<tr>\n");
            htmlSb.append("<td colspan=2 bgcolor=#F78181>" + md5file1.getName() + " vs " + md5file2.getName() + "</td>\n");
            htmlSb.append("</tr>\n");
            
            // Joins both file names, e.g. a.md5 and b.md5 give a.md5--b.md5. It forms the toggle
            // id and the names of both output files.
            String componentName = md5file1.getName() + "--" + md5file2.getName();             
            
            MD5Object md5Object1 = unSerialMD5Object(md5file1);
            MD5Object md5Object2 = unSerialMD5Object(md5file2);
            
            htmlSb.append("<tr bgcolor=#8181F7><td noWrap>Change</td><td onclick=\"menuChange('" +  componentName + "_changed')\">" + componentName + "</td></tr>\n");                    
            htmlSb.append("<tr><td>&nbsp;</td><td><table border=\"0\" id = \"" + componentName + "_changed\" cellPadding=5>");
            
            // Starts at the roots' children with an empty indent and prefix, so top-level rows
            // show bare keys. Matched keys are removed from md5Object2's child map as a side
            // effect; md5Object2 is not used afterwards.
            String[] retStr = compareCheckSum(md5Object1.getChildren(), md5Object2.getChildren(), "", "");
            htmlSb.append(retStr[1]);
            htmlSb.append("</table></td></tr>\n");
            htmlSb.append("</table>\n");            
            htmlSb.append("</body>\n");
            
            // Saved in the second file's folder as <componentName>CompareResult.html; getBytes
            // uses the platform default charset.
            FileOutputStream fos = new FileOutputStream(md5file2.getParent() + File.separator + componentName + "CompareResult.html");
            fos.write(htmlSb.toString().getBytes());
            fos.flush();
            fos.close();
            
            System.out.println("Html format result was saved as " + md5file2.getParent() + File.separator + componentName + "CompareResult.html");
            
            // retStr[0] is the plain text report with its headed sections; the counts in retStr[2]
            // are not written anywhere.
            fos = new FileOutputStream(md5file2.getParent() + File.separator + componentName + ".txt");
            fos.write(retStr[0].getBytes());
            fos.flush();
            fos.close();
            
            System.out.println("Report was saved in " + md5file2.getParent() + File.separator + componentName + ".txt");
                     
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return;        
    }
    
    /**
     * unserialize to get md5 object
     */
    public MD5Object unSerialMD5Object(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        // resolveClass is consulted for each class descriptor in the stream, so nested field types
        // and array types are checked too. A rejected name stops readObject with
        // InvalidClassException before the class is loaded.
        ObjectInputStream ois = new ObjectInputStream(fis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isExpectedClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in md5 file");
                }
                return super.resolveClass(desc);
            }
        };
        // The cast throws ClassCastException if the root object is another accepted type.
        MD5Object obj = (MD5Object)ois.readObject();
        ois.close();
        fis.close();
        
        return obj;
    }
    
    /**
     * check whether a class may appear in a serialized md5 object
     */
    private static boolean isExpectedClass(String name) {
        String n = name;
        if (n.startsWith("[")) {
            while (n.startsWith("[")) {
                n = n.substring(1);
            }
            if (n.length() == 1) {
                return true;
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        // The package is everything before the last dot, so java.util.TreeMap gives java.util.
        // Subpackages such as java.util.concurrent do not match, because the test is exact
        // equality.
        int idx = n.lastIndexOf('.');
        String pkg = idx < 0 ? "" : n.substring(0, idx);
        String ownPkg = MD5Object.class.getPackage().getName();
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals(ownPkg);
    }
    
    /**
     * recursively compare file md5
     */
    public String[] compareCheckSum(TreeMap<String, MD5Object> checkSumMap1, TreeMap<String, MD5Object> checkSumMap2, String lineIndent, String prefix) throws Exception {
        // Returns {text, html rows, "added,deleted,changed"}. Each key found in the first map is
        // removed from the second, so what remains afterwards is the added set. Example: left
        // {a,b,c} and right {b,c,d}, with c's digest different. Then a is deleted, c is changed, b
        // and c are removed from the right map, and d is added, giving counts 1,1,1.
        System.out.println("Start get the compare report");
        
        //count for changed added deleted record
        int chgCount = 0;
        int delCount = 0;
        int addCount = 0;
        
        String line_separator = System.getProperty("line.separator");
        
        //added record
        StringBuffer addSb = new StringBuffer(line_separator + lineIndent + "Items added:" + line_separator);
        StringBuffer addHtmlSb = new StringBuffer();
        //deleted record
        StringBuffer delSb = new StringBuffer(line_separator + lineIndent + "Items deleted:" + line_separator);
        StringBuffer delHtmlSb = new StringBuffer();
        //changed record
        StringBuffer chgSb = new StringBuffer(line_separator + lineIndent + "Items changed:" + line_separator);
        StringBuffer chgHtmlSb = new StringBuffer();
        
        //for sorted key
        Iterator<String> it = checkSumMap1.keySet().iterator();        
        while (it.hasNext()) {
            String key = it.next();
            // Ignored keys are skipped here and again in the added pass, so an ignored key is
            // never reported on either side.
            boolean isIgnore = DiffConfig.getInstance().checkIsIgnore(key);
            if (isIgnore) {
                continue;
            }
            
            MD5Object md5Obj1 = checkSumMap1.get(key);            
            
            if (checkSumMap2.containsKey(key)) {
                MD5Object md5Obj2 = checkSumMap2.get(key);
                
                //exists on the both sides
                if (!md5Obj1.getMd5Str().equals(md5Obj2.getMd5Str())) {
                    //does not match
                    chgCount++;
                    // The text line reads key=left:right. HTML rows mark changed with ~~, deleted
                    // with -- and added with ++, and prefix names the enclosing entries.
                    chgSb.append(lineIndent + "\t" + key + "=" + md5Obj1.getMd5Str() + ":" +  md5Obj2.getMd5Str() + line_separator);                    
                    chgHtmlSb.append("<tr><td noWrap>~~" + prefix + key + "</td><td>" + md5Obj1.getMd5Str() + "</td><td>" + md5Obj2.getMd5Str() + "</td></tr>\n");                    
                    
                    //if it is directory recursively diff
                    if (md5Obj1.isHasChildren()) {
                        //get the detail information of the compare result of the subfolder
                        String[] retStr = compareCheckSum(md5Obj1.getChildren(), md5Obj2.getChildren(), lineIndent + "\t", md5Obj1.getFileName() + "&nbsp;-&nbsp;");
                        // The child call indents one tab deeper and prefixes rows with the
                        // parent's file name and a spaced dash. Its counts come back as a comma
                        // string and are added to this level's; the parent entry was already
                        // counted once as changed.
                        chgHtmlSb.append(retStr[1]);
                        chgSb.append(lineIndent + "\t" + retStr[0] + line_separator);
                        String[] counts = retStr[2].split(",");
                        addCount += Integer.valueOf(counts[0]).intValue();
                        delCount += Integer.valueOf(counts[1]).intValue();
                        chgCount += Integer.valueOf(counts[2]).intValue();
                    }
                }
                
                //remove cycled item
                checkSumMap2.remove(key);                         
            } else {
                //deleted
                delCount++;
                // A key present only on the left, so the right digest after the colon is empty.
                delSb.append(lineIndent + "\t" + key + "=" + md5Obj1.getMd5Str() + ":" + line_separator);
                delHtmlSb.append("<tr><td noWrap>--" + prefix + key + "</td><td>" + md5Obj1.getMd5Str() + "</td><td>&nbsp;</td></tr>\n");
            }
        }
        
        //get the added record
        it = checkSumMap2.keySet().iterator();        
        while (it.hasNext()) {
            String key = it.next();
            
            boolean isIgnore = DiffConfig.getInstance().checkIsIgnore(key);
            if (isIgnore) {
                continue;
            }
            
            addCount++;
            // Added lines leave the left digest empty, as key=:digest, mirroring deleted lines.
            addSb.append(lineIndent + "\t" + key + "=:" + checkSumMap2.get(key).getMd5Str() + line_separator);
            addHtmlSb.append("<tr><td noWrap>++" + prefix + key + "</td><td>&nbsp;</td><td>" + checkSumMap2.get(key).getMd5Str() + "</td></tr>\n");
        }
        
        StringBuffer htmlRetSb = new StringBuffer();
        
        // HTML sections are joined added, deleted, changed, each followed by a newline; the text
        // report below uses the same order.
        if (addHtmlSb != null) {
            htmlRetSb.append(addHtmlSb.toString() + "\n");
        }
        
        if (delHtmlSb != null) {
            htmlRetSb.append(delHtmlSb.toString() + "\n");
        }
        
        if (chgHtmlSb != null) {
            htmlRetSb.append(chgHtmlSb.toString() +  "\n");
        }
        
        
        StringBuffer retSb = new StringBuffer();
        if (addSb != null) {
            retSb.append(addSb.toString() + "\n");
        }
        if (delSb != null) {
            retSb.append(delSb.toString() +  "\n");
        }
        if (chgSb != null) {
            retSb.append(chgSb.toString() +  "\n");
        }
        
        // Counts in added,deleted,changed order, the order in which a recursive caller parses them
        // back.
        String countInfo = addCount + "," + delCount + "," + chgCount;

        return new String[]{retSb.toString(), htmlRetSb.toString(), countInfo};
    }

    /**
     * @param md5file1 the md5file1 to set
     */
    public void setMd5file1(File md5file1) {
        this.md5file1 = md5file1;
    }

    /**
     * @return the md5file1
     */
    public File getMd5file1() {
        return md5file1;
    }

    /**
     * @param md5file2 the md5file2 to set
     */
    public void setMd5file2(File md5file2) {
        this.md5file2 = md5file2;
    }

    /**
     * @return the md5file2
     */
    public File getMd5file2() {
        return md5file2;
    }
}
