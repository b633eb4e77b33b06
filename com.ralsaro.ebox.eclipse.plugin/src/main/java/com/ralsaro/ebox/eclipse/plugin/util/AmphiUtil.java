/*
 * Static helpers for the plugin. saveWorkspace zips a project folder into the workspace root and
 * uploads it through HTTPUtil.postFile, along with per-file edit metrics read from the shared
 * Store. After a successful post it removes that project's metric entry, so metrics build up until
 * the next successful save. checkModifiedFiles lists files changed after a timestamp, using
 * getAllFileAndDirList to flatten the directory tree first. copyFolder copies a folder
 * recursively, and getClientIP finds the remote IP address an HTTP POST connected to.
 */
package com.ralsaro.ebox.eclipse.plugin.util;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Problem;
import com.ralsaro.ebox.eclipse.plugin.dataobject.ProjectFileMetric;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Session;
import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.resources.ResourcesPlugin;

public class AmphiUtil {

	/**
	 * Zips the top-level entries of projectPath as <problemId>_<userId>.zip in the workspace root
	 * and posts it with the save parameters and metrics. Returns the server response, or null if
	 * the folder has no entries, an entry cannot be zipped or the post fails.
	 */
	public static String saveWorkspace(Problem selectedProblem, Session selectedSession, String langName, String projectPath, String saveType) {
		String location = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		// Zip name example: problem id "P7" and user id 42 give <workspace root>/P7_42.zip. There
		// is one archive per problem and user, so each save replaces the previous one.
		String projectZip = location+File.separator+selectedProblem.getId()+"_"+Store.getInstance().user.id+".zip";

		File f=new File(projectZip);
		// The old zip is deleted so the new archive starts empty rather than adding entries to the
		// previous save's contents.
		if(f.exists()){
			System.out.println("project path already exist:"+projectPath);
			f.delete();
		}
		ZipFile zf = null;
		try {
			zf = new ZipFile(projectZip);
		} catch (ZipException ze) {
			ze.printStackTrace();
		}
		File projectFolder = new File(projectPath);
		File[] files =	projectFolder.listFiles();
		
		String response = null;
		// A missing folder (listFiles returns null) or an empty one returns null before anything
		// is zipped or posted.
		if(files==null||files.length==0) return response;
		ZipParameters zp = new ZipParameters();
		zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		zp.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		  
		// Directories are added with their whole subtree. Top-level regular files are added only
		// if not hidden, but hidden directories are still included. Any zip4j failure ends the
		// save with null and keeps whatever entries were already written.
		for(int i=0;i<files.length;i++) {  

			if (files[i].isDirectory()) {
				try {
					zf.addFolder(files[i], zp);
				} catch (ZipException e) {
					e.printStackTrace();
					return response;
				}
			}else if(!files[i].isHidden()){
				try {
					zf.addFile(files[i], zp);
				} catch (ZipException e) {
					e.printStackTrace();
					return response;
				}
			}else{
				System.out.println("File is hidden");
			}
		}
		System.out.println("projectFolder.getName() "+projectFolder.getName());
		System.out.println("langName"+langName);

		// These form fields are sent with the zip. The sessionId field comes from the selected
		// session; the Store's sessionId is a separate value passed to postFile as its last
		// argument.
		Map<String,String> params = new HashMap<String,String>();
		params.put("problemId", selectedProblem.getId());
		params.put("sessionId", selectedSession.getId().toString());
		params.put("selectedLang", langName);
		params.put("projectName", projectFolder.getName());
		params.put("saveType", saveType);
		// Each metric record is encoded as filePath^codeLength^recordedTime followed by #. For
		// example, two records for src/A.java with lengths 120 and 135 give
		// "src/A.java^120^t1#src/A.java^135^t2#".
		StringBuilder metricString = new StringBuilder();
		// Metrics in the Store are keyed first by the project folder's absolute path, then by file
		// path, and each file holds a list of records. The key here must match the path form used
		// when the metrics were recorded.
		if(Store.getInstance().pluginMetricDataMap.get(projectFolder.getAbsolutePath())!=null) {
			ConcurrentHashMap projectFileMetricMap = (ConcurrentHashMap) Store.getInstance().pluginMetricDataMap.get(projectFolder.getAbsolutePath());
			for(Object filePath : projectFileMetricMap.keySet()){
				ArrayList<ProjectFileMetric> projectFileMetricList = (ArrayList<ProjectFileMetric>) projectFileMetricMap.get(filePath);
				for(ProjectFileMetric metricIns : projectFileMetricList) {
					metricString.append(metricIns.getFilePath());
					metricString.append("^");
					metricString.append(metricIns.getCodeLength());
					metricString.append("^");
					metricString.append(metricIns.getRecordedTime());
					metricString.append("#");
				}
			}
		}
		System.out.println("metricString "+metricString);
		// The metricString field is left out entirely when there are no metrics, rather than sent
		// empty.
		if(metricString.length()>0) params.put("metricString", metricString.toString());
		try {
			// Each postFile failure is only printed. The response stays null, which the caller
			// sees as a failed save and which keeps the metrics for a later retry.
			response =	HTTPUtil.postFile("/projectComponent/saveProject", new File(projectZip), params, Store.getInstance().sessionId);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// The metrics of this project are sent, so they are dropped; after a failed post they are kept.
		if(response!=null) Store.getInstance().pluginMetricDataMap.remove(projectFolder.getAbsolutePath());
		System.out.println("save pro response"+response);
		return response;
	}
	
	/**
	 * Returns every file and directory under projectLocation, at any depth, whose lastModified is
	 * strictly later than currentTime. Both are milliseconds since the epoch, as File.lastModified
	 * uses. The root folder itself is not tested.
	 */
	public static ArrayList<File> checkModifiedFiles(Long currentTime, String projectLocation) {
		ArrayList<File> fileList = new ArrayList<File>();
		ArrayList<File> modifiedFileList = new ArrayList<File>();
		File file = new File(projectLocation);
		
		// The tree is flattened first so the timestamp filter below is a single pass over one
		// list.
		getAllFileAndDirList(file, fileList);
		for(int i=0; i<fileList.size(); i++) {
			File f = fileList.get(i);
			if(f.lastModified()>(currentTime)) {
				System.out.println("new file captured "+f.getAbsolutePath());
				modifiedFileList.add(f);
			}
		}
		return modifiedFileList;
	}
	
	// Directory - File list
	public static void getAllFileAndDirList(File file, ArrayList<File> fileList) {
		// Appends in pre-order, so each directory comes before its descendants in fileList. The
		// starting directory itself is never added.
		File[] fList = file.listFiles();
		
		for (int i = 0; i < fList.length; i++) {
			File f = fList[i];
			if (f.isDirectory()) {
				fileList.add(f);
				getAllFileAndDirList(f, fileList);
			} else {
				fileList.add(f);
			}
			
		}
	}
	
	/**
	 * A directory is recreated with the same child names and each file is copied byte for byte.
	 * mkdir creates only the last path level, so dest's parent must already exist.
	 */
	public static void copyFolder(File src, File dest) throws IOException
    {
        if (src.isDirectory())
        {
            //if directory not exists, create it
            if (!dest.exists())
            {
                // An existing dest directory is reused, so the copy merges into it and files with
                // the same names are overwritten.
                dest.mkdir();
                System.out.println("Directory copied from "
                                  + src + "  to " + dest);
            }
 
            String files[] = src.list();
            for (String file : files)
            {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyFolder(srcFile, destFile);
            }
        } else
        {
            // If file, then copy it use bytes stream 
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest))
            {
                // Copies in 1 KB chunks. read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, length);
                }
            }
            System.out.println("File copied from " + src + " to " + dest);
        }
    }
	
	/**
	 * Sends a POST to uri, ignoring the response, and returns the IP of the remote socket the
	 * client connected to, as resolved by the system DNS. Only the "http" scheme is registered, so
	 * the connection manager has no factory for https.
	 */
	public static String getClientIP (URIBuilder uri){
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new PlainConnectionSocketFactory() {

					// Stores the remote and local addresses in the per-request context just before
					// connecting, so they can be read back once execute returns.
					@Override
					public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
							InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
							throws IOException {
						context.setAttribute("sock-address", remoteAddress);
						context.setAttribute("localAddress", localAddress);
						return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
					}

				}).build(),
				new SystemDefaultDnsResolver());
		
		CloseableHttpClient minimal = HttpClients.custom()
				.setConnectionManager(connectionManager)
				.build();
		HttpPost post = null;
		try {
			post = new HttpPost(uri.build());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// The same context object must be passed to execute and read afterwards, because the
		// socket factory writes "sock-address" into it.
		HttpClientContext context = HttpClientContext.create();
		try {
			minimal.execute(post , context );
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		InetSocketAddress addr = (InetSocketAddress)context.getAttribute("sock-address");
		System.out.println("sock ip address : "+addr.getAddress().getHostAddress());
		return addr.getAddress().getHostAddress();
	}
}
