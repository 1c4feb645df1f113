/*
 * Stand-in for com.engine.core.util.PathResolver of the Android runtime that once carried the
 * game (not served): turns a file name from a feature's settings into a path of the runtime's
 * assets, which AppManager.openStream opens.
 */
package com.engine.core.util;

public class PathResolver {

	public static String resolve(String name) {
		return "/assets/" + name;
	}
}
