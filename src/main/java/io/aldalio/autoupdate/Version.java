package io.aldalio.autoupdate;

/** 版本号 major.minor.revise，例如 2.0.1 */
public class Version {
  private final int major;
  private final int minor;
  private final int revise;

  public Version(String version) {
    // The text must be exactly three groups of digits, so "2.0" and "v2.0.1" throw. A group too
    // large for an int makes parseInt throw NumberFormatException, which is also an
    // IllegalArgumentException.
    if (version == null || !version.matches("\\d+\\.\\d+\\.\\d+")) {
      throw new IllegalArgumentException("Invalid version: " + version);
    }
    String[] parts = version.split("\\.");
    major = Integer.parseInt(parts[0]);
    minor = Integer.parseInt(parts[1]);
    revise = Integer.parseInt(parts[2]);
  }

  /** 只比较 major.minor，相同返回 0 */
  public int compareMinor(Version other) {
    if (major != other.major) {
      return Integer.compare(major, other.major);
    }
    return Integer.compare(minor, other.minor);
  }

  /** 比较完整的 major.minor.revise */
  public int compareRevise(Version other) {
    int result = compareMinor(other);
    // Parts compare as numbers, so 2.0.10 is above 2.0.9.
    return result != 0 ? result : Integer.compare(revise, other.revise);
  }
}
