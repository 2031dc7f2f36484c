/*
 * A serializable tree node holding one file's relative name, absolute path and MD5 string. Child
 * nodes are kept in a TreeMap, so they come out sorted by key. toText and toHtml render the node
 * and its whole subtree recursively.
 */
package com.fenvovel.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

public class MD5Object implements Serializable{
	/**
	 * Fixed so that .md5 files written earlier still deserialize after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 4373025741725886791L;
	private String fileName;
	private String fullName;
	private String filePath;
	private String md5Str;
	private boolean hasChildren;
	/**
	 * Keys need not equal the child's full name: callers may store a key with digits replaced by
	 * _.
	 */
	private TreeMap<String, MD5Object> children = new TreeMap<String, MD5Object>();
	

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setMd5Str(String md5Str) {
		this.md5Str = md5Str;
	}

	public String getMd5Str() {
		return md5Str;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public TreeMap<String, MD5Object> getChildren() {
		return children;
	}

	public void setChildren(TreeMap<String, MD5Object> children) {
		this.children = children;
	}
	
	/**
	 * One fullName=md5Str line per node, in depth-first key order, each level indented one tab
	 * more than its parent.
	 */
	public String toText(String indent){
		StringBuffer sb = new StringBuffer();
		sb.append(indent + fullName + "=" + md5Str + "\n");
		Iterator<String> it = children.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			MD5Object obj = children.get(key);
			sb.append(obj.toText(indent + "\t"));
		}
		
		return sb.toString();
	}
	
	/**
	 * Each child's table sits in its own row after a spacer cell, so nesting depth shows as
	 * indentation; the digest links to filePath.
	 */
	public String toHtml() throws Exception{
		StringBuffer htmlSb = new StringBuffer();
		htmlSb.append("<table border=\"0\">\n");
		htmlSb.append("<tr><td noWrap>" + fullName + "</td><td><a href='" + filePath + "'>" + md5Str + "</a></td></tr>\n");
		Iterator<String> it = children.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			MD5Object obj = children.get(key);
			htmlSb.append("<tr><td>&nbsp;&nbsp;&nbsp;&nbsp;</td><td>" + obj.toHtml() + "</td></tr>\n");
		}	
		htmlSb.append("</table>\n");	
		
		return htmlSb.toString();
	}
}
