/*
 * Resolves filesystem locations of a MapR installation and its Hadoop configuration, checking
 * environment variables first, then system properties, then fixed defaults. The OS flag, MapR
 * home, conf directory and mapr-clusters.conf path are computed once during class initialization,
 * in declaration order, each built on the one before. The Hadoop home and core-site.xml URL are
 * resolved lazily on first request and cached in atomic references shared by all threads. Locating
 * core-site.xml can in turn trigger Hadoop home resolution.
 */
package com.galvitor.baseutils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class allowing to resolve locations of MapR-installed resources.
 */
public class Installation {

    private static final Logger log = LoggerFactory.getLogger(Installation.class);

    /**
     * Declared before mapRHome because static fields initialize top to bottom, and findMapRHome
     * reads this default; placed below it, the default would still be null during that call.
     */
    private static final String MAPR_HOME_PATH_DEFAULT = findIfOsWindows() ? "C:\\opt\\mapr" : "/opt/mapr";

    private static final boolean osWindows = findIfOsWindows();
    private static final String mapRHome   = findMapRHome();
    /**
     * Depends on mapRHome already being set; e.g. with home /opt/mapr on Linux this gives
     * /opt/mapr/conf, and the cluster file becomes /opt/mapr/conf/mapr-clusters.conf.
     */
    private static final String maprConfDir = getMapRHome() + File.separator + "conf";
    private static final String maprClusterCfgLocation = getMaprConfDir() + File.separator + "mapr-clusters.conf";

    /**
     * Holds null until resolved, then either the resolved value or the reference object itself as
     * a marker meaning the lookup produced null, so a null result is cached too.
     */
    private static final AtomicReference<Object> hadoopHome = new AtomicReference<>();
    private static final AtomicReference<Object> coreSiteXmlURL = new AtomicReference<>();

    private static String findMapRHome() {

        // MAPR_HOME takes precedence over the mapr.home.dir property, which in turn beats the
        // platform default.
        String mHome = System.getenv("MAPR_HOME");

        if ( mHome == null ) {
            mHome = System.getProperty("mapr.home.dir");
            if ( mHome == null ) {
                mHome = MAPR_HOME_PATH_DEFAULT;
            }
        }

        return mHome;
    }

    private static boolean findIfOsWindows() {
        // Any OS name containing "win" after lowercasing counts as Windows; os.name is read
        // directly because osWindows is not yet initialized when the default path above is
        // computed.
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.indexOf("win") >= 0;
    }

    @SneakyThrows
    private static String findHadoopHome() {
        // Same precedence as for MapR: HADOOP_HOME, then hadoop.home.dir, then a path derived from
        // the installed Hadoop version file.
        String hHome = System.getenv("HADOOP_HOME");
        if ( hHome == null ) {
            hHome = System.getProperty("hadoop.home.dir");
            if ( hHome == null ) {
                String hadoopBase = getMapRHome() + "/hadoop";
                String hadoopVersionFileName = hadoopBase + "/hadoopversion";
                Path hadoopVersionPath = Paths.get(hadoopVersionFileName);
                // Throws IllegalStateException when the version file is missing; an I/O failure
                // while reading it propagates unchecked through @SneakyThrows.
                Preconditions.checkState(Files.exists(hadoopVersionPath),
                                         "Unable to find 'hadoopversion' file at %s", hadoopVersionFileName);
                String hadoopVersion = Files.readString(hadoopVersionPath).trim();
                // Trimming drops the trailing newline; e.g. MapR home /opt/mapr and file content
                // "v1\n" give /opt/mapr/hadoop/hadoop-v1.
                hHome = hadoopBase + "/hadoop-" + hadoopVersion;
            }
        }
        // A relative value from the environment or property is resolved against the working
        // directory here.
        String hHomePath = Paths.get(hHome).toAbsolutePath().toString();

        // A missing directory only logs a warning; the path is still returned and cached.
        if ( !new File(hHomePath).isDirectory() ) {
            log.warn("Hadoop home was determined at {}, but either doesn't exist or is not a directory.", hHome);
        }

        return hHomePath;
    }

