/*
 * Builds a ping by looking up the identifier for the ping type in a static table and asking the
 * attributes matrix which attribute keys that identifier should carry. It then copies only those
 * keys from the caller's map into a new map. Finally it adds the identifier under the ping-type
 * attribute key, so that entry is present even when the matrix returns no keys. The filtered map
 * and the identifier are read back through getAttributes and getIdentifier.
 */
package com.garlano.agcrossselling2.ping;

import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AGCrossSelling2PingImp implements AGCrossSelling2Ping {
    /**
     * Filled once in the static initializer and only read afterwards; a ping type without an entry
     * yields null on lookup.
     */
    private static HashMap<AGCrossSelling2PingType, String> AGCrossSelling2PingIdentifiers;

    // maps each ping type to the identifier sent to the server
    static {
        AGCrossSelling2PingIdentifiers = new HashMap<>();
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingInitial, AGCrossSelling2Keys.PING_TYPE_INITIAL);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingSession, AGCrossSelling2Keys.PING_TYPE_SESSION);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingUpdate, AGCrossSelling2Keys.PING_TYPE_UPDATE);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingTracking, AGCrossSelling2Keys.PING_TYPE_TRACKING);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingToken, AGCrossSelling2Keys.PING_TYPE_TOKEN);
        AGCrossSelling2PingIdentifiers.put(AGCrossSelling2PingType.AGCrossSelling2PingGoal, AGCrossSelling2Keys.PING_TYPE_GOAL);
    }

    public String getIdentifier() {
        return identifier;
    }
    private String identifier;
    private HashMap<String, Object> attributes;

    /**
     * Static factory that takes the same arguments as the constructor and adds no behaviour of its
     * own.
     */
    public static AGCrossSelling2PingImp pingFromTypeWithAttributesusingAttributesMatrix(AGCrossSelling2PingType pingType, AbstractMap<String, Object> attributes, AGCrossSelling2AttributesMatrix attributesMatrix) {
        return new AGCrossSelling2PingImp(pingType, attributes, attributesMatrix);
    }

    public AGCrossSelling2PingImp(AGCrossSelling2PingType pingType, AbstractMap<String, Object> attributes, AGCrossSelling2AttributesMatrix attributesMatrix) {
        super();
        String type = AGCrossSelling2PingIdentifiers.get(pingType);
        // When the type has no table entry, both type and identifier stay null, and that null is
        // what the matrix receives and what is stored under the ping-type key.
        if (type != null) {this.identifier = type;}

        List<String> attributesKeysToSendWithPing = attributesMatrix.attributeKeysForPingTypeWithBaseAttributes(type, attributes);
        // A null key list is treated as no keys, so the loop is skipped and the map ends up
        // holding only the ping-type entry.
        if (attributesKeysToSendWithPing == null) {attributesKeysToSendWithPing = Collections.emptyList();}
        HashMap<String,Object> attributesFiltered = new HashMap<>();

        // missing attributes are sent as empty strings
        for (String key : attributesKeysToSendWithPing) {
            // A key absent from the caller's map and a key mapped to null are handled the same
            // way.
            Object object = attributes.get(key);
            if(object!=null) {
                attributesFiltered.put(key,object);
            }else{
                attributesFiltered.put(key,"");
            }
        }
        // Written after the loop, so it replaces any value a matrix-selected key may have placed
        // under the same name.
        attributesFiltered.put(AGCrossSelling2Keys.ATTR_PING_TYPE, this.identifier);
        this.attributes = attributesFiltered;
    }

    @Override
    public String toString() {
        return "Ping " + this.identifier;
    }

    @Override
    public HashMap<String, Object> getAttributes() {
        return attributes;
    }
}
