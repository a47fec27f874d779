/**
 * Settings
 * the settings of the stopwatch screen
 */

public final class Settings {
}
