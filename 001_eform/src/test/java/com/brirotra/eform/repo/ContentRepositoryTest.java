/*
 * Starts one RepositoryServer on a free port for the whole class, loaded with a catalog folder
 * holding an xdp, an xsn and a text file, plus an empty forms folder, then checks how
 * JSR170ContentRepository browses and listens over RMI. The tests share the server's content: the
 * first adds a /mixed folder and the second adds files to /forms. stopServer unexports the
 * repository and deletes its files once all tests are done.
 */
package com.brirotra.eform.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Node;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.repository.RepositoryServer;

/**
 * Browsing (J13) and listening (J14) against the stand-in repository server on localhost.
 */
public class ContentRepositoryTest {

	static RepositoryServer server;
	static String port;
	/**
	 * Every loaded file holds these bytes, whatever its extension, so reads can be compared with
	 * them.
	 */
	static byte[] xdpBytes = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"/>".getBytes();

	/**
	 * The server names the folder node after the folder, so the name given here is the repository
	 * path.
	 */
	static File folder(String name, String... files) throws Exception {
		File forms = new File(Files.createTempDirectory("load").toFile(), name);
		forms.mkdirs();
		for (String file : files) {
			Files.write(new File(forms, file).toPath(), xdpBytes);
		}
		return forms;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed again so the registry can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = String.valueOf(free.getLocalPort());
		}
		server = new RepositoryServer(Integer.parseInt(port), "mwsRepository");
		server.load(folder("catalog", "order.xdp", "order.xsn", "notes.txt"));
		// An empty forms folder still creates /forms, which the listeners attach to.
		server.load(folder("forms"));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void listsFormsOfImportTypeAndReadsThem() throws Exception {
		JSR170ContentRepository repo = new JSR170ContentRepository("test", "localhost", port, "", "", "", null, null,
				RepoUtils.EFORM_TYPES.LiveCycle);
		repo.connect();
		assertTrue(repo.isConnected());
		assertTrue(repo.isLive());

		// With import type LiveCycle, only order.xdp of the three files is listed, and its path
		// points at the jcr:content node.
		List<RepositoryAssetNode> forms = repo.getChildrenRelative("catalog");
		assertEquals(1, forms.size());
		assertEquals("order.xdp", forms.get(0).getName());
		assertEquals("/catalog/order.xdp/jcr:content", forms.get(0).getPath());
		assertFalse(forms.get(0).getUuid().isEmpty());
		assertArrayEquals(xdpBytes, repo.getFileContentAbsolute(forms.get(0).getPath(), false));

		// form.xdp has two children: jcr:content with the xdp mime type and preview with
		// image/png; the listed path must be the first.
		Node form = repo.getNodeAbsolute("/").addNode("mixed", "nt:unstructured").addNode("form.xdp", "nt:unstructured");
		form.addNode("jcr:content", "nt:unstructured").setProperty("jcr:mimeType", "application/vnd.adobe.xdp+xml");
		form.addNode("preview", "nt:unstructured").setProperty("jcr:mimeType", "image/png");
		form.getSession().save();
		assertEquals("/mixed/form.xdp/jcr:content", repo.getChildrenAbsolute("/mixed").get(0).getPath());

		ContentRepositoryListener listener = new ContentRepositoryListener() {
			public void contentAdded(String path) {
			}
		};
		repo.addListener("/forms", true, listener);
		repo.removeListener(listener);

		// Changing the import type changes the listing: now only order.xsn.
		repo.setImportType(RepoUtils.EFORM_TYPES.InfoPath);
		forms = repo.getChildrenAbsolute("/catalog");
		assertEquals(1, forms.size());
		assertEquals("order.xsn", forms.get(0).getName());

		// Missing paths give null content and an empty list rather than exceptions.
		assertNull(repo.getFileContentAbsolute("/catalog/missing.xdp/jcr:content", true));
		assertTrue(repo.getChildrenAbsolute("/missing").isEmpty());
		assertEquals("/catalog", repo.getNodeAbsolute("/catalog").getPath());

		repo.disconnect();
		assertFalse(repo.isLive());
		assertFalse(repo.isConnected());
	}

	@Test
	public void reportsAddedFormsUntilRemoved() throws Exception {
		JSR170ContentRepository repo = new JSR170ContentRepository("localhost", port, "mwsRepository", "sysadmin",
				"manage");
		final List<String> added = new CopyOnWriteArrayList<String>();
		ContentRepositoryListener listener = new ContentRepositoryListener() {
			public void contentAdded(String path) {
				added.add(path);
			}
		};
		repo.addListener("/forms", true, listener);

		server.load(folder("forms", "new.xdp"));
		// Polls up to 100 times 100 ms, ten seconds, for the first event, then waits one more
		// second so a duplicate event would show.
		for (int i = 0; i < 100 && added.isEmpty(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		assertEquals("[/forms/new.xdp]", added.toString());

		repo.removeListener(listener);
		// After removal, a file added within two seconds must not reach the listener.
		server.load(folder("forms", "later.xdp"));
		Thread.sleep(2000);
		assertEquals("[/forms/new.xdp]", added.toString());
		repo.disconnect();
	}
}
