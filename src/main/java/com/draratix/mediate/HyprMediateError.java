package com.draratix.mediate;

/**
 * Describes an error, such as an ad that failed to display or a reward that couldn't be delivered.
 * Standard error types are enumerated, and more detailed error descriptions are provided.
 */
public final class HyprMediateError {

    /**
     * Class constructor
     */
    HyprMediateError(ErrorType type, String errorTitle, String errorDescription) {
        mErrorType = type;
        mErrorTitle = errorTitle;
        mErrorDescription = errorDescription;
    }

    /**
     * Used to programmatically examine the specific type of error that occurred.
     *
     * @return The type of error.
     */
    public ErrorType errorType() {
        return mErrorType;
    }

    /**
     * Title of the error.
     *
     * @return String describing the error.
     */
    public String errorTitle() {
        return mErrorTitle;
    }

    /**
     * Often more detailed error information resulting from an exception or some other failure.
     *
     * @return Description of the error.
     */
    public String errorDescription() {
        return mErrorDescription;
    }

    @Override
    public String toString() {
        // Example: "< type=Failed to deliver reward, title=..., description=... >", since
        // ErrorType prints its description, not its name.
        return "< type=" + errorType() + ", title=" + errorTitle() + ", description=" + errorDescription() + " >";
    }

    /**
     * List of standard error codes.
     */
    public enum ErrorType {
        /**
         * Reward error.
         */
        REWARD_ERROR("Failed to deliver reward"),
        /**
         * Ad error.
         */
        AD_ERROR("Failed to display ad");

        /**
         * Holds the readable text that toString returns in place of the constant name.
         */
        private String mType;

        ErrorType(String typeString) {
            mType = typeString;
        }

        /**
         * Returns the readable text, e.g. "Failed to display ad" for AD_ERROR, so string output
         * never shows the enum name.
         */
        @Override
        public String toString() {
            return mType;
        }
    }

    // Member
    private final ErrorType mErrorType;
    private final String mErrorTitle;
    private final String mErrorDescription;
}
