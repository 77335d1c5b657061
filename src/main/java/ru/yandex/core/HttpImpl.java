/*
 * Performs one HTTP GET or POST for native code. Native code first configures the request through
 * the setters, then calls get or post with its data handle. The URL is the host, a slash, and then
 * the path with the query appended by getPathWithParams; headers are applied from name:value
 * strings. post pulls the request body from native code through readOutputStream. Both methods
 * report the status through setHttpStatus, stream the response back in chunks of up to READ_SIZE
 * bytes, and return true on completion or false on any exception.
 */
package ru.yandex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.HttpParam;

public final class HttpImpl {

    private static String LOG_TAG = "yandex.HttpImpl";
    private static int READ_SIZE = 1024;
	private String httpAddress;
	private String httpPath;
	/**
	 * The setters append to these lists and never clear them, so repeated calls on one instance
	 * accumulate entries.
	 */
	private ArrayList <String> headers = new ArrayList <String>(); 
	private ArrayList <String> params = new ArrayList <String>();
	
	private ArrayList <HttpParam> strParams = new ArrayList <HttpParam>();
	private ArrayList <HttpParam> intParams = new ArrayList <HttpParam>();
	
    
 
    private native static int writeInputStream(long LocalNativeData, byte[] buf, int size);
    private native static int readOutputStream(long LocalNativeData, byte[] buf, int size);
    private native static void setHttpStatus(long LocalNativeData, int code);
    private native static void setLastError(long LocalNativeData, int code);

    /**
     * Native request handle, set at the start of get or post and passed to every native callback
     * during that call.
     */
    private long nativePtr;
       
    /**
     * ids and values are read as parallel arrays bounded by ids.length, so a shorter values array
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setStrParams(int[] ids, String[] values) {
    	int size = ids.length;
    	for (int i = 0; i < size; ++ i) {
    		strParams.add(HttpParam.create(ids[i], values[i]));
    	}
    }
    
    public void setIntParams(int[] ids, int[] values) {
    	int size = ids.length;
    	for (int i = 0; i < size; ++ i) {
    		intParams.add(HttpParam.create(ids[i], values[i]));
    	}
    }
    
    public void setHeaders(String[] values) {
    	int size = values.length;
    	for (int i = 0; i < size; ++ i) {
    		headers.add(values[i]);
    	}
    }   
    
    /**
     * Each value goes into the query exactly as given; getPathWithParams joins the values with
     * '&'.
     */
    public void setGetParams(String[] values) {
    	int size = values.length;
    	for (int i = 0; i < size; ++ i) {
    		params.add(values[i]);
    	}
    }
    
    public void setUrl(String host, String path) {
    	httpAddress = host;
    	httpPath = path;
    }

    /**
     * Example: path "search" with params "a=1" and "b=2" gives "search/?a=1&b=2", and with no
     * params the path comes back unchanged. A null path is replaced by "/" on the field itself.
     */
    private String getPathWithParams() {
        if (httpPath == null) {
            httpPath = new String("/");
        }
        final StringBuilder address = new StringBuilder(httpPath);
        try {
            if (params.size() > 0) {
                // A slash goes before '?' unless the path is empty (get and post put one after the
                // host) or already ends with one.
                if (httpPath.length() > 0 && httpPath.charAt(httpPath.length() - 1) != '/') {
                    address.append("/");
                }
                address.append("?");
            }
            final Iterator<String> it = params.iterator();
            if (it.hasNext()) {
                address.append(it.next());
            }
            while (it.hasNext()) {
                address.append("&");
                address.append(it.next());
            }
        } catch (final Exception e) {
            e.toString();
        }

        return address.toString();
    }

    private void addHeaders(HttpURLConnection conn) {
    	if (headers != null) {
    		for (String h : headers) {
    			// Splits at the first colon only, so a value may itself contain colons, and a
    			// space after the colon stays in the value. A header with no colon throws here,
    			// and get or post then returns false.
    			String[] data = h.split(":", 2);
    			conn.setRequestProperty(data[0], data[1]);
    		}
    	}
    	
    }

    boolean get(long LocalNativeData) {
        nativePtr  = LocalNativeData;
        try {
        	final URL url = new URL(httpAddress + "/" + getPathWithParams());
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setAllowUserInteraction(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);

            byte[] b = new byte [READ_SIZE];
            
            addHeaders(conn);
            
            conn.connect();
                
            // The status reaches native code before the body is opened. If getInputStream then
            // throws for an error response, native code still has the code, and get returns false.
            int code = conn.getResponseCode();
            setHttpStatus(nativePtr, code);
            
            final InputStream input = conn.getInputStream();

            int status = 0;
            int read;
            
            try {
                do {
                    read = input.read(b, 0, READ_SIZE);
                    if (read != -1) {
                        // Native code returns 0 to stop reading early. Reading also ends at end of
                        // stream, and in both cases get returns true.
                        status = writeInputStream(nativePtr, b, read );
                    }
                } while (read != -1 && status != 0);
            } finally {
                input.close();
            }
            return true;
            
        } catch (final MalformedURLException e) {
            e.toString();
        } catch (final UnknownServiceException e) {
            e.toString();
        } catch (final IOException e) {
            e.toString();
        } catch (final Exception e) {
            e.toString();
        }
        return false;
    }

    boolean post(long LocalNativeData) {
        nativePtr  = LocalNativeData;
        try {
            final URL url = new URL(httpAddress + "/" + getPathWithParams());
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setAllowUserInteraction(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
           
            addHeaders(conn);
            
            conn.connect();
            byte[] b = new byte [READ_SIZE];

            final OutputStream output = conn.getOutputStream();
            
            int status = 0;
            try {
                do {
                    // readOutputStream fills b with up to READ_SIZE bytes and returns the count;
                    // zero or a negative value ends the body.
                    status = readOutputStream(nativePtr, b, READ_SIZE);
                    if (status > 0) {
                        output.write(b, 0, status);
                    }
                } while (status > 0);

                output.flush();
            } finally {
                output.close();
            }
            
            // The body is written and closed before the response code is read.
            int code = conn.getResponseCode();
            setHttpStatus(nativePtr, code);


            // Response handling repeats get: the status is reported first, then chunks go to
            // writeInputStream until end of stream or a zero return.
            final InputStream input  = conn.getInputStream();
            
            status = 0;
            int read;
            try {
                do {
                    read = input.read(b, 0, READ_SIZE);
                    if (read != -1) {
                        status = writeInputStream(nativePtr, b, read );
                    }
                } while (read != -1 && status != 0);
            } finally {
                input.close();
            }
            return true;
            
        } catch (final MalformedURLException e) {
            e.toString();
        } catch (final UnknownServiceException e) {
            e.toString();
        } catch (final IOException e) {
            e.toString();
        } catch (final Exception e) {
            e.toString();
        } 
        return false;
    }
}
