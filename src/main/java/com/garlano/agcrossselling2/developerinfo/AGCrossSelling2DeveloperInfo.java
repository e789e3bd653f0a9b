package com.garlano.agcrossselling2.developerinfo;

/**
 * Information the developer supplies to the SDK. Nothing is supplied by this app; the object is
 * only registered.
 */
public class AGCrossSelling2DeveloperInfo {
}
