/*
 * Checks that DeploymentReferences maps each entry's name to the id of its first object, and that
 * an empty array is rejected.
 */
package com.ibm.jmeter.ca.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.sf.json.JSONArray;

import org.junit.jupiter.api.Test;

class DeploymentReferencesTest {

	/**
	 * Names are keyed by locale. The tests expect "en-US" to win over "fr", and a lone "de" name
	 * to be used.
	 */
	static final String REFERENCES = """
			[{"name":{"fr":"Ventes","en-US":"Sales Data"},"objects":[{"id":"ds-1"}]},
			{"name":{"de":"Plain"},"objects":[{"id":"ds-2"},{"id":"ds-other"}]},
			{"name":{"en":"embedded-s2"},"objects":[{"id":"ds-3"}]}]""";

	@Test
	void mapsEachNameToItsFirstObject() throws Exception {
		DeploymentReferences references = new DeploymentReferences(JSONArray.fromObject(REFERENCES));
		assertEquals("ds-1", references.get("Sales Data"));
		// The result is ds-2, not ds-other, because only the first object counts.
		assertEquals("ds-2", references.get("Plain"));
		assertFalse(references.containsKey("Ventes"));
		// The first asset id is the first object of the first entry.
		assertEquals("ds-1", references.getFirstAssetId());
	}

	@Test
	void emptyArrayIsRejected() {
		assertThrows(DashboardException.class, () -> new DeploymentReferences(new JSONArray()));
	}
}
