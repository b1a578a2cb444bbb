/*
 * Holds two status codes; formatMessage(601, "x") gives "[code:601]  x".
 */
package app.store;

public class ErrorCodes {
    public static int errorCode = 601;
    public static int failureCode = 701;

    public static String formatMessage(int code, String message) {
        return "[code:" + code + "]  " + message;
    }
}
