/*
 * Request body that pairs the stored account email and password with a payload of any type.
 */
package com.quamevan.timetable.net.bean

data class Request<T>(var email: String, var password: String, var data: T)
