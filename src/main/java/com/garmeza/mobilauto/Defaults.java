package com.garmeza.mobilauto;

/**
 * Fixed protocol values.
 */
public class Defaults {
    /**
     * First character of the keep-alive message, which travels alone and without a length prefix
     */
    private static final char MESSAGE_SPECIAL = '#';

    /**
     * Is message special
     * @param message Message text
     * @return True for the keep-alive "#", recognised by its first character
     */
    public static boolean isMessageSpecial(String message) {
        return !Utilities.isStringEmpty(message, false) && message.charAt(0) == MESSAGE_SPECIAL;
    }
}
