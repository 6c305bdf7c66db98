/*
 * Wraps the list of customer previews from one lookup reply; it stays null when the reply lacks
 * that list.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSCustomerPreviewList {
    ArrayList<OSSCustomerPreview> customerPreviews;

    public ArrayList<OSSCustomerPreview> getCustomerPreviews() {
        return customerPreviews;
    }
}
