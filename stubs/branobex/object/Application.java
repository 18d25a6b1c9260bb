/*
 * Stand-in for the host program's Application: its type, its attributes and its schemas.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application {

	private String type;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<Schema> schemas = new ArrayList<Schema>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** The application's own list, as the host hands it out. */
	public List<Schema> getSchemas() {
		return schemas;
	}

	public Schema getSchema(String objectType) {
		for (Schema schema : schemas) {
			if (schema.getObjectType().equals(objectType)) {
				return schema;
			}
		}
		return null;
	}

	public void addSchema(Schema schema) {
		schemas.add(schema);
	}
}
