/*
 * Serializable customer record with a plain phone and email plus typed lists of phone and email
 * contacts. Setting the phone or email also replaces the matching list with one entry of type
 * "default", and the getters fall back to the first "default" entry when the plain value is empty,
 * so either form can supply the other. validateUser applies that fallback up front, for null
 * values only.
 */
package com.obdaren.fcaclient.data.oss;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class OSSCustomer implements Serializable {

    public static final String CONTACT_TYPE_PERSONAL = "personal";
    public static final String CONTACT_TYPE_BUSINESS = "business";
    public static final String CONTACT_TYPE_DEFAULT = "default";

    String id;
    String firstName;
    String lastName;
    String phone;
    String email;
    ArrayList<Phone> phones;
    ArrayList<Email> emails;

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        this.id = _id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;

        // Replaces the whole phones list, so numbers loaded from JSON are dropped; a list with a
        // personal and a business number becomes one default entry.
        Phone defaultPhone = new OSSCustomer.Phone();
        defaultPhone.type = OSSCustomer.CONTACT_TYPE_DEFAULT;
        defaultPhone.number = phone;
        phones = new ArrayList<Phone>();
        phones.add(defaultPhone);
    }

    public String getPhoneNumber() {
        // A null or empty phone falls back to the first default-type entry and is stored in the
        // field, so this getter can change the object's state.
        if (TextUtils.isEmpty(phone))
            phone = getDefaultPhoneNumber();
        return phone;
    }

    public void setEmail(String email) {
        this.email = email;
        Email defaultEmail = new OSSCustomer.Email();
        defaultEmail.type = OSSCustomer.CONTACT_TYPE_DEFAULT;
        defaultEmail.email = email;
        emails = new ArrayList<OSSCustomer.Email>();
        emails.add(defaultEmail);
    }

    public void validateUser() {
        // Checks for null only, unlike the getters, which also treat "" as missing; an
        // empty-string email is kept as it is here.
        if (email == null)
            email = getDefaultEmailAddress();
        if (phone == null)
            phone = getDefaultPhoneNumber();
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email))
            email = getDefaultEmailAddress();
        return email;
    }

    public String getDefaultPhoneNumber() {
        if (phones != null && !phones.isEmpty())
            for (Phone _phone : phones) {
                // The first entry of type "default" wins; personal and business entries are never
                // returned here, and null comes back when none matches or the list is null or
                // empty.
                if (_phone.getType().equals(CONTACT_TYPE_DEFAULT)) {
                    return _phone.getNumber();
                }
            }
        return null;
    }

    public String getDefaultEmailAddress() {
        if (emails != null && !emails.isEmpty())
            for (Email _email : emails) {
                if (_email.getType().equals(CONTACT_TYPE_DEFAULT)) {
                    return _email.getEmail();
                }
            }
        return null;
    }

    public ArrayList<Phone> getAllPhoneNumbers() {
        return phones;
    }

    public ArrayList<Email> getAllEmails() {
        return emails;
    }

    /**
     * Base for the contact entries: a type string, meant for comparison with the CONTACT_TYPE_
     * constants.
     */
    public static class Contact implements Serializable {
        String type;

        public String getType() {
            return type;
        }
    }

    public static class Phone extends Contact implements Serializable {
        String number;

        public String getNumber() {
            return number;
        }
    }

    public static class Email extends Contact implements Serializable {
        String email;

        public String getEmail() {
            return email;
        }
    }

}
