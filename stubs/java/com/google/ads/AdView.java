/*
 * Stand-in for the ad library's banner view: ads are not rebuilt. RawPlayActivity and
 * NetRadioActivity only declare a field of this type.
 */
package com.google.ads;

/**
 * Empty in this stub, unlike the library's AdView, an Android view that loads banner ads.
 */
public class AdView {
}
