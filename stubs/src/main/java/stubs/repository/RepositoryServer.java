/*
 * Stand-in for the content repository server that JSR170ContentRepository connects to over RMI
 * (rmi://host:port/name). It starts a real Jackrabbit repository kept in memory, exports it with
 * jackrabbit-jcr-rmi's server adapter and binds it in an RMI registry that it creates on this
 * machine. The files of a folder are loaded under a folder node of the same name.
 */
package stubs.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.rmi.remote.RemoteRepository;
import org.apache.jackrabbit.rmi.server.ServerAdapterFactory;

public class RepositoryServer {

	/** The defaults of RepoUtils: port and repository name. */
	public static final int PORT = 10999;
	public static final String NAME = "mwsRepository";

	/** The mime types that JSR170ContentRepository lists, as in RepoUtils. */
	private static final String ADOBE_XDP = "application/vnd.adobe.xdp+xml";
	private static final String INFOPATH_OCTET = "application/octet-stream";

	private final File home;
	private final RepositoryImpl repository;
	private final Registry registry;
	private final RemoteRepository remote;

	/**
	 * Starts the repository and binds it as name in a new RMI registry on the port.
	 */
	public RepositoryServer(int port, String name) throws Exception {
		// The registry hands out addresses of this machine only.
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "localhost");
		}
		home = Files.createTempDirectory("repository").toFile();
		try (InputStream config = RepositoryServer.class.getResourceAsStream("repository.xml")) {
			repository = RepositoryImpl.create(RepositoryConfig.create(config, home.getPath()));
		}
		remote = new ServerAdapterFactory().getRemoteRepository(repository);
		registry = LocateRegistry.createRegistry(port);
		registry.bind(name, remote);
	}

	/**
	 * Loads the files of the folder under the folder node of the same name, made when missing: each
	 * a referenceable nt:file whose jcr:content holds the mime type and the bytes.
	 */
	public void load(File folder) throws Exception {
		Session session = repository.login(new SimpleCredentials("loader", new char[0]));
		try {
			Node root = session.getRootNode();
			Node target = root.hasNode(folder.getName()) ? root.getNode(folder.getName())
					: root.addNode(folder.getName(), "nt:folder");
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (!files[i].isFile()) {
					continue;
				}
				Node file = target.addNode(files[i].getName(), "nt:file");
				file.addMixin("mix:referenceable");
				Node content = file.addNode("jcr:content", "nt:resource");
				content.setProperty("jcr:mimeType", mimeType(files[i].getName()));
				try (InputStream data = new FileInputStream(files[i])) {
					content.setProperty("jcr:data", session.getValueFactory().createBinary(data));
				}
			}
			session.save();
		} finally {
			session.logout();
		}
	}

	private static String mimeType(String fileName) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".xdp")) {
			return ADOBE_XDP;
		}
		return name.endsWith(".xsn") ? INFOPATH_OCTET : "text/plain";
	}

	/**
	 * Unbinds and shuts the repository down.
	 */
	public void stop() throws Exception {
		UnicastRemoteObject.unexportObject(remote, true);
		UnicastRemoteObject.unexportObject(registry, true);
		repository.shutdown();
		deleteAll(home);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}

	/**
	 * Usage: RepositoryServer [formsFolder [port [name]]]. Runs until stopped.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		String name = args.length > 2 ? args[2] : NAME;
		final RepositoryServer server = new RepositoryServer(port, name);
		if (args.length > 0) {
			server.load(new File(args[0]));
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("Repository bound at rmi://localhost:" + port + "/" + name);
		Thread.currentThread().join();
	}
}
