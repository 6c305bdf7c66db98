/*
 * One named group of FAQ entries, with both values read only through getters.
 */
package com.pelvizo.companion.features.more.faqs.data;

import java.util.ArrayList;

public class FAQSection {

    private String name;
    private ArrayList<FAQ> faqs;

    public String getName() {
        return name;
    }

    public ArrayList<FAQ> getFaqs() {
        return faqs;
    }
}
