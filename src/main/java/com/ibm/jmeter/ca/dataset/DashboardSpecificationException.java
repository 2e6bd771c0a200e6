/*
 * Checked exception with only a message, thrown when the specification lacks sources, data items
 * or a lookup entry.
 */
package com.ibm.jmeter.ca.dataset;

public class DashboardSpecificationException extends Exception {
	private static final long serialVersionUID = -7745835395065937629L;

	public DashboardSpecificationException(String message) {
		super(message);
	}
}
