package app.util;

public class SegmentUtils {

    private SegmentUtils() {}

    /**
     * A segment is a non-empty body that is not an error page: text and JSON bodies are not media.
     */
    public static boolean isValidSegment(String contentType, long length) {
        if (length <= 0) {
            return false;
        }
        // A missing type counts as media; text/html or application/json is rejected.
        return contentType == null || !(contentType.startsWith("text/") || contentType.contains("json"));
    }

    /**
     * Whether what came of a segment is worth a Range request for the rest.
     */
    public static boolean isResumable(int length) {
        // Any byte received is worth resuming from.
        return length > 0;
    }
}
