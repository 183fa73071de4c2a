/*
 * Holds cached engine settings as package-visible mutable fields, which the no-argument
 * constructor fills from the DEFAULT_ constants; being Serializable, instances are written and
 * read as a whole.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is a bareboned structure for holding cached engine settings.
 */
public class CacheSettings implements Serializable {

	/**
	 * Changing this value makes earlier serialized instances fail to deserialize.
	 */
	static final long serialVersionUID = 1L;

	static final long DEFAULT_NUM_CACHED_ENGINES = 1;
	static final boolean DEFAULT_ASSERTIONS_ENABLED = true;
	static final boolean DEFAULT_DEBUG_ENABLED = false;
	static final int DEFAULT_DEBUG_PORT = 0;
	static final String DEFAULT_ENGINE_NAME_PREFIX = "engine";

	long numCachedEngines;
	boolean assertionsEnabled;
	boolean debugEnabled;
	int debugPort;
	String engineNamePrefix;
	/**
	 * The final reference is never replaced, but entries can still be added or removed; it starts
	 * empty.
	 */
	final ArrayList<String> vmOptions;

	/**
	 * Creates a new instance with default values
	 */
	public CacheSettings() {
		this.numCachedEngines = DEFAULT_NUM_CACHED_ENGINES;
		this.assertionsEnabled = DEFAULT_ASSERTIONS_ENABLED;
		this.debugEnabled = DEFAULT_DEBUG_ENABLED;
		this.debugPort = DEFAULT_DEBUG_PORT;
		this.engineNamePrefix = DEFAULT_ENGINE_NAME_PREFIX;
		this.vmOptions = new ArrayList<>();
	}

}
