/*
 * Ant task that finds the deployable WAR for one component build. It reads the component's two URL
 * prefixes from a classpath properties file, fetches the build's console log, pulls the version
 * printed there, and publishes the WAR URL and the WAR file name as new project properties.
 * componentName, buildNo, outputURL, outputFile and project must all be set before execute runs.
 */
package com.fenvovel.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BuildURLTask{
	private String componentName;
	private String buildNo;
	/**
	 * These two hold the names, not the values, of the Ant properties that execute creates; the
	 * getters return those names.
	 */
	private String outputURL;
	private String outputFile;
	private Project project;
	
	public static void main(String[] args){
		BuildURLTask task = new BuildURLTask();
		task.setComponentName("login_startup_service");
		task.setBuildNo("195");
		
		task.execute();
		System.out.println(task.getOutputURL());
	}
	
	public void execute(){
		try {
			Properties config = new Properties();
			InputStream is = DiffConfig.class.getResourceAsStream("/config/ComponentURL.properties");
			config.load(is);
			
			String urlPrefix = config.getProperty(componentName);
			// The property value holds two comma-separated prefixes: the first is the console-log
			// base and the second the WAR base. For buildNo 195 the log URL is the first prefix
			// followed by 195/consoleText.
			String url = urlPrefix.split(",")[0] + buildNo + "/consoleText";
			
			HttpClient httpClient = new HttpClient();
			HttpMethod getMethod = new GetMethod(url);
			httpClient.executeMethod(getMethod);
			String result = getMethod.getResponseBodyAsString();
			int startInd = result.indexOf("[echo] version=[");
			if(startInd == -1)
				throw new Exception("Can't find the version no with file " + url);
			// Steps past the marker so the substring starts at the version; for a log line [echo]
			// version=[1.2.3] this yields 1.2.3, ending at the next closing bracket.
			startInd += "[echo] version=[".length();
			int endInd = result.indexOf("]", startInd);
			String version = result.substring(startInd, endInd);
			System.out.println("Find the version=" + version + " from buildNo=" + buildNo);
			String warUrl = urlPrefix.split(",")[1] + version + "/"
				 + componentName + "-" + version + "-deploy.us.war";
			
			// Ant's setNewProperty leaves an already defined property unchanged.
			project.setNewProperty(outputURL, warUrl);
			project.setNewProperty(outputFile, componentName + "-" + version 
					+ "-deploy.us.war");
			System.out.println(warUrl);
		} catch (Exception e) {
			// Every failure, including a missing marker, is wrapped so that Ant fails the build.
			throw new BuildException(e);
		}
	}
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	public String getComponentName() {
		return componentName;
	}
	public void setBuildNo(String buildNo) {
		this.buildNo = buildNo;
	}
	public String getBuildNo() {
		return buildNo;
	}
	public void setOutputURL(String outputURL) {
		this.outputURL = outputURL;
	}
	public String getOutputURL() {
		return outputURL;
	}
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
	public String getOutputFile() {
		return outputFile;
	}
	public void setProject(Project project) {
		this.project = project;
	}
	public Project getProject() {
		return project;
	}
}
