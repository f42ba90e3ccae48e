// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), an analytics service
// that is not rebuilt here: builds the fields of one hit from its arguments.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mFields = new LinkedHashMap<String, String>();

	/**
	 * Private here, unlike the library's public set(String, String); a null value adds no field.
	 */
	private MapBuilder set(String field, Object value) {
		if (value != null) {
			mFields.put(field, value.toString());
		}
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category).set("&utt", intervalInMilliseconds)
				.set("&utv", name).set("&utl", label);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(mFields);
	}
}
