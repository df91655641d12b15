/*
 * Firmware server stand-in: Apache FtpServer with explicit TLS (AUTH TLS) on 127.0.0.1, with the
 * login that DownloadFwMessages names, serving a folder laid out as DownloadFwMessages describes.
 * Its key is a self-signed one made by keytool at start.
 *
 * Start: java -cp ... com.pelviza.efx.host.FirmwareServer <folder> <port>
 */
package com.pelviza.efx.host;

import com.pelviza.xctung.ftp.core.DownloadFwMessages;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FirmwareServer {

	private static final String KEYSTORE_PASSWORD = "firmware-server";

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Firmware server on 127.0.0.1:" + args[1] + " serving " + new File(args[0]).getAbsolutePath());
	}

	public static FtpServer start(File folder, int port) throws IOException, InterruptedException, FtpException {
		return start(folder, port, DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD);
	}

	/**
	 * Starts the server on the given folder and port, for the given login.
	 */
	public static FtpServer start(File folder, int port, String login, String password) throws IOException, InterruptedException, FtpException {
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(createKeystore());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(KEYSTORE_PASSWORD);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setImplicitSsl(false);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(login);
		user.setPassword(password);
		user.setHomeDirectory(folder.getAbsolutePath());
		factory.getUserManager().save(user);

		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	private static File createKeystore() throws IOException, InterruptedException {
		File keystore = File.createTempFile("firmware-server", ".p12");
		keystore.delete();
		keystore.deleteOnExit();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD)
				.inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool could not make the server key");
		return keystore;
	}
}
