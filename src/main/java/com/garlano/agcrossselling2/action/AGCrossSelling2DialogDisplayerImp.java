package com.garlano.agcrossselling2.action;

/**
 * Displayer of the SDK's dialogs. The in-app message shows its own dialog, so this object is only
 * registered.
 */
public class AGCrossSelling2DialogDisplayerImp {
}
