/*
 * Implements the SDK's server calls over HTTP. Each JSON call checks connectivity, packs its
 * arguments as form pairs, and sends them with doGet or doPost to an endpoint under URL_BASE. The
 * JSON reply is read under the "keyzee-api" envelope: extractBaseResponse copies its authenticated
 * flag, serverError block and optional token, and the private extract helpers then parse the
 * "result" object into a typed Response. For these calls a transport failure is rethrown as a
 * KeyzeeException carrying the operation state, and a JSONException while parsing becomes state
 * 20002. Images take separate paths: uploads go through a multipart client, and damage pictures
 * are fetched and decoded straight into a Bitmap.
 */
package be.valrania.mymove.sdk.service.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import be.valrania.mymove.sdk.api.OperationService;
import be.valrania.mymove.sdk.api.pojo.ServerAccount;
import be.valrania.mymove.sdk.api.pojo.ServerDeviceDetails;
import be.valrania.mymove.sdk.api.pojo.ServerError;
import be.valrania.mymove.sdk.api.pojo.ServerPropertiesUpdate;
import be.valrania.mymove.sdk.api.pojo.ServerTc;
import be.valrania.mymove.sdk.api.pojo.ServerToken;
import be.valrania.mymove.sdk.api.pojo.ServerUser;
import be.valrania.mymove.sdk.api.result.Response;
import be.valrania.mymove.sdk.api.result.RsAuthentification;
import be.valrania.mymove.sdk.api.result.RsCreateBooking;
import be.valrania.mymove.sdk.api.result.RsDamageDefinition;
import be.valrania.mymove.sdk.api.result.RsFaq;
import be.valrania.mymove.sdk.api.result.RsReservationMaxExtendDate;
import be.valrania.mymove.sdk.api.result.RsSecretQuestion;
import be.valrania.mymove.sdk.api.result.RsUpdatedKey;
import be.valrania.mymove.sdk.api.result.RsUpdatedKeys;
import be.valrania.mymove.sdk.api.result.RsUserStations;
import be.valrania.mymove.sdk.api.result.RsUserVehicles;
import be.valrania.mymove.sdk.api.result.RsVehicleLocation;
import be.valrania.mymove.sdk.api.result.RsVehiclePlanning;
import be.valrania.mymove.sdk.enums.KeyzeeDamageStage;
import be.valrania.mymove.sdk.enums.KeyzeeEnergyType;
import be.valrania.mymove.sdk.enums.KeyzeeKeyFunction;
import be.valrania.mymove.sdk.enums.KeyzeeVehicleType;
import be.valrania.mymove.sdk.enums.internal.SdkDamageOperation;
import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.ex.State;
import be.valrania.mymove.sdk.service.ServiceApi;
import be.valrania.mymove.sdk.service.ServiceNetwork;
import be.valrania.mymove.sdk.service.pojo.KeyzeeAssignation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStation;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.sdk.service.pojo.ScheduledEvent;
import be.valrania.mymove.sdk.service.pojo.internal.SdkBluetoothParameter;
import be.valrania.mymove.sdk.service.pojo.internal.SdkDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationData;
import be.valrania.mymove.sdk.service.pojo.internal.SdkTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommandState;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommands;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyModificationDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyModificationTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyUpdates;
import be.valrania.mymove.sdk.utils.LogUtils;
import be.valrania.mymove.sdk.utils.TypeOfDevice;
import be.valrania.mymove.sdk.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and final, with a protected constructor, so instances come only from this
 * package. The class keeps no state between calls: every request builds its own client or
 * connection, and the only fields are static constants.
 */
final class ServiceApiImpl implements ServiceApi {
	/**
	 * Top-level key of every JSON reply. It is read with getJSONObject, so a body without it fails
	 * with state 20002.
	 */
	private static final String RP_BASE_WS = "keyzee-api";

	/**
	 * Key of the payload inside the envelope. It is read with optJSONObject, so its absence is not
	 * an error: some calls then leave the result unset, while others still return an empty result
	 * object.
	 */
	private static final String RP_RESULT_WS = "result";
	
    /**
     * Public marker that replaces each CRLF pair in the transaction file texts sent by
     * pushTransaction. It is used as a regex replacement and holds no $ or backslash, so it is
     * inserted literally.
     */
    public static final String SEPARATOR_LINE = "&x&";
    
    private static final String ACCEPT_HEADER_PARAM_VALUE = "application/json";
    private static final String CONTENT_TYPE_HEADER_PARAM_VALUE = "application/x-www-form-urlencoded";
    
	/**
	 * Milliseconds. doGet and doPost use it both as the connection-manager wait and as the connect
	 * timeout, and getRemoteImage uses it as its connect timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	/**
	 * Milliseconds of socket inactivity allowed while reading a reply. It is the SO_TIMEOUT for
	 * the HTTP client calls and the read timeout for the image connection.
	 */
	private static final int READ_TIMEOUT = 10000;
	/**
	 * Resolved once, during class initialization. The mymove.server.url property and
	 * SdkParameter.ENV must therefore be settled before this class is first used; later changes do
	 * not move the endpoints.
	 */
	private final static String URL_SERVER = serverUrl();
	/**
	 * Every endpoint below is this base plus a fixed segment, e.g. a server value ending in
	 * "/Admin/" gives ".../Admin/rest/2.0/private/faqs" for URL_FAQS.
	 */
	private final static String URL_BASE = URL_SERVER + "rest/2.0/private/";
	private final static String URL_AUTHENTICATE = URL_BASE + "authenticate";
	private final static String URL_AUTHENTICATE_TOKEN = URL_BASE + "authenticateToken";
	private final static String URL_SECRET_QUESTION = URL_BASE + "secretQuestion";
	private final static String URL_RESET_PASSWORD = URL_BASE + "resetPassword";
	private final static String URL_FAQS = URL_BASE + "faqs";
	private final static String URL_DAMAGE_DEFINITION = URL_BASE + "damagesDefinition";
	private final static String URL_USER_VEHICLES = URL_BASE + "userVehicles";
	private final static String URL_USER_STATIONS = URL_BASE + "userStations";
	private final static String URL_CREATE_RESERVATION = URL_BASE + "createReservation";
	private final static String URL_UPDATE_RESERVATION = URL_BASE + "updateReservation";
	private final static String URL_UPDATED_KEYS = URL_BASE + "updatedKeys";
	private final static String URL_UPDATED_KEY = URL_BASE + "updatedKey";
	private final static String URL_CANCEL_RESERVATION = URL_BASE + "cancelReservation";
	private final static String URL_REMOTE_RESTITUTION = URL_BASE + "keyRemoteRestitution";
	private final static String URL_MAX_EXTEND_DATE= URL_BASE + "reservationMaxExtendDate";
	private final static String URL_VEHICLE_PLANNING = URL_BASE + "vehiclePlanning";
	private final static String URL_VEHICLE_LOCATION = URL_BASE + "vehicleLocation";
	private final static String URL_PUSH_TRANSACTION = URL_BASE + "transaction";
	private final static String URL_UPLOAD_IMAGE = URL_BASE + "upload";
	private final static String URL_UPDATE_END_DATE = URL_BASE + "updateEndDate";
	/**
	 * Already ends with "?". getDamageImage appends the encoded query directly, and doGet would
	 * see the suffix and not add a second one.
	 */
	private final static String URL_DAMAGE_IMAGE = URL_BASE + "damagePicture?";
	
	/**
	 * An ENV value without a case leaves the result null, and the concatenation in URL_BASE then
	 * starts with the text "null". The system property mymove.server.url, when set, replaces all of
	 * them (a base URL ending with "/").
	 */
	private static String serverUrl (){
		String url = System.getProperty("mymove.server.url");
		if (url != null) return url;
		switch(SdkParameter.ENV){
			case PRODUCTION : 
				url = "https://www.server.example/admin/";
				break;
			case QA : 
				url = "https://qa.admin.server.example/";
				break;
			case SANDBOX : 
				url = "https://sandbox.admin.server.example/";
				break;
			case DEV : 
				url = "http://203.0.113.112:8080/Admin/";
				break;
		}
		return url;
	}
	
