/*
 * Tests Specification on both layouts: version 1804 with nested "layout" items and version 1803
 * with a "widgets" map. It checks widget counts, the lookup from a data item to its source asset,
 * the first asset type, and that unknown items and data views without items are rejected.
 */
package com.ibm.jmeter.ca.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SpecificationTest {

	/**
	 * The lookup for Region returns "embedded-s2" rather than "Plain", so a source's embedded
	 * module id comes before its assetId.
	 */
	static final String SOURCES = """
			"dataSources":{"sources":[
				{"id":"s1","assetId":"Sales Data","type":"module"},
				{"id":"s2","assetId":"Plain","type":"uploadedFile","shaping":{"embeddedModuleId":"embedded-s2"}}]}""";

	/**
	 * Three items carry features: w1, w2 (one level deeper) and w3. The expected count of 3 leaves
	 * out the containers i1 and "1" and the size-only item.
	 */
	static final String LAYOUT_SPEC = """
			{"version":"1804",""" + SOURCES + """
			,"layout":{"id":"0","items":[{"id":"i1","items":[
				{"id":"w1","features":{"Models_internal":{"data":{"dataViews":[
					{"modelRef":"s1","dataItems":[{"itemId":"Total Revenue"}]}]}}}},
				{"id":"1","items":[{"id":"w2","features":{"Models_internal":{"data":{"dataViews":[
					{"modelRef":"s2","dataItems":[{"itemId":"Region"}]}]}}}}]},
				{"id":"w3","features":{"dataSource":"none"}},
				{"size":4}]}]}}""";

	@Test
	void layoutFormatCountsNestedWidgetsAndLooksUpSources() throws Exception {
		Specification specification = new Specification(LAYOUT_SPEC);
		assertEquals(3, specification.widgetCount());
		assertEquals("Sales Data", specification.getSourceFromItem("Total Revenue"));
		assertEquals("embedded-s2", specification.getSourceFromItem("Region"));
		// Taken from s1, the first source.
		assertEquals("module", specification.getFirstAssetType());
	}

	@Test
	void widgetsFormatCountsEveryWidget() throws Exception {
		Specification specification = new Specification("{\"version\":\"1803\"," + SOURCES + """
				,"widgets":{
					"w1":{"data":{"dataViews":[{"modelRef":"s1","dataItems":[{"itemId":"Total Revenue"}]}]}},
					"w2":{"type":"text"}}}""");
		// The count includes w2, a text widget with no data.
		assertEquals(2, specification.widgetCount());
		assertEquals("Sales Data", specification.getSourceFromItem("Total Revenue"));
	}

	@Test
	void unknownItemsAndViewsWithoutItemsAreRejected() throws Exception {
		Specification specification = new Specification(LAYOUT_SPEC);
		// "Profit" appears in no data view.
		assertThrows(DashboardSpecificationException.class, () -> specification.getSourceFromItem("Profit"));
		// A data view without dataItems fails at construction, not at lookup.
		assertThrows(DashboardSpecificationException.class, () -> new Specification(
				"{\"version\":\"1804\"," + SOURCES + """
				,"layout":{"id":"0","items":[{"id":"w1","features":{"Models_internal":{"data":{"dataViews":[
					{"modelRef":"s1"}]}}}}]}}"""));
	}
}
