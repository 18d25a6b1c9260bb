/*
 * Stand-in for the shared connector library's Util: the emptiness checks the code calls.
 */
package connector.common;

import java.util.Map;

public class Util {

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotNullOrEmpty(String value) {
		return !isNullOrEmpty(value);
	}
}
