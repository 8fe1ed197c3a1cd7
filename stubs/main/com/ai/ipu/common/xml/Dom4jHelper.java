package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 替身：厂商ipu-common中XML读取类的替身，以dom4j把XML解析为嵌套Map：
 * 元素名_attr → 属性Map，元素名 → 子元素Map的列表
 */
public class Dom4jHelper {

    private final Element root;

    public Dom4jHelper(InputStream in) throws Exception {
        root = new SAXReader().read(in).getRootElement();
    }

    public HashMap<String, Object> getAll() {
        return toMap(root);
    }

    private HashMap<String, Object> toMap(Element element) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (element.attributeCount() > 0) {
            Map<String, String> attrs = new HashMap<String, String>();
            for (Attribute attr : element.attributes()) {
                attrs.put(attr.getName(), attr.getValue());
            }
            map.put(element.getName() + "_attr", attrs);
        }
        List<Element> elements = element.elements();
        if (!elements.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
            for (Element child : elements) {
                children.add(toMap(child));
            }
            map.put(element.getName(), children);
        }
        return map;
    }
}
