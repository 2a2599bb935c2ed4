/*
 * Converts between Java maps and XML for XStream in both directions. Writing is recursive: marshal
 * opens one element per entry, and writeValue decides what goes inside it, calling marshal again
 * for nested maps and calling itself for each collection item. Reading walks the element tree the
 * same way. It recurses into children that have children of their own and takes the text of the
 * others, and it always builds HashMaps whose leaves are Strings. As a result, numbers and
 * booleans come back as text, and entry order is lost.
 */
package com.fenvelin.libs.sityapi.xml;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a map as one element per entry, named after the key: {"status": "SUCCESS"} gives
 * &lt;status&gt;SUCCESS&lt;/status&gt;. Nested maps give nested elements, collections one "item"
 * element per value, and other objects are left to XStream. A null value gives an empty element.
 * Read back, each child element becomes a String entry (or a map when it has children).
 */
public class XMLMapEntryConverter implements Converter {

	@Override
	public boolean canConvert(Class clazz) {
		// A null class is turned down here rather than passed to isAssignableFrom.
		return clazz != null && Map.class.isAssignableFrom(clazz);
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		Map<?, ?> map = (Map<?, ?>) value;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// String.valueOf turns any key into the element name, so a non-String key uses its
			// toString and a null key gives "null".
			writer.startNode(String.valueOf(entry.getKey()));
			writeValue(entry.getValue(), writer, context);
			writer.endNode();
		}
	}

	private void writeValue(Object val, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Returning before any write leaves the element opened by the caller empty.
		if (val == null) return;
		if (val instanceof Map) {
			// A nested map reuses marshal, so its entries become child elements of the current
			// element.
			marshal(val, writer, context);
		} else if (val instanceof Collection) {
			// Each value gets its own "item" element, so a null value in the list still gives an
			// empty item.
			for (Object item : (Collection<?>) val) {
				writer.startNode("item");
				writeValue(item, writer, context);
				writer.endNode();
			}
		} else if (val instanceof String || val instanceof Number || val instanceof Boolean || val instanceof Character) {
			writer.setValue(val.toString());
		} else {
			// XStream writes any other object inside the current element, using whichever
			// converter it picks for that type.
			context.convertAnother(val);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Map<String, Object> map = new HashMap<>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// After moveDown this asks about the child just entered: if the child has children, it
			// becomes a nested map, otherwise its text is stored. When child names repeat,
			// HashMap.put keeps the last one, so several "item" elements read back as a single
			// entry.
			if (reader.hasMoreChildren()) {
				map.put(reader.getNodeName(), unmarshal(reader, context));
			} else {
				map.put(reader.getNodeName(), reader.getValue());
			}
			// Moving back up to the parent is what lets hasMoreChildren go on to the next sibling.
			reader.moveUp();
		}
		return map;
	}
}
