package com.brirotra.eform.repo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;
import javax.jcr.observation.EventListenerIterator;
import javax.jcr.observation.ObservationManager;

import org.apache.jackrabbit.rmi.client.ClientRepositoryFactory;

public class JSR170ContentRepository implements IContentRepository {

	private String friendlyName;
	private RepoUtils.EFORM_TYPES importType;
	private String repoHost;
	private String repoPort;
	private String repoLocationPath;
	private String repoUser;
	private String repoPassword;
	private String repoRootPath;
	private String repoInstancePath;
	private Session session = null;
	private Node rootNode;
	private boolean isConnected = false;
	private ObservationManager om;
	private Map<ContentRepositoryListener, ContentListener> listenerMap = new HashMap<ContentRepositoryListener, ContentListener>();
	private static final String JCR_DATA_PROPERTY = "jcr:data";
	private static final String MWS_CONTENT = "mws:content";
	private static final String MWS_RESOURCE = "mws:resource";

	public JSR170ContentRepository(String friendlyName,
									String host, 
									String port, 
									String repoPath, 
									String user, 
									String password, 
									String rootPath, 
									String instancePath, 
									RepoUtils.EFORM_TYPES importType) {
		
		this.friendlyName=friendlyName;
		this.importType=importType;
		repoHost   		= host;
		if(repoHost==null || repoHost.length()==0)			repoHost=RepoUtils.HOST_DEFAULT_VALUE;
		repoPort   		= port;
		if(repoPort==null || repoPort.length()==0)			repoPort=RepoUtils.PORT_DEFAULT_VALUE;
		repoLocationPath= repoPath;
		if(repoLocationPath==null || repoLocationPath.length()==0)	repoLocationPath=RepoUtils.PATH_TO_REPOSITORY_DEFAULT_VALUE;
		repoUser   		= user;
		if(repoUser==null || repoUser.length()==0)			repoUser=RepoUtils.USERID_DEFAULT_VALUE;
		repoPassword	= password;
		if(repoPassword==null || repoPassword.length()==0)	repoPassword=RepoUtils.PASSWORD_DEFAULT_VALUE;
		// Blank arguments fall back to fixed defaults. The literal "(optional)" for either path
		// also means the repository root.
		String defaultRootPath="(optional)";
		repoRootPath	= rootPath;
		if(repoRootPath==null || repoRootPath.length()==0 || repoRootPath.equals(defaultRootPath))		repoRootPath="/";
		repoInstancePath= instancePath;
		if(repoInstancePath==null || repoInstancePath.length()==0 || repoInstancePath.equals(defaultRootPath))	repoInstancePath="/";
	}

	/**
	 * Connect to the JCR Repository
	 * 
	 * @throws Exception
	 */
	public JSR170ContentRepository(String host, String port, String repoPath, String user, String password) throws Exception {
		// These constructors connect at once. They leave isConnected false and importType null, so
		// getChildren lists nothing when built this way.
		this(host, port, repoPath, user, password, null);
	}
	
	public JSR170ContentRepository(String host, String port, String repoPath, String user, String password, String rootPath) throws Exception { 
		// Create the repository name....
		String repoName = RepoUtils.RMI_PREFIX + host + ":" + port + "/" + repoPath; //$NON-NLS-1$ //$NON-NLS-2$

		connect(user, password, repoName, rootPath);
	}

	private void connect(String user, String password, String repoName, String rootPath)
		throws Exception {
		// Load the remote repository...
		ClientRepositoryFactory factory = new ClientRepositoryFactory();
		Repository repository = factory.getRepository(repoName);

		// Get a session...
		SimpleCredentials creds = new SimpleCredentials(user, password.toCharArray());
		session =  repository.login(creds);
		// Both connects set om, and addListener and removeListener depend on it.
		om = session.getWorkspace().getObservationManager();
		// A null rootPath means the workspace root.
		if(rootPath == null) {
			rootNode = (Node)session.getItem("/");
		} else {
			rootNode = (Node)session.getItem(rootPath);
		}

	}
	
	@Override
	public void connect() throws Exception {
		// Create the repository name....
		String repoName = RepoUtils.RMI_PREFIX + repoHost + ":" + repoPort + "/" + repoLocationPath;

		// Load the remote repository...
		ClientRepositoryFactory factory = new ClientRepositoryFactory();
		Repository repository = factory.getRepository(repoName);

		// Get a session...
		SimpleCredentials creds = new SimpleCredentials(repoUser, repoPassword.toCharArray());
		session =  repository.login(creds);
		try {
			rootNode = (Node)session.getItem(repoRootPath);
		} catch (RepositoryException e) {
			// A missing root path leaves no session behind.
			session.logout();
			throw e;
		}
		om = session.getWorkspace().getObservationManager();
		isConnected=true;
	}

