package fr.talraria.acemymusic;

public final class BuildConfig {
  public static final String APPLICATION_ID = "fr.talraria.acemymusic";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 2026112806;
  public static final String VERSION_NAME = "2026.11.28.6";
}
