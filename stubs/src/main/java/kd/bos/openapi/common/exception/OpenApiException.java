// Stand-in for the platform's open API exception.
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OpenApiException(Throwable cause, ApiErrorCode code, String message, Object... args) {
        super(code + ": " + message, cause);
    }
}
