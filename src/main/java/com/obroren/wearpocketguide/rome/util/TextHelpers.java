/*
 * Builds display text for a location's transport options, postal address, opening hours and
 * contact details. Each static method works on its own input, marks key parts with bold or italic
 * StyleSpans and joins pieces with TextUtils.concat, which keeps those spans. The transport,
 * address and hours methods return the shared DETAILS_MISSING_STRING for null or empty input,
 * while the contact method returns an empty string instead.
 */
package com.obroren.wearpocketguide.rome.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.obroren.wearpocketguide.rome.data.Contact;
import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.data.OpenningHours;
import com.obroren.wearpocketguide.rome.data.Transport;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.util.Vector;

public class TextHelpers {
    /**
     * Fallback for missing details; it starts as null, so those methods return null until some
     * code assigns it.
     */
    public static String DETAILS_MISSING_STRING = null;

    /**
     * Returns a formatted string of the current active location's transport options.
     */
    public static CharSequence getTransportText(LocationDescriptor activeLocation) {
        // Consecutive transports with the same name merge into one line: the bold name once, then
        // each new type and every line, with the name's instruction last. For example
        // A/bus/12/"x", A/bus/40 and B/tram give "A, bus, 12, 40, x", a new line, then "B, tram".
        // activeLocation must not be null.
        CharSequence res;
        if (activeLocation.getTransportOptions() == null || activeLocation.getTransportOptions().size() == 0) {
            res = DETAILS_MISSING_STRING;
        } else {
            res = "";
            String lastName = null;
            String lastType = null;
            CharSequence instructionToAdd = null;
            for (Transport t : activeLocation.getTransportOptions()) {
                // Don't even try when the name is missing.
                if (Helpers.isNullOrEmpty(t.getName())) {
                    // Skipped entries leave lastName and lastType untouched, so a following entry
                    // with the same name still joins the previous line.
                    continue;
                }
                // Print the transport name when it changes.
                if (!t.getName().equals(lastName)) {
                    // Add the pending instruction of the previous name.
                    if (instructionToAdd != null) {
                        res = TextUtils.concat(res, instructionToAdd);
                        instructionToAdd = null;
                    }
                    // Add a new line if it isn't the first one.
                    if (lastName != null) {
                        res = TextUtils.concat(res, "\n");
                    }
                    // Resetting the type makes the first type under a new name print even when the
                    // previous name ended with the same type.
                    lastType = null;
                    Spannable nameSpan = new SpannableString(t.getName());
                    nameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, nameSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    res = TextUtils.concat(res, nameSpan);
                }
                // Type, line and instructions are only printed when a type is present.
                if (!Helpers.isNullOrEmpty(t.getType())) {
                    // Print the type when it changes.
                    if (!t.getType().equals(lastType)) {
                        res = TextUtils.concat(res, ", " + t.getType());
                    }
                    // If a line is present is should also be printed.
                    if (!Helpers.isNullOrEmpty(t.getLine())) {
                        res = TextUtils.concat(res, ", " + t.getLine());
                    }
                    // Keep any instructions; they are appended once the name changes or at the end.
                    if (!Helpers.isNullOrEmpty(t.getInstructions())) {
                        Spannable instrSpan = new SpannableString(t.getInstructions());
                        instrSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, instrSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        // Only one instruction is held per name, so a later instruction for the
                        // same name replaces an earlier one.
                        instructionToAdd = TextUtils.concat(", ", instrSpan);
                    }
                }
                lastName = t.getName();
                // An entry without a type sets lastType to that null or empty value, so the next
                // typed entry prints its type again.
                lastType = t.getType();

            }
            // Append the last instruction.
            if (instructionToAdd != null) {
                res = TextUtils.concat(res, instructionToAdd);
            }
        }
        return res;
    }


