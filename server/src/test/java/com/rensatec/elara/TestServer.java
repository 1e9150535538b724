package com.rensatec.elara;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

/** Starts the transaction server once, through ServerMain, on a free localhost port. */
final class TestServer {

	private static String address;

	private TestServer() {
	}

	static synchronized String address() {
		if (address == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				address = "http://localhost:" + socket.getLocalPort();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			System.setProperty("server.address", address);
			ServerMain.main(new String[0]);
		}
		return address;
	}
}