	/**
	 * Protected and empty. The class has no instance state, so every instance behaves the same.
	 */
	protected ServiceApiImpl(){
		
	}

	/**
	 * Posts either a token sign-in or a login/password sign-in. Whether token is null picks both
	 * the endpoint (authenticateToken or authenticate) and the credentials sent, so login and
	 * password are ignored whenever token is non-null. The four optional fields at the top are
	 * sent only when non-null, while locale and the device fields are always added. When a result
	 * object is present, the result gathers terms, user, token, device details, property flags and
	 * the secret question.
	 */
	@Override
	public Response<RsAuthentification> authenticate(String token, String login, String password, String apiKey,
			String locale, String appUuid, String deviceUuid, String sdkVersionNumber, String appVersionNumber, Long userCurrentTcId,
			String secretResponse, String deviceBtMac, String deviceOsVersion, String deviceBrand, String deviceModel)
					throws JSONException, KeyzeeException {
		// Checked before any work. doPost does not check connectivity itself, so for posts this
		// guard is what yields state 20100.
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsAuthentification> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doPostResult;
		
		rp = new Response<RsAuthentification>();
		
		values = new ArrayList<NameValuePair>(15);
		if (apiKey != null)
			values.add(new BasicNameValuePair("apiKey", apiKey));
		if (userCurrentTcId != null)
			values.add(new BasicNameValuePair("userCurrentTcId", String.valueOf(userCurrentTcId)));
		if(secretResponse != null) 
			values.add(new BasicNameValuePair("secretResponse", secretResponse));
		if(deviceBtMac != null) 
			values.add(new BasicNameValuePair("deviceBtMacAdress", deviceBtMac));
		
		// Token sign-in sends the token instead of the credentials. The same test picks the
		// endpoint below, so the two tests must stay in step.
		if (token != null)
			values.add(new BasicNameValuePair("token", token));
		else{
			values.add(new BasicNameValuePair("login", login));
		    values.add(new BasicNameValuePair("password", password));
		}
        values.add (new BasicNameValuePair("locale", locale));
        values.add (new BasicNameValuePair("appUuid", appUuid));
        values.add (new BasicNameValuePair("deviceUuid", deviceUuid));
        values.add (new BasicNameValuePair("sdkVersionNumber", sdkVersionNumber));
        values.add (new BasicNameValuePair("appVersionNumber", appVersionNumber));
        // The OS name always comes from TypeOfDevice.ANDROID, not from a parameter.
        values.add (new BasicNameValuePair("deviceOs", TypeOfDevice.ANDROID.toString()));
        values.add (new BasicNameValuePair("deviceOsVersion", deviceOsVersion));
        values.add (new BasicNameValuePair("deviceBrand", deviceBrand));
        values.add (new BasicNameValuePair("deviceModel", deviceModel));
        
        if (token != null)
        	doPostResult = doPost(URL_AUTHENTICATE_TOKEN, values);
        else
        	doPostResult = doPost(URL_AUTHENTICATE, values);
        // The state recorded by the transport call is rethrown as is, before any JSON is parsed.
        if(!doPostResult.isCorrect()) throw new KeyzeeException(doPostResult.getState());
        
		try{
			// Both parsing the body and reaching the envelope throw JSONException on bad input;
			// the catch below turns that into state 20002.
			jRp = new JSONObject(doPostResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			// optJSONObject gives null when result is missing or not an object. rp then carries
			// only the envelope data, and no result is set.
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				RsAuthentification result = new RsAuthentification();
				// Each sub-object is optional at this level. extractTc, extractUser, extractToken
				// and extractPropertiesUpdate give null when their object is absent, while
				// extractDeviceDetails gives an empty object.
				result.setTc(extractTc(jResult.optJSONObject("tc")));
				result.setUser(extractUser(jResult.optJSONObject("user")));
				result.setToken(extractToken(jResult.optJSONObject("token")));
				result.setDeviceDetails(extractDeviceDetails(jResult.optJSONObject("deviceDetails")));
				result.setPropertiesUpdate(extractPropertiesUpdate(jResult.optJSONObject("propertiesUpdate")));
				// The secret question is read from the result object itself, not from a nested
				// block.
				result.setSecretQuestion(extractSecretQuestion(jResult));
				rp.setResult(result);
			}
		}catch (JSONException e){
			// The JSONException named in the signature does not get out here, because every parse
			// failure becomes state 20002. Exceptions of other types from the helpers, such as a
			// date parse error from extractDate, pass through unchanged.
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Fetches the secret question for a login with a GET. apiKey is optional, while login and
	 * locale are always sent. When a result object is present, the question is its secretQuestion
	 * field, or "" when that field is missing, since optString defaults to an empty string.
	 */
	@Override
	public Response<RsSecretQuestion> getSecretQuestion(String login, String apiKey, String locale) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsSecretQuestion> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsSecretQuestion>();
		values = new ArrayList<NameValuePair>(3);
		if (apiKey != null)
			values.add(new BasicNameValuePair("apiKey", apiKey));
		values.add(new BasicNameValuePair("login", login));
        values.add (new BasicNameValuePair("locale", locale));
        
        doGetResult = doGet(URL_SECRET_QUESTION, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				RsSecretQuestion result = new RsSecretQuestion();
				result.setSecretQuestion(extractSecretQuestion(jResult));
				rp.setResult(result);
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Posts the login, locale and secretResponse to the reset endpoint. The reply carries no
	 * payload, so only the envelope fields are copied into the Response.
	 */
	@Override
	public Response<Void> resetPassword(String login, String apiKey, String secretResponse, String locale) throws JSONException, KeyzeeException{
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<Void> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<Void>();
		values = new ArrayList<NameValuePair>(3);
		if (apiKey != null)
			values.add(new BasicNameValuePair("apiKey", apiKey));
		values.add(new BasicNameValuePair("login", login));
        values.add (new BasicNameValuePair("locale", locale));
        values.add(new BasicNameValuePair("secretResponse", secretResponse));
        
        doGetResult = doPost(URL_RESET_PASSWORD, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}
	

	/**
	 * userConnected must hold a token, since its value is read without a null check. The faqs
	 * block may hold one entry or many, and both shapes end in the same list. A result object
	 * without faqs gives an empty list, not null.
	 */
	@Override
	public Response<RsFaq> getFaqs(SdkUser userConnected) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsFaq> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsFaq>();
		
        values = new ArrayList<NameValuePair>(1);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        
        doGetResult = doGet(URL_FAQS, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				JSONObject baseFaq = jResult.optJSONObject("faqs");
				RsFaq result = new RsFaq();
				List<KeyzeeFaq> faqs = new ArrayList<KeyzeeFaq>();
				JSONArray jFaqs;
				KeyzeeFaq sdkFs;
				JSONObject jFaq;
				if (baseFaq != null){
					// The entry is either an array or a single object
					jFaqs = baseFaq.optJSONArray("faq");
					// A present but empty array falls to the else branch, where optJSONObject on
					// an array value yields null, so nothing is added: {"faq":[]} gives an empty
					// list.
					if (jFaqs != null && jFaqs.length() > 0){
						for (int i = 0; i < jFaqs.length(); ++i){
					        jFaq = jFaqs.getJSONObject(i);
							sdkFs = extractFaq(jFaq);
							faqs.add(sdkFs);
						}
					}
					else{
						jFaq = baseFaq.optJSONObject("faq");
						if (jFaq != null){
							sdkFs = extractFaq(jFaq);
							faqs.add(sdkFs);
						}
					}
				}
				result.setFaqs(faqs);
				rp.setResult(result);
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Loads the four definition tables used to describe a damage: area, zone, part and severity.
	 * Each table is a map from definition id to its localisation text. A table whose wrapper
	 * object is missing is never set, while a wrapper without its inner array sets null.
	 */
	@Override
	public Response<RsDamageDefinition> getDamageDefinition(SdkUser userConnected) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsDamageDefinition> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsDamageDefinition>();
		
        values = new ArrayList<NameValuePair>(1);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        
        doGetResult = doGet(URL_DAMAGE_DEFINITION, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				RsDamageDefinition result = new RsDamageDefinition();
				JSONArray jDefinitionsId;
				JSONObject jsonArea, jsonZone, jsonDefinition, jsonSeverity, jsonDefinitionId;
				List<String> definitionsId = new ArrayList<String>();
				jsonDefinitionId = jResult.optJSONObject("definitionsId");
				if(jsonDefinitionId != null){
					// Unlike the other lists, definitionId must be an array: getJSONArray throws
					// for a single value or a missing key, and the catch below turns that into
					// state 20002. Each entry is read as a string.
					jDefinitionsId = jsonDefinitionId.getJSONArray("definitionId");
					for (int i = 0; i < jDefinitionsId.length(); ++i)
						definitionsId.add(jDefinitionsId.getString(i));
				}
				result.setDefinitionId(definitionsId);

				
				// All four tables go through the array overload of extractDamageDefinition. A
				// repeated id keeps the last entry, since HashMap.put replaces.
				jsonArea = jResult.optJSONObject("areaDefinitions");
				if (jsonArea != null)
					result.setAreaDefinition(extractDamageDefinition (jsonArea.optJSONArray("areaDefinition")));
				
				jsonZone = jResult.optJSONObject("zoneDefinitions");
				if (jsonZone != null)
					result.setZoneDefinition(extractDamageDefinition (jsonZone.optJSONArray("zoneDefinition")));
				
				jsonDefinition = jResult.optJSONObject("partDefinitions");
				if (jsonDefinition != null)
					result.setPartDefinition(extractDamageDefinition (jsonDefinition.optJSONArray("partDefinition")));
				
				jsonSeverity = jResult.optJSONObject("severityDefinitions");
				if (jsonSeverity != null)
					result.setSeverityDefinition(extractDamageDefinition (jsonSeverity.optJSONArray("severityDefinition")));
				
				rp.setResult(result);
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * GETs the user's stations, vehicles and assignations. extractUserVehicles does the
	 * cross-linking and can throw KeyzeeException with state 20002 itself when an assignation
	 * points at an unknown station or vehicle. That exception is not a JSONException, so it leaves
	 * this method unchanged.
	 */
	@Override
	public Response<RsUserVehicles> getUserVehicles(SdkUser userConnected) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsUserVehicles> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsUserVehicles>();
		
        values = new ArrayList<NameValuePair>(1);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        
        doGetResult = doGet(URL_USER_VEHICLES, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				rp.setResult(extractUserVehicles(jResult));
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Same flow as getUserVehicles, but only the stations block is read, into a map keyed by
	 * station id.
	 */
	@Override
	public Response<RsUserStations> getUserStations(SdkUser userConnected) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsUserStations> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsUserStations>();
		
        values = new ArrayList<NameValuePair>(1);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        
        doGetResult = doGet(URL_USER_STATIONS, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				rp.setResult(extractUserStations(jResult));
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Posts a booking request for an assignation between the two dates. Dates are sent in ISO form
	 * without milliseconds, and a null date becomes a null value. assignationId must not be null,
	 * because toString is called on it. The result pairs the created key, if any, with alternative
	 * vehicles parsed from the same result object.
	 */
	@Override
	public Response<RsCreateBooking> createReservation(SdkUser userConnected, DateTime beginDate, DateTime endDate, Long assignationId, boolean alternative, boolean findAlternative, String extReference) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsCreateBooking> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsCreateBooking>();
		
        values = new ArrayList<NameValuePair>(7);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("beginDate", extractDate(beginDate)));
        values.add(new BasicNameValuePair("endDate", extractDate(endDate)));
        values.add(new BasicNameValuePair("assignationId", assignationId.toString()));
        // alternative and findAlternative are sent as the text "true" or "false".
        values.add(new BasicNameValuePair("alternative", String.valueOf(alternative)));
        values.add(new BasicNameValuePair("findAlternative", String.valueOf(findAlternative)));
        // A null extReference is left out entirely rather than sent empty.
        if (extReference != null)
            values.add(new BasicNameValuePair("extReference", extReference));

    	doGetResult = doPost(URL_CREATE_RESERVATION, values);
    	if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
    
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				RsCreateBooking result = new RsCreateBooking();
				result.setKey(extractKey(jResult.optJSONObject("key")));
				// Alternatives use the same stations, vehicles and assignations layout as
				// getUserVehicles and are read from the result object itself. When none of those
				// blocks is there, the result holds empty collections.
				result.setAlternative(extractUserVehicles(jResult));
				rp.setResult(result);
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Same request and parsing as createReservation, with reservationId added and sent to the
	 * update endpoint. reservationId goes through String.valueOf, so a null id is sent as the text
	 * "null", while a null assignationId throws before any request.
	 */
	@Override
	public Response<RsCreateBooking> updateReservation(SdkUser userConnected, Long reservationId, DateTime beginDate,
			DateTime endDate, Long assignationId, boolean alternative, boolean findAlternative, String extReference) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsCreateBooking> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsCreateBooking>();
		
        values = new ArrayList<NameValuePair>(8);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("beginDate", extractDate(beginDate)));
        values.add(new BasicNameValuePair("endDate", extractDate(endDate)));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));
        values.add(new BasicNameValuePair("assignationId", assignationId.toString()));
        values.add(new BasicNameValuePair("alternative", String.valueOf(alternative)));
        values.add(new BasicNameValuePair("findAlternative", String.valueOf(findAlternative)));
        if (extReference != null)
            values.add(new BasicNameValuePair("extReference", extReference));

    	doGetResult = doPost(URL_UPDATE_RESERVATION, values);
    	if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());



		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				RsCreateBooking result = new RsCreateBooking();
				result.setKey(extractKey(jResult.optJSONObject("key")));
				result.setAlternative(extractUserVehicles(jResult));
				rp.setResult(result);
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * GETs every key that changed for the user. A result object is set even when the result or
	 * keys block is missing; it then holds an empty key list.
	 */
	@Override
	public Response<RsUpdatedKeys> updatedKeys(SdkUser userConnected) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsUpdatedKeys> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsUpdatedKeys>();
		
        values = new ArrayList<NameValuePair>(1);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        
        doGetResult = doGet(URL_UPDATED_KEYS, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
       
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONArray jKeys;
			JSONObject jKey, jsonKeys;
			SdkKey sdkS;
			List<SdkKey> sdkKeys = new ArrayList<SdkKey>();
			RsUpdatedKeys result = new RsUpdatedKeys();
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				jsonKeys = jResult.optJSONObject("keys");
				if (jsonKeys != null){
					jKeys = jsonKeys.optJSONArray("key");
					// Array or single object, the pattern used across this class. An empty array
					// is handled as no key, because optJSONObject on an array value gives null.
					if (jKeys != null && jKeys.length() > 0){
						for (int i = 0; i < jKeys.length(); ++i){
					        jKey = jKeys.getJSONObject(i);
							sdkS = extractKey(jKey);
							sdkKeys.add(sdkS);
						}
					}
					else{
						jKey = jsonKeys.optJSONObject("key");
						if (jKey != null){
							sdkS = extractKey(jKey);
							sdkKeys.add(sdkS);
						}
					}
				}
			}
			result.setKeys(sdkKeys);
			rp.setResult(result);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Asks for the current key of one reservation. The result is always set, and its key is null
	 * when the result object or its key object is missing.
	 */
	@Override
	public Response<RsUpdatedKey> updatedKey(SdkUser userConnected, Long reservationId) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsUpdatedKey> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsUpdatedKey>();
		
        values = new ArrayList<NameValuePair>(1);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));        
        
        doGetResult = doGet(URL_UPDATED_KEY, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jKey;
			SdkKey sdkKey = null;
			RsUpdatedKey result = new RsUpdatedKey();
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				jKey = jResult.optJSONObject("key");
				if (jKey != null)
					sdkKey = extractKey(jKey);
			}
			result.setKey(sdkKey);
			rp.setResult(result);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Posts the cancellation and returns only the envelope. Any error the server reports is
	 * available only through the copied serverError, since this method does not inspect it.
	 */
	@Override
	public Response<Void> cancelReservation(SdkUser userConnected, Long reservationId) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<Void> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<Void>();
		
		values = new ArrayList<NameValuePair>(2);
		values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));        
        
        doGetResult = doPost(URL_CANCEL_RESERVATION, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());

		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Posts the reservation id with a position. Coordinates are formatted with String.valueOf, so
	 * 4.35 is sent as "4.35" and a null coordinate as "null". As with cancelReservation, only the
	 * envelope comes back.
	 */
	@Override
	public Response<Void> remoteRestitution(SdkUser userConnected, Long reservationId, Double longitude, Double latitude) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<Void> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doResult;
		
		rp = new Response<Void>();
		
		values = new ArrayList<NameValuePair>(4);
		values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));
        values.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
        values.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));

        doResult = doPost(URL_REMOTE_RESTITUTION, values);
        if(!doResult.isCorrect()) throw new KeyzeeException(doResult.getState());

		try{
			jRp = new JSONObject(doResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}
	
	/**
	 * GETs a vehicle's schedule over a date range, and the result is always set. When a result
	 * object is present, beginQueryDate, endQueryDate and vehicle are required, and a missing one
	 * gives state 20002. planning is optional, and without it the event list is empty.
	 */
	@Override
	public Response<RsVehiclePlanning> getVehiclePlanning(SdkUser userConnected, DateTime beginDate, DateTime endDate, Long vehicleId) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		

		Response<RsVehiclePlanning> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		

		rp = new Response<RsVehiclePlanning>();
		
        values = new ArrayList<NameValuePair>(4);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("beginDate", extractDate(beginDate)));
        values.add(new BasicNameValuePair("endDate", extractDate(endDate)));
        values.add(new BasicNameValuePair("vehicleId", String.valueOf(vehicleId)));        

        doGetResult = doGet(URL_VEHICLE_PLANNING, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
		
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			RsVehiclePlanning result = new RsVehiclePlanning();
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				result.setBeginQueryDate(extractDate(jResult.getString("beginQueryDate")));
				result.setEndQueryDate(extractDate(jResult.getString("endQueryDate")));
				// The vehicle must be a full object here; extractVehicle then requires every
				// vehicle field.
				result.setVehicle(extractVehicle(jResult.getJSONObject("vehicle")));
				result.setScheduledEvent(extractPlanning(jResult.optJSONObject("planning")));
			}
			rp.setResult(result);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Reads the last known position of the reservation's vehicle. When a result object is present,
	 * informationDate, longitude and latitude are all required. Without a result object, the
	 * returned result has none of them set.
	 */
	@Override
	public Response<RsVehicleLocation> getVehicleLocation(SdkUser userConnected, Long reservationId) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		

		Response<RsVehicleLocation> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsVehicleLocation>();
		
        values = new ArrayList<NameValuePair>(2);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));        

        doGetResult = doGet(URL_VEHICLE_LOCATION, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			RsVehicleLocation result = new RsVehicleLocation();
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				result.setInformationDate(extractDate(jResult.getString("informationDate")));
				result.setLongitude(jResult.getDouble("longitude"));
				result.setLatitude(jResult.getDouble("latitude"));
			}
			rp.setResult(result);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Posts the read and write files of a transaction for a reservation. isCheckIn is sent as
	 * begin, and isState picks which field names carry the files: stateFileRead/stateFileWrite or
	 * infoFileRead/infoFileWrite. A null file is left out.
	 */
	@Override
	public Response<Void> pushTransaction(SdkUser userConnected, SdkTransaction transaction, long reservationId, boolean isCheckIn, boolean isState) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<Void> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<Void>();
		
        values = new ArrayList<NameValuePair>(5);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));        
        values.add(new BasicNameValuePair("begin", String.valueOf(isCheckIn)));
        // Line breaks of the transaction files are sent as the line separator marker
        if(isState){
        	// Only the CRLF pair is replaced, so "a\r\nb\nc" becomes "a&x&b\nc" and a lone LF
        	// reaches the server unchanged.
        	if(transaction.getFileRead() != null)
        		values.add(new BasicNameValuePair("stateFileRead", transaction.getFileRead().replaceAll("\r\n", SEPARATOR_LINE)));
        	if(transaction.getFileWrite() != null)
        		values.add(new BasicNameValuePair("stateFileWrite", transaction.getFileWrite().replaceAll("\r\n", SEPARATOR_LINE)));
        }
        else{
            if(transaction.getFileRead() != null)
            	values.add(new BasicNameValuePair("infoFileRead", transaction.getFileRead().replaceAll("\r\n", SEPARATOR_LINE)));
            if(transaction.getFileWrite() != null)
    			values.add(new BasicNameValuePair("infoFileWrite", transaction.getFileWrite().replaceAll("\r\n", SEPARATOR_LINE)));        
        }
        
        doGetResult = doPost(URL_PUSH_TRANSACTION, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Uploads a bitmap as a JPEG through uploadImage rather than doPost, so there is no transport
	 * state. Any failure shows up only as a null reply, which is mapped to state 20101. imageName
	 * becomes the file name with ".jpg" appended.
	 */
	@Override
	public Response<Void> pushImage(SdkUser userConnected, String imageName, Bitmap imageToUpload) throws JSONException, KeyzeeException{
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<Void> rp;
		JSONObject jRp;
		String result;
		
		rp = new Response<Void>();
		
		result = uploadImage(imageName, URL_UPLOAD_IMAGE, userConnected.getToken().getValue(), imageToUpload);
        if(result == null) throw new KeyzeeException(new State(20101));
        
		try{
			jRp = new JSONObject(result).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	/**
	 * Posts a new end date for a reservation and returns the updated key, read the same way as in
	 * createReservation. The result is set only when a result object exists, and its key is null
	 * if that object holds none.
	 */
	@Override
	public Response<RsUpdatedKey> updateEndDate(SdkUser userConnected, Long reservationId, DateTime newEndDate) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsUpdatedKey> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;

		rp = new Response<RsUpdatedKey>();
		values = new ArrayList<NameValuePair>(3);
		values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
		values.add(new BasicNameValuePair("newEndDate", extractDate(newEndDate)));
		values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));

		doGetResult = doPost(URL_UPDATE_END_DATE, values);
		if (!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());

		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				RsUpdatedKey result = new RsUpdatedKey();
				result.setKey(extractKey(jResult.optJSONObject("key")));
				rp.setResult(result);
			}
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}
	
	/**
	 * Fetches a damage picture as an image rather than JSON, which is why the query is built here
	 * and the body is decoded by getRemoteImage instead of doGet. No envelope is parsed, so the
	 * Response carries only the bitmap. The bitmap is null when the request or the decoding fails,
	 * and after the connectivity check no KeyzeeException is thrown.
	 */
	@Override
	public Response<Bitmap> getDamageImage(SdkUser userConnected, KeyzeeDamage damage, boolean thumbnail) throws KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<Bitmap> rp;
		List<NameValuePair> values;

		rp = new Response<Bitmap>();
		values = new ArrayList<NameValuePair>(3);
		values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
		values.add(new BasicNameValuePair("damageUuid", damage.getUuid()));
		values.add(new BasicNameValuePair("thumbnail", String.valueOf(thumbnail)));

		// Example: token t, uuid u and thumbnail true give URL_DAMAGE_IMAGE followed by
		// "token=t&damageUuid=u&thumbnail=true", with the values percent-encoded as UTF-8.
		String url = URL_DAMAGE_IMAGE + URLEncodedUtils.format(values , "utf-8");
		rp.setResult(getRemoteImage(url));
		
		return rp;
	}
	
	/**
	 * Reads the latest end date a reservation can be extended to, and the result object is always
	 * set. A missing maxExtendDate reads as "" from optString, and extractDate maps that to null,
	 * so the result then gets a null date.
	 */
	@Override
	public Response<RsReservationMaxExtendDate> getReservationMaxExtendDate(SdkUser userConnected, Long reservationId) throws JSONException, KeyzeeException {
		if (!ServiceNetwork.isConnected()) throw new KeyzeeException(new State(20100));
		
		Response<RsReservationMaxExtendDate> rp;
		JSONObject jRp;
		List<NameValuePair> values;
		OperationService<String> doGetResult;
		
		rp = new Response<RsReservationMaxExtendDate>();
		
        values = new ArrayList<NameValuePair>(2);
        values.add(new BasicNameValuePair("token", userConnected.getToken().getValue()));
        values.add(new BasicNameValuePair("reservationId", String.valueOf(reservationId)));        

        doGetResult = doGet(URL_MAX_EXTEND_DATE, values);
        if(!doGetResult.isCorrect()) throw new KeyzeeException(doGetResult.getState());
        
		try{
			jRp = new JSONObject(doGetResult.getEntity()).getJSONObject(RP_BASE_WS);
			extractBaseResponse(rp, jRp);
			RsReservationMaxExtendDate result = new RsReservationMaxExtendDate();
			JSONObject jResult = jRp.optJSONObject(RP_RESULT_WS);
			if (jResult != null){
				String jDate =  jResult.optString("maxExtendDate");
				if(jDate != null) result.setMaxEntendDate(extractDate(jDate));
			}
			rp.setResult(result);
		}catch (JSONException e){
			throw new KeyzeeException(new State(20002));
		}
		return rp;
	}

	


	/**
	 * Opens a plain URLConnection with the class timeouts, then decodes the stream straight into a
	 * Bitmap. Returns null when BitmapFactory cannot decode the bytes or when an IOException
	 * occurs; the IOException is only printed.
	 */
	private static Bitmap getRemoteImage(final String url) {
	    final URL imageUrl;
	    Bitmap bm = null;
		try {
			imageUrl = new URL(url);
			URLConnection conn;
			conn = imageUrl.openConnection();
		    conn.setReadTimeout(READ_TIMEOUT);
		    conn.setConnectTimeout(CONNECTION_TIMEOUT);
		    conn.connect();
		    
		    InputStream is = conn.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // Scratch buffer that BitmapFactory uses while decoding, allocated anew on every call.
		    options.inTempStorage = new byte[1310720];
		    
		    bm = BitmapFactory.decodeStream(bis, null, options);
		    
		    
		    bis.close();
		    is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return bm;
	}
	
	/**
	 * Null or empty text gives null, which is how the "" that optString returns for a missing key
	 * becomes an absent date. Other text goes to DateTime.parse, which throws
	 * IllegalArgumentException on malformed input. That is not a JSONException, so the catch
	 * blocks of the callers let it through.
	 */
	private DateTime extractDate (String date){
		return  date != null && date.length() > 0 ? DateTime.parse(date) : null;
	}
	
	/**
	 * Formats as an ISO date-time without milliseconds, keeping the value's own zone offset: a
	 * time at offset +01:00 prints ending in "+01:00" with no fractional seconds. Null gives null,
	 * which the callers then send as a null pair value.
	 */
	private String extractDate (DateTime date){
		return  date != null ? ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed().print(date) : null;
	}
	
	/**
	 * Builds the station and vehicle maps first, keyed by id, and only then reads assignations,
	 * because each assignation is linked to entries of both maps by stationId and vehicleId. A
	 * repeated id keeps the later entry. A null base gives null, but a base with none of the three
	 * blocks gives empty collections.
	 */
	private RsUserVehicles extractUserVehicles (JSONObject base) throws JSONException, KeyzeeException{
		if (base == null) return null;
		JSONArray jStations, jVehicles, jAssignations;
		JSONObject jStation, jVehicle, jAssignation, jsonStations, jsonVehicles, jsonAssignations;
		RsUserVehicles result = new RsUserVehicles();
		KeyzeeStation sdkS;
		KeyzeeVehicle sV;
		Map<Long, KeyzeeStation> stations = new HashMap<Long, KeyzeeStation>();
		jsonStations = base.optJSONObject("stations");
		if (jsonStations != null){
			jStations = jsonStations.optJSONArray("station");
			if (jStations != null && jStations.length() > 0){
				for (int i = 0; i < jStations.length(); ++i){
			        jStation = jStations.getJSONObject(i);
					sdkS = extractStation(jStation);
					stations.put(sdkS.getId(), sdkS);
				}
			}
			else{
				jStation = jsonStations.optJSONObject("station");
				if (jStation != null){
					sdkS = extractStation(jStation);
					stations.put(sdkS.getId(), sdkS);
				}
			}
		}
		Map<Long, KeyzeeVehicle> vehicles = new HashMap<Long, KeyzeeVehicle>();
		jsonVehicles = base.optJSONObject("vehicles");
		if (jsonVehicles != null){
			jVehicles = jsonVehicles.optJSONArray("vehicle");
			if (jVehicles != null && jVehicles.length() > 0){
				for (int i = 0; i < jVehicles.length(); ++i){
			        jVehicle = jVehicles.getJSONObject(i);
					sV = extractVehicle(jVehicle);
					vehicles.put(sV.getId(), sV);
				}
			}
			else{
				jVehicle = jsonVehicles.optJSONObject("vehicle");
				if (jVehicle != null){
					sV = extractVehicle(jVehicle);
					vehicles.put(sV.getId(), sV);
				}
			}
		}
		List<KeyzeeAssignation> assignations = new ArrayList<KeyzeeAssignation>();
		jsonAssignations = base.optJSONObject("assignations");
		if (jsonAssignations != null){
			jAssignations = jsonAssignations.optJSONArray("assignation");
			if (jAssignations != null && jAssignations.length() > 0){
				for (int i = 0; i < jAssignations.length(); ++i){
			        jAssignation = jAssignations.getJSONObject(i);
					// getLong makes both ids required; a missing one raises a JSONException.
					Long stationId = jAssignation.getLong("stationId");
					Long vehicleId = jAssignation.getLong("vehicleId");
					// An assignation must refer to a known station and vehicle
					if (!vehicles.containsKey(vehicleId) || !stations.containsKey(stationId))
						throw new KeyzeeException(new State(20002)); 
					// beginDate is required. endDate is optional: when missing it reads as "" and
					// becomes a null end date. requestExtReference and availableNow default to
					// false.
					KeyzeeAssignation assignation = new KeyzeeAssignation (jAssignation.getLong("id"), 
							extractDate(jAssignation.getString("beginDate")),
							extractDate(jAssignation.optString("endDate")),
							jAssignation.optBoolean("requestExtReference"),
							jAssignation.optBoolean("availableNow"), 
							stations.get(stationId), 
							vehicles.get(vehicleId));
					assignations.add(assignation);
				}
			}
			else{
				// Single-object form of the same assignation. Its checks and fields must stay
				// identical to those of the array branch above.
				jAssignation = jsonAssignations.optJSONObject("assignation");
				if (jAssignation != null){
					Long stationId = jAssignation.getLong("stationId");
					Long vehicleId = jAssignation.getLong("vehicleId");
					// Example: with station 7 parsed but no vehicle 3 in the vehicles block, an
					// assignation with stationId 7 and vehicleId 3 throws state 20002 for the
					// whole reply.
					if (!vehicles.containsKey(vehicleId) || !stations.containsKey(stationId))
						throw new KeyzeeException(new State(20002)); 
					KeyzeeAssignation assignation = new KeyzeeAssignation (jAssignation.getLong("id"), 
							extractDate(jAssignation.getString("beginDate")),
							extractDate(jAssignation.optString("endDate")),
							jAssignation.optBoolean("requestExtReference"),
							jAssignation.optBoolean("availableNow"), 
							stations.get(stationId), 
							vehicles.get(vehicleId));
					assignations.add(assignation);
				}
			}
		}
		result.setStations(stations);
		result.setVehicle(vehicles);
		result.setAssignation(assignations);
		return result;
	}
	
	/**
	 * Station-only counterpart of the first part of extractUserVehicles, with the same
	 * array-or-object handling and the same rule that a repeated id keeps the later entry.
	 */
	private RsUserStations extractUserStations (JSONObject base) throws JSONException, KeyzeeException{
		if (base == null) return null;
		JSONArray jStations;
		JSONObject jStation, jsonStations;
		RsUserStations result = new RsUserStations();
		KeyzeeStation sdkS;
		Map<Long, KeyzeeStation> stations = new HashMap<Long, KeyzeeStation>();
		jsonStations = base.optJSONObject("stations");
		if (jsonStations != null){
			jStations = jsonStations.optJSONArray("station");
			if (jStations != null && jStations.length() > 0){
				for (int i = 0; i < jStations.length(); ++i){
			        jStation = jStations.getJSONObject(i);
					sdkS = extractStation(jStation);
					stations.put(sdkS.getId(), sdkS);
				}
			}
			else{
				jStation = jsonStations.optJSONObject("station");
				if (jStation != null){
					sdkS = extractStation(jStation);
					stations.put(sdkS.getId(), sdkS);
				}
			}
		}
		result.setStations(stations);
		return result;
	}
	
	/**
	 * Combines the reservation and the virtual key of one key object. When a virtual key is
	 * present, the reservation's expiration date is set from the end of the key's securities
	 * window, converted with Utils.convertToDate. That step needs both the reservation and the
	 * securities block to be present.
	 */
	private SdkKey extractKey (JSONObject base) throws JSONException{
		if (base == null) return null;
		SdkVirtualKey virtualKey;
		SdkReservation reservation;

		
		reservation = extractReservation (base.optJSONObject("reservation"));
		virtualKey = extractVirtualKey (base.optJSONObject("virtualKey"));
		
		if (virtualKey != null)
			reservation.setExpirationDate(Utils.convertToDate(virtualKey.getSecurities().getEnd()));
		return new SdkKey(virtualKey, reservation);
	}
		
	/**
	 * Assembles a virtual key from its securities, updates and commands, each passed as null when
	 * missing, and a Bluetooth parameter that is always built.
	 */
	private SdkVirtualKey extractVirtualKey (JSONObject base) throws JSONException{
		if (base == null) return null;
		SdkVirtualKeyUpdates updates;
		SdkKeySecurity security;
		SdkVirtualKeyCommands commands;
		SdkBluetoothParameter bluetoothParameter;
		
		security = extractKeySecurity (base.optJSONObject("securities"));	
		updates = extractKeyUpdates (base.optJSONObject("updates"));
		commands = extractKeyCommands(base.optJSONObject("commands"));		
		bluetoothParameter = extractBluetoothParameter(base.optJSONObject("bluetoothParameter"));
		
		return new SdkVirtualKey(security, updates, commands, bluetoothParameter);
	}
	
	/**
	 * Holds one command state per key phase: connected, checkingIn, active and gracePeriod. A
	 * missing phase is null.
	 */
	private SdkVirtualKeyCommands extractKeyCommands (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new SdkVirtualKeyCommands(
				extractKeyCommandState(base.optJSONObject("connected")),
				extractKeyCommandState(base.optJSONObject("checkingIn")),
				extractKeyCommandState(base.optJSONObject("active")),
				extractKeyCommandState(base.optJSONObject("gracePeriod"))
				);
	}
	
	/**
	 * A state has an optional begin command, an optional ending command and a list of key-function
	 * commands. The list is empty, not null, when keyFunctions or its command entry is missing.
	 */
	private SdkVirtualKeyCommandState extractKeyCommandState (JSONObject base) throws JSONException{
		if (base == null) return null;
		JSONArray jArrayCommand;
		List<SdkVirtualKeyCommand> keyFunctions = new ArrayList<SdkVirtualKeyCommand>();
		JSONObject jKeyFunctions = base.optJSONObject("keyFunctions");
		if (jKeyFunctions != null){
			jArrayCommand = jKeyFunctions.optJSONArray("command");
			if (jArrayCommand != null && jArrayCommand.length() > 0){
				for (int i = 0; i < jArrayCommand.length(); ++i)
					keyFunctions.add(extractKeyCommand(jArrayCommand.getJSONObject(i)));
			}
			else{
				JSONObject jCommand = jKeyFunctions.optJSONObject("command");
				if (jCommand != null)
					keyFunctions.add(extractKeyCommand(jCommand));
			}
		}
		return new SdkVirtualKeyCommandState(
				extractKeyCommand(base.optJSONObject("begin")), 
				extractKeyCommand(base.optJSONObject("ending")),
				keyFunctions 
				);
	}
	
	/**
	 * Every field uses an opt getter, so even a bare object yields a command: missing text becomes
	 * "", missing numbers 0 and waitForFeedback false. The key function is looked up from its name
	 * through KeyzeeKeyFunction.getKeyFunction.
	 */
	private SdkVirtualKeyCommand extractKeyCommand (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new SdkVirtualKeyCommand(base.optString("command"), 
				base.optInt("nbrCommand"), 
				base.optBoolean("waitForFeedback"), 
				KeyzeeKeyFunction.getKeyFunction(base.optString("keyFunction")),
				base.optInt("position")
				);
	}
	
	/**
	 * All seven fields are required strings, and a missing one fails the whole reply with state
	 * 20002. The end value is what extractKey uses for the reservation's expiration date.
	 */
	private SdkKeySecurity extractKeySecurity (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new SdkKeySecurity(base.getString("broadcastId"), base.getString("macAdress"), base.getString("pairingCode"),  base.getString("nonce"), base.getString("digest"), base.getString("start"), base.getString("end"));
	}
	
	private SdkBluetoothParameter extractBluetoothParameter (JSONObject base) throws JSONException{
		return new SdkBluetoothParameter(false);
	}
	
	/**
	 * Both parts are optional and are passed on as null when missing.
	 */
	private SdkVirtualKeyUpdates extractKeyUpdates (JSONObject base) throws JSONException{
		if (base == null) return null;
		SdkVirtualKeyModificationDamage damages;		
		SdkVirtualKeyModificationTransaction transaction;
		
		damages = extractKeyModificationDamage(base.optJSONObject("damages"));
		transaction = extractKeyModificationTransaction(base.optJSONObject("transactions"));
		
		return new SdkVirtualKeyUpdates(damages, transaction);
	}
	
	/**
	 * lastUploadedTransaction is required once the transactions block exists.
	 */
	private SdkVirtualKeyModificationTransaction extractKeyModificationTransaction (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new SdkVirtualKeyModificationTransaction(base.getString("lastUploadedTransaction"));
	}
	
	/**
	 * The list is read from a "damages" object inside the object passed in. In the full key that
	 * is updates.damages.damages.damage, either as an array or as a single object. Without that
	 * inner object there is no list, as without the block.
	 */
	private SdkVirtualKeyModificationDamage extractKeyModificationDamage (JSONObject base) throws JSONException{
		if (base == null || base.optJSONObject("damages") == null) return null;
		List<SdkDamage> damages = new ArrayList<SdkDamage>();
		JSONArray JDamages = base.optJSONObject("damages").optJSONArray("damage");
		JSONObject JDamage;
		// Same array-or-object rule as elsewhere. The list is empty, not null, when the inner
		// damages object holds neither form.
		if (JDamages != null && JDamages.length() > 0){
			for (int i = 0; i < JDamages.length(); ++i)
				damages.add(extractDamage(JDamages.getJSONObject(i)));
		}
		else{
			JDamage = base.optJSONObject("damages").optJSONObject("damage");
			if (JDamage != null)
				damages.add(extractDamage(JDamage));
		}
		return new SdkVirtualKeyModificationDamage(damages);
	}
	
	/**
	 * Every field is required. Damages read from the server are always tagged
	 * KeyzeeDamageStage.SERVER, and the operation name is mapped through
	 * SdkDamageOperation.getDamageOperation.
	 */
	private SdkDamage extractDamage (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new SdkDamage(base.getInt("version"), 
				base.getString("uuid"), 
				base.getString("transactionUuid"), 
				SdkDamageOperation.getDamageOperation(base.getString("operation")), 
				KeyzeeDamageStage.SERVER,
				Long.valueOf(base.getLong("areaId")), 
				Long.valueOf(base.getLong("zoneId")), 
				Long.valueOf(base.getLong("partId")), 
				Long.valueOf(base.getLong("severityId")));
	}
	
	/**
	 * Only requestData, realData and extReference are optional; every other field, including the
	 * two stations and the vehicle, is required. A missing data block becomes an empty
	 * SdkReservationData, and a missing extReference becomes "".
	 */
	private SdkReservation extractReservation (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new SdkReservation(
				Long.valueOf(base.getLong("id")), 
				Integer.valueOf(base.getInt("version")), 
				base.getBoolean("requestMileage"), 
				base.getBoolean("requestFuelLevel"),
				base.getBoolean("activateLocationFunctionality"), 
				Double.valueOf( base.getDouble("fuelLevelDisplayType")), 
				Integer.valueOf(base.getInt("gracePeriodDuration")), 
				base.getInt("bufferLocationFunctionality" ), 
				extractReservationDate(base.optJSONObject("requestData")),
				extractReservationDate(base.optJSONObject("realData")), 
				extractStation(base.getJSONObject("stationFrom")), 
				extractStation(base.getJSONObject("stationTo")),
				extractVehicle(base.getJSONObject("vehicle")), 
				base.optString("extReference")
				);
	}
	
	/**
	 * Never returns null: a missing block gives a default object. Inside a block every field is
	 * optional: missing dates become null and missing numbers NaN, since optDouble defaults to
	 * NaN.
	 */
	private SdkReservationData extractReservationDate (JSONObject base) throws JSONException{
    		return base == null ? new SdkReservationData() :  new SdkReservationData(
    				extractDate(base.optString("startDate")), 
    				extractDate(base.optString("endDate")),
    				Double.valueOf(base.optDouble("distance")), 
    				Double.valueOf(base.optDouble("fuelConsumption")));
	}
	
	/**
	 * Gives null for a missing object. Otherwise id, name, address, coordinates, radius, time zone
	 * and UTC label are required, while callCenterNumber defaults to "" and
	 * bufferBetweenReservation to 0.
	 */
	private KeyzeeStation extractStation (JSONObject base) throws JSONException{
    		return base == null ? null : new KeyzeeStation(
    				Long.valueOf(base.getLong("id")), 
    				base.getString("name"), 
    				base.getString("address"), 
    				base.optString("callCenterNumber"), 
    				Double.valueOf(base.getDouble("longitude")), 
    				Double.valueOf(base.getDouble("latitude")), 
    				Double.valueOf(base.getDouble("radius")), 
    				base.getString("timeZone"), 
    				base.getString("utcLabel"), 
    				base.optInt("bufferBetweenReservation"));
	}

	/**
	 * Every vehicle field is required, including the two tank-card numbers. The category and
	 * energy names are mapped to enums by their own lookup methods.
	 */
	private KeyzeeVehicle extractVehicle (JSONObject base) throws JSONException{
    		return base == null ? null : new KeyzeeVehicle(
    				Long.valueOf(base.getLong("id")), 
    				base.getString("licensePlate"), 
    				base.getString("licenseCountry"), 
    				base.getString("model"), 
    				base.getString("manufacturer"), 
    				base.getString("picture"), 
    				base.getString("picture_t"), 
    				base.getString("keyLogo"), 
    		   		KeyzeeVehicleType.getVehicleType(base.getString("category")), 
    				KeyzeeEnergyType.getEnergyType(base.getString("energy")), 
    				base.getInt("tankCapacity"), 
    				base.getInt("range"), 
    				base.getInt("emissions"), 
    				base.getInt("registrationYear"),
    				Long.valueOf(base.getLong("tankCardPin")),
    				Long.valueOf(base.getLong("tankCardNumber")));
	}
	
	/**
	 * id and versionNumber are required. The terms text is optional and becomes "" when missing.
	 */
	private ServerTc extractTc (JSONObject base) throws JSONException{
		return base == null ? null : new ServerTc(
				Long.valueOf(base.getLong("id")), 
				base.optString("termsAndConditions"), 
				base.getString("versionNumber"));
	}

	
	/**
	 * The value and its expiration date are both required, and the date is parsed with
	 * extractDate. extractBaseResponse builds the same kind of token inline from the envelope.
	 */
	private ServerToken extractToken (JSONObject base) throws JSONException{
		return base == null ? null : new ServerToken(base.getString("value"), extractDate(base.getString("expirationDate")));
	}

	/**
	 * title, subject and content are all required.
	 */
	private KeyzeeFaq extractFaq (JSONObject base) throws JSONException{
		return base == null ? null : new KeyzeeFaq(base.getString("title"), base.getString("subject"), base.getString("content"));
	}
	
	/**
	 * Turns a definition array into a map keyed by id: a null array gives null and an empty one an
	 * empty map. The element overload below does the work for each entry.
	 */
	private Map<Long, RsDamageDefinition.Definition> extractDamageDefinition (JSONArray base) throws JSONException{
		if (base == null) return null;
		Map<Long, RsDamageDefinition.Definition> definitions;
		JSONObject jDefinition;
		RsDamageDefinition.Definition definition;
		definitions = new HashMap<Long, RsDamageDefinition.Definition>();
		
		for (int i = 0; i < base.length(); ++i){
			jDefinition = base.getJSONObject(i);
			definition = extractDamageDefinition(jDefinition);
			definitions.put(definition.getId(), definition);  
		}
		return definitions;
	}
	
	/**
	 * id is required; localisation defaults to "" when missing.
	 */
	private RsDamageDefinition.Definition extractDamageDefinition (JSONObject base) throws JSONException{
		if (base == null) return null;
		RsDamageDefinition.Definition definition;
		definition = new RsDamageDefinition.Definition();
		definition.setId(base.getLong("id"));
		definition.setLocalisation(base.optString("localisation"));
		return definition;
	}
	
	/**
	 * Used on both the authentication result and the user object. A missing field gives "", and a
	 * null object gives null.
	 */
	private String extractSecretQuestion(JSONObject base) throws JSONException{
		return base == null ? null : base.optString("secretQuestion");
	}

	/**
	 * account, tc and id are required, so a user block without them fails authentication with
	 * state 20002. Every other field is optional text that becomes "" when missing, and
	 * firstConnection defaults to false.
	 */
	private ServerUser extractUser (JSONObject base) throws JSONException{
		if (base == null) return null;
		ServerUser user = new ServerUser();
		user.setSecretQuestion(extractSecretQuestion(base));
		user.setAccount(extractAccount(base.getJSONObject("account")));
		user.setTc(extractTc(base.getJSONObject("tc")));
		user.setEmail(base.optString("email"));
		user.setFirstName(base.optString("firstName"));
		user.setId(base.getLong("id"));
		user.setLastName(base.optString("lastName"));
		user.setLocale(base.optString("locale"));
		user.setLogin(base.optString("login"));
		user.setMobile(base.optString("mobile"));
		user.setPhone(base.optString("phone"));
		user.setRole(base.optString("role"));
		user.setSalutation(base.optString("salutation"));
		user.setTankCardConfidential(base.optString("tankCardConfidential"));
		user.setTimeZone(base.optString("timeZone"));
		user.setUtcLabel(base.optString("utcLabel"));
		user.setFirstConnection(base.optBoolean("firstConnection"));
		return user;
	}
	
	/**
	 * All three account fields are required.
	 */
	private ServerAccount extractAccount (JSONObject base) throws JSONException{
		if (base == null) return null;
		ServerAccount account = new ServerAccount();
		account.setId(base.getLong("id"));
		account.setName(base.getString("name"));
		account.setCallCenterNumber(base.getString("callCenterNumber"));
		return account;
		
	}
	
	/**
	 * Returns an empty object instead of null when the block is missing, so every authentication
	 * result holds device details. deviceChangeCount defaults to 0.
	 */
	private ServerDeviceDetails extractDeviceDetails (JSONObject base) throws JSONException{
		if (base == null) return new ServerDeviceDetails();
		ServerDeviceDetails deviceDetails = new ServerDeviceDetails();
		deviceDetails.setDeviceBtMacAdress(base.optString("deviceBtMacAdress"));
		deviceDetails.setDeviceChangeCount(base.optLong("deviceChangeCount"));
		return deviceDetails;		
	}
	
	/**
	 * Both flags are required once the block exists.
	 */
	private ServerPropertiesUpdate extractPropertiesUpdate (JSONObject base) throws JSONException{
		if (base == null) return null;
		ServerPropertiesUpdate propertiesUpdate = new ServerPropertiesUpdate();
		propertiesUpdate.setDamageUpdateAvailable(base.getBoolean("damageUpdateAvailable"));
		propertiesUpdate.setFaqUpdateAvailable(base.getBoolean("faqUpdateAvailable"));
		return propertiesUpdate;		
	}
	
	/**
	 * Never returns null: a missing planning block or an empty array gives an empty list. Events
	 * come as an array or as a single object.
	 */
	private List<ScheduledEvent> extractPlanning (JSONObject base) throws JSONException, KeyzeeException{
		JSONArray jScheduledEvents;
		JSONObject jScheduledEvent;
		List<ScheduledEvent> scheduledEvents = new ArrayList<ScheduledEvent>();
		ScheduledEvent sdkS;
		if (base != null){
			jScheduledEvents = base.optJSONArray("scheduledEvent");
			if (jScheduledEvents != null && jScheduledEvents.length() > 0){
				for (int i = 0; i < jScheduledEvents.length(); ++i){
			        jScheduledEvent = jScheduledEvents.getJSONObject(i);
					sdkS = extractScheduledEvent(jScheduledEvent);
					scheduledEvents.add(sdkS);
				}
			}
			else{
				jScheduledEvent = base.optJSONObject("scheduledEvent");
				if (jScheduledEvent != null){
					sdkS = extractScheduledEvent(jScheduledEvent);
					scheduledEvents.add(sdkS);
				}
			}
		}
		return scheduledEvents;
	}
	
	/**
	 * The begin and end dates are required. Reservation and user ids default to 0, and the user
	 * text fields to "".
	 */
	private ScheduledEvent extractScheduledEvent (JSONObject base) throws JSONException{
		if (base == null) return null;
		return new ScheduledEvent(
				extractDate(base.getString("beginDate")),
				extractDate(base.getString("endDate")),
				Long.valueOf(base.optLong("reservationId")),
				Long.valueOf(base.optLong("userId")),
				base.optString("userLogin"),
				base.optString("userSalutation"),
				base.optString("userFirstName"),
				base.optString("userLastName"),
				base.optString("userPhone"),
				base.optString("userMobile"),
				base.optString("userEmail"));
	}
	  

	/**
	 * Copies the envelope fields used by every JSON call. authenticated and serverError are
	 * required, as are error and exception inside serverError, while the message is optional. A
	 * token object, when present, is set on the response. The error is only stored and is never
	 * turned into an exception here.
	 */
	private void extractBaseResponse (Response response, JSONObject jRp) throws JSONException{
		JSONObject jSe = jRp.getJSONObject("serverError");
		JSONObject jT = jRp.optJSONObject("token");
		response.setAuthenticated(jRp.getBoolean("authenticated"));
		response.setServerError(new ServerError(jSe.getInt("error"), 
				                                        jSe.optString("message"), 
				                                        jSe.getBoolean("exception")));
		if (jT != null)
			response.setToken(new ServerToken(jT.getString("value"), extractDate(jT.getString("expirationDate"))));
	}
	
    /**
     * Bare GET with a default client and no timeouts set. Returns "" when anything fails or the
     * reply has no body. Exceptions are only printed, and the status code is not checked.
     */
    public static String doGet(String url) {
        String result = "";
        org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
        
        
        
        HttpGet httpget = new HttpGet(url);
        HttpResponse response;
        HttpEntity entity;
        InputStream instream;
		try {
			
			
			
			response = httpclient.execute(httpget);
			entity = response.getEntity();
		    if (entity != null) {
				        instream = entity.getContent();
				        result = readStream(instream); 
				        instream.close();
		    }
		        
		} catch (Exception e) {
		        e.printStackTrace();
		}
		return result;
	}
    
	/**
	 * GET used by the JSON calls. It checks connectivity itself, appends the URL-encoded pairs as
	 * a query, and stores the body only for HTTP 200; any other status gives state 20101 and no
	 * entity. Example: URL_FAQS with token abc is requested as URL_FAQS + "?token=abc".
	 */
	public static OperationService<String> doGet(String url, List<NameValuePair> values) {
		OperationService<String> operation = new OperationService<String>();
    	try{
    		if(ServiceNetwork.isConnected()){
    			// Avoids a double "?" for URLs that already end with one, such as
    			// URL_DAMAGE_IMAGE.
    			if(!url.endsWith("?"))
    				url += "?";
    			url += URLEncodedUtils.format(values, "utf-8");
		        HttpParams httpParams = new BasicHttpParams();
		        // CONNECTION_TIMEOUT covers both waiting for a pooled connection and opening the
		        // socket; READ_TIMEOUT covers each read.
		        ConnManagerParams.setTimeout(httpParams, CONNECTION_TIMEOUT);
		        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
		        org.apache.http.client.HttpClient client = new DefaultHttpClient(httpParams);
		        HttpGet httpGet = new HttpGet(url);
		        HttpResponse response = client.execute(httpGet);
		        StatusLine statusLine = response.getStatusLine();
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		        	String result = readStream(response.getEntity().getContent());
		        	operation.setEntity(result);
		        }else
		        	operation.setState(20101);
	    	}else
	    		operation.setState(20100);
    	}catch(IllegalStateException e){
    		// Each failure is logged through LogUtils and stored with its exception, so callers
    		// rethrow the state rather than the raw exception.
    		LogUtils.addException(e);
    		operation.setState(20101, e);
    	}catch(SocketTimeoutException e){
    		// SocketTimeoutException is an IOException, so its branch must stay before the
    		// IOException branch. That order is what gives read timeouts state 20102 instead of
    		// 20101.
    		LogUtils.addException(e);
    		operation.setState(20102, e);
		} catch (IOException e) {
    		LogUtils.addException(e);
    		operation.setState(20101, e);
		}catch (Exception e) {
    		LogUtils.addException(e);
    		operation.setState(20101, e);
    	}
    	return operation;
    }
	
	/**
	 * POST used by the JSON calls, sending the pairs as a URL-encoded form body. Unlike doGet, it
	 * checks neither connectivity nor the status code, so any reply with a body is stored,
	 * including a non-200 one, and reaches the JSON parser. Only ConnectTimeoutException maps to
	 * 20102; a read timeout falls into the general branch and gives 20101.
	 */
	public static OperationService<String> doPost(String url, List<NameValuePair> values) {
		OperationService<String> operation = new OperationService<String>();
		try{
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParams,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(values));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				String result = readStream(inputStream);
				operation.setEntity(result);
			}
		}catch (ConnectTimeoutException e) {
			LogUtils.addException(e);
			operation.setState(20102, e);
		}catch (Exception e) {
			LogUtils.addException(e);
			operation.setState(20101, e);
		}
		return operation;
	}
		
	/**
	 * Reads the whole stream line by line and joins the lines without separators, so line breaks
	 * in the body are dropped: a body made of the lines "{" and "}" comes back as "{}". Text is
	 * decoded with the platform default charset, and a null stream gives null.
	 */
	private static String readStream(InputStream is) throws IOException {
		 if(is != null){
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        StringBuilder sb = new StringBuilder();
		        String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            return sb.toString();
		 }else
			 return null;
	}
	
	
	
	
	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory, then sends it as a multipart form
	 * with a token field and a file part named name plus ".jpg". The client calls run in the order
	 * shown: open for multipart, add the parts, finish, then read the reply. Any Throwable is
	 * printed and yields null, which pushImage reports as state 20101.
	 */
	private String uploadImage(String name, String url, String token, Bitmap bitmapOrg){
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
		String response = null;
		try {
			HttpClient client = new HttpClient (url);
			client.connectForMultipart();
			client.addFormPart("token", token);
			client.addFilePart("file", name + ".jpg", bao.toByteArray());
			client.finishMultipart();
			response = client.getResponse();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return response;
	}
}
