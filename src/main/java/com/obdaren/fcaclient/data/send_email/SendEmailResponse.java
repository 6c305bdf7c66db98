/*
 * Wraps a parsed send-email reply as a string map and reports success only when its STATUS entry
 * equals Success exactly, with case counting.
 */
package com.obdaren.fcaclient.data.send_email;

import java.util.HashMap;

public class SendEmailResponse
{
    HashMap<String, String>  SENDEMAIL;

    public boolean hasSuccessStatus() {
        String status = SENDEMAIL.get("STATUS");

        if (status != null && "Success".equals(status)) {
            return true;

        } else {
            return false;
        }
    }
}
