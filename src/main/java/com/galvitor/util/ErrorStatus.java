/*
 * Immutable error record built through a nested fluent builder. newBuilder gives the defaults, the
 * setters chain, and build copies the builder's fields into final ones.
 */
package com.galvitor.util;

public class ErrorStatus {
  public final int errorCode;
  public final String errorMsg;
  public final boolean isRetriable;
  public final Throwable cause;

  /**
   * Values are copied at build time, so later builder changes do not affect a status that was
   * already built.
   */
  private ErrorStatus(ErrorStatusBuilder builder){
     this.errorCode = builder.errorCode;
     this.errorMsg = builder.errorMsg;
     this.isRetriable = builder.isRetriable;
     this.cause = builder.cause;
  }

  public static class ErrorStatusBuilder {
    private int errorCode;
    private String errorMsg;
    private boolean isRetriable;
    private Throwable cause;

    private ErrorStatusBuilder() {
    }

    /**
     * Starts with code 0 and not retriable; the message and cause stay null unless they are set.
     */
    public static ErrorStatusBuilder newBuilder() {
      ErrorStatusBuilder builder = new ErrorStatusBuilder();
      builder.errorCode = 0;
      builder.isRetriable = false;
      return builder;
    }

    public ErrorStatusBuilder setErrorCode(int errorCode) {
      this.errorCode = errorCode;
      return this;
    }

    public ErrorStatusBuilder setErrorMsg(String errorMsg) {
      this.errorMsg = errorMsg;
      return this;
    }

    public ErrorStatusBuilder setIsRetriable(boolean isRetriable) {
      this.isRetriable = isRetriable;
      return this;
    }

    public ErrorStatusBuilder setCause(Throwable cause) {
      this.cause = cause;
      return this;
    }

    public ErrorStatus build(){
      return new ErrorStatus(this);
    }
  }

  @Override
  public String toString(){
    // Shows only the cause's message, or "null" when there is no cause, not its type or stack.
    return "ErrorStatus{"
            + "errorCode=" + errorCode
            + ", errorMsg='" + errorMsg + '\''
            + ", isRetriable=" + isRetriable
            + ", cause=" + (cause != null ? cause.getMessage() : "null") + '}';
  }
}
