package com.google.ads;

/**
 * Stand-in for the ad service's request, which no registry serves: it carries nothing.
 */
public class AdRequest {
}
