/*
 * Reads a dashboard specification and a JSON array of deployment references from files, builds a
 * Dashboard from them, then prints its widget count, the first asset id, and the dataset requests
 * rewritten from the recording.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import com.ibm.jmeter.ca.dataset.Dashboard;
import com.ibm.jmeter.ca.dataset.DeploymentReferences;
import com.ibm.jmeter.ca.dataset.Navigation;
import com.ibm.jmeter.ca.dataset.Specification;

import net.sf.json.JSONArray;

/**
 * Arguments: specification file, deployment references file, data folder, navigation path,
 * dashboard name, recording file name, URL path.
 */
public class ReplayRequests {

	public static void main(String[] args) throws Exception {
		Specification specification = new Specification(Files.readString(Path.of(args[0])));
		DeploymentReferences references = new DeploymentReferences(JSONArray.fromObject(Files.readString(Path.of(args[1]))));
		// The dashboard name fills the first two parameters, which DashboardTest fills with an id
		// and the name.
		Dashboard dashboard = new Dashboard(args[4], args[4], "dashboard", new Navigation(args[3]), specification,
				references);
		System.out.println("widgets: " + dashboard.getWidgetCount());
		System.out.println("first asset id: " + references.getFirstAssetId());
		System.out.print(dashboard.getDatasetRequests(args[2], args[5], args[6]));
	}
}
