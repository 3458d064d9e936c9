package com.cyveren.lib.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills public fields from the JSON keys of the same name.
 */
public class ReflectionFactory {

	/**
	 * Copies each key into the public String, int or boolean field of that name, inherited fields
	 * included. A missing key keeps the field's initial value, a JSON null becomes "null" in a
	 * String field, fields of other types are left alone, and a value that does not convert skips
	 * only its own field.
	 */
	public static void fillProperty(JSONObject json, Object target) throws Exception {
		// getFields lists public fields only, inherited ones included; private and protected
		// fields are never filled.
		for (Field field : target.getClass().getFields()) {
			String name = field.getName();
			int modifiers = field.getModifiers();
			// Final fields are skipped because setting them through reflection fails.
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !json.has(name)) {
				continue;
			}
			try {
				Class<?> type = field.getType();
				if (type == String.class) {
					// getString turns a non-string value into text, e.g. 5 becomes "5".
					field.set(target, json.getString(name));
				} else if (type == int.class) {
					field.setInt(target, json.getInt(name));
				} else if (type == boolean.class) {
					field.setBoolean(target, json.getBoolean(name));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new instance filled by fillProperty; its own parsing is not run.
	 */
	public static Object create(JSONObject json, Class<?> cls) throws Exception {
		// Needs an accessible no-argument constructor.
		Object target = cls.newInstance();
		fillProperty(json, target);
		return target;
	}
}
