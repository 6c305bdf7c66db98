// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.messages.iam):
// an in-app message and its id.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessage {
    private final String id;

    public InAppMessage(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
