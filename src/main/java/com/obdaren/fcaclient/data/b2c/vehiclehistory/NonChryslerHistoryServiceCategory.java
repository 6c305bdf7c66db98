/*
 * Maps one {"service_category_id", "service_category_desc"} JSON object to a category id and
 * description; Gson fills the fields by name, so renaming them breaks parsing.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

public class NonChryslerHistoryServiceCategory
{
    String service_category_id;
    String service_category_desc;

    public String getId()
    {
        return this.service_category_id;
    }

    public String getDescription()
    {
        return this.service_category_desc;
    }
}

        /**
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
