/*
 * Holds web-security settings for the process in one shared instance, CONFIG, whose installation
 * paths are read once at construction. The process name starts as a sentinel and can be set once.
 * getSslConfig returns a new XmlSslConfig on every call, and SslFactory closes each one after use.
 */
package com.galvitor.web.security;

import com.google.common.base.Preconditions;
import com.galvitor.baseutils.Installation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Configuration for Web Server Side Security. */
public class WebSecurityConfig {

  private static final Logger log = LoggerFactory.getLogger(WebSecurityConfig.class);

  /**
   * Built during class initialization, so the Installation lookups run when this class is first
   * used.
   */
  public static final WebSecurityConfig CONFIG = new WebSecurityConfig();

  private static final String UNSET_PROCESS_NAME = "<UNSET_PROCESS_NAME>";
  /**
   * Compared by reference to UNSET_PROCESS_NAME, so only that exact sentinel object counts as
   * unset.
   */
  private String processName = UNSET_PROCESS_NAME;
  private final String maprHome;
  private final String maprConfDir;
  /**
   * Read from the environment at construction; null when the variable is not set.
   */
  private final String maprImpersonationEnabled = System.getenv("MAPR_IMPERSONATION_ENABLED");
  private final String maprClusterCfgLocation;
  private final String maprServerTicketName = "maprserverticket";
  private final String authTokenPropSuffix = "auth.token.secret";
  private final String authExprPropSuffix = "auth.token.expiration";

  private WebSecurityConfig() {
    this.maprHome = Installation.getMapRHome();
    this.maprConfDir = Installation.getMaprConfDir();
    this.maprClusterCfgLocation = Installation.getMaprClusterCfgLocation();
  }

  public String getProcessName() {
    // Only warns; the sentinel text is still returned.
    if (processName == UNSET_PROCESS_NAME) {
      log.warn("A process name has not been set using com.galvitor.security.web.Config.setProcessName()");
    }
    return processName;
  }

  public SslConfig getSslConfig() throws SecurityException {
    return this.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
  }

  public SslConfig getSslConfig(SslConfig.SslConfigScope scope) throws SecurityException {
    // Makes a new config on every call; the caller owns it and closes it, as SslFactory does.
    return new XmlSslConfig(scope);
  }

  /**
   * A null name throws from checkNotNull. The first call wins. A later call with a different
   * String object only logs a warning, and because the check is by reference, an equal but
   * distinct string also warns.
   */
  public WebSecurityConfig setProcessName(String processName) {
    Preconditions.checkNotNull(processName);
    if (this.processName == UNSET_PROCESS_NAME) {
      log.info("Setting the current process name to '{}'", processName);
      this.processName = processName;
    } else if (this.processName != processName) {
      log.warn(
          "Attempt to reset the process({}) name to '{}'",
          this.processName,
          processName);
    }
    return this;
  }

  public String getMaprHome() {
    return maprHome;
  }

  public String getMaprConfDir() {
    return maprConfDir;
  }

  public String getMaprImpersonationEnabled() {
    return maprImpersonationEnabled;
  }

  public String getMaprClusterCfgLocation() {
    return maprClusterCfgLocation;
  }

  public String getMaprServerTicketName() {
    return maprServerTicketName;
  }

  public String getAuthTokenPropSuffix() {
    return authTokenPropSuffix;
  }

  public String getAuthExprPropSuffix() {
    return authExprPropSuffix;
  }
}
