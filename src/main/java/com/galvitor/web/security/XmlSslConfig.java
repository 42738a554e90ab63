package com.galvitor.web.security;

public class XmlSslConfig extends SslConfig {

  public XmlSslConfig(SslConfigScope scope) {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public String getClientTruststoreLocation() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public String getClientTruststoreType() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public char[] getClientTruststorePassword() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public String getServerKeystoreLocation() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public String getServerKeystoreType() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public char[] getServerKeystorePassword() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public char[] getServerKeyPassword() {
    throw new UnsupportedOperationException("SSL config: issue ssl");
  }

  @Override
  public void close() {
  }
}
