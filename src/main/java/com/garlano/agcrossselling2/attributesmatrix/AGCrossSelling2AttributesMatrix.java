package com.garlano.agcrossselling2.attributesmatrix;

import java.util.AbstractMap;
import java.util.List;

/**
 * Says, per ping type, which attributes are sent to the server.
 */
public interface AGCrossSelling2AttributesMatrix {
	Number getIdentifier();

	List<String> attributeKeysForPingTypeWithBaseAttributes(String pingType, AbstractMap<String, Object> pingBaseAttributes);

	boolean updateWithMapForGivenMXKey(AbstractMap<String, Object> mapData, String mxKey);
}
