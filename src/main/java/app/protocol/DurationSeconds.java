/*
 * Returns the whole-second part of a Duration and drops the nanosecond part.
 */
package app.protocol;

import java.time.Duration;

public abstract class DurationSeconds {
  public static long seconds(Duration duration) {
    return duration.getSeconds();
  }
}