    @SneakyThrows
    private static URL findCoreSiteXml() {
        // Uses the loader of Hadoop's Configuration class and falls back to the thread context
        // loader when that is null; the assignment inside the check keeps the fallback in cl, and
        // if both are null an IllegalStateException is thrown.
        ClassLoader cl = Configuration.class.getClassLoader();

        if ( cl == null ) {
            Preconditions.checkState( ( cl = Thread.currentThread().getContextClassLoader() ) != null,
                                      "Unable to locate a classloader" );
        }

        URL coreSiteUrl = cl.getResource("core-site.xml");
        if ( coreSiteUrl != null ) {
            // A classpath copy is used even when it lives inside a JAR; that case is only logged
            // at warn level.
            if ( "jar".equalsIgnoreCase(coreSiteUrl.getProtocol()) ) {
                log.warn("core-site.xml in found in a JAR file at {}.", coreSiteUrl);
            } else {
                log.debug("Found core-site.xml in classpath at {}.", coreSiteUrl);
            }
        } else {
            log.warn("core-site.xml in not found in classpath, searching MapR installation");

            // Hadoop home resolution happens here only on the fallback path, so its exceptions can
            // surface from getCoreSiteXmlURL.
            String hHome = getHadoopHome();

            // E.g. Hadoop home /opt/mapr/hadoop/hadoop-v1 gives
            // /opt/mapr/hadoop/hadoop-v1/etc/hadoop/core-site.xml.
            Path coreSitePath = Paths.get(hHome, "/etc/hadoop/core-site.xml");

            if ( !Files.exists(coreSitePath) ) {
                log.warn("core-site.xml was determined at {} but does not exist.", coreSitePath);
            }

            // A file: URL is returned even when the file is absent, so callers must expect a
            // failure when opening it.
            coreSiteUrl = coreSitePath.toUri().toURL();
        }

        return coreSiteUrl;
    }

    /**
     * Prints every resolved location, which also triggers both lazy lookups.
     */
    public static void main(String[] args) {
        System.out.println(isOsWindows());
        System.out.println(getMapRHome());
        System.out.println(getMaprConfDir());
        System.out.println(getMaprClusterCfgLocation());
        System.out.println(getHadoopHome());
        System.out.println(getCoreSiteXmlURL());
    }

    public static boolean isOsWindows() {
        return osWindows;
    }

    public static String getMapRHome() {
        return mapRHome;
    }

    public static String getMaprConfDir() {
        return maprConfDir;
    }

    public static String getMaprClusterCfgLocation() {
        return maprClusterCfgLocation;
    }

    /**
     * Double-checked locking: the unlocked read serves the cached case, and the second read under
     * the lock keeps concurrent first callers from resolving twice. If the lookup throws, nothing
     * is stored and the next call retries.
     */
    public static String getHadoopHome() {
        Object value = hadoopHome.get();
        if ( value == null ) {
            synchronized (hadoopHome) {
                value = hadoopHome.get();
                if ( value == null ) {
                    String actualValue = findHadoopHome();
                    value = actualValue == null ? hadoopHome : actualValue;
                    hadoopHome.set(value);
                }
            }
        }

        // Translates the self-reference marker back to null.
        return value == hadoopHome ? null : (String) value;
    }

    /**
     * Same caching scheme as getHadoopHome, with its own lock and marker.
     */
    public static URL getCoreSiteXmlURL() {
        Object value = coreSiteXmlURL.get();
        if ( value == null ) {
            synchronized (coreSiteXmlURL) {
                value = coreSiteXmlURL.get();
                if ( value == null ) {
                    URL actualValue = findCoreSiteXml();
                    value = actualValue == null ? coreSiteXmlURL : actualValue;
                    coreSiteXmlURL.set(value);
                }
            }
        }

        return value == coreSiteXmlURL ? null : (URL) value;
    }

}
