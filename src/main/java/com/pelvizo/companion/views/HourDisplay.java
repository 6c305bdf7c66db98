/*
 * Shows a dealer department's weekly hours, with one text view per weekday inflated from a layout.
 * The constructor binds the seven views, and init(HashMap) must be called afterwards to fill them
 * from a map keyed by lowercase day names.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.obdaren.fcaclient.data.brand.dealer.DealerDepartmentDay;
import com.pelvizo.companion.R;

import java.util.HashMap;

public class HourDisplay extends LinearLayout {

    private CustomFontTextView mondayHours, tuesdayHours, wednesdayHours, thursdayHours, fridayHours, saturdayHours, sundayHours;

    public HourDisplay(Context context) {
        super(context);
        init();
    }
    private void init(){
        inflate(getContext(), R.layout.hour_display, this);
        mondayHours = (CustomFontTextView) findViewById(R.id.monday_hours);
        tuesdayHours = (CustomFontTextView) findViewById(R.id.tuesday_hours);
        wednesdayHours = (CustomFontTextView) findViewById(R.id.wednesday_hours);
        thursdayHours = (CustomFontTextView) findViewById(R.id.thursday_hours);
        fridayHours  = (CustomFontTextView) findViewById(R.id.friday_hours);
        saturdayHours = (CustomFontTextView) findViewById(R.id.saturday_hours);
        sundayHours= (CustomFontTextView) findViewById(R.id.sunday_hours);
    }
    /**
     * Looks up lowercase English day names such as "monday"; a day missing from the map leaves its
     * view's text untouched.
     */
    public void init(HashMap<String, DealerDepartmentDay> hours){
        setDay(mondayHours, hours, "monday");
        setDay(tuesdayHours, hours, "tuesday");
        setDay(wednesdayHours, hours, "wednesday");
        setDay(thursdayHours, hours, "thursday");
        setDay(fridayHours, hours, "friday");
        setDay(saturdayHours, hours, "saturday");
        setDay(sundayHours, hours, "sunday");
    }

    private void setDay(CustomFontTextView day, HashMap<String, DealerDepartmentDay> hours, String key){
        if(hours.containsKey(key)){
            DealerDepartmentDay  ddd= hours.get(key);
            if(ddd.isClosed()){
                day.setText("Closed");
            }else{
                // Time and am/pm marker are joined with no space, e.g. open "9:00"/"AM" and close
                // "5:00"/"PM" give "9:00AM - 5:00PM".
                day.setText(ddd.getOpen().getTime() + ddd.getOpen().getAmpm() + " - " + ddd.getClose().getTime() + ddd.getClose().getAmpm());
            }
        }

    }
}
