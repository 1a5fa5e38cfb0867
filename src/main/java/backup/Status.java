/*
 * Boxed Short codes marking a backup archive type as found, missing or unknown.
 */
package backup;

public final class Status {
    public static final Short STATUS_FOUND = 1;
    public static final Short STATUS_MISSING = 0;
    public static final Short STATUS_UNKNOWN = 2;
}
