/*
 * Stand-in for the host platform: JSON serialisation, by gson.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class SerializationUtils {

	private static final Gson GSON = new Gson();

	public static String toJsonString(Object value) {
		return GSON.toJson(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<T> elementType) {
		return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, elementType).getType());
	}
}
