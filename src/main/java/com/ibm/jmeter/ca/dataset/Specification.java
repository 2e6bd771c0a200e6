/*
 * Parses a dashboard specification JSON into two lookup maps and a widget count. The constructor
 * parses the text, then process reads dataSources first, recording each source id's asset or
 * embedded module id and its type. Depending on the numeric version, it then reads data items
 * either from the flat "widgets" object or by walking the nested "layout" tree. Both paths fill
 * uniqueModelRefMap, item id to modelRef, through parseData. getSourceFromItem chains the two
 * maps, and Dashboard uses its result as a deployment reference key.
 */
package com.ibm.jmeter.ca.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.groovy.JsonSlurper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Specification {
	
	private static final Logger log = LoggerFactory.getLogger(Specification.class);

	/**
	 * Threshold between the two spec layouts: below 1804 uses the flat widgets object, and 1804
	 * and above uses the layout tree.
	 */
	public static final long VERSION_1804 = 1804;

	JSONObject specification;
	/**
	 * Source id to asset id, or to the embeddedModuleId when the source has one.
	 */
	LinkedHashMap<String, String> sourcesMap;
	/**
	 * Data item id to the modelRef of the data view that declared it, where a repeated item id
	 * keeps the last modelRef seen.
	 */
	LinkedHashMap<String, String> uniqueModelRefMap;
	int widgetCount;
	ArrayList<String> assetTypes;

	public Specification(String specification) throws DashboardSpecificationException {
		this.specification = (JSONObject) new JsonSlurper().parseText(specification);
		// Created before process so that parseSources can append to it.
		this.assetTypes = new ArrayList<>();
		this.widgetCount = 0;
		process();
	}
	
	public String version() {
		// Must hold only digits, since process parses it with Long.parseLong, which otherwise
		// throws NumberFormatException.
		return specification.getString("version");
	}
	
	private void parseSpecPre1804() throws DashboardSpecificationException {

		// Pre version 1804
		// "widgets":{"w10":{"dataItems":[{"itemId":"M","conditions":{"INCLUDE":[{"rightExpression":"currentYear","leftExpression":"year","operator":"==","ruleType":"VALUE","leftDatatype":"number","rightDatatype":"number"}]}},

		// "data":{"modelRef":"queryBAU","dataItems":[{"itemId":"cAmalgaX7H8VVL",
		// "conditions":{"INCLUDE":[{"rightExpression":"true","leftExpression":"cStock","operator":"==","ruleType":"VALUE","leftDatatype":"boolean","rightDatatype":"boolean"}]}},
		// {"itemId":"c*Location",
		// "conditions":{"INCLUDE":[{"rightExpression":"\"East\",
		// \"West\"","leftExpression":"Location","operator":"IN","ruleType":"VALUE","leftDatatype":"string","rightDatatype":"string"}]},
		// "sortOptions":{"sortValueDir":"asc"}},

		// "assets":[{"id":"","type":"queryBAU",
		// "id":"cAmalgaX7H8VVL","type":"queryBAU",
		// "id":"c*Location","type":"queryBAU"}],

		uniqueModelRefMap = new LinkedHashMap<>();
		JSONObject widgetsInSpec = specification.getJSONObject("widgets");
		// Every widget key counts here, even one without a data object.
		widgetCount = widgetsInSpec.size();
		log.debug("widgetsInSpec = " + widgetCount);
		for (Object rawWidget : widgetsInSpec.keySet()) {
			String widget = (String) rawWidget;
			JSONObject dataIndex = widgetsInSpec.getJSONObject(widget).getJSONObject("data");
			log.debug("dataIndex=" + dataIndex);
			// A widget without a data object adds no items.
			if (dataIndex != null) {
				parseData(dataIndex);
			}
		}
		// Thrown when no widget declared any data item, since no item lookup could then succeed.
		if (uniqueModelRefMap.size() == 0) {
			throw new DashboardSpecificationException("uniqueModelRefMap.length is " + uniqueModelRefMap.size());
		}
	}

	/**
	 * Only views inside a "dataViews" array count, and a view without "dataItems" adds nothing.
	 * E.g. a view {modelRef:"s1", dataItems:[{itemId:"M"}]} stores "M" to "s1".
	 */
	private void parseData(JSONObject object) {
		if (object.containsKey("dataViews")) {
			JSONArray dataViews = object.getJSONArray("dataViews");
			log.debug("dataViews found " + dataViews.size());
			for (Object rawDataView : dataViews) {
				JSONObject dataView = (JSONObject) rawDataView;
				String modelRef = dataView.getString("modelRef");
				log.debug("modelRef=" + modelRef);
				if (dataView.containsKey("dataItems")) {
					JSONArray dataItems = dataView.getJSONArray("dataItems");
					log.debug("dataItems found " + dataItems.size());
					for (Object rawDataItem : dataItems) {
						JSONObject dataItem = (JSONObject) rawDataItem;
						String dataItemId = dataItem.getString("itemId");
						uniqueModelRefMap.put(dataItemId, modelRef);
						log.debug("uniqueModelRefMap: " + dataItemId + " : " + modelRef);
					}
				}
			}
		}
	}

	/**
	 * Newer specs nest the same data shape under features.Models_internal.data.
	 */
	private void parseFeature(JSONObject feature) {
        if (feature.containsKey("Models_internal")) {
            JSONObject models_internal = feature.getJSONObject("Models_internal");
            if (models_internal.containsKey("data")) {
                    parseData(models_internal.getJSONObject("data"));
            }
        }
    }

	/**
	 * Walks the layout depth first, visiting nested items before the current item's features.
	 */
	private void parseItems(JSONObject tree) {
		// { "id": "0", "items": [
		// { "id": "i1", "items": [
		// { "id": "1", "items": [
		// { "id": "w15", "featureRef": "core.Table6", "features": {
		JSONArray treeItems = tree.getJSONArray("items");
        for (Object treeItemObject : treeItems) {
            JSONObject treeItem = (JSONObject) treeItemObject;
            if (treeItem.containsKey("items")) {
                    parseItems(treeItem);
            }
            if (treeItem.containsKey("features")) {
                // Counts each item with a features object at any depth, so the count comes from
                // the tree and not from a widgets list.
                widgetCount++;
                JSONObject feature = treeItem.getJSONObject("features");
                parseFeature(feature);                     
            }
        }
    }

	// "dataSources":
	// {"sources":[
	// {"id":"s5","assetId":"consolidated","type":"queryBAU","visualization_options":{"types":[{"id":"tableDynamic","complete":true,"supported":true}]},"cellTypes":[1],"hasUnits":false,"analysisTypes":[{"id":"DataExploration"}]},
	// {"id":"s6","assetId":"South-America","type":"queryBAU","visualization_options":{"types":[{"id":"tableDynamic","complete":true,"supported":true}]},"cellTypes":[1],"hasUnits":false,"analysisTypes":[{"id":"DataExploration"}]}
	// ]
	private void parseSources() throws DashboardSpecificationException {

		JSONArray sources = specification.getJSONObject("dataSources").getJSONArray("sources");
		sourcesMap = new LinkedHashMap<>();
		for (Object rawSource : sources) {
			JSONObject source = (JSONObject) rawSource;
			String mySourceID = source.getString("id");
			String assetId = source.getString("assetId");
			String dataSetType = source.getString("type");
			// Adds one entry per source in array order, so getFirstAssetType returns the first
			// source's type.
			assetTypes.add(dataSetType);
			log.debug("sourcesMap: " + mySourceID + " : " + assetId);
			sourcesMap.put(mySourceID, assetId);
			// from dataSource
			// "shaping":{"embeddedModuleId":"mm-internal.embeddedDataSource.t77b9395ea82448f8867c5fe603a5151b"}},
			JSONObject shaping = source.getJSONObject("shaping");
			// check for an embeddedModuleId
			if (shaping != null) {
				// An embedded module replaces the asset id for the same source id, e.g. s5 maps to
				// the module id instead of "consolidated".
				if (shaping.containsKey("embeddedModuleId")) {
					String embeddedModuleId = shaping.getString("embeddedModuleId");
					if (embeddedModuleId != null) {
						sourcesMap.put(mySourceID, embeddedModuleId);
					}				
				}			
			}
		}
		// An empty sources list is rejected, because every getSourceFromItem call would then fail.
		if (sourcesMap.size() == 0) {
			throw new DashboardSpecificationException("sourcesMap.length is "+ sourcesMap.size());
		}
	}

	private void parseSpecLatest() throws DashboardSpecificationException {

		// >= Version 1804
		// "layout":
		// {"id":"0", "items":
		//		[{"id":"i1","columnCount":"2",
		//			"items":[
		//			{"id":"1","size":6,"items":[{"id":"w15","featureRef":"core.Table6","features":
		//				{"dataSource":"core.Table6.dataSource1"}}]},
		//			{"id":"2","size":6,"items":[{"id":"w10","featureRef":"core.Chart2D2","features":
		//				{"dataSource":"core.Chart2D2.dataSource1"}}]},{"size":4},{"size":4},{"size":4}]}]},
		// [...]
		// "assets":[
		//		{"id":"s1","assetId":"Group by - DataItem-CC","type":"queryBAU"},
		//		{"id":"s2","assetId":"cStock","type":"queryBAU"},
		//		{"id":"s3","assetId":"s0XStart","type":"queryBAU"}
		//		],	{"id":"core.Chart2D2.dataSource1","assetRef":"s3","type":"queryBAU","modelRef":"s3.m"},
		//			{"id":"core.Table6.dataSource1","assetRef":"s1","type":"queryBAU","modelRef":"s1.m"},
		//		{"id":"core.Chart2D2.querySpec1","assetRef":"s2","type":"queryBAU","modelRef":"s2.m"}],

		uniqueModelRefMap = new LinkedHashMap<>();
		// widgetCount starts at 0 from the constructor and is incremented during the walk.
		JSONObject layout = specification.getJSONObject("layout");
		parseItems(layout);
		log.debug("widgetsInSpec = " + widgetCount);
		if (uniqueModelRefMap.size() == 0) {
			throw new DashboardSpecificationException("uniqueModelRefMap.length is " + uniqueModelRefMap.size());
		}

	}

	private void process() throws DashboardSpecificationException {		
		// Sources are read first whatever the version, since both layouts share the dataSources
		// section.
		parseSources();
		// E.g. version "1803" takes the flat widgets path, and "1804" takes the layout tree.
		if (Long.parseLong(version()) < VERSION_1804) {
			parseSpecPre1804();
		} else {
			parseSpecLatest();
		}
	}
	
	public String getFirstAssetType() {
		// Never empty after construction, because parseSources rejects a spec with no sources and
		// adds one type per source.
		return assetTypes.get(0);
	}
	
	public int widgetCount() {
		return widgetCount;
	}

	/**
	 * Two-step lookup: item id to modelRef, then that modelRef as a source id to its asset or
	 * module id. It succeeds only when the data view's modelRef equals a source id from
	 * dataSources, and a missing step throws.
	 */
	public String getSourceFromItem(String lookup) throws DashboardSpecificationException {
		String modelRef = uniqueModelRefMap.get(lookup);
		if (modelRef == null) {
			throw new DashboardSpecificationException("modelRef is " + modelRef);
		}
		String source = sourcesMap.get(modelRef);
		if (source == null) {
			throw new DashboardSpecificationException("source is " + source);
		}
		return source;
	}
	
}
