package com.melrolia.smartbracelet.upgrade;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *  Define the interface for serialize and deserialize object
 */
public interface JsonSerializable extends Serializable {
	/**
	 * Deserialize an object
	 */
	void deserialize(JSONObject object);
	/**
	 * Serialize an object
	 */
	void serialize(JSONObject object);
}
