/*
 * Top-level container holding the FAQ sections, read only through its getter.
 */
package com.pelvizo.companion.features.more.faqs.data;

import java.util.ArrayList;

public class FAQS {

    private ArrayList<FAQSection> sections;

    public ArrayList<FAQSection> getSections() {
        return sections;
    }
}
