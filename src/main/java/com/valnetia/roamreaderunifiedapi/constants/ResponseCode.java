/*
 * Overall result stored under Parameter.ResponseCode: Success, Error or Suspended.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ResponseCode {
    Success,
    Error,
    Suspended
}
