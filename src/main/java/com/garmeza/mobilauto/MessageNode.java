/*
 * Holds one XML element as a mutable tree of name, text, attributes and child nodes, and converts
 * it to and from the XmlPull streaming API. parse consumes one element from a parser, recursing
 * into a new child for each nested start tag. serialize writes the element and its children in the
 * same nesting. The attribute map and child list stay null until the first entry, and the getters
 * turn absent values into "".
 */
package com.garmeza.mobilauto;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MessageNode {
    private String name = null;
    private String value = null;
    private HashMap<String, String> attributeList = null;
    private Vector<MessageNode> childList = null;

    public MessageNode() {
        super();
    }

    public void clear() {
        name = null;
        value = null;
        attributeList = null;
        childList = null;
    }

    /**
     * Returns true only if a start tag was consumed as this node's own element, and on success
     * leaves the parser just past that element's end tag. For <a x="1">hi<b/></a>, the name
     * becomes a and x maps to 1. Then "hi" is appended, and b is parsed by a child, which stops
     * after its end tag. Finally a's END_TAG is seen, the parser advances and the loop exits.
     */
    public boolean parse(XmlPullParser parser) {
        if (parser == null) {
            return false;
        }

        boolean isMessageNodeStarted = false;
        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // A document start discards anything collected before, so a reused node
                        // starts empty.
                        clear();
                        isMessageNodeStarted = false;
                        break;

                    case XmlPullParser.START_TAG:
                        if (isMessageNodeStarted) {
                            MessageNode childNode = new MessageNode();
                            // A child that saw no start tag is dropped, while the parse of this
                            // node continues.
                            if (childNode.parse(parser)) {
                                addChild(childNode);
                            }

                            // The child has already advanced the parser past its end tag
                            eventType = parser.getEventType();
                            continue;
                        } else {
                            clear();

                            this.setName(parser.getName());
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                if (attributeList == null) {
                                    attributeList = new HashMap<String, String>();
                                }
                                attributeList.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                            }

                            isMessageNodeStarted = true;
                        }
                        break;

                    case XmlPullParser.TEXT: {
                        String inputText = parser.getText();
                        // Text is appended rather than replaced, so text split by child elements
                        // is joined in order.
                        this.setText(this.getText() + (Utilities.isStringEmpty(inputText, false) ? "" : inputText));
                    }
                    break;
                }

                eventType = parser.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return isMessageNodeStarted;
                } else if (eventType == XmlPullParser.END_TAG) {
                    parser.next();
                    // This break leaves the while loop, not the switch, so the node ends at the
                    // first end tag it reaches at its own level.
                    break;
                }

                eventType = parser.next();
            }

            return isMessageNodeStarted;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean serialize(XmlSerializer serializer) {
        // A node without a name writes nothing and returns false, which the parent loop ignores.
        if ((serializer == null) || Utilities.isStringEmpty(name, false))
            return false;

        try {
            serializer.startTag("", name);

            if (attributeList != null) {
                Set<String> keySet = attributeList.keySet();
                if (keySet != null) {
                    // HashMap iteration order is unspecified, so attribute order in the output can
                    // differ from the order parsed.
                    for (String key : keySet) {
                        if (Utilities.isStringEmpty(key, false)) {
                            continue;
                        }

                        String value = attributeList.get(key);
                        if (Utilities.isStringEmpty(value, false)) {
                            value = "";
                        }

                        serializer.attribute("", key, value);
                    }
                }
            }

            // getText never returns null, so an empty text call is made for nodes that have no
            // text.
            serializer.text(getText());

            if (childList != null) {
                for (MessageNode child : childList) {
                    if (child == null) {
                        continue;
                    }

                    child.serialize(serializer);
                }
            }

            serializer.endTag("", name);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public String getText() {
        return Utilities.isStringEmpty(value, false) ? "" : value;
    }

    public void setText(String value) {
        this.value = value;
    }

    public void clearChildren() {
        childList = null;
    }

    public int getChildCount() {
        if (childList == null) {
            return 0;
        }
        return childList.size();
    }

    public MessageNode addChild(MessageNode childNode) {
        if (childNode == null) {
            return null;
        }

        if (childList == null) {
            childList = new Vector<MessageNode>();
        }
        childList.add(childNode);

        return childNode;
    }

    public MessageNode addChild(String childNodeName) {
        return addChild(childNodeName, null);
    }

    public MessageNode addChild(String childNodeName, String childNodeValue) {
        if (Utilities.isStringEmpty(childNodeName, false))
            return null;

        MessageNode childNode = new MessageNode();
        childNode.setName(childNodeName);
        if (!Utilities.isStringEmpty(childNodeValue, false)) {
            childNode.setText(childNodeValue);
        }

        return addChild(childNode);
    }

    public MessageNode getChild(int index) {
        if (childList == null) {
            return null;
        }

        int size = childList.size();
        // Any index outside 0..size-1 gives null instead of throwing.
        if ((size <= 0) || ((index < 0) || (index >= size))) {
            return null;
        }

        return childList.get(index);
    }

    public String getName() {
        return Utilities.isStringEmpty(name, false) ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttribute(String attributeName) {
        if (attributeList == null) {
            return "";
        }

        if (Utilities.isStringEmpty(attributeName, true)) {
            return "";
        }

        // The lookup name is trimmed and lower-cased, and a missing key returns null from the map,
        // while a missing map returns "".
        attributeName = attributeName.trim().toLowerCase();
        return attributeList.get(attributeName);
    }

    public String setAttribute(String attributeName, String attributeValue) {
        if (Utilities.isStringEmpty(attributeName, false)) {
            return "";
        }

        // The name is trimmed and lower-cased, and so is the value unless it is empty. The
        // previous value, or null, is returned, and "" is returned when the name is empty.
        attributeName = attributeName.trim().toLowerCase();
        if (Utilities.isStringEmpty(attributeValue, false)) {
            attributeValue = "";
        } else {
            attributeValue = attributeValue.trim().toLowerCase();
        }

        if (attributeList == null) {
            attributeList = new HashMap<String, String>();
        }
        return  attributeList.put(attributeName, attributeValue);
    }

    public String toString() {
        return PlatformUtilities.serializeXML(this);
    }
}