	@Override
	public void disconnect() {
		// Requires an earlier connect, because session is null until then.
		session.logout();
		isConnected=false;
	}

	public void addListener(String path, boolean isDeep, ContentRepositoryListener crListener) throws RepositoryException {

		System.out.println("Add Listener?");

		ContentListener listener = new ContentListener(crListener);
		// Adding the same listener twice replaces its map entry and unregisters the earlier
		// adapter, so the listener is registered once and removeListener removes it.
		ContentListener earlier = listenerMap.put(crListener, listener);
		if (earlier != null) {
			om.removeEventListener(earlier);
		}
		// Only NODE_ADDED events under path are delivered. isDeep includes descendants, and
		// because noLocal is false, this session's own changes are included.
		om.addEventListener(listener, Event.NODE_ADDED, path, isDeep, null, null, false);

		EventListenerIterator iter = om.getRegisteredEventListeners();
		while (iter.hasNext()) {
			EventListener listeners = iter.nextEventListener();
			System.out.println("Listeners?"+listeners.toString());
		}
	}

	public void removeListener(ContentRepositoryListener crListener) throws RepositoryException {
		ContentListener listener = listenerMap.get(crListener);
		// Listeners that are not registered are ignored.
		if(listener != null) {
			om.removeEventListener(listener);
			// Clean up the listener map
			listenerMap.remove(crListener);
		}
	}

	public boolean isLive() {
		// False when never connected or when the liveness check throws.
		boolean alive = false;
		if(session!=null) {
			try {
				alive = session.isLive();
			} catch (Exception e) {
				e.printStackTrace();
				alive = false;
			}
		}
		return alive;
	}


	/**
	 * Get the Content of a File stored in the repository.
	 * 
	 * @param path - The absolute path in the repository to the file.
	 * 
	 * @param ignoreExceptions 	if TRUE, errors encountered while reading are
	 * 							not reported.  
	 * 
	 * @return A byte array of the content or null if the content cannot be found.
	 */ 
	@Override
	public byte[] getFileContentAbsolute(String path, boolean ignoreExceptions) {
		try {
			// Nothing is appended to path, so it must name the node that carries jcr:data itself,
			// such as a jcr:content child.
			return getNodeContent(getNodeAbsolute(path), ignoreExceptions);
		} catch (PathNotFoundException e) {
			return null;
		} catch (RepositoryException e) {
			return null;
		}
	}
	
	/**
	 * Retrieve all the immediate child nodes for the given absolute path in 
	 * the content repository.
	 * 
	 * @param path The Path to retrieve children for
	 * @return The list of children of the given absolute path.
	 */
	@Override
	public List<RepositoryAssetNode> getChildrenAbsolute(String path) {
		List<RepositoryAssetNode> nodes = null; 
		
		try {
			Node startNode = getNodeAbsolute(path);
			nodes = getChildren(startNode);
		} catch (PathNotFoundException e1) {
			// Errors give an empty list, never null.
			nodes = new LinkedList<RepositoryAssetNode>();
		} catch (RepositoryException e1) {
			nodes = new LinkedList<RepositoryAssetNode>();
		}
		
		return nodes;
	}
	
	/**
	 * Retrieve all the immediate child nodes for the given relative path in 
	 * the content repository from the rootNode of this ContentRepository.
	 * 
	 * @param path The Path to retrieve children for
	 * @return The list of children of the given relative path.
	 */
	@Override
	public List<RepositoryAssetNode> getChildrenRelative(String path) {
		List<RepositoryAssetNode> nodes = null; 
		
		try {
			Node startNode;
			// A null path lists the children of the root node.
			if(path == null) {
				startNode = rootNode;
			} else {
				// This is plain concatenation. Root /a with path /b gives /a/b, while root / needs
				// a path without a leading slash: forms gives /forms.
				String startPath = rootNode.getPath() + path;
				startNode = (Node)session.getItem(startPath);
			}
			nodes = getChildren(startNode);
		} catch (PathNotFoundException e) {
			nodes = new LinkedList<RepositoryAssetNode>();
		} catch (RepositoryException e) {
			nodes = new LinkedList<RepositoryAssetNode>();
		}
		
		return nodes;
	}
	
