/*
 * Holds one list of strings, extendApps, which is null until assigned.
 */
package com.dormevan.crystal.server.bean;

import java.util.ArrayList;

public class UpdateConfBean {

    public ArrayList<String> extendApps;

}
