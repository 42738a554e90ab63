/*
 * Checks Installation's path getters against a temporary home, then checks its main method in
 * child JVMs. The first test points mapr.home.dir at a temp dir and builds hadoop/hadoop-3.4.1
 * under it. getHadoopHome fails until hadoop/hadoopversion names that version. The second test
 * runs main with a chosen environment, classpath and -D properties and compares the six lines it
 * prints. Those lines show which of environment, property or classpath supplies each path.
 */
package com.galvitor.baseutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InstallationTest {

  @Test
  void pathsFollowTheHomeAndTheHadoopVersionFile() throws Exception {
    Path home = Files.createTempDirectory("home");
    // Set before any Installation call, so every expected path below derives from this temp
    // directory.
    System.setProperty("mapr.home.dir", home.toString());
    Path hadoopHome = home.resolve("hadoop/hadoop-3.4.1");
    Files.createDirectories(hadoopHome.resolve("etc/hadoop"));
    Files.writeString(hadoopHome.resolve("etc/hadoop/core-site.xml"), "<configuration/>");

    assertEquals(home.toString(), Installation.getMapRHome());
    assertEquals(home + File.separator + "conf", Installation.getMaprConfDir());
    assertEquals(home + File.separator + "conf" + File.separator + "mapr-clusters.conf",
        Installation.getMaprClusterCfgLocation());
    // no hadoopversion file yet: the hadoop home can't be found
    assertThrows(IllegalStateException.class, Installation::getHadoopHome);

    // The trailing newline is part of the file, yet the expected hadoop home shows the version is
    // read as 3.4.1.
    Files.writeString(home.resolve("hadoop/hadoopversion"), "3.4.1\n");
    assertEquals(hadoopHome.toString(), Installation.getHadoopHome());
    assertEquals(hadoopHome.resolve("etc/hadoop/core-site.xml").toUri().toURL(),
        Installation.getCoreSiteXmlURL());
  }

  @Test
  void programPrintsTheSixPaths() throws Exception {
    Path dir = Files.createTempDirectory("cp");
    Files.writeString(dir.resolve("core-site.xml"), "<configuration/>");
    // With MAPR_HOME, HADOOP_HOME and -Dmapr.home.dir=/p all set, the environment wins and gives
    // /m and /hh. core-site.xml is found in the directory prepended to the classpath.
    assertEquals(List.of("false", "/m", "/m/conf", "/m/conf/mapr-clusters.conf", "/hh",
        dir.resolve("core-site.xml").toUri().toURL().toString()),
        run(Map.of("MAPR_HOME", "/m", "HADOOP_HOME", "/hh"), dir + File.pathSeparator,
            "-Dmapr.home.dir=/p"));
    // With no environment and nothing extra on the classpath, the properties give /p and /hp. The
    // core-site URL points under /hp/etc/hadoop even though no such file exists.
    assertEquals(List.of("false", "/p", "/p/conf", "/p/conf/mapr-clusters.conf", "/hp",
        "file:/hp/etc/hadoop/core-site.xml"),
        run(Map.of(), "", "-Dmapr.home.dir=/p", "-Dhadoop.home.dir=/hp"));
  }

  private static List<String> run(Map<String, String> env, String cp, String... props)
      throws Exception {
    // cp is prepended so a directory in it is searched before this JVM's own classpath.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", cp + System.getProperty("java.class.path")));
    cmd.addAll(List.of(props));
    cmd.add(Installation.class.getName());
    // stderr is discarded so that only main's stdout lines are compared.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
    // Drops the two variables inherited from this JVM, so that only env decides them.
    pb.environment().keySet().removeAll(List.of("MAPR_HOME", "HADOOP_HOME"));
    pb.environment().putAll(env);
    return new String(pb.start().getInputStream().readAllBytes()).lines().toList();
  }
}
