package com.galvitor.baseutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class InstallationTest {

  @Test
  void pathsFollowTheHomeAndTheHadoopVersionFile() throws Exception {
    Path home = Files.createTempDirectory("home");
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

    Files.writeString(home.resolve("hadoop/hadoopversion"), "3.4.1\n");
    assertEquals(hadoopHome.toString(), Installation.getHadoopHome());
    assertEquals(hadoopHome.resolve("etc/hadoop/core-site.xml").toUri().toURL(),
        Installation.getCoreSiteXmlURL());
  }
}
