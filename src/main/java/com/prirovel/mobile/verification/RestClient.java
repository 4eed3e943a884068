/*
 * Makes the verification service's REST calls. Each static API method builds form parameters, and
 * sometimes an X-HashCash header, then calls execute. It treats any status other than 200 as
 * HttpException and parses named JSON fields into a small result object. execute performs one GET
 * or POST on a new AndroidHttpClient, logs the request and response as JSON through
 * EncryptedLogger, and retries by recursion when the host name can't be resolved. All calls block
 * the calling thread, including a two-second sleep before each retry.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class RestClient {

	private final static String tag = RestClient.class.getSimpleName();

	/**
	 * Uses the platform's http.agent system property when it is set; otherwise a fixed agent
	 * string.
	 */
	private final static String userAgent = System.getProperty("http.agent", "PriroVel Android Client");

	/**
	 * Every endpoint path below is appended to this base, which a system property can override.
	 */
	private final static String baseUrl = System.getProperty("prirovel.rest.url", "https://rest.prirovel.com");

	/**
	 * Builds a JSON description of the request for the log only; it is never sent. Null args or
	 * headers become empty objects, so the JSON shape is always the same.
	 */
	private static String buildRequestJson(
		String	httpMethod,
		String	url,
		HashMap<String, String>	args,
		HashMap<String, String>	headers) throws JSONException {

		JSONObject root = new JSONObject();
		root.put("http_type", httpMethod);
		root.put("http_url", url);
		if (args != null) {
			root.put("http_params", new JSONObject(args));
		} else {
			root.put("http_params", new JSONObject());
		}
		if (headers != null) {
			root.put("http_headers", new JSONObject(headers));
		} else {
			root.put("http_headers", new JSONObject());
		}
		
		// An indent of 1 pretty-prints with one space per nesting level.
		return root.toString(1);
	}

    /**
     * Log form of a response: {"http_status":{"code","message"},"http_body"}. The message comes
     * from reasonPhrase, which the HttpResult summary leaves out.
     */
    private static String resultToJson(HttpResult result) throws JSONException, ParseException, IOException 
	{		
        JSONObject root = new JSONObject();
        JSONObject httpStatusPart = new JSONObject();
        httpStatusPart.put("code", result.statusCode);
        httpStatusPart.put("message", result.reasonPhrase);
        root.put("http_status", httpStatusPart);
        root.put("http_body", result.entityString);

        return root.toString(1);
    }
	
	/**
	 * Cuts to the first max characters. For example, truncate("abcdefghij", 8) gives "abcdefgh". A
	 * null str throws NullPointerException.
	 */
	private static String truncate(String str, int max) {
		return str.length() > max ? str.substring(0, max) : str;
	}
	
	// Retries up to 3 times, 2 seconds apart, when the host can't be resolved.
	private static HttpResult execute(
			Context context,
			String	httpMethod,
			String	url,
			HashMap<String,String> args,
			HashMap<String,String> headers,
			int retryCnt) throws IOException {
		// A failure while building the log text is logged and ignored, so it never stops the
		// request.
		try {
			EncryptedLogger.logDebug(tag, buildRequestJson(httpMethod, url, args, headers));
		} catch (Exception e) {
			EncryptedLogger.logInfo(tag, "", e);
		}
		
		boolean needToRetry = false;
		HttpResult result = null;
		AndroidHttpClient client = null;
		
		try {
			client = AndroidHttpClient.newInstance(userAgent);
			
			HttpParams httpParams = client.getParams();
			// 30 seconds to connect and 60 seconds between reads. A timeout surfaces as an
			// IOException that is not retried.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
		
			if (httpMethod.equals("GET")) {
				StringBuilder getUrl = new StringBuilder();
				// "?" is always appended, even with no args. The length check adds "&" only once
				// the first pair is present. For example, "u" with a=1 and b="x y" gives
				// "u?a=1&b=x+y", although the pair order follows HashMap iteration.
				getUrl.append(url + '?');
				if (args != null) {
					for (String argKey : args.keySet()) {
						if (getUrl.length() > url.length() + 1) getUrl.append('&');
						getUrl.append(URLEncoder.encode(argKey, "UTF-8") + "=" + URLEncoder.encode(args.get(argKey), "UTF-8"));
					}
				}
		
				HttpGet get = new HttpGet(getUrl.toString());
				if (headers != null) {
					for (String header : headers.keySet()) {
						get.addHeader(header, headers.get(header));
					}
				}
			
				HttpResponse response = client.execute(get);
				int httpStatusCode = response.getStatusLine().getStatusCode();
				String httpEntityString = EntityUtils.toString(response.getEntity());
				result = new HttpResult(httpStatusCode, httpEntityString, response.getStatusLine().getReasonPhrase());
			} 
			else if (httpMethod.equals("POST")) {
				HttpPost post = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				if (args != null) {
					for (String argKey : args.keySet()) {
						nameValuePairs.add(new BasicNameValuePair(argKey, args.get(argKey)));
					}
				}
				if (headers != null) {
					for (String header : headers.keySet()) {
						post.addHeader(header, headers.get(header));
					}
				}
				// The args go in a UTF-8 URL-encoded form body. The URL itself is used unchanged.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
				HttpResponse response = client.execute(post);
				int httpStatusCode = response.getStatusLine().getStatusCode();
				String httpEntityString = EntityUtils.toString(response.getEntity());
				result = new HttpResult(httpStatusCode, httpEntityString, response.getStatusLine().getReasonPhrase());
			}
			else {
				// Any method other than GET or POST ends with an unchecked exception. The finally
				// block still closes the client.
				throw new IllegalArgumentException("");
			}
		} catch (UnknownHostException e) {
			// retryCnt 0, 1 and 2 lead to a retry; at 3 the exception is rethrown. This allows at
			// most four attempts in total.
			if (retryCnt < 0 || retryCnt >= 3) {
				if (retryCnt < 0) {
					EncryptedLogger.logInfo(tag, "retryCnt is negative, but never should be!");
				}
				throw e;
			}
			needToRetry = true;
		} finally {
			// Each attempt uses and closes its own client, so the retry below starts with a new
			// one.
			if (client != null) {
				client.close();
			}
		}
		
		
		if (needToRetry) {
			// The connectivity check only feeds the log message. It does not decide whether to
			// retry.
			ConnectivityManager cm =
			        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			EncryptedLogger.logDebug(tag, String.format("Caught UnknownHostException. isConnected = %s, retryCnt = %s",
														isConnected, retryCnt));
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				EncryptedLogger.logInfo(tag, "Wait thread for retry was interrupted! Can't complete retry logic");
				// The interruption is turned into an UnknownHostException, so callers see the same
				// exception type as when retries run out.
				String msg = "Thread was interrupted during attempt to resolve hostname = https://rest.prirovel.com";
				UnknownHostException unknownHostException = new UnknownHostException(msg);
				throw unknownHostException;
			}
			// The retry's result, or its exception, is passed straight back. The response is
			// logged inside the attempt that succeeded.
			result = execute(context, httpMethod, url, args, headers, retryCnt + 1);
		} else {
			try {
				// Reached only when an attempt completed without UnknownHostException. Other
				// IOExceptions leave execute before this point.
				EncryptedLogger.logDebug(tag, resultToJson(result));
			} catch (Exception e) {
				EncryptedLogger.logInfo(tag, "Can't call httpResponseToString", e);
			}
		}
		
		return result;
	}
	
	/**
	 * The overloads below all start with retryCnt 0 and pass null for whatever they omit.
	 */
	private static HttpResult execute(Context context, String httpMethod, String url, HashMap<String,String> args, HashMap<String,String> headers) throws IOException {
		return execute(context, httpMethod, url, args, headers, 0);
	}
	
	private static HttpResult execute(Context context, String httpMethod, String url, HashMap<String,String> args) throws IOException {
		return execute(context, httpMethod, url, args, null, 0);
	}
	
	private static HttpResult execute(
			Context				context,
			String				httpMethod,
			String				url) throws IOException {
		return execute(context, httpMethod, url, null, null, 0);
	}

	/**
	 * Fields parsed from the start call's JSON body. A missing key throws JSONException instead of
	 * leaving a field empty.
	 */
	static class StartResponse {
		final String startId;
		final String challengeToken;
		final int    numBits;
        final int    version;

		StartResponse(String startId, String challengeToken, int numBits, int version) {
			this.startId = startId;
			this.challengeToken = challengeToken;
			this.numBits = numBits;
            this.version = version;
		}
	}
	
	/**
	 * Posts only the customer id. On a non-200 status, the body is logged before HttpException is
	 * thrown, so the server's error text reaches the encrypted log.
	 */
	static StartResponse startVerification(		
			Context	context,
			String customerId) throws IOException, JSONException, HttpException {
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", customerId);
		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification", params);
		int httpStatusCode = result.statusCode;
		
		if (httpStatusCode != HttpStatus.SC_OK) {
			EncryptedLogger.logDebug(tag, "$MSG20 " + result.entityString);
			throw new HttpException("");
		}

		JSONObject json = new JSONObject(result.entityString);
		String startId = json.getString("start_id");
		String challengeToken = json.getString("challenge_token");
		int numBits = json.getInt("num_bits");
        int version = json.getInt("version");

        return new StartResponse(startId, challengeToken, numBits, version);
	}

	/**
	 * Base for what an initiate call returns. The private constructors mean only RestClient's
	 * parsing code creates these objects.
	 */
	static class Initiation {
		protected final String initiateId;

		private Initiation(String initiateId) {
			this.initiateId = initiateId;
		}

	}

	static class VoiceInitiation extends Initiation {
		final String callerId;

		private VoiceInitiation(String initiateId, String callerId) {
			super(initiateId);
			this.callerId = callerId;
		}
	}
	
	static class SmsInitiation extends Initiation {
		final String smsId;

		private SmsInitiation(String initiateId, String smsId) {
			super(initiateId);
			this.smsId = smsId;
		}
	}
	
	/**
	 * The customer id is taken from requestToken.issuer, and the raw token is sent as the "jwt"
	 * parameter. The hashCash string goes in the X-HashCash header rather than the form body.
	 */
	static VoiceInitiation initiateVoice(
			Context					context,
			RequestToken			requestToken,
			String					startId,
			String					phoneNumber,
            String                  hashCash,
			int networkType) throws IOException, HttpException, JSONException {

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", requestToken.issuer);
		params.put("start_id", startId);
		params.put("phone_number", Verification.normalizePhoneNumber(phoneNumber));
		params.put("jwt", requestToken.rawToken);
		params.put("network_type", Integer.toString(networkType));

        HashMap<String,String> headers = new HashMap<String,String>();
        headers.put("X-HashCash", hashCash);

		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification/initiate/voice/auto", params, headers);
		
		int httpStatusCode = result.statusCode;
		if (httpStatusCode != HttpStatus.SC_OK) {
			throw new HttpException();
		}

		// The 200 body must contain initiate_id and caller_id, or JSONException is thrown.
		JSONObject json = new JSONObject(result.entityString);
		return new VoiceInitiation(json.getString("initiate_id"), json.getString("caller_id"));
	}

	/**
	 * Same parameters, header and response parsing as initiateVoice. Only the endpoint path
	 * differs.
	 */
	static VoiceInitiation initiateVoiceSst(
			Context					context,
			RequestToken			requestToken,
			String					startId,
			String					phoneNumber,
            String                  hashCash,
			int networkType) throws IOException, HttpException, JSONException {

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", requestToken.issuer);
		params.put("start_id", startId);
		params.put("phone_number", Verification.normalizePhoneNumber(phoneNumber));
		params.put("jwt", requestToken.rawToken);
		params.put("network_type", Integer.toString(networkType));


        HashMap<String,String> headers = new HashMap<String,String>();
        headers.put("X-HashCash", hashCash);

		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification/initiate/voice/auto/sst", params, headers);

		int httpStatusCode = result.statusCode;
		if (httpStatusCode != HttpStatus.SC_OK) {
			throw new HttpException();
		}

		JSONObject json = new JSONObject(result.entityString);
		return new VoiceInitiation(json.getString("initiate_id"), json.getString("caller_id"));
	}

	/**
	 * Same request as the voice calls, on the SMS path. The response must contain sms_id instead
	 * of caller_id.
	 */
	static SmsInitiation initiateSms(
			Context					context,
			RequestToken			requestToken,
			String					startId,
			String					phoneNumber,
            String                  hashCash,
			int networkType) throws IOException, HttpException, JSONException {
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", requestToken.issuer);
		params.put("start_id", startId);
		params.put("phone_number", Verification.normalizePhoneNumber(phoneNumber));
		params.put("jwt", requestToken.rawToken);
		params.put("network_type", Integer.toString(networkType));

        HashMap<String,String> headers = new HashMap<String,String>();
        headers.put("X-HashCash", hashCash);
		
		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification/initiate/sms/auto", params, headers);
		
		int httpStatusCode = result.statusCode;
		if (httpStatusCode != HttpStatus.SC_OK) {
			throw new HttpException();
		}

		JSONObject json = new JSONObject(result.entityString);
		return new SmsInitiation(json.getString("initiate_id"), json.getString("sms_id"));
	}

	/**
	 * Holds the boolean "ok" field from a finalize response. A 200 status can still carry
	 * ok=false.
	 */
	static class FinalizeResult {
		final boolean succeeded;

		FinalizeResult(boolean succeeded) {
			this.succeeded = succeeded;
		}

	}
	
	/**
	 * Device and app details are cut to fixed lengths before sending. For example, a 20-character
	 * deviceId is sent as its first 16 characters. A null string argument makes truncate throw
	 * before any request is made.
	 */
	static FinalizeResult finalizeVerification(
			Context					context,
			String					customerId,
			String					initiateId,
			String					verificationCode,
			int						sdkVersion,
			String					deviceId,
			String					appName,
			int						appVersion,
			String					osBuildNumber,
			String					osVersion,
			String					carrier) throws JSONException, ParseException, IOException, HttpException {
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", customerId);
		params.put("initiate_id", initiateId);
		params.put("verification_code", verificationCode);
		params.put("sdk_version", truncate(Integer.toString(sdkVersion), 8));
		params.put("device_id", truncate(deviceId, 16));
		params.put("app_name", truncate(appName, 64));
		params.put("app_version", truncate(Integer.toString(appVersion), 8));
		params.put("os_build_number", truncate(osBuildNumber, 32));
		params.put("os_version", truncate(osVersion, 8));
		params.put("carrier", truncate(carrier, 32));

		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification/finalize", params);
		
		int httpStatusCode = result.statusCode;
		if (httpStatusCode != HttpStatus.SC_OK) {
			// Logs the status code and body, which is the HttpResult summary, before failing.
			EncryptedLogger.logDebug(tag, result.toString());
			throw new HttpException();
		}
		
		JSONObject json = new JSONObject(result.entityString);
		return new FinalizeResult(json.getBoolean("ok"));
	}

	/**
	 * Same parameters, truncation and parsing as finalizeVerification, on the voice SST endpoint.
	 */
	static FinalizeResult finalizeVoiceSst(
			Context					context,
			String					customerId,
			String					initiateId,
			String					verificationCode,
			int						sdkVersion,
			String					deviceId,
			String					appName,
			int						appVersion,
			String					osBuildNumber,
			String					osVersion,
			String					carrier) throws JSONException, ParseException, IOException, HttpException {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", customerId);
		params.put("initiate_id", initiateId);
		params.put("verification_code", verificationCode);
		params.put("sdk_version", truncate(Integer.toString(sdkVersion), 8));
		params.put("device_id", truncate(deviceId, 16));
		params.put("app_name", truncate(appName, 64));
		params.put("app_version", truncate(Integer.toString(appVersion), 8));
		params.put("os_build_number", truncate(osBuildNumber, 32));
		params.put("os_version", truncate(osVersion, 8));
		params.put("carrier", truncate(carrier, 32));

		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification/finalize/voice/sst", params);

		int httpStatusCode = result.statusCode;
		if (httpStatusCode != HttpStatus.SC_OK) {
			EncryptedLogger.logDebug(tag, result.toString());
			throw new HttpException();
		}

		JSONObject json = new JSONObject(result.entityString);
		return new FinalizeResult(json.getBoolean("ok"));
	}

	/**
	 * Sends no verification_code. Unlike the other finalize calls, a non-200 status is not logged
	 * before HttpException is thrown.
	 */
	static FinalizeResult finalizeVoiceUnknown(
			Context					context,
			String					customerId,
			String					initiateId,
			int						sdkVersion,
			String					deviceId,
			String					appName,
			int						appVersion,
			String					osBuildNumber,
			String					osVersion,
			String					carrier) throws JSONException, IOException, HttpException {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("customer_id", customerId);
		params.put("initiate_id", initiateId);
		params.put("sdk_version", truncate(Integer.toString(sdkVersion), 8));
		params.put("device_id", truncate(deviceId, 16));
		params.put("app_name", truncate(appName, 64));
		params.put("app_version", truncate(Integer.toString(appVersion), 8));
		params.put("os_build_number", truncate(osBuildNumber, 32));
		params.put("os_version", truncate(osVersion, 8));
		params.put("carrier", truncate(carrier, 32));

		HttpResult result = execute(context, "POST", baseUrl + "/v1/mobile/verification/finalize/voice/unknown", params);

		int httpStatusCode = result.statusCode;
		if (httpStatusCode != HttpStatus.SC_OK) {
			throw new HttpException();
		}

		JSONObject json = new JSONObject(result.entityString);
		return new FinalizeResult(json.getBoolean("ok"));
	}
	
	/**
	 * Fetches a token from a full URL given by the caller, not from baseUrl. Any failure to build
	 * the RequestToken from the body is logged and turned into a null return, so callers must
	 * check for null.
	 */
	static RequestToken fetchRequestToken(
			Context					context,
			String					url) throws IOException, JSONException {

		RequestToken requestToken = null;
		// With no args, execute still appends "?", so the request goes to the URL followed by "?".
		HttpResult result = execute(context, "GET", url);
		try {
			requestToken = new RequestToken(result.entityString);
		} catch (Exception e) {
			EncryptedLogger.logDebug(tag, "$MSG22 " + result.entityString, e);
		}
		
		return requestToken;
	}
}
