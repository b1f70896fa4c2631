package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The data objects each transaction command may carry, in the order they are sent.
 */
public class ValidParameters {

    /**
     * An empty set for a command that carries no data objects (and for null).
     */
    public static Set<EMVTag> getList(Command command) {
        Set<EMVTag> tags = new LinkedHashSet<>();
        if (command == Command.EMVCompleteTransaction) {
            tags.add(new EMVTag(Parameter.ResultofOnlineProcess));
            tags.add(new EMVTag(Parameter.AuthorizationCode));
            tags.add(new EMVTag(Parameter.AuthorizationResponseCode));
        }
        return tags;
    }
}
