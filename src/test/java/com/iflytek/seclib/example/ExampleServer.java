/*
 * Runs the example web application from src/test/webapp in embedded Jetty, bound to the loopback
 * address only. Tests call start(0) to get a free port, and main runs it standalone until the
 * server stops.
 */
package com.iflytek.seclib.example;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the example web application (src/test/webapp) in embedded Jetty at
 * http://localhost:PORT/app, PORT being the first argument or 8080.
 */
public class ExampleServer {
	public static final String CONTEXT_PATH = "/app";

	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 asks for any free port, so the real port must be read from the connector.
		connector.setPort(port);
		server.addConnector(connector);
		// AnnotationConfiguration finds the JSP engine's initializer
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		// The webapp directory is resolved against the working directory, so the server must start
		// from the project root.
		WebAppContext webapp = new WebAppContext("src/test/webapp", CONTEXT_PATH);
		// scan the classes folders for META-INF/*.tld
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
		// A filter or servlet that fails to initialise makes start() throw instead of leaving the
		// context unavailable.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		// Prints the bound port, which differs from the argument when 0 is passed.
		System.out.println("Example application at http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT_PATH + "/");
		server.join();
	}
}
