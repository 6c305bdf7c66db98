// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.messages.iam):
// an in-app message, its id and title.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessage {
    private final String id;
    private final String title;

    public InAppMessage(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }
}
