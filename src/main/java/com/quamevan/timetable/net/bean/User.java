package com.quamevan.timetable.net.bean;

/**
 * The account returned by login.php; the key is snake_case in the JSON.
 */
public class User {
    public String user_name;
}
