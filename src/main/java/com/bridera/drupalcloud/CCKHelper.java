/*
 * Reads one key from the first item of a node's CCK field array, giving the text "null" for every
 * absent or null value so callers compare strings instead of checking for null.
 */
package com.bridera.drupalcloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads CCK fields of a node. A CCK field is an array of items, e.g. {"field_abv": [{"value":
 * "5.2"}]}, and only its first item is read.
 */
public class CCKHelper {
	private JSONObject mNode;

	public CCKHelper(JSONObject node) {
		mNode = node;
	}

	/** The first item's "value". */
	public String unWrap(String field) {
		return unWrap(field, "value");
	}

	/**
	 * The first item's key, e.g. unWrap("field_brand", "nid"). A missing field, an empty one or a
	 * JSON null all come back as the text "null".
	 */
	public String unWrap(String field, String key) {
		JSONArray items = mNode.optJSONArray(field);
		// An empty array such as field_srm: [] has no item 0, and neither does an array whose
		// first item is not an object, so both end as "null".
		JSONObject item = (items == null ? null : items.optJSONObject(0));
		// optString turns a JSON null into "null" as well.
		return (item == null ? "null" : item.optString(key, "null"));
	}
}
