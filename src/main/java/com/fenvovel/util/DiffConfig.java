/*
 * Holds matching rules loaded into static fields from the classpath file /config/DiffExact.conf: a
 * mode in type, plus regular-expression lists for include, exclude, ignore and version removal.
 * getInstance loads the file on its first call. The check methods then test a key against those
 * lists using whole-string regex matching.
 */
package com.fenvovel.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DiffConfig {
	private static DiffConfig config;
	public static String type;
	public static ArrayList<String> include = new ArrayList<String>();
	public static ArrayList<String> exclude = new ArrayList<String>();
	public static ArrayList<String> ignore = new ArrayList<String>();
	public static ArrayList<String> remove_version = new ArrayList<String>();
	
	public static void main(String[] args) throws Exception{
		getInstance();
		loadConfig();
	}
	
	private DiffConfig(){
		
	}
	
	public static DiffConfig getInstance() throws Exception{
		if(config == null){
			config = new DiffConfig();
			loadConfig();
		}
		return config;
	}
	
	/**
	 * Parses bracketed section headers; a header that is not one of the five known ones sets
	 * keyword to null, so the lines after it are dropped until the next known header. Blank lines
	 * and lines starting with # are skipped and values are trimmed. Each call appends to the
	 * static lists rather than replacing them, and under [type] the last line wins.
	 */
	private static void loadConfig() throws Exception{
		InputStream is = DiffConfig.class.getResourceAsStream("/config/DiffExact.conf");
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		
		
		String keyword = null;
		while(true){
			String line = br.readLine();
			if(line == null)
				break;
			
			if(line.trim().equals(""))
				continue;
			
			if(line.startsWith("[")){
				keyword = line.trim();
				
				if(!(keyword.equals("[type]") || keyword.equals("[include]")
						|| keyword.equals("[exclude]") || keyword.equals("[ignore]")
						|| keyword.equals("[remove_version]"))){
					keyword = null;
				}
				continue;
			}
			
			if(line.startsWith("#"))
				continue;
			
			if(keyword != null && keyword.equals("[type]")){
				type = line.trim();
				continue;
			}
			
			if(keyword != null && keyword.equals("[include]")){
				include.add(line.trim());
				continue;
			}
			
			if(keyword != null && keyword.equals("[exclude]")){
				exclude.add(line.trim());
				continue;
			}
			
			if(keyword != null && keyword.equals("[ignore]")){
				ignore.add(line.trim());
				continue;
			}
			
			if(keyword != null && keyword.equals("[remove_version]")){
				remove_version.add(line.trim());
				continue;
			}
		}
	}
	
	/**
	 * In include mode a key passes if any include pattern matches it. In exclude mode it passes
	 * unless some exclude pattern matches. Any other type value gives false. Pattern.matches needs
	 * the whole key to match, so a.c matches abc but b does not.
	 */
	public boolean checkIsMatch(String key){
		if(type.equals("include")){
			for(String regExp : include){
				boolean isMatch = Pattern.matches(regExp, key);
				
				if(isMatch){
					return true;
				}
			}
			
			return false;
		}
		else if(type.equals("exclude")){
			for(String regExp : exclude){
				boolean isMatch = Pattern.matches(regExp, key);
				
				if(isMatch){
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when any ignore pattern matches the whole key; an empty list gives false.
	 */
	public boolean checkIsIgnore(String key){
		for(String regExp : ignore){
			boolean isMatch = Pattern.matches(regExp, key);
			if(isMatch){
				return true;
			}
		}
		return false;	
	}
	
	public boolean isRemoveVersion(String key)
	{
		for(String regExp : remove_version){
			boolean isMatch = Pattern.matches(regExp, key);
			if(isMatch){
				return true;
			}
		}
		return false;	
	}
}
