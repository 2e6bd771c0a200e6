/*
 * Keeps a comma-separated folder path with its split form, e.g. "Team,Sales" becomes
 * ["Team","Sales"], which Dashboard resolves as nested folders.
 */
package com.ibm.jmeter.ca.dataset;

public class Navigation {
	
	String navPath;
	String[] navigation;

	public Navigation(String navPath) {
		this.navPath = navPath;
		init();
	}
	
	private void init() {
		navigation = navPath.split(",");
	}
		
	public String getPathAsString() {
		return this.navPath;
	}
	
	public String[] getPathAsArray() {
		return this.navigation;
	}

}
