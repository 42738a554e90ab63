package com.galvitor.baseutils;

import java.util.HashMap;
import java.util.Map;

/**
 * Symbolic names of the errno values that RPC statuses carry.
 */
public class Errno {

  private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

  static {
    String[] names = {null, "EPERM", "ENOENT", "ESRCH", "EINTR", "EIO", "ENXIO", "E2BIG",
        "ENOEXEC", "EBADF", "ECHILD", "EAGAIN", "ENOMEM", "EACCES", "EFAULT", "ENOTBLK", "EBUSY",
        "EEXIST", "EXDEV", "ENODEV", "ENOTDIR", "EISDIR", "EINVAL", "ENFILE", "EMFILE", "ENOTTY",
        "ETXTBSY", "EFBIG", "ENOSPC", "ESPIPE", "EROFS", "EMLINK", "EPIPE", "EDOM", "ERANGE"};
    for (int i = 1; i < names.length; i++) {
      NAMES.put(i, names[i]);
    }
    NAMES.put(61, "ENODATA");
    NAMES.put(62, "ETIME");
    NAMES.put(74, "EBADMSG");
    NAMES.put(95, "EOPNOTSUPP");
    NAMES.put(104, "ECONNRESET");
    NAMES.put(110, "ETIMEDOUT");
    NAMES.put(111, "ECONNREFUSED");
    NAMES.put(113, "EHOSTUNREACH");
    NAMES.put(126, "ENOKEY");
    NAMES.put(127, "EKEYEXPIRED");
    NAMES.put(129, "EKEYREJECTED");
  }

  /**
   * The symbolic name of an errno value, such as "ENOENT" for 2, else the number itself.
   */
  public static String toString(int errno) {
    String name = NAMES.get(errno);
    return name != null ? name : Integer.toString(errno);
  }
}
