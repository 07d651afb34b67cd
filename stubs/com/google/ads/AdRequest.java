// Stand-in for the legacy AdMob SDK's AdRequest (com.google.ads): not the real library; it carries
// nothing.
package com.google.ads;

public class AdRequest {
}
