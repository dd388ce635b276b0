/*
 * Stand-in for the host platform's KDBizException: a business error that ends the operation.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
