package com.playhaven.src.common;

/** Stand-in for the PlayHaven ad service's settings: the app's token and secret. */
public class PHConfig {
	public static String token;
	public static String secret;
}
