/*
 * Declares a final class with no members beyond its implicit constructor.
 */
package com.solvelin.resources;

public final class EmptyHolder {
}
