package com.priravan.adssdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Proxy;

import com.priravan.common.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Resource to to perform GET or HttpPost request.
 */
public class HttpEngine {
    
    /**
     * The main url to server
     */
    private static final String MAIN_URL = "http://api.example";
    /**
     * Generally php file path set it.
     */
    private static final String PHP_FILE = "/sdk.php";
    /**
     * Http header field host.
     */
    private static final String PROP_HOST = "Host";
    
    /**
     * The times to retry connect server.
     */
    private int mRetryCount = 3;
    /**
     * The instance of this resource
     */
    private static HttpEngine sInstance;
    /**
     * The Android system context.
     */
    private Context mContext;
    /*
     * Connect server timeout.
     */
    private static final int TIMEOUT = 10;
    
    /**
     * The server url, without the PHP file path.
     */
    private String url;
    
    /**
     * Default Construct function.
     * @param context  Android system content 
     */
    private HttpEngine(Context context) {
        mContext = context;
        url = MAIN_URL;
    }
    /**
     * Get singleton instance of this resource.
     * @param context Android system content .
     * @return The instance of this resource.
     */
    public synchronized static HttpEngine getInstance(Context context) {
        // The first caller's context is kept for the singleton's lifetime. Later contexts are
        // ignored.
        if (sInstance == null) {
            sInstance = new HttpEngine(context);
        }
        // executePost decrements this shared counter and never restores it. Resetting it here
        // gives each caller three attempts again. Reusing an old reference skips the reset.
        sInstance.mRetryCount = 3;
        return sInstance;
    }
    /**
     * Execute a request JSON format String to server and get a return json String data.
     * @param request The request json String.
     * @return The return json String.
     */
    public String executePost(String request){
        return executePost(request, getUrl());
    }
    
    /**
     * Execute a request.
     * @param request The request Json.
     * @param posturl The url be connected.
     * @return The return result from server.
     */
    private String executePost(String request,String posturl) {
        
        
        // Each attempt counts down on a connection exception, a missing status line, a non-200
        // status or a failed body read. When the counter reaches zero, the method returns null.
        while (mRetryCount > 0) {
            String url = posturl + PHP_FILE;
            HttpPost httpPost = new HttpPost(url);

            LogUtils.v("request URL==================>> " + url);
            LogUtils.v("request ===================>> " + request);
            
            byte[] sendData;
            try {
                LogUtils.e("request================>" + request);
                // The body is the UTF-8 request gzip-compressed. A failure here returns null at
                // once, with no retry.
                sendData = zipData(request);
            } catch (Exception e) {
                LogUtils.e(e);
                return null;
            }

            // set request header
            httpPost.addHeader(PROP_HOST, "gateway.example");
            // The Host header stays fixed even when setUrl points at another server.
            ByteArrayEntity  byteEntity = new ByteArrayEntity(sendData);
            httpPost.setEntity(byteEntity);
            
            // connection params
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // TIMEOUT is in seconds, so connect and read each wait 10 000 ms.
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
            
            // Called once per attempt, so a proxy change on the mobile network is picked up on a
            // retry.
            detectProxy(params);
            
            AdvancedHttpClient httpclient = new AdvancedHttpClient(params);
            HttpResponse response = null;
            try {
                response = httpclient.executeWithRetry(httpPost);
            } catch (Exception e) {
                LogUtils.e(e);
                mRetryCount--;
                LogUtils.e("connect fail retry to request");
                continue;
            }
            
            if (response == null || response.getStatusLine() == null) {
                mRetryCount--;
                LogUtils.e("response/getStatusLine() is null retry to request");
                continue;
            }
            
            int httpCode = response.getStatusLine().getStatusCode();
            LogUtils.e("httpCode = " + httpCode + ", url = " + url);

            
            LogUtils.e("httpCode = " + httpCode);
            
    		// Only a 200 response yields a result. A body that fails to gunzip makes tmp null, and
    		// null is returned without a further attempt.
    		if (httpCode == 200) {
    			try {
    				// Read response body.
    				InputStream is = response.getEntity().getContent();
    				ByteArrayBuffer bab = new ByteArrayBuffer(1024);
    				byte[] b = new byte[1024];
    				int readCnt = 0;
    				while ((readCnt = is.read(b)) != -1) {
    					bab.append(b, 0, readCnt);
    				}
    				byte[] zippedData = bab.toByteArray();
    				// toByteArray has already copied the raw body, so unZipData can clear and
    				// refill the same buffer and scratch array.
    				byte[] tmp = unZipData(zippedData, b, bab);
    				String re = null;
    				if (tmp != null) {
    					re = new String(tmp, "UTF-8");
    					LogUtils.v("response =================>> " + re);
    				}
    				if (httpCode != 200) {
    					LogUtils.w("Real response data:\n" + new String(zippedData) + "\n");
    					LogUtils.v("bab length " + bab.length());
    				}
    				return re;
    			} catch (ParseException e) {
    				LogUtils.e(e);
    				mRetryCount--;
    				continue;
    			} catch (IOException e) {
    				LogUtils.e(e);
    				mRetryCount--;
    				continue;
    			}
    		} else {
    			mRetryCount--;
    			LogUtils.e("Retry to request!");
    			continue;// retry the request when the status is not OK.
    		}
    	}
    	
    	return null;
    }

