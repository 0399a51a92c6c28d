/*
 * A Thread subclass that adds nothing, so starting it runs nothing.
 */
package com.alberen.barbarawi.utils;

public class DataLooker extends Thread {

}
