package com.garlano.agcrossselling2.utils;

public class AGCrossSelling2LayoutParamsBackwardsCompatible {
	// Value of ViewGroup.LayoutParams.MATCH_PARENT (FILL_PARENT before API 8)
	public static final int MATCH_PARENT = -1;
}
