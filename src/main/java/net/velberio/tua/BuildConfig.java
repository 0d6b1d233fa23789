package net.velberio.tua;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.velberio.tua";
  public static final String VERSION_NAME = "11.10.0";
}
