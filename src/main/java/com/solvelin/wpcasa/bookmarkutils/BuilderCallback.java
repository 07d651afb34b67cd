/*
 * Lets an implementer append its own text to a caller's StringBuilder.
 */
package com.solvelin.wpcasa.bookmarkutils;

public interface BuilderCallback
{
	public void appendTo(StringBuilder sb);
}
