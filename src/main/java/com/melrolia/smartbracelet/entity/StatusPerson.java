package com.melrolia.smartbracelet.entity;

/**
 * An entry of the trends screen's status list.
 */
public class StatusPerson {
}
