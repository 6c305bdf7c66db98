package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public class NonChryslerHistoryServiceCategoryList
{
    ArrayList<NonChryslerHistoryServiceCategory> service_category_details;

    /*
    * JSON Example:
    *
    * "service_category_list": {
    *      "service_category_details": [
    *          {
    *              "service_category_id": "string",
    *              "service_category_desc": "string"
    *          },

     *          { ... }
    *      ]
    * }
    *
    */

    public ArrayList<NonChryslerHistoryServiceCategory> getList()
    {
        return this.service_category_details;
    }
    public void setList(ArrayList<NonChryslerHistoryServiceCategory> serviceCategoryList)
    {
        this.service_category_details = serviceCategoryList;
    }

    /**
     * Builds a new map on each call, keyed by category id with the description as value, for
     * looking up a category name from its id.
     */
    public ArrayMap<String, String> getServiceCategoryMap()
    {
        // A null or empty list gives null rather than an empty map, so callers must check for
        // null.
        if(this.service_category_details != null && !this.service_category_details.isEmpty())
        {
            ArrayMap<String, String> map = new ArrayMap<>();
            for(NonChryslerHistoryServiceCategory category : this.service_category_details) {
                // A repeated id replaces the earlier entry, so the last description for that id
                // wins.
                map.put(category.getId(), category.getDescription());
            }
            return map;
        }
        return null;
    }
}
