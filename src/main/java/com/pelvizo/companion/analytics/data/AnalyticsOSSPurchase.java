/*
 * Builds one analytics purchase record from a service: the constructor copies the service's
 * maintenance kind as category, its name as product and its price, and sets quantity to 1.
 */
package com.pelvizo.companion.analytics.data;

import com.obdaren.fcaclient.data.oss.OSSService;

public class AnalyticsOSSPurchase {
    private String category;
    private String product;
    private int quantity;
    private float price;

    private String getCategory() {
        return category;
    }

    private String getProduct(){
        return product;
    }

    private int getQuantity(){
        return quantity;
    }

    private float getPrice(){
        return price;
    }

    public AnalyticsOSSPurchase(OSSService service) {
        category = service.getMaintenanceKind();
        product = service.getName();
        quantity = 1;
        price = service.getPrice();
    }
}
