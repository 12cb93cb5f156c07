package oracle.opatchauto.gi;

/**
 * This is a package private class. holds opatchauto version information
 */
class Version {
  /**
   * Compile-time String constants are inlined into the classes that read them, so those classes
   * must be recompiled when these change.
   */
  final static String COPYRIGHT_YEAR = "2014";

  final static String releaseDate = "Octorber 3rd, 2013";

  final static String OPATCHAUTO_VERSION = "12.1.0.1.10";
}
