package com.quamevan.timetable.net.bean;

/**
 * The envelope of most server answers: status 1 means success and 0 failure, msg is the text shown
 * to the user on failure, and data holds the payload, if any.
 */
public class Result<T> {
    public int status;
    public String msg;
    public T data;
}
