package tech.i4m.scotch;

/**
 * Builds the JSON bodies posted to the ECU.
 */
public class MyJsonHandler {
    /**
     * The request for the reply that postID (an R.integer value, such as refreshData) names.
     */
    public static String getJsonString(int postID) {
        return "{\"postID\":" + postID + "}";
    }
}
