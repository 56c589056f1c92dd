package za.co.tellalix.stubs.mcu;

/*
 * The FTP server of a master controller (MCU) stand-in: anonymous uploads into a folder (the
 * controller's disk), with Apache FtpServer. Shared by McuStandIn and McuRelayStandIn.
 */

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

class AnonymousFtpServer {

	/**
	 * Starts an FTP server on host:port whose anonymous user writes into dir. Each stored file's
	 * name is handed to uploaded (may be null) once its upload has ended.
	 */
	static FtpServer start(String host, int port, File dir, Consumer<String> uploaded) throws FtpException {
		dir.mkdirs();
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(port);
		ftpFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		ftpFactory.setUserManager(users.createUserManager());
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(dir.getAbsolutePath());
		anonymous.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		ftpFactory.getUserManager().save(anonymous);
		if (uploaded != null) {
			// a map the server may clear when it stops
			Map<String, Ftplet> ftplets = new HashMap<>();
			ftplets.put("uploads", new DefaultFtplet() {
				@Override
				public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
					uploaded.accept(request.getArgument());
					return FtpletResult.DEFAULT;
				}
			});
			ftpFactory.setFtplets(ftplets);
		}
		FtpServer ftp = ftpFactory.createServer();
		ftp.start();
		return ftp;
	}
}
