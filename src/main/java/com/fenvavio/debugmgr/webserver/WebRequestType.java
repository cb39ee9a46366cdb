/*
 * Lists two HTTP request methods, GET and HEAD, as enum constants.
 */
package com.fenvavio.debugmgr.webserver;

public enum WebRequestType {
    GET,
    HEAD
}
