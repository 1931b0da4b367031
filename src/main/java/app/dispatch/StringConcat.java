/*
 * Appends two strings to a caller-supplied builder and returns all of the builder's text,
 * including anything it already held.
 */
package app.dispatch;

public abstract class StringConcat {
  public static String concat(StringBuilder buffer, String value1, String value2) {
    buffer.append(value1);
    buffer.append(value2);
    final String comp = buffer.toString();
    return comp;
  }
}
