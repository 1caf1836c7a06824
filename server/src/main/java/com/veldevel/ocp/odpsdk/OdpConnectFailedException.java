/*
 * Unchecked exception that keeps the ConnectProperties of the failed connection next to the
 * message and cause, readable through a Lombok getter.
 */
package com.veldevel.ocp.odpsdk;

import lombok.Getter;

@Getter
public class OdpConnectFailedException extends RuntimeException {

    private final ConnectProperties connectProperties;

    public OdpConnectFailedException(ConnectProperties connectProperties, String message, Throwable cause) {
        super(message, cause);
        this.connectProperties = connectProperties;
    }

}
