package com.solvelin.lib.util;

/**
 * One extra HTTP request header that the login requests send.
 */
public class RequestHeader {
	private final String name;
	private final String value;

	/**
	 * Name and value are kept as given, without checks.
	 */
	public RequestHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
