/*
 * Builds file-system paths for server resources by appending fixed relative parts to the base path
 * or home directory. Both are read from CommonServlet's config on every call, so the class keeps
 * no state of its own. Per-customer paths nest under customers/<id>/, and getInstance hands out
 * one lazily created shared instance.
 */
package com.allarel.server;

import com.common.server.CommonServlet;

public class ServerConfig {
	
	private static ServerConfig _instance;
	
	/**
	 * Synchronized so that threads racing on the first call still create only one instance.
	 */
	public static synchronized ServerConfig getInstance(){
		if (_instance == null){
			_instance = new ServerConfig();
		}
		return _instance;
	}
	
	public ServerConfig() {
		
	}
	
	public String getServerBasePath() {
		return CommonServlet.getConfig().getServerBasePath();
	}
	public String getServerHome() {
		return CommonServlet.getConfig().getServerHome();
	}
	/**
	 * Parts are appended with no separator, so a slash falls between them only if the base path
	 * ends in one.
	 */
	public String getAgentDir() {
		return getServerBasePath() + "agent";
	}
	public String getMappingFile() {
		return getServerBasePath() + "WEB-INF/conf/mapping.xml";
	}
	public String getJasperDir() {
		return getServerBasePath() + "WEB-INF/reports/";
	}
	public String getPortsDefFile(){
		return getServerBasePath() + "WEB-INF/conf/services";
	}
	public String getUpdateFilePath(){
		return getServerBasePath() + "update";
	}
	public String getCustomersDir(){
		return getServerBasePath() + "customers/";
	}
	/**
	 * For customerID 7 this yields the base path plus "customers/7/"; the agent, programs and
	 * scripts variants below add one more folder, e.g. "customers/7/agent/".
	 */
	public String getCustomerDir(long customerID){
		StringBuilder sb = new StringBuilder(getCustomersDir());
		sb.append(customerID).append("/");
		return sb.toString();
	}
	public String getAgentDir(long customerID){
		StringBuilder sb = new StringBuilder(getCustomersDir());
		sb.append(customerID).append("/").append("agent").append("/");
		return sb.toString();
	}
	public String getAgentFile(long customerID){
		return getAgentDir(customerID) + "agent_installer.exe" ;
	}
	public String getProgramsDir(long customerID){
		StringBuilder sb = new StringBuilder(getCustomersDir());
		sb.append(customerID).append("/").append("programs").append("/");
		return sb.toString();
	}
	public String getCustomScriptsDir(long customerID){
		StringBuilder sb = new StringBuilder(getCustomersDir());
		sb.append(customerID).append("/").append("scripts").append("/");
		return sb.toString();
	}
	

	public String getAgentFilesDir() {
		StringBuilder sb = new StringBuilder(getServerHome());
		// Unlike the base-path methods, this adds a leading slash after the server home.
		sb.append( "/data/agent_files/");
		
		return sb.toString();
	}
	
}