	/**
     * Detect whether it is currently using a proxy.
     * @param params HttpParams
     */
    private void detectProxy(HttpParams params) {
        // The system default proxy is applied only on an available mobile connection. Wi-Fi, no
        // network, or a null proxy host leave the params unchanged.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isAvailable()) {
            return;
        }
        
        if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
            String proxyHost = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            if (proxyHost != null) {
                HttpHost host = new HttpHost(proxyHost, port);
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
                LogUtils.e("Use proxy host= " + proxyHost + " port= " + port);
            }
        }
    }
    /**
     * Get current server url.
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set current server url.
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Returns null for a null or empty string. Otherwise returns the gzip of its UTF-8 bytes.
     */
    public static byte[] zipData(String src) throws IOException {
        byte[] zipData = null;
        if (null != src && src.length() > 0) {
            byte[] in = src.getBytes("UTF-8");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzos = new GZIPOutputStream(baos);
            gzos.write(in);
            gzos.close();
            zipData = baos.toByteArray();
        }
        return zipData;
    }
    /**
     * Clears bab and reuses b as scratch space, so both belong to this call until it returns. An
     * empty or null input comes back unchanged, and a gzip error yields null.
     */
    private static byte[] unZipData(byte[] in, byte[] b, ByteArrayBuffer bab) throws IOException {
        byte[] buffer = null;
        bab.clear();

        if (in != null && in.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(in);
                GZIPInputStream gzis = new GZIPInputStream(bais);
                int readCnt;
                while ((readCnt = gzis.read(b)) != -1) {
                    bab.append(b, 0, readCnt);
                }
                gzis.close();
                buffer = bab.toByteArray();
            } catch (Exception e) {
                LogUtils.e(e);
                buffer = null;
            }
        } else {
            buffer = in;
        }
        return buffer;
    }
    
    /**
     * Returns null when there is no network or the status is not 200. Otherwise returns
     * {InputStream, Long length}. The caller owns and must close the stream.
     */
    public static Object[] downloadGet(Context context, String url) throws ClientProtocolException, IOException{
        LogUtils.e("downloadGet" + " url:" + url);
        
        if(!HttpEngine.hasNetwork(context)){
            LogUtils.e("downloadGet net is unavailable!");
            return null;
        }
    	// execute GET
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
    	HttpParams params = new BasicHttpParams();
    	// connect timeout and read timeout
    	HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
    	HttpConnectionParams.setSoTimeout(params, 60 * 1000);
    	get.setParams(params);
        HttpResponse response = httpclient.execute(get);
        if(response.getStatusLine().getStatusCode() == 200) {
            
            InputStream content = response.getEntity().getContent();
            
            // The Apache entity reports a negative length when the server sends none, so callers
            // must not treat this as a byte count unconditionally.
            long len = response.getEntity().getContentLength();
            LogUtils.e("downloadGet -->response  len:" + len);            
            return new Object[]{
                    content,len
            };
        }else{
            LogUtils.e("downloadGet -->response  code" + response.getStatusLine().getStatusCode());
        }
        return null;
    }
    
    /**
     * True only when an active network exists and reports itself available.
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager con = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = con.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable()) {
            LogUtils.e("hasNetwork 网络良好");
            return true;
        }

        LogUtils.e("hasNetwork 网络异常");
        return false;

    }
}
