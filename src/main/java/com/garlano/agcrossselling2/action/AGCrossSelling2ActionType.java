/*
 * Kinds of action; the HTML message is the only one.
 */
package com.garlano.agcrossselling2.action;

public enum AGCrossSelling2ActionType {
	AGCrossSelling2ActionTypeHTML
}
