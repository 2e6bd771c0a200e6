/*
 * Rewrites one dashboard's recorded request file into replayable text, one line at a time. Upload
 * lines get their file path pointed into the dashboard's recording folder. Dataset lines get the
 * "@@dataset_id@@" placeholder replaced by the deployed dataset id. Every line gets "/bi/"
 * prefixed with a URL path. The recording folder is dataDir plus the navigation folders plus the
 * dashboard name, and setRecordingPath must set it before any file is resolved. The dataset id
 * comes from an item id found in the line or its uploaded query spec, mapped by Specification to a
 * source and then by the deployment references to an id.
 */
package com.ibm.jmeter.ca.dataset;

import com.ibm.bi.util.ContentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dashboard {

	private static final Logger log = LoggerFactory.getLogger(Dashboard.class);

	String id;
	String name;
	String type;
	Navigation navigation;
	Specification specification;
	/**
	 * Maps a deployment reference name to its asset id, and is looked up with the source that the
	 * specification returns.
	 */
	Map<String, String> deploymentReferences;
	/**
	 * Folder holding this dashboard's recording files, which stays null until setRecordingPath
	 * runs, so getRecordingFile depends on that call coming first.
	 */
	Path dashboardRecordingDir;

	public Dashboard(String id, String name, String type, Navigation navigation, Specification specification,
			DeploymentReferences deploymentReferences) {

		this.id = id;
		this.name = name;
		this.type = type;
		this.navigation = navigation;
		this.specification = specification;
		this.deploymentReferences = deploymentReferences;
	}

	public int getWidgetCount() {
	    return this.specification.widgetCount();
	}

	/**
	 * Builds dataDir/folder1/.../name from the navigation folders in order, e.g. dataDir "data",
	 * navigation "A,B" and name "Sales" give data/A/B/Sales.
	 */
	private void setRecordingPath(String dataDir) {
		String[] navPath = navigation.getPathAsArray();
		Path relDashboardDir = Paths.get(dataDir);
		// just the folder name "folder/folder/folder"
		for (String folder : navPath) {
			relDashboardDir = relDashboardDir.resolve(folder);
		}
		relDashboardDir = relDashboardDir.resolve(this.name);
		log.debug("queryspecFile is: " + relDashboardDir);
		this.dashboardRecordingDir = relDashboardDir;
	}	

	private File getRecordingFile(String recordingFileName) {
		return dashboardRecordingDir.resolve(recordingFileName).toFile();
	}	
	
	public String getDatasetRequests(String dataDir, String recordingFileName, String urlPath)
			throws DashboardException, FileNotFoundException, IOException, DashboardSpecificationException {
		log.debug("getDatasetRequests: dataDir=" + dataDir + " recordingFileName=" + recordingFileName
				+ " urlPath=" + urlPath);

		StringBuilder result = new StringBuilder();
		// Must come before getRecordingFile, which resolves against the folder set here.
		setRecordingPath(dataDir);
		File recordingFile = getRecordingFile(recordingFileName);

		try (BufferedReader br = new BufferedReader(new FileReader(recordingFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				// Reset for each line so that the upload branch below only uses the file named on
				// the current line.
				String querySpecPostFileName = null;
				File querySpecPostFile = null;
				// 1st we have to get the itemId from the post file
				// "post_file=_4oRSgRh8Eem2ya5JyhI6ow/WebKitFormBoundary1tNDwRytmA0kuLvC_dataItem.csv;content_type=application/octet-stream;charset=UTF-8"
				if (line.contains("post_file")) {
					// Takes the text from "WebKitFormBoundary" up to the first ";", e.g.
					// "WebKitFormBoundary1tNDwRytmA0kuLvC_dataItem.csv" from the example above, so
					// the line must contain both markers.
					querySpecPostFileName = line.substring(line.indexOf("WebKitFormBoundary"), line.indexOf(";"));
					querySpecPostFile = getRecordingFile(querySpecPostFileName);
					// Points the line at that file inside the recording folder and keeps
					// everything from the first ";" onward.
					line = "post_file=" + querySpecPostFile.getPath() + line.substring(line.indexOf(";"));
				}
				if (line.contains("datasets")) {
					log.debug("line is: " + line);
					String modelMatch = "";
					// Upload requests carry the query spec in the uploaded file, so the item id is
					// read from the first "{" line there that yields a match, while other lines
					// carry the id URL-encoded in the line itself.
					if (line.contains("post_file")) {
						log.debug("querySpecPostFileName: " + querySpecPostFileName);
						modelMatch = null;
						try (BufferedReader br_post = new BufferedReader(new FileReader(querySpecPostFile))) {
							String query;
							while ((query = br_post.readLine()) != null) {
								// Stops after the first match, because null keeps the search
								// going.
								if (modelMatch != null) {
									break;
								}
								if (query.startsWith("{")) {
									// Version 2 specs identify the item by "expression", and
									// others use "itemId", falling back to "targetId".
									if (ContentUtil.findOptional(query, "{\"version\":\"2\"")) {
										modelMatch = ContentUtil.getOptional(query, "\"expression\":\"",
												"\"");
									} else {
										modelMatch = ContentUtil.getOptional(query, "\"itemId\":\"",
												"\"");
										if (modelMatch == null) {
                                            modelMatch = ContentUtil.getOptional(query, "\"targetId\":\"",
                                            		"\"");                                        	
                                        }                                            
									}  
									log.debug("modelMatch: " + modelMatch);
								}
							}
						}
					} else {
						// URL-encoded form of "itemId":" with key driver requests using targetId
						// instead. The match ends at the next encoded quote and is then decoded as
						// UTF-8.
						String lbPattern = "%22itemId%22%3A%22";
						if (line.contains("keyDriverSpec=")) {
							lbPattern = "%22targetId%22%3A%22";
						}
						modelMatch = ContentUtil.get(line, lbPattern, "%22");
						modelMatch = URLDecoder.decode(modelMatch, "UTF-8");
						log.debug("modelMatch: " + modelMatch);
					}
					// In the upload branch this holds when no "{" line of the file gave a match.
					if (modelMatch == null) {
						throw new DashboardException(
								"(modelMatch is null) couldn't find itemId in recording file: " + recordingFile);
					}
					// this needs to be cross referenced to the deploymentReference
					String source = specification.getSourceFromItem(modelMatch);
					// Completes the chain item id to modelRef to source, done in Specification,
					// and then source to dataset id here, and getSourceFromItem throws if either
					// specification step is missing.
					String datasetId = deploymentReferences.get(source);
					log.debug("datasetId: " + datasetId);
					if (datasetId == null) {
						throw new DashboardException("ERROR: datasetId is null");
					}
					// Fills the placeholder left in the recording with the deployed dataset id.
					line = line.replaceAll("@@dataset_id@@", datasetId);
				}
				// Applied to every line, dataset or not, e.g. urlPath "/ctx" turns "/bi/v1" into
				// "/ctx/bi/v1".
				line = line.replaceAll("/bi/", urlPath + "/bi/");
				// Lines are rejoined with "\n" whatever line endings the recording used.
				result.append(line + "\n");
			}
		}
		return result.toString();
	}
}