    public static String getAddressText(Contact contact) {
        // A null contact gives the fallback, but a contact with every field empty gives an empty
        // string.
        if (contact == null) {
            return DETAILS_MISSING_STRING;
        }

        StringBuilder sb = new StringBuilder();
        // Street
        if (!Helpers.isNullOrEmpty(contact.getStreet())) {
            sb.append(contact.getStreet());

            // Number
            if (!Helpers.isNullOrEmpty(contact.getNumber())) {
                sb.append(" ");
                sb.append(contact.getNumber());
            }
            sb.append("\n");
        }

        // Postal code
        if (!Helpers.isNullOrEmpty(contact.getCode())) {
            sb.append(contact.getCode());
            // Code and city share a line, so 12345 and Springfield give "12345 Springfield" plus a
            // newline; a code without a city ends its own line.
            if (!Helpers.isNullOrEmpty(contact.getCity())) {
                sb.append(" ");
            } else {
                sb.append("\n");
            }
        }

        // City
        if (!Helpers.isNullOrEmpty(contact.getCity())) {
            sb.append(contact.getCity());
            sb.append("\n");
        }

        // State
        if (!Helpers.isNullOrEmpty(contact.getState())) {
            sb.append(contact.getState());
            sb.append("\n");
        }

        // Country
        if (!Helpers.isNullOrEmpty(contact.getCountry())) {
            sb.append(contact.getCountry());
        }

        return sb.toString();
    }


    /**
     * Returns a formatted string of the given closing/openning hours objects.
     */
    public static CharSequence getOpenningHoursText(Vector<OpenningHours> openningHours) {
        CharSequence res;
        // Each entry yields its bold days, then on a new line "from to to", then an optional
        // italic notice on its own line; days Mon-Fri, from 9:00 and to 17:00 give "Mon-Fri", a
        // newline, "9:00 to 17:00" and a newline.
        if (openningHours == null || openningHours.size() == 0) {
            res = DETAILS_MISSING_STRING;
        } else {
            // Closing hours
            res = "";
            for (OpenningHours oh : openningHours) {
                Spannable days = new SpannableString(oh.getDaysString());
                days.setSpan(new StyleSpan(Typeface.BOLD), 0, days.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                CharSequence res1 = TextUtils.concat(res, days);

                // Between
                if (!Helpers.isNullOrEmpty(oh.getFrom())) {
                    res1 = TextUtils.concat(res1, "\n" + oh.getFrom());
                }

                // to
                if (!Helpers.isNullOrEmpty(oh.getTo())) {
                    // With no from time this appends " to " straight after the days, as in
                    // "Mon-Fri to 17:00".
                    res1 = TextUtils.concat(res1, " to ");
                    res1 = TextUtils.concat(res1, oh.getTo());
                }
                // Every entry ends with a newline, so entries follow each other without blank
                // lines and the result ends with one.
                res = TextUtils.concat(res1, "\n");


                // Notice
                if (!Helpers.isNullOrEmpty(oh.getNotice())) {
                    Spannable notice = new SpannableString(oh.getNotice());
                    notice.setSpan(new StyleSpan(Typeface.ITALIC), 0, notice.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    res1 = TextUtils.concat(res, notice);
                    res = TextUtils.concat(res1, "\n");
                }
            }
        }
        return res;
    }

    public static CharSequence getContact(LocationDescriptor landmark) {
        // landmark and its contact must be non-null, since both are dereferenced for each field;
        // with no phone or email the result is an empty string, not the fallback.
        CharSequence res = "";

        // Phone.
        if (!Helpers.isNullOrEmpty(landmark.getContact().getPhone())) {
            res = TextUtils.concat(res, new SpannableString("Phone\n"));
            Spannable phoneStr = new SpannableString(landmark.getContact().getPhone());
            phoneStr.setSpan(new StyleSpan(Typeface.BOLD), 0, phoneStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            res = TextUtils.concat(res, phoneStr);
            // A blank line separates phone and email only when both are present.
            if (!Helpers.isNullOrEmpty(landmark.getContact().getEmail())) {
                res = TextUtils.concat(res, new SpannableString("\n\n"));
            }
        }

        // Email, web site.
        if (!Helpers.isNullOrEmpty(landmark.getContact().getEmail())) {
            // One field holds either an e-mail or a web address; an @ sign picks the "E-mail"
            // label, anything else gets "Web page".
            boolean isEmail = landmark.getContact().getEmail().contains("@");
            res = TextUtils.concat(res,
                    new SpannableString(isEmail ? "E-mail\n" : "Web page\n"));
            Spannable emailStr = new SpannableString(landmark.getContact().getEmail());
            emailStr.setSpan(new StyleSpan(Typeface.BOLD), 0, emailStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            res = TextUtils.concat(res, emailStr);
        }
        return res;
    }
}
