/*
 * Checks ErrorStatus's builder and toString. Unset fields print as errorCode 0, isRetriable false
 * and cause null. A set cause prints only its message, here "no route", not the exception's class.
 */
package com.galvitor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ErrorStatusTest {

  @Test
  void builderValuesAndText() {
    ErrorStatus plain = ErrorStatus.ErrorStatusBuilder.newBuilder().setErrorMsg("none").build();
    assertEquals("ErrorStatus{errorCode=0, errorMsg='none', isRetriable=false, cause=null}",
        plain.toString());

    ErrorStatus status = ErrorStatus.ErrorStatusBuilder.newBuilder().setErrorCode(110)
        .setErrorMsg("timed out").setIsRetriable(true).setCause(new IOException("no route"))
        .build();
    assertEquals("ErrorStatus{errorCode=110, errorMsg='timed out', isRetriable=true,"
        + " cause=no route}", status.toString());
  }
}
