/*
 * Keeps a matrix that says, for each ping type, which attribute keys are sent; it is loaded lazily
 * from a file or from built-in default JSON and saved back after updates.
 * attributeKeysForPingTypeWithBaseAttributes loads on first use, then returns the keys whose value
 * is 1, plus the matrix key when the base attributes contain it. Loading and updating both go
 * through internalUpdateWithMapForGivenMXKey, which reads the identifier and the first data entry,
 * and replaces a matrix whose identifier is older than the built-in one. reset clears memory and
 * deletes the file, so the next query reloads.
 */
package com.garlano.agcrossselling2.attributesmatrix;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AGCrossSelling2AttributesMatrixImp implements AGCrossSelling2AttributesMatrix {
	private AbstractMap<String, Object> attributes;
	/**
	 * Version of the loaded matrix; a matrix without one gets the default id.
	 */
	private Number identifier;

	public AGCrossSelling2AttributesMatrixImp () {
		
	}
		
	@Override
	public Number getIdentifier() {
		return this.identifier;
	}

	@Override
	public List<String> attributeKeysForPingTypeWithBaseAttributes(String pingType, AbstractMap<String, Object> pingBaseAttributes) {
		List<String> finalAttributeList;
		
		if (attributes==null)
			loadMatrix();
		
		// An unknown ping type yields an empty list, while an exception while building it, such as
		// a value that is not a Number, yields null.
		if ((AbstractMap<String, Object>)attributes.get(pingType) == null)
			finalAttributeList = new ArrayList<String>();
		else {
			try {
				finalAttributeList = getActivatedAttributesForPingType(pingType);
				addRequiredAttributesToActivatedAttributeswithBaseAttributes(finalAttributeList, pingBaseAttributes);
			} catch (Exception e) {
                finalAttributeList = null;
			}
		}
		
		return finalAttributeList;
	}
	
	private void addRequiredAttributesToActivatedAttributeswithBaseAttributes (List<String> activatedAttributesForPingType, AbstractMap<String, Object> pingBaseAttributes) {
		// The matrix key is appended only when the base attributes carry it.
		if (pingBaseAttributes.containsKey(AGCrossSelling2Keys.ATTR_MATRIX))
			activatedAttributesForPingType.add(AGCrossSelling2Keys.ATTR_MATRIX);
	}
	
	private List<String> getActivatedAttributesForPingType(String pingType) throws Exception {
		List<String> activatedAttributes		= new ArrayList<String>();
		AbstractMap<String, Object> attributesForPingType = (AbstractMap<String, Object>)attributes.get(pingType);
		
		if (attributesForPingType == null)
			throw new Exception();
		
		Iterator<Map.Entry<String, Object>> attributesTypeI 	= attributesForPingType.entrySet().iterator();
		while (attributesTypeI.hasNext()) {
			Map.Entry<String, Object> attributePair = attributesTypeI.next();
			// Gson parses JSON numbers into a generic map as Double, so values are read as Number;
			// 1.0 and 1.5 both become 1 and are sent, 0 or 2 are not.
			int doSendAttribute = ((Number)attributePair.getValue()).intValue();
			if (doSendAttribute == 1)
				activatedAttributes.add(attributePair.getKey());
		}
		
		return activatedAttributes;
	}
	
	private void loadMatrix () {
		String localFileString 						= FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
		// With no saved file the built-in default JSON is used.
		if (localFileString == null)
			localFileString							= AGCrossSelling2Utils.AGCS2_MATRIX_DEFAULT;
		HashMap<String, Object> newMatrixSettings	= AGCrossSelling2Gson.getSingleton().fromJson(localFileString, HashMap.class);
		
		this.internalUpdateWithMapForGivenMXKey(newMatrixSettings, AGCrossSelling2Keys.ATTR_MATRIX);
	}
	
	@Override
	public boolean updateWithMapForGivenMXKey (AbstractMap<String, Object> mapData, String mxKey) {
		boolean status = false;
		if (this.internalUpdateWithMapForGivenMXKey(mapData, mxKey)) {
			this.saveMatrix();
			status 			= true;
		}
			
		return status;
	}
	
	private void saveMatrix () {
		FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(getStorableMatrixSettings()), AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
	}
	
	/**
	 * Builds the same shape the update reads back: the matrix key maps to the identifier and a
	 * one-element data list holding the attributes.
	 */
	private HashMap<String, Object> getStorableMatrixSettings () {
		HashMap<String, Object> finalMap = new HashMap<String, Object>();
		HashMap<String, Object> mxMap = new HashMap<String, Object>();
		mxMap.put(AGCrossSelling2Keys.ATTR_MATRIX_ID, identifier);
		ArrayList<AbstractMap<String, Object>> dataArray = new ArrayList<AbstractMap<String, Object>>();
		dataArray.add(attributes);
		mxMap.put(AGCrossSelling2Keys.ATTR_MATRIX_DATA, dataArray);
		finalMap.put(AGCrossSelling2Keys.ATTR_MATRIX, mxMap);
		return finalMap;
	}
	
	private boolean internalUpdateWithMapForGivenMXKey (AbstractMap<String, Object> mapData, String mxKey) {
		boolean status 					= false;
		AbstractMap<String, Object>	mxMap 	= (AbstractMap<String, Object>)mapData.get(mxKey);
		
		if (mxMap != null) {
			// local matrix exists, loads its parameters
			Number identifier 						= (Number)mxMap.get(AGCrossSelling2Keys.ATTR_MATRIX_ID);

			if (identifier == null)
				this.identifier = AGCrossSelling2Keys.ATTR_MATRIX_DEFAULT_ID;
			else
				this.identifier							= identifier;
			
			// A stored identifier below the built-in current id means the matrix is outdated, so
			// the default JSON replaces it and is saved; for example stored 3 against current 5
			// loads the default.
			if (Long.parseLong(AGCrossSelling2Utils.AGCS2_MATRIX_CURRENT_ID) > this.identifier.longValue()) {
				HashMap<String, Object> newMapData			= AGCrossSelling2Gson.getSingleton().fromJson(AGCrossSelling2Utils.AGCS2_MATRIX_DEFAULT, HashMap.class);
				status = this.internalUpdateWithMapForGivenMXKey(newMapData, AGCrossSelling2Keys.ATTR_MATRIX);
				if (status) {
					saveMatrix();
				}
			}
			else {
				List<AbstractMap<String, Object>> dataArray 	= (List<AbstractMap<String, Object>>)mxMap.get(AGCrossSelling2Keys.ATTR_MATRIX_DATA);
				// Only the first data entry is used, and a null entry becomes an empty attributes
				// map.
				AbstractMap<String, Object> attributesHashMap	= dataArray.get(0);
				
				if (attributesHashMap == null)
					attributes										= new HashMap<String, Object>();
				else
					attributes										= attributesHashMap;
				
				status 								= true;
			}
		}
		
		return status;
	}
	
	/**
	 * After this the next query finds attributes null and the file gone, so it loads the default
	 * matrix.
	 */
	public void reset() {
		this.attributes = null;
		FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
	}
}
