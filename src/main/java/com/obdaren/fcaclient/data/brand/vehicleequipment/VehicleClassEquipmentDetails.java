/*
 * Models the vehicle_details block of the equipment response: identity fields, two dates and four
 * equipment sections, each parsed into an EquipmentList. Gson fills the fields by reflection from
 * JSON keys with the same names. EquipmentList.Deserializer keeps only groups that have equipment,
 * and getConsolidatedChildList flattens those groups into a single list. The static deserialize
 * and serialize methods read and write Date fields in the same dashed month-day-year format.
 */
package com.obdaren.fcaclient.data.brand.vehicleequipment;

import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class VehicleClassEquipmentDetails {
    String odometer;
    String model_year;
    String vin;
    String model;
    String model_type;
    String engine_config;
    String make;

    String fuel_type;
    String trim_level;
    String drive;
    String engine_cylinder;

    /**
     * Parsed by the Date adapter registered in deserialize or VehicleClassEquipmentDeserializer,
     * not by Gson's default date handling.
     */
    Date odometer_reading_date;
    Date build_date;

    /**
     * Each section is built by EquipmentList.Deserializer when that adapter is registered; it is
     * null if the key is missing or its value is not a JSON object.
     */
    EquipmentList special_equipment;
    EquipmentList optional_equipment;
    EquipmentList standard_equipment;
    EquipmentList dealer_installed_equipment;

    /**
     * Only the Date adapter is registered here; VehicleClassEquipmentDeserializer registers the
     * EquipmentList adapter when this object is parsed inside a full response.
     */
    public static VehicleClassEquipmentDetails deserialize(String jsonText) throws JsonParseException {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));
        return gsonBuilder.create().fromJson(jsonText, VehicleClassEquipmentDetails.class);
    }

    /**
     * Writes dates in the same format that deserialize reads, so dates survive a round trip
     * through these two methods.
     */
    public static String serialize(VehicleClassEquipmentDetails details) {
        final GsonBuilder gsonObjectBuilder = new GsonBuilder();
        gsonObjectBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateSerializer(FCAClientTools.getMDYdashesFormat()));
        return gsonObjectBuilder.create().toJson(details);
    }

    public String getFuelType() {
        return fuel_type;
    }

    public String getTrimLevel() {
        return trim_level;
    }

    public String getModel() {
        return model;
    }

    public String getDrive() {
        return drive;
    }

    public String getMake() {
        return make;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getModelType() {
        return model_type;
    }

    public String getModelYear() {
        return model_year;
    }

    public String getEngineCylinder() {
        return engine_cylinder;
    }

    public String getVin() {
        return vin;
    }

    public String getEngineConfig() {
        return engine_config;
    }

    /**
     * Returns null, not an empty list, when the section is absent.
     */
    public ArrayList<EquipmentListItem> getSpecialEquipment() {
        return special_equipment == null ? null : special_equipment.getItems();
    }

    /**
     * Returns the flattened list of Equipment across all groups in this section, built and cached
     * on first call.
     */
    public ArrayList<Equipment> getSpecialEquipmentConsolidatedChildList() {
        return special_equipment == null ? null : special_equipment.getConsolidatedChildList();
    }

    public ArrayList<EquipmentListItem> getOptionalEquipment() {
        return optional_equipment == null ? null : optional_equipment.getItems();
    }

    public ArrayList<Equipment> getOptionEquipmentConsolidatedChildList() {
        return optional_equipment == null ? null : optional_equipment.getConsolidatedChildList();
    }

    public ArrayList<EquipmentListItem> getStandardEquipment() {
        return standard_equipment == null ? null : standard_equipment.getItems();
    }

    public ArrayList<Equipment> getStandardEquipmentConsolidatedChildList() {
        return standard_equipment == null ? null : standard_equipment.getConsolidatedChildList();
    }

    public ArrayList<EquipmentListItem> getDealerInstalledEquipment() {
        return dealer_installed_equipment == null ? null : dealer_installed_equipment.getItems();
    }

    public ArrayList<Equipment> getDealerInstalledEquipmentConsolidatedChildList() {
        return dealer_installed_equipment == null ? null : dealer_installed_equipment.getConsolidatedChildList();
    }

    /**
     * Holds the groups of one equipment section, plus a lazily built flat list of every Equipment
     * in those groups.
     */
    public static class EquipmentList {

        ArrayList<EquipmentListItem> equipmentListItems;
        ArrayList<Equipment> consolidatedChildLists;

        public ArrayList<EquipmentListItem> getItems() {
            return equipmentListItems;
        }

        /**
         * Built once and then cached, so later calls return the same list instance. Example:
         * groups holding 2 and 3 items give a list of 5, in group order. Groups with null or empty
         * equipment add nothing.
         */
        public ArrayList<Equipment> getConsolidatedChildList() {
            if (consolidatedChildLists == null) {
                consolidatedChildLists = new ArrayList<>();
                for (EquipmentListItem equipmentListItem : equipmentListItems) {
                    if (equipmentListItem.getEquipment() != null && !equipmentListItem.getEquipment().isEmpty()) {
                        for (Equipment equipment : equipmentListItem.getEquipment()) {
                            consolidatedChildLists.add(equipment);
                        }
                    }
                }
            }
            return consolidatedChildLists;
        }

        /**
         * Reads the section's "class" member as a list of EquipmentListItem, using
         * GsonDeserializer for each item. A non-object value makes getAsJsonObject throw
         * IllegalStateException, which is turned into a null section.
         */
        public static class Deserializer implements JsonDeserializer<EquipmentList> {
            @Override
            public EquipmentList deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject jsonObject;
                try {
                    jsonObject = json.getAsJsonObject();
                } catch (IllegalStateException e) {
                    return null;
                }
                EquipmentList equipmentList = new EquipmentList();
                JsonElement equipmentListJsonElement = jsonObject.get("class");
                final GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(EquipmentListItem.class, new EquipmentListItem.GsonDeserializer());
                ArrayList<EquipmentListItem> equipmentListItems = FCAClientTools.deserializeFCAList(equipmentListJsonElement, EquipmentListItem.class, gsonBuilder.create());
                equipmentList.equipmentListItems = new ArrayList<>();
                // Drops groups whose equipment list is null or empty, so every kept group has at
                // least one Equipment.
                for (EquipmentListItem equipmentListItem : equipmentListItems) {
                    if (equipmentListItem.getEquipment() != null && !equipmentListItem.getEquipment().isEmpty()) {
                        equipmentList.equipmentListItems.add(equipmentListItem);
                    }
                }
                return equipmentList;
            }
        }
    }

    /**
     * One equipment group from the "class" list, with its description, id and child Equipment
     * entries.
     */
    public static class EquipmentListItem {
        String desc;
        String id;
        ArrayList<Equipment> equipment;

        public ArrayList<Equipment> getEquipment() {
            return equipment;
        }

        public String getDesc() {
            return desc;
        }

        public String getId() {
            return id;
        }

        /**
         * Builds an item by hand from the desc, id and equipment members. A non-object element
         * becomes null instead of an error.
         */
        public static class GsonDeserializer implements JsonDeserializer<EquipmentListItem> {
            @Override
            public EquipmentListItem deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject jsonObject;
                try {
                    jsonObject = json.getAsJsonObject();
                } catch (IllegalStateException e) {
                    return null;
                }
                EquipmentListItem equipmentListItem = new EquipmentListItem();
                // desc and id are required members here: if either is missing, get returns null
                // and getAsString throws.
                equipmentListItem.desc = jsonObject.get("desc").getAsString();
                equipmentListItem.id = jsonObject.get("id").getAsString();
                equipmentListItem.equipment = FCAClientTools.deserializeFCAList(jsonObject.get("equipment"), Equipment.class, null);
                return equipmentListItem;
            }
        }
    }

    /**
     * One piece of equipment; Gson fills it by reflection from the equipment_code and
     * equipment_desc keys.
     */
    public static class Equipment {
        String equipment_code;
        String equipment_desc;

        public String getCode() {
            return equipment_code;
        }

        public String getDesc() {
            return equipment_desc;
        }
    }
}
