/*
 * Stand-in for the host program's Schema: an object type, its identity attribute and its
 * attributes, each multi-valued or not, and for an entitlement attribute the object type it names.
 * The native object type is taken and not kept.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Schema {

	private final String objectType;
	private String identityAttribute;
	private final List<String> attributeNames = new ArrayList<String>();
	private final Set<String> multiValued = new HashSet<String>();
	private final Map<String, String> entitlementTypes = new HashMap<String, String>();

	public Schema(String objectType, String nativeObjectType) {
		this.objectType = objectType;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getIdentityAttribute() {
		return identityAttribute;
	}

	public void setIdentityAttribute(String identityAttribute) {
		this.identityAttribute = identityAttribute;
	}

	/** entitlementObjectType: the object type that the attribute's values name, or null. */
	public void addAttribute(String name, boolean isMultiValued, String entitlementObjectType) {
		attributeNames.add(name);
		if (isMultiValued) {
			multiValued.add(name);
		}
		if (entitlementObjectType != null) {
			entitlementTypes.put(name, entitlementObjectType);
		}
	}

	public List<String> getAttributes() {
		return attributeNames;
	}

	public List<String> getAttributeInternalOrNames() {
		return attributeNames;
	}

	public boolean isMultiValued(String name) {
		return multiValued.contains(name);
	}

	/** The attribute whose values are objects of the given type, or null. */
	public String getGroupAttribute(String entitlementObjectType) {
		for (Map.Entry<String, String> entry : entitlementTypes.entrySet()) {
			if (entry.getValue().equals(entitlementObjectType)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
