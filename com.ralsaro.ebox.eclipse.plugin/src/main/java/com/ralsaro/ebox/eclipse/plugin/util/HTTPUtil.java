/*
 * Sends form, query and multipart requests to the server described by the shared Store singleton,
 * returns or streams the response body, and checks whether a folder holds source code. Each
 * request method reads urlType, serverName, serverPort, contextPath and pluginVersion from Store,
 * builds the target from them, adds pluginVersion to the caller's map, and sends JSESSIONID plus
 * the static AWSELB value as a Cookie header when a session id is given. After a response, the
 * first AWSELB cookie ever seen is stored in the static field and sent on later calls. Failures
 * inside the request block are caught, shown as an error dialog on the SWT UI thread, and reported
 * as null or false rather than thrown.
 */
package com.ralsaro.ebox.eclipse.plugin.util;

import com.ralsaro.ebox.eclipse.plugin.dataobject.Store;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class HTTPUtil {

    /**
     * Shared by all request methods and threads; set only while null, from a response cookie named
     * AWSELB, and never reset here. Until it is set, the Cookie header carries the literal text
     * "AWSELB=null", because string concatenation turns null into "null".
     */
    public static String AWSELB = null;

	/**
	 * Sends the parameters as a URL-encoded form body to contextPath+path and returns the body as
	 * text, or null once a failure has been caught. The caller's map is changed: pluginVersion is
	 * put into it, replacing any existing entry with that key, so the map must be mutable.
	 */
	public static String post(String path, Map<String, String> parameters,
			String sessionId) throws ClientProtocolException, IOException {
		
		String buffer = null;
		try {
			Store store = Store.getInstance();
			System.out.println("inside post 123");
			HttpHost host = null;
			System.out.println("store.urlType"+store.urlType);
			 // Choosing HTTPS also writes 443 into the shared store.serverPort, so that port stays
			 // in Store for later calls, even if urlType is switched back to HTTP. urlType must
			 // not be null here.
			 if(store.urlType.equals("HTTPS")){
				 System.out.println("inside HTTPS");
				 store.serverPort=443;
				 host = new HttpHost(store.serverName, 443,"https");
				}else {
					System.out.println("inside HTTP");
					host = new HttpHost(store.serverName, store.serverPort,"http");
				}
			// A new client is created for each call, so its cookie store holds only cookies from
			// this single exchange; the session is carried between calls by the hand-built Cookie
			// header instead.
			DefaultHttpClient client = new DefaultHttpClient();
			URIBuilder uriBuilder=null;
			 if(store.urlType.equals("HTTPS")) {
				 uriBuilder = new URIBuilder().setScheme("https").setHost(store.serverName)
			    	        .setPort(store.serverPort)
			    	        .setPath(Store.getInstance().contextPath+path);
			} else {
				 uriBuilder = new URIBuilder().setScheme("http").setHost(store.serverName)
				        	        .setPort(store.serverPort)
				        	        .setPath(Store.getInstance().contextPath+path);
			}

			// The URI carries the scheme, host and port, and execute also gets a host built from
			// the same Store values, so both agree on the target.
			HttpPost httpPost = new HttpPost(uriBuilder.build());
			System.out.println("Post Url "+uriBuilder.build());
			System.out.println("Request Headers ===================================" +path);
			// Logged right after construction, before the entity and the Cookie header are set, so
			// the log shows only the headers present at this point.
			Header [] requestHeaders= httpPost.getAllHeaders();
			for (Header h : requestHeaders)
				System.out.println(h.getName() + ": " + h.getValue());
			System.out.println("================================================");
			System.out.println("Url:"+Store.getInstance().contextPath+path);
			System.out.println("Plugin Version "+Store.getInstance().pluginVersion);
			// Added before the pairs are built, so pluginVersion is sent as an ordinary form
			// field.
			parameters.put("pluginVersion", Store.getInstance().pluginVersion);
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			System.out.println("Time : "+sdf.format(new Date()));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					parameters.size());
			// iterate over all parameters
			for (Iterator<String> itr = parameters.keySet().iterator(); itr
					.hasNext();) {
				String key = itr.next();
				nameValuePairs.add(new BasicNameValuePair(key,
						parameters.get(key)));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Without a session id no Cookie header is set, so the AWSELB value is not sent
			// either.
			if (sessionId != null) {
				httpPost.setHeader("Cookie", "JSESSIONID=" + sessionId + ";AWSELB="+AWSELB);
			}
			HttpResponse response = client.execute(host, httpPost);

			System.out.println("Response Headers ===================================");
			Header [] responseHeaders= response.getAllHeaders();

			for (Header h : responseHeaders)
				System.out.println(h.getName() + ": " + h.getValue());

			System.out.println("================================================");

			List<Cookie> cookieList = client.getCookieStore().getCookies();
			for (Cookie cookie : cookieList) {
				System.out.println("cookie============"+cookie);
				// Only the first AWSELB value is ever kept; a different value sent later by the
				// server is logged but ignored.
				if (AWSELB==null && cookie.getName().equals("AWSELB")) {
		    		AWSELB = cookie.getValue();
		    		System.out.println("AWSELB cookie value updated ---------*"+AWSELB);
		    	}
			}
			// buffer is assigned only after the whole exchange succeeded, so any earlier failure
			// leaves it null.
			buffer = EntityUtils.toString(response.getEntity());
			System.out.println("Got the output:" + buffer);
		}catch (ConnectException e) {
			e.printStackTrace(System.out);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			System.out.println("Error in Connection"  + sw.toString());
			showAlert(sw.toString(),"error");
		}
		catch (Throwable e) {
			System.out.println("error in login");
			e.printStackTrace(System.out);
			showAlert(e.toString(),"error");
		}
		
		
		// Null means the request failed and an error dialog was queued; callers must check for it.
		return buffer;		
	}
	
	/**
	 * Sends the parameters as a query string and returns the body as text, or null after a caught
	 * failure. The Store reads and the pluginVersion put happen before the try block, so an error
	 * there propagates instead of opening a dialog.
	 */
	public static String get(String path, Map<String, String> parameters,
			String sessionId) throws ClientProtocolException, IOException, URISyntaxException {
		Store store = Store.getInstance();
		parameters.put("pluginVersion", Store.getInstance().pluginVersion);
		HttpHost host=null;
		System.out.println("store.urlType"+store.urlType);
		 if(store.urlType.equals("HTTPS")){
			 store.serverPort=443;
			 host = new HttpHost(store.serverName, 443,"https");
			}else {
				host = new HttpHost(store.serverName, store.serverPort,"http");
			}
		 System.out.println("Path:"+Store.getInstance().contextPath+path);	
		System.out.println("Url:"+Store.getInstance().contextPath+path);	
		DefaultHttpClient client = new DefaultHttpClient();
		ByteArrayOutputStream buffer = null;
		try {
			URIBuilder uriBuilder =null;
			 if(store.urlType.equals("HTTPS")) {
				 uriBuilder = new URIBuilder().setScheme("https").setHost(store.serverName)
			    	        .setPort(store.serverPort)
			    	        .setPath(Store.getInstance().contextPath+path);
			}
			else {
				 uriBuilder = new URIBuilder().setScheme("http").setHost(store.serverName)
				        	        .setPort(store.serverPort)
				        	        .setPath(Store.getInstance().contextPath+path);
			}
			for (Iterator<String> itr = parameters.keySet().iterator(); itr.hasNext();) {
				String key = itr.next();
				System.out.println("Key:"+key);
				System.out.println("Value:"+parameters.get(key));
				// setParameter replaces any earlier query parameter of the same name, so each map
				// key appears once in the URL.
				uriBuilder.setParameter(key, parameters.get(key));
			}
			HttpGet httpGet = new HttpGet(uriBuilder.build());
			System.out.println("Request Headers get ===================================" +path);
			Header [] requestHeaders= httpGet.getAllHeaders();
			for (Header h : requestHeaders)
				System.out.println(h.getName() + ": " + h.getValue());
			
			System.out.println("================================================");
			System.out.println("Get URL:"+uriBuilder.build());
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			System.out.println("Time : "+sdf.format(new Date()));

			if (sessionId != null) {
				httpGet.setHeader("Cookie", "JSESSIONID=" + sessionId + ";AWSELB="+AWSELB);
			}
			HttpResponse response = client.execute(host, httpGet);
			System.out.println("Response Headers get ===================================");
			Header [] responseHeaders= response.getAllHeaders();

			for (Header h : responseHeaders)
				System.out.println(h.getName() + ": " + h.getValue());

			System.out.println("================================================");

			 List<Cookie> cookieList = client.getCookieStore().getCookies();
			for (Cookie cookie : cookieList) {
				System.out.println("cookie========="+cookie);
		    	if (AWSELB==null && cookie.getName().equals("AWSELB")) {
		    		AWSELB = cookie.getValue();
		    		System.out.println("AWSELB cookie value updated ---------*"+AWSELB);
		    	}
			}
			// The buffer is created only once a response has arrived, so a null buffer marks a
			// failed request. Its toString decodes the bytes with the platform default charset.
			buffer = new ByteArrayOutputStream();
			response.getEntity().writeTo(buffer);
			System.out.println("Got the output:"+buffer.toString());
			} catch (ConnectException e) {
		 e.printStackTrace(System.out);
		 StringWriter sw = new StringWriter();
		 PrintWriter pw = new PrintWriter(sw);
		 e.printStackTrace(pw);
		 System.out.println("Error in Connection"  + sw.toString());
		 showAlert(sw.toString(),"error");
		 } 
		catch (Throwable e) {
			System.out.println("error");
			e.printStackTrace(System.out);
			showAlert(e.toString(),"error");
		}

		return buffer == null ? null : buffer.toString();
	}
	
	/**
	 * Performs the same GET as get, but copies the body into the caller's stream instead of
	 * returning it. Returns true when writeTo completed and false after an error dialog. A failure
	 * during the transfer can leave part of the body already written to outputStream, which the
	 * caller owns.
	 */
	public static boolean getWriteToStream(String path, Map<String, String> parameters,
			String sessionId,BufferedOutputStream outputStream) throws ClientProtocolException, IOException, URISyntaxException {
		Store store = Store.getInstance();
		
		HttpHost host = null;
		if(store.urlType.equals("HTTPS")){
			store.serverPort=443;
			host = new HttpHost(store.serverName, 443,"https");
		}else {
			host = new HttpHost(store.serverName, store.serverPort,"http");
		}
		System.out.println("Path:"+Store.getInstance().contextPath+path);	
		System.out.println("Url:"+Store.getInstance().contextPath+path);	
		parameters.put("pluginVersion", Store.getInstance().pluginVersion);
		DefaultHttpClient client = new DefaultHttpClient();
			try {
				URIBuilder uriBuilder = null;
				if(store.urlType.equals("HTTPS")) {
					uriBuilder = new URIBuilder().setScheme("https").setHost(store.serverName)
			    	        .setPort(store.serverPort)
			    	        .setPath(Store.getInstance().contextPath+path);
				} else{
					uriBuilder = new URIBuilder().setScheme("http").setHost(store.serverName)
				        	        .setPort(store.serverPort)
				        	        .setPath(Store.getInstance().contextPath+path);
				}
				for (Iterator<String> itr = parameters.keySet().iterator(); itr.hasNext();) {
					String key = itr.next();
					System.out.println("Key:"+key);
					System.out.println("Value:"+parameters.get(key));
					uriBuilder.setParameter(key, parameters.get(key));
				}
				HttpGet httpGet = new HttpGet(uriBuilder.build());
				System.out.println("Get URL:"+uriBuilder.build());
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				System.out.println("Time : "+sdf.format(new Date()));
				
				if (sessionId != null) {
					httpGet.setHeader("Cookie", "JSESSIONID=" + sessionId+ ";AWSELB="+AWSELB);
				}
				HttpResponse response = client.execute(host, httpGet);
				// Only logs the response headers. getAllHeaders is called again on every pass, but
				// each call returns the same headers of this response.
				for (int i = 0; i < response.getAllHeaders().length; i++) {
					System.out.println(response.getAllHeaders()[i].getName()
							+ ":" + response.getAllHeaders()[i].getValue());
				}
				System.out.println("Streaming:"
						+ response.getEntity().isStreaming());
				System.out.println("Content len:"
						+ response.getEntity().getContentLength());
				// Prints the content stream object itself, not the body bytes; the body is read by
				// writeTo on the next line.
				System.out.println(response.getEntity().getContent());
				response.getEntity().writeTo(outputStream);
			} catch (ConnectException e) {

				System.out.println("Error in Connection");
				showAlert(e.toString(),"error");
				return false;
			}
			catch (Throwable e) {
				System.out.println("error in login");
				e.printStackTrace(System.out);
				showAlert(e.toString(),"error");
				return false;
			}
			
		

		// Reached only when the whole body was written; a failure returns false after its dialog.
		return true;
	}
	/**
	 * Sends a multipart POST with one binary part named "file" and one text part per map entry,
	 * pluginVersion included. Returns the body as text, or null after a caught failure.
	 */
	public static String postFile(String path, File file,Map<String, String> parameters,
			String sessionId) throws ParseException, ClientProtocolException, IOException, URISyntaxException {
		
		ByteArrayOutputStream buffer = null;
		try {
			Store store = Store.getInstance();
			System.out.println("inside post 123");
			HttpHost host = null;
			 if(store.urlType.equals("HTTPS")){
				 store.serverPort=443;
				 host = new HttpHost(store.serverName, 443,"https");
				}else {
					host = new HttpHost(store.serverName, store.serverPort,"http");
				}
			parameters.put("pluginVersion", Store.getInstance().pluginVersion);
			DefaultHttpClient client = new DefaultHttpClient();

			URIBuilder uriBuilder = null;
			if(store.urlType.equals("HTTPS")){
				uriBuilder = new URIBuilder().setScheme("https").setHost(store.serverName)
			    	        .setPort(store.serverPort)
			    	        .setPath(Store.getInstance().contextPath+path);
			}else {
				uriBuilder = new URIBuilder().setScheme("http").setHost(store.serverName)
				        	        .setPort(store.serverPort)
				        	        .setPath(Store.getInstance().contextPath+path);
			}

			HttpPost httpPost = new HttpPost(uriBuilder.build());
			System.out.println("Url:"+Store.getInstance().contextPath+path);	
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			System.out.println("Time : "+sdf.format(new Date()));
			
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// The part refers to the File object. A file that cannot be read therefore fails while
			// the request is being sent, inside the try block, and the method ends with null and
			// an error dialog.
			entityBuilder.addBinaryBody("file", file);
			
			for (Iterator<String> itr = parameters.keySet().iterator(); itr.hasNext();) {
				String key = itr.next();
				entityBuilder.addTextBody(key,parameters.get(key));
			}

			httpPost.setEntity(entityBuilder.build());

			if (sessionId != null) {
				httpPost.setHeader("Cookie", "JSESSIONID=" + sessionId + ";AWSELB="+AWSELB);
			}
			HttpResponse response = client.execute(host, httpPost);

			// As in get, the buffer exists only when a response arrived, so null reports failure
			// to the caller.
			buffer = new ByteArrayOutputStream();
			response.getEntity().writeTo(buffer);
			
			System.out.println("Got the output:" + buffer.toString());
		}  catch (ConnectException e) {

			System.out.println("Error in Connection");
			showAlert(e.toString(),"error");
		}
		
		catch (Throwable e) {
			System.out.println("error in login");
			e.printStackTrace(System.out);
			showAlert(e.toString(),"error");
		}
		
		
		return buffer == null ? null : buffer.toString();
	
		
	}
	
	
	
	/**
	 * Queues the dialog with asyncExec so request methods running off the UI thread can report
	 * errors without blocking. The method returns before the dialog opens. Any type other than
	 * "error" or "warning" shows nothing.
	 */
	private static void showAlert(final String message,final String type) {
		if("error".equals(type)) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", message);
				}
			});
		} else if("warning".equals(type)) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Warning", message);
				}
			});
		}
	}
	
