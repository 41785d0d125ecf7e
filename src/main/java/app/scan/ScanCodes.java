package app.scan;

/**
 * Static codes shared across the app; they start at 0 until assigned.
 */
public class ScanCodes
{
    public static int requestCode;
    public static int resultCode;
}
