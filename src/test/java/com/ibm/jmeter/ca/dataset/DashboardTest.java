/*
 * Tests how Dashboard rewrites recorded requests. Each test writes a recording and its data-item
 * files into a temporary folder nested by navigation and dashboard name, replays the recording,
 * and compares the rewritten lines or expects a DashboardException. dashboard() sets recordingDir
 * and replay() writes into it, so each test must call dashboard() first. The fixtures come from
 * SpecificationTest and DeploymentReferencesTest.
 */
package com.ibm.jmeter.ca.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardTest {

	/**
	 * Follows the boundary name in a post_file line. The data file for boundary A is named
	 * WebKitFormBoundaryA_dataItem.csv in the recording folder.
	 */
	static final String POST = "_dataItem.csv;content_type=application/octet-stream;charset=UTF-8;POST /bi/v1/datasets/@@dataset_id@@/data";

	@TempDir
	Path dataDir;

	Path recordingDir;

	Dashboard dashboard(String references) throws Exception {
		// Navigation "Team content,Sales" plus the name "Overview" give this folder, and the
		// expected post_file paths point into it.
		recordingDir = Files.createDirectories(dataDir.resolve("Team content").resolve("Sales").resolve("Overview"));
		return new Dashboard("id", "Overview", "exploration", new Navigation("Team content,Sales"),
				new Specification(SpecificationTest.LAYOUT_SPEC), new DeploymentReferences(JSONArray.fromObject(references)));
	}

	String replay(Dashboard dashboard, String recording) throws Exception {
		Files.writeString(recordingDir.resolve("recording.txt"), recording);
		return dashboard.getDatasetRequests(dataDir.toString(), "recording.txt", "/proxy");
	}

	@Test
	void rewritesEachDatasetRequest() throws Exception {
		Dashboard dashboard = dashboard(DeploymentReferencesTest.REFERENCES);
		// Expression "Region" leads to source s2, then to its embedded module "embedded-s2", then
		// to ds-3. File B's "Total Revenue" leads to s1, then "Sales Data", then ds-1.
		Files.writeString(recordingDir.resolve("WebKitFormBoundaryA_dataItem.csv"),
				"------WebKitFormBoundaryA\n\n{\"version\":\"2\",\"dataItems\":[{\"expression\":\"Region\"}]}\n");
		Files.writeString(recordingDir.resolve("WebKitFormBoundaryB_dataItem.csv"),
				"{\"dataItems\":[{\"itemId\":\"Total Revenue\"}]}\n");
		// The GET placeholders resolve through the URL-encoded itemId and targetId. The profile
		// line has no placeholder, so it only gains the "/proxy" prefix.
		String result = replay(dashboard,
				"GET /bi/v1/datasets/@@dataset_id@@/data?querySpec=%7B%22itemId%22%3A%22Total%20Revenue%22%7D\n"
				+ "GET /bi/v1/datasets/@@dataset_id@@/keydrivers?keyDriverSpec=%7B%22targetId%22%3A%22Region%22%7D\n"
				+ "post_file=x/WebKitFormBoundaryA" + POST + "\n"
				+ "post_file=x/WebKitFormBoundaryB" + POST + "\n"
				+ "GET /bi/v1/users/profile\n");
		String tail = POST.replace("/bi/", "/proxy/bi/");
		assertEquals("GET /proxy/bi/v1/datasets/ds-1/data?querySpec=%7B%22itemId%22%3A%22Total%20Revenue%22%7D\n"
				+ "GET /proxy/bi/v1/datasets/ds-3/keydrivers?keyDriverSpec=%7B%22targetId%22%3A%22Region%22%7D\n"
				+ "post_file=" + recordingDir.resolve("WebKitFormBoundaryA") + tail.replace("@@dataset_id@@", "ds-3") + "\n"
				+ "post_file=" + recordingDir.resolve("WebKitFormBoundaryB") + tail.replace("@@dataset_id@@", "ds-1") + "\n"
				+ "GET /proxy/bi/v1/users/profile\n", result);
	}

	@Test
	void unresolvedRequestsAreRejected() throws Exception {
		Dashboard dashboard = dashboard(DeploymentReferencesTest.REFERENCES);
		// The data item has only a label, with no itemId or expression to resolve.
		Files.writeString(recordingDir.resolve("WebKitFormBoundaryC_dataItem.csv"), "{\"dataItems\":[{\"label\":\"x\"}]}\n");
		assertThrows(DashboardException.class, () -> replay(dashboard, "post_file=x/WebKitFormBoundaryC" + POST));

		// These references lack "embedded-s2", so the source of Region has no dataset id.
		Dashboard withoutRegion = dashboard("[{\"name\":{\"en\":\"Sales Data\"},\"objects\":[{\"id\":\"ds-1\"}]}]");
		assertThrows(DashboardException.class, () -> replay(withoutRegion,
				"GET /bi/v1/datasets/@@dataset_id@@/data?querySpec=%7B%22itemId%22%3A%22Region%22%7D"));
	}
}
