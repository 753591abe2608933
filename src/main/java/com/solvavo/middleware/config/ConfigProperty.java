package com.solvavo.middleware.config;

/**
 * A setting read at each call from the JVM system property of its name, else the environment
 * variable of that name, else its default; the text is converted by the type's valueOf(String).
 */
public class ConfigProperty<T extends Comparable<T>> {

  private final String name;
  private final Class<T> type;
  private final T defaultValue;

  protected ConfigProperty(String name, Class<T> type, T defaultValue) {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public T getFromConfig() {
    String value = System.getProperty(name, System.getenv(name));
    if (value == null) {
      return defaultValue;
    }
    try {
      return type.cast(type.getMethod("valueOf", String.class).invoke(null, value.trim()));
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Invalid value for " + name + ": " + value, e);
    }
  }
}
