package com.ibm.jmeter.ca.dataset;

import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps each deployment reference name to the id of its first object; later duplicate names
 * overwrite earlier entries.
 */
public class DeploymentReferences extends HashMap<String, String> {

	private static final Logger log = LoggerFactory.getLogger(DeploymentReferences.class);
	private static final long serialVersionUID = -657579920170450217L;

	String firstAssetId;
	
	/**
	 * Throws on an empty array, or when a reference's name object has no keys.
	 */
	public DeploymentReferences(JSONArray deploymentReferences) throws DashboardException {
		log.debug("finding references from: " + deploymentReferences.toString());
		// get the first one, with or without references
		// [{"assetType":"deploymentReferences","id":"Retail Sales
		// Data","name":{"en":"Retail Sales Data"},"objects":[{"id":"Retail
		// Sales Data-assetId","name":{"en":"Retail Sales
		// Data"},"type":"assetSet"}]}]

		for (Object rawReference : deploymentReferences) {
			JSONObject reference = (JSONObject) rawReference;
			// Each reference must have a non-empty "objects" array; get(0) on an empty one fails.
			JSONArray objects = reference.getJSONArray("objects");
			// the first object in the array is the assetId
			String objId = ((JSONObject) objects.get(0)).getString("id");
			// grab the first assetId
			if (firstAssetId == null) {
				firstAssetId = objId;
			}
			// get the "deploymentReference"
			JSONObject name = reference.getJSONObject("name");
			// deploymentReference name is a object of language keys e.g. {en:"Retail Sales
			// Data", en-US:"Retail sales data"}
			String objName = null;
			// Takes the first key found, but stops at the first key starting with "en" if there is
			// one.
			for (Object key : name.keySet()) {
				if (objName == null) {
					objName = (String) key;
				}
				// favour English over anything else
				if (key.toString().startsWith("en")) {
					objName = (String) key;
					break;
				} 
			}
			if (objName == null) {
				throw new DashboardException("objName is null for " + objId);
			}
			// get the valueString e.g. "Retail Sales Data"
			String refName = name.getString(objName);
			log.debug("deploymentReference: " + refName + " : " + objId);
			put(refName, objId);
		}
		if (this.size() == 0) {
			throw new DashboardException("no deploymentReferences found");
		}
	}
	
	public String getFirstAssetId() {
		return firstAssetId;
	}

}
