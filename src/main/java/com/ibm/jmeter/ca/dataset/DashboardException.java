/*
 * Checked exception with only a message, thrown when a dashboard or deployment reference lookup
 * fails.
 */
package com.ibm.jmeter.ca.dataset;

public class DashboardException extends Exception {
	private static final long serialVersionUID = -2796569121005002688L;

	public DashboardException(String message) {
		super(message);
	}
}
