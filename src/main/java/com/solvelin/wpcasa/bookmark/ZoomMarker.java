/*
 * Declares no methods, so it serves only to tag the types that implement it.
 */
package com.solvelin.wpcasa.bookmark;

public interface ZoomMarker {

}
