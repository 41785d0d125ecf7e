package app.scan;

/**
 * The screen size in pixels, read once by LoadingDialog; both are 0 until then.
 */
public class ScanCodes
{
    public static int height;
    public static int width;
}
