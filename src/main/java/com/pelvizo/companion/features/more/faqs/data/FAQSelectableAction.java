package com.pelvizo.companion.features.more.faqs.data;

/**
 * What tapping a clickable range of an answer does: type "phone" dials value, "intent" starts an
 * intent whose action is value, "web" opens value as a web page.
 */
public class FAQSelectableAction {

    private String type;

    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
