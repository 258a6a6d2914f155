/*
 * Unchecked exception for network failures; a null message becomes a fixed default text.
 */
package com.quamevan.timetable.net;

public class NetworkException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NetworkException() {
    }

    public NetworkException(String msg) {
        super((msg == null) ? ("服务器错误") : msg);
    }
}
