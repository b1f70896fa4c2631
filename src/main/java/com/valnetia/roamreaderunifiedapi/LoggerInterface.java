package com.valnetia.roamreaderunifiedapi;

/**
 * A logger an app may hand to the SDK (Ingenico.setCustomLogger) in place of the default one.
 */
public interface LoggerInterface {
}