	/**
	 * Retrieve all the immediate child nodes for the given start node in 
	 * the content repository.
	 * 
	 * @param startNode The Node to retrieve children for
	 * @return The list of children of the given node.
	 */
	private List<RepositoryAssetNode> getChildren(Node startNode) throws RepositoryException {
		
		List<RepositoryAssetNode> nodes = new LinkedList<RepositoryAssetNode>();
		RepositoryAssetNode repositoryAssetNode;

		// A child is listed when one of its own children has a string jcr:mimeType that matches
		// the import type. The stored path is a grandchild's path, not the child's.
		for (NodeIterator iter = startNode.getNodes(); iter.hasNext();) {
			Node node = iter.nextNode();

			Node childNode = null;
			
			boolean addNode = false;
			// The walk stops at the first matching child, whose path is stored.
			for (NodeIterator iterChildren = node.getNodes(); iterChildren.hasNext() && !addNode;) {
				childNode = iterChildren.nextNode();
				
				PropertyIterator propItr = childNode.getProperties();				
				boolean gotException = false;
				boolean childrenDone = false;
		
				while (propItr.hasNext() && childrenDone==false) {
					Property prop = propItr.nextProperty();
					if (prop.getType()==PropertyType.STRING)
					{
						String propName = prop.getName();
						
						if( propName.equalsIgnoreCase(RepoUtils.JCR_MIME_TYPE) )	{
					
							gotException = false;
							String propValue="";
							try {
								propValue = prop.getString();
							} 
							catch (Exception e) {
								gotException=true;
							}
						
							if(gotException==false && (
								(
										importType == RepoUtils.EFORM_TYPES.LiveCycle
									&&
										propValue.equalsIgnoreCase(RepoUtils.ADOBE_XDP)
								) || 
								(
										importType == RepoUtils.EFORM_TYPES.InfoPath
									&&
										propValue.equalsIgnoreCase(RepoUtils.INFOPATH_OCTET)
								))) 
							{
								addNode=true;
								childrenDone=true;
							}
						}
					}
				}
			}
		
			if (addNode){
				repositoryAssetNode = new RepositoryAssetNode();
				repositoryAssetNode.setName(node.getName());
				repositoryAssetNode.setPath(childNode.getPath());
				// Jackrabbit will not return a "uuid" value if the node does not have uuid extension (i.e., not mix:uuid)
				String uuid = ""; 
				try {
					uuid = node.getUUID();
				} catch (Exception e) {
					// No-op
				}
				// The uuid is empty, never null, for nodes that are not referenceable.
				repositoryAssetNode.setUuid(uuid);
				nodes.add(repositoryAssetNode);
			}
		}

		return nodes;
	}


	/**
		 * Retrieve a node from the content repository using the specified absolute path.
		 * 
		 * @param path The Absolute Path to retrieve the node from
		 * @return The Node or throws a PathNotFoundException
		 * @throws PathNotFoundException
		 * @throws RepositoryException
		 */
		@Override
		public Node getNodeAbsolute(String path) throws PathNotFoundException, RepositoryException {
			// A missing path throws PathNotFoundException. A path that points to a property gives
			// ClassCastException.
			return (Node)session.getItem(path);
		}

	/**
	 * Get the Content of a Node stored in the repository.
	 * 
	 * @param node - The Node to get the content of
	 * 
	 * @return A string of the content or null if the content cannot be found.
	 * 
	 */ 
	private String getNodeContent(Node node) {
		String fileString = null;

		try {
			if(node!=null){
				Property prop = node.getProperty(JCR_DATA_PROPERTY);
				Value value = prop.getValue();
				long len = prop.getLength();
				byte data[]= new byte[(int)len];
				InputStream stream = value.getStream();
				try{
					stream.read(data);
				}catch(IOException e){
				}
				fileString = new String(data);
			}
		} catch (PathNotFoundException e) {
		} catch (RepositoryException e) {
		}

		return fileString;
	}

