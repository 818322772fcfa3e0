/*
 * element holds a single choice and elements holds several, as TicketRulesTest's option helper
 * fills them: one element goes through setElement, two or more into a name-keyed map. The cashier
 * ticket prints the first as one line and the second as one line per element.
 */
package project.iobird.menutiumchef.models;

import java.io.Serializable;
import java.util.Map;

/**
 * A meal option: either a single chosen element, or a map of elements.
 */
public class Option implements Serializable {
    private String name;
    private Element element;
    private Map<String, Element> elements;

    public Option() {}

    public Element getElement() {
        return element;
    }

    public Map<String, Element> getElements() {
        return elements;
    }

    public String getName() {
        return name;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public void setElements(Map<String, Element> elements) {
        this.elements = elements;
    }

    public void setName(String name) {
        this.name = name;
    }
}
