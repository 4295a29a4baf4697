/*
 * Sends a stop request to a proxy over TCP: main reads the port and optional host, connects,
 * writes a fixed five-byte terminate message and closes the socket.
 */
package com.ibm.di.plugin.pwsync;

import java.io.IOException;
import java.net.Socket;

public class StopProxy {

    private static final String COPYRIGHT =
	"Licensed Materials - Property of Northwind Systems \n" + "(c) Copyright Northwind Systems 2003, 2003     All Rights Reserved. \n"
	    + "US Government Users Restricted Rights - Use, duplication or \n"
	    + "disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n";

    /**
     * Used when the port argument is not an integer, so "abc" gives 18001.
     */
    private static final int DEFAULT_SERVER_PORT = 18001;
    private static final int OPCODE_TERMINATE = 250; // proxy terminate opcode

    /**
     * Main method to stop the proxy
     * 
     */
    public static void main(String[] args) {
	// With no arguments only usage is printed and nothing is sent.
	if (args.length < 1) {
	    showUsage();
	    return;
	}

	int proxyPort;

	// Proxy port
	try {
	    proxyPort = Integer.parseInt(args[0]);
	} catch (NumberFormatException e) {
	    proxyPort = DEFAULT_SERVER_PORT;
	}

	// hostname or IP
	String proxyHostName = "127.0.0.1";
	// A blank host argument keeps the loopback default.
	if (args.length > 1 && args[1] != null && args[1].trim().length() > 0) {
	    proxyHostName = args[1];
	}

	Socket socket = null;
	try {
	    socket = new Socket(proxyHostName, proxyPort);
	} catch (java.io.IOException e) {
	    // Exits with status 0 on failure, so later code only runs with a connected socket.
	    System.out.println("Could not connect to " + proxyHostName + ":" + proxyPort);
	    System.out.println("IDS Proxy probably not started !");
	    // bail now
	    System.exit(0);
	}

	// Send termination request
	try {
	    // The message bytes are 00 00 FA 00 00, and write(int) sends the low eight bits of each
	    // value.
	    socket.getOutputStream().write(0x00);
	    socket.getOutputStream().write(0x00);
	    socket.getOutputStream().write(OPCODE_TERMINATE/* 0xFA */);
	    socket.getOutputStream().write(0x00);
	    socket.getOutputStream().write(0x00);

	    System.out.println("IDS proxy stop request successfully sent.");
	} catch (java.io.IOException e) {
	    System.out.println("Socket IOException: " + e.toString());
	}

	// cleanup socket
	try {
	    // Close failures are ignored once the request has been attempted.
	    if (socket != null)
		socket.close();
	} catch (Exception x) {
	}
	socket = null;

    }

    private static void showUsage() {
	System.out.println("StopProxy program usage:");
	System.out.println("StopProxy <port> [hostIP]");
    }

}
