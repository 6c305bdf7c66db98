/*
 * Holds a maintenance chart response: a list of Xml entries, each with a title and URL, an untyped
 * pdf list and an error string.
 */
package com.obdaren.tweddleclient.data;

import com.obdaren.tweddleclient.util.CharacterSetUtils;

import java.util.ArrayList;

public class TweddleMaintenanceChartResponse {

    ArrayList<Xml> xml;
    ArrayList<Object> pdf;
    String error;

    public ArrayList<Xml> getXml() {
        return xml;
    }

    public void setXml(ArrayList<Xml> xmlList) {
        this.xml = xmlList;
    }

    public ArrayList<Object> getPdf() {
        return pdf;
    }

    public void setPdf(ArrayList<Object> pdf) {
        this.pdf = pdf;
    }

    public String getError() {
        return error;
    }

    public static class Xml {
        String title;
        String url;

        public String getTitle() {
            // Runs the stored title through CharacterSetUtils.convertToDisplayChars on every call,
            // so the result can differ from the raw value given to setTitle.
            return CharacterSetUtils.convertToDisplayChars(title);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Two Xml entries are equal when their converted titles are equal. The URL is not
         * compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Xml) {
                return (this.getTitle().equals(((Xml) obj).getTitle()));
            }

            return false;
        }
    }
}