	/**
	 * Get the Content of a Node stored in the repository. 
	 * 
	 * @param node - The Node to get the content of
	 * @param ignoreExceptions 	if TRUE, errors encountered while reading are
	 * 							not reported.  
	 * 
	 * @return A byte[] of the content or null if the content cannot be found.
	 * 
	 */ 
	private byte[] getNodeContent(Node node, boolean ignoreExceptions) {
		byte[] data = null;
		DataInputStream instr = null;
		boolean error = false;

		if(node!=null){
			try {
				Property prop = node.getProperty(JCR_DATA_PROPERTY);
				Value value = prop.getValue();
				// The buffer is sized from the stored length, so the read loop below normally ends
				// on EOF once the buffer is full.
				data = new byte[(int)prop.getLength()];
				instr = new DataInputStream(new BufferedInputStream(value.getStream()));
			} catch (PathNotFoundException e) {
				if(!ignoreExceptions)
					e.printStackTrace();
				error = true;
			} catch (RepositoryException e) {
				if(!ignoreExceptions)
					e.printStackTrace();
				error = true;
			}
			if(!error){
				try {
					int i = 0;
					for(;;){
						// The loop reads byte by byte until EOFException, which is its normal
						// exit.
						data[i++] = instr.readByte();
					}
				}catch(EOFException eof){
					try {
						if (instr != null) instr.close();
					} catch (IOException e) {
					}
				}catch(IOException e){
					e.printStackTrace();
					error=true;
				}
			}
			// With ignoreExceptions set, a read error still returns the buffer as far as it was
			// filled, or null if the property could not be reached.
			if(error && !ignoreExceptions){
				data=null;
				System.out.println("An exception occurred while trying to read data from the Content Repository at: "+ friendlyName +"."); 
			}
			// This also runs after the close on EOF. Closing an already closed stream has no
			// effect.
			try {
				if (instr != null) instr.close();
			} catch (IOException e) {
			}
		}

		return data;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	private void removeFile(String path) throws Exception {
		Node node =getNodeAbsolute(path);
		node.remove();
		// The removal is persisted at once through the session.
		session.save();
	}

	private byte[] getFileContentRelative(String path) {
		
		try {
			// /jcr:content is appended, so path names the file node relative to the root node.
			return getNodeContent(getNodeRelative(path + "/" + IContentRepository.JCR_CONTENT_NODE), false);
		} catch (PathNotFoundException e) {
			return null;
		} catch (RepositoryException e) {
			return null;
		}
	}

	public InputStream getFileStreamAbsolute(String path) {
		try {
			// Returns null for a missing path. Otherwise the caller owns the stream and must close
			// it.
			return getNodeStream(getNodeAbsolute(path + "/" + IContentRepository.JCR_CONTENT_NODE));
		} catch (PathNotFoundException e) {
			return null;
		} catch (RepositoryException e) {
			return null;
		}
	}
	
	/**
	 * Retrieve a node from the content repository using the specified relative path.
	 * 
	 * Note: this will search off the root node of the content repository.
	 * 
	 * @return The Node or throws a PathNotFoundException
	 */
	private Node getNodeRelative(String path) throws PathNotFoundException, RepositoryException {
		// path must be relative, with no leading slash, as Node.getNode requires.
		return rootNode.getNode(path);
	}

	private InputStream getNodeStream(Node node) throws PathNotFoundException, RepositoryException {
		InputStream stream=null;
		if(node==null){
			System.out.println("File does not exist in repository");
		}else{
			Property prop = node.getProperty(JCR_DATA_PROPERTY);
			Value value = prop.getValue();
			stream = value.getStream();
		}
		return stream;
	}

	private void addFile(String path, String name, String content) throws Exception {
		
		Node parentNode =(Node)session.getItem(path);
		// This builds the layout the read methods expect: an mws:content node with a jcr:content
		// child of type mws:resource that holds the data.
		Node newNode = parentNode.addNode(name, MWS_CONTENT);
		Node contentNode = newNode.addNode(IContentRepository.JCR_CONTENT_NODE, MWS_RESOURCE);
		// The content is encoded with the platform default charset.
		ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes());
		contentNode.setProperty(JCR_DATA_PROPERTY, bais);
		parentNode.save();
		session.save();
	}

	/**
	 * Adapts JCR observation events to ContentRepositoryListener.
	 */
	private static class ContentListener implements EventListener
	{
		private static final String XML_PREFIX = "<?xml ";

		private final ContentRepositoryListener listener;



		public ContentListener(ContentRepositoryListener listener)
		{
			this.listener = listener;
		}

		public void onEvent(EventIterator iter)
		{
			System.out.println("In onEvent!");
			
		
			while (iter.hasNext())
			{	
				Event event = iter.nextEvent();
				
				try
				{
					String eventPath = event.getPath();
				
					System.out.println("Event is? "+eventPath);
				
					// Each file's jcr:content child raises its own NODE_ADDED event. Skipping that
					// event reports each file once.
					if( eventPath.endsWith(JCR_CONTENT_NODE)==false )
						listener.contentAdded(eventPath);
					
				}
				catch (RepositoryException e)
				{
					// Ignore errors.
				}
			}
		}
	}

	@Override
	public void setImportType(RepoUtils.EFORM_TYPES importType) {
		this.importType=importType;
	}
	@Override
	public RepoUtils.EFORM_TYPES getImportType() {
		return this.importType;
	}
	
}
