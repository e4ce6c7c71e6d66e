/*
 * Builds and runs one HTTP request with Apache HttpClient and keeps the outcome for later reads.
 * Callers set the URL, headers, parameters and optional string body, call execute with GET or
 * POST, then read the response code, reason phrase and body. State carries over between calls.
 * Headers and parameters stay in their lists until cleared, and the response fields keep the last
 * values assigned. mResponse is left unchanged when a reply has no entity.
 */
package com.talrerio.apps.android.util;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class RestClient {
    private static final String TAG = "SendMe-RestClient";

	public enum RequestMethod
	{
		POST,
		GET
	}
	
    private ArrayList<NameValuePair> mHeaders;
    private ArrayList<NameValuePair> mParams;
    /**
     * Starts as an empty string, so POST attaches a string entity unless setBody(null) was called.
     */
    private String mBody = "";

    private String mUserAgent;
    private String mUrl;

    /**
     * These are set only by executeRequest, so before the first execute they hold 0 and null.
     */
    private int mResponseCode;
    private String mMessage;

    private String mResponse;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public void clearParams() {
        this.mParams.clear();
    }

    public void addHeaders() {
        this.mHeaders.clear();
    }

    public RestClient() {
        mHeaders = new ArrayList<NameValuePair>();
        mParams = new ArrayList<NameValuePair>();
    }

    public RestClient(String url) {
        this();
        this.mUrl = url;
    }

    public RestClient(String url, Bundle headers, Bundle params) {
        this(url);
        
        if (headers != null) addHeaders(headers);
        if (params != null) addParams(params);
    }

    /**
     * Values are read with getString, so a non-string Bundle value becomes a null parameter value.
     */
    public void addParams(Bundle b) {
    	for(String key : b.keySet()) {
        	mParams.add(new BasicNameValuePair(key, b.getString(key)));
        }
    }
    
    /**
     * Repeated names are kept, and each pair is sent separately in the query or the form.
     */
    public void addParam(String name, String value){
        mParams.add(new BasicNameValuePair(name, value));
    }
    
    public void addHeader(String name, String value){
    	mHeaders.add(new BasicNameValuePair(name, value));
    }

    public void addHeaders(Bundle b) {
    	for(String key : b.keySet()) {
        	mHeaders.add(new BasicNameValuePair(key, b.getString(key)));
        }
    }

    public void execute(RequestMethod method) throws IOException {
        Log.d(TAG, "method: " + method);
        Log.d(TAG, "url: " + mUrl);

        switch (method) {
            case GET: {
                String combinedParams = "";
                if (!mParams.isEmpty()){
                    // URLEncodedUtils.format encodes each name and value and joins them with '&';
                    // for example, a=1 and b=x y become "?a=1&b=x+y". The '?' is added only when
                    // parameters exist.
                    combinedParams += "?" + URLEncodedUtils.format(mParams, "UTF-8");
                }

                HttpGet request = new HttpGet(mUrl + combinedParams);

                for (NameValuePair h : mHeaders) {
                    request.addHeader(h.getName(), h.getValue());
                }

                executeRequest(request, mUrl);
                break;
            }
            case POST: {
                HttpPost request = new HttpPost(mUrl);

                if(mBody != null) {
                    try {
                        // The body is sent as a UTF-8 string entity; if it cannot be created, that
                        // is only logged and the request goes ahead without it.
                        request.setEntity(new StringEntity(mBody, "UTF-8"));
                        Log.d(TAG, "entity: " + getEntity());
                    } catch (Exception ex) {
                        Log.e(TAG, "entity could not be created.");
                    }
                }

                //add headers
                for (NameValuePair h : mHeaders) {
                    request.addHeader(h.getName(), h.getValue());
                }
                
                if (!mParams.isEmpty()) {
                    // When parameters exist, this form entity replaces the string body set above,
                    // so a POST carries either the form or the body, never both.
                    request.setEntity(new UrlEncodedFormEntity(mParams, HTTP.UTF_8));
                }

                executeRequest(request, mUrl);
                break;
            }
        }
    }
    
    public String getEntity() throws IOException {
    	UrlEncodedFormEntity e = new UrlEncodedFormEntity(mParams, HTTP.UTF_8);
    	return streamToString(e.getContent());
    }

    public String getResponse() {
        return mResponse;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
    
    public void setUserAgent(String userAgent) {
    	this.mUserAgent = userAgent;
    }

    private void executeRequest(HttpUriRequest request, String url) throws IOException {
        // A new DefaultHttpClient is created for each request, so connections and cookies are not
        // shared between executions.
        HttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), mUserAgent);
        HttpResponse httpResponse = client.execute(request);
        Log.d(TAG, "RESPONSE STRING: " + httpResponse.toString());

        // Status and reason phrase are stored for every response, whatever the status code; only
        // an IOException from execute leaves them at their previous values.
        mResponseCode = httpResponse.getStatusLine().getStatusCode();
        Log.d(TAG, "ResponseCode: " + mResponseCode);
        
        mMessage = httpResponse.getStatusLine().getReasonPhrase();
        Log.d(TAG, "Message: " + mMessage);

        HttpEntity entity = httpResponse.getEntity();

        if (entity != null) {
            InputStream instream = entity.getContent();
            try {
                mResponse = streamToString(instream);
                Log.d(TAG, "Response: " + mResponse);
            } finally {
                // The stream closes even if reading fails, and the read's IOException still
                // propagates to execute's caller.
                instream.close();
            }
        }
    }
    
    /**
     * Reads in 4096-char chunks until end of stream, decoding with the platform default charset
     * rather than any charset the response declares; closing the stream is left to the caller.
     */
    public static String streamToString(InputStream is) throws IOException {
        char[] buffer = new char[4096];
        int count;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        while ((count = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, count);
        }

        return sb.toString();
    }
    
    public static Bundle listToBundle(List<NameValuePair> items) {
        Bundle bundle = new Bundle();
        
        // Bundle keys are unique, so a later item with a repeated name overwrites the earlier
        // value.
        for (NameValuePair item : items) { bundle.putString(item.getName(), item.getValue()); }

        return bundle;
    }
}
