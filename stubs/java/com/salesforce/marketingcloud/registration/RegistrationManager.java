// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.registration):
// keeps the contact key and attributes the app sets; an edit takes effect on commit().
package com.salesforce.marketingcloud.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegistrationManager {
    private String contactKey;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public synchronized String getContactKey() {
        return contactKey;
    }

    public synchronized Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private String newContactKey;
        private final Map<String, String> newAttributes = new LinkedHashMap<>();

        public Editor setContactKey(String contactKey) {
            newContactKey = contactKey;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            newAttributes.put(key, value);
            return this;
        }

        /**
         * Always returns true. A null contact key keeps the stored one, and attributes are only
         * added or replaced, never removed.
         */
        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (newContactKey != null) {
                    contactKey = newContactKey;
                }
                attributes.putAll(newAttributes);
            }
            return true;
        }
    }
}
