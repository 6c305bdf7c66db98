package com.pelvizo.companion.data;

/**
 * One entry of the recall FAQ, read by Gson from its JSON: tag, header (the question), body (the
 * answer) and style ("normal" for a plain entry, anything else for a sub-section).
 */
public class RecallFAQDataObject {
    public String tag;
    public String header;
    public String body;
    public String style;
}