/**
 * Returns true when the given directory has a direct subfolder named "src" that holds at least one
 * .java or .groovy file at any depth, or a direct subfolder named "WebContent". For a plain file
 * it returns false. Example: a project with src/a/B.java gives true, and a project whose src
 * folder holds only XML files gives false unless it also has WebContent.
 */
public static boolean checkSrcFolder(File file) {
		System.out.println("Inside src folder check");
		boolean status = false;
		
		if (file.isDirectory()) {
		    File[] subDirs = file.listFiles(new FileFilter() {
		      public boolean accept(File pathname) {
		        return pathname.isDirectory();
		      }
		    });
		    for (int i = 0; i < subDirs.length; i++) {
		      String folderName = subDirs[i].getName();
		      System.out.println("folderName -> " + folderName);
		      // A src folder with no matching files leaves status unchanged, so a later WebContent
		      // folder can still make the result true.
		      if (folderName.equals("src")) {
		    	  String[] extensions = new String[] {"java", "groovy"};
		    	  boolean recursive = true;
		    	  Collection files = FileUtils.listFiles(subDirs[i], extensions, recursive);
		    	  // one java or groovy source file is enough
		    	  for (Iterator iterator = files.iterator(); iterator.hasNext();) {
		    	    File javaFile = (File) iterator.next();
		    	    System.out.println("File = " + javaFile.getAbsolutePath());
		    	    status = true;
		    	    break;
		    	  }
		      } 
		      else if (folderName.equals("WebContent")) {
		    	  status = true;
		    	  break;
		      }
		    }
		}
		return status;
	}

}
