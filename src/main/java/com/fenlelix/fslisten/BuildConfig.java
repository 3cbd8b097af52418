package com.fenlelix.fslisten;

/**
 * Convenience BuildConfig setup class
 */
final public class BuildConfig {
	
	public static final boolean DEBUG = true;
}
