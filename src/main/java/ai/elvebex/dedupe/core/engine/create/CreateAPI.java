/*
 * Deduplicates one incoming record against stored profiles and writes the outcome back to a
 * document store over HTTP. decisionFunction turns the request into JSON, fixes the audit values,
 * sends the remaining fields to a search chain through callSearcher, and hands the reply to start.
 * start reads the first hit's data and picks noExactMatch, oneExactMatch or manyExactMatch from
 * the exact-match count. Each branch stores a golden profile through addProfile, merging with
 * createGoldenProfile when matches exist, and fills the shared pmRules, emRules, matchProfiles and
 * depGoldenProfileIds fields. decisionFunction then posts those rules and packs the collected
 * values into the response. The per-request values live in instance fields that decisionFunction
 * resets and sets first, so the helpers depend on it having run for the current request.
 */
package ai.elvebex.dedupe.core.engine.create;

import ai.elvebex.dedupe.core.engine.create.request.RequestClass;
import ai.elvebex.dedupe.core.engine.create.response.Data;
import ai.elvebex.dedupe.core.engine.create.response.MatchProfiles;
import ai.elvebex.dedupe.core.engine.create.response.ResponseClass;
import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.exceptions.VespaRequestException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All per-request state is kept in instance fields, so each public helper called on its own sees
 * whatever values the last decisionFunction call left behind.
 */
public class CreateAPI {
	
	Logger logger = LoggerFactory.getLogger(CreateAPI.class);
	
	String ENVIRONMENT;
	/**
	 * Document type names used twice in each /document/v1/{type}/{type}/docid/{id} path: golden
	 * profiles, exact-match rules and partial-match rules.
	 */
	String GOLDEN_PROFILE;
	String EXACT_MATCH_PROFILE;
	String PARTIAL_MATCH_PROFILE;
	/**
	 * Base address placed before every path. Each path starts with a slash, so the value is joined
	 * without a separator.
	 */
	String VESPA_DNS_URL;
	/**
	 * Name of the search chain, sent as the searchChain query parameter by callSearcher.
	 */
	String VESPA_SEARCHER;
	/**
	 * Fallback author for createdBy and updatedBy when the request supplies neither.
	 */
	String name;
	/**
	 * Epoch milliseconds: the request's value when it is non-zero, otherwise the time at which
	 * decisionFunction ran.
	 */
	long createdAt;
	long updatedAt;
	String updatedBy;
	String createdBy;
	/**
	 * Taken from the request or generated as an upper-case UUID. It prefixes every log line, is
	 * stamped on each rule document and is returned as matchRequestID.
	 */
	String requestId;
	/**
	 * Rule documents collected by the branch methods. decisionFunction posts them, uses their
	 * sizes to choose matchType, and then clears them.
	 */
	JsonArray pmRules = new JsonArray();
	JsonArray emRules = new JsonArray();
	HashMap<String, String> rollBackDocNameAndIds;
	/**
	 * Cuids of the extra exact-matched profiles that manyExactMatch repoints to the surviving
	 * cuid. They are returned as deprecatedCuids.
	 */
	ArrayList<String> depGoldenProfileIds;
	/**
	 * One entry per exact or partial match, with matchStats.matchType set. Returned in the
	 * response data.
	 */
	ArrayList<MatchProfiles> matchProfiles = new ArrayList<MatchProfiles>();

	/**
	 * Returns 400 when no searchable field remains, 200 with cuid, matchType and the match lists
	 * on success, and 500 with the exception message for any failure inside the try. Writes
	 * already made by earlier steps are not undone on failure.
	 */
	public ResponseClass decisionFunction(RequestClass request , InitializeVariables vespaVariable) throws URISyntaxException, IOException, InternalErrorException {


		Gson gson = new GsonBuilder().create();

		// A round trip through Gson turns the typed request into a mutable JsonObject. Default
		// Gson leaves out null fields, so absent values are simply missing keys.
		String searchRequest = gson.toJson(request);
		JsonObject searchRequestJSON = new Gson().fromJson(searchRequest, JsonObject.class);
		
		// requestId is taken out so it is neither counted as a searchable field nor stored in a
		// profile. callSearcher adds it back to the search payload.
		if ( searchRequestJSON.has("requestId")) {
			requestId = searchRequestJSON.get("requestId").getAsString();
			searchRequestJSON.remove("requestId");
		}else {
			requestId = UUID.randomUUID().toString().toUpperCase();

		}
		logger.info(requestId + " | decisionFunction | Started");

		GOLDEN_PROFILE = vespaVariable.getGoldenProfiles();
		EXACT_MATCH_PROFILE =vespaVariable.getExactMatches();
		PARTIAL_MATCH_PROFILE = vespaVariable.getPartialMatches();
		VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
		VESPA_SEARCHER = vespaVariable.getVespa_searcher();
		name = vespaVariable.getCreatedBy();
		logger.debug("ENVIRONMENT: "+ENVIRONMENT);
		logger.debug("GOLDEN_PROFILE: "+GOLDEN_PROFILE);
		logger.debug("EXACT_MATCH_PROFILE: "+EXACT_MATCH_PROFILE);
		logger.debug("PARTIAL_MATCH_PROFILE: "+PARTIAL_MATCH_PROFILE);
		logger.debug("VESPA_DNS_URL: "+VESPA_DNS_URL);
		logger.debug("VESPA_SEARCHER: "+VESPA_SEARCHER);
		logger.debug("name: "+name);

		HashMap<String,String> finaloutputMap= new HashMap<String, String>();
		String searchResponse = null;
		Data data = new Data();
		int responseCode = 0;
		String message = null;
		ResponseClass responseClass = new ResponseClass();
		// These are reset on every call. Otherwise rules, deprecated ids and matches from the
		// previous request would be sent and returned again.
		rollBackDocNameAndIds = new HashMap<String, String>();
		depGoldenProfileIds = new ArrayList<String>();
		matchProfiles = new ArrayList<MatchProfiles>();
		pmRules = new JsonArray();
		emRules = new JsonArray();

		// logic for current date in user defined format

		Date today = Calendar.getInstance().getTime();
		// Formatting the current date and parsing it back yields the epoch milliseconds of now. A
		// ParseException here falls into the catch below and becomes a 500.
		SimpleDateFormat crunchifyFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
		String currentTime = crunchifyFormat.format(today);
		try {
			Date date = crunchifyFormat.parse(currentTime);
			long time = date.getTime();

			//// adding timestamp and updatedBy

			if ( searchRequestJSON.has("createdAt") ) {
				searchRequestJSON.remove("createdAt");
			}
			if ( searchRequestJSON.has("createdBy") ) {
				searchRequestJSON.remove("createdBy");
			}
			if ( searchRequestJSON.has("updatedAt") ) {
				searchRequestJSON.remove("updatedAt");
			}
			if ( searchRequestJSON.has("updatedBy") ) {
				searchRequestJSON.remove("updatedBy");
			}
			// Zero means not supplied. For example, updatedAt 0 in the request becomes the current
			// time computed above.
			if (request.getUpdatedAt() != 0 ) {
				updatedAt = request.getUpdatedAt();
			}else {
				updatedAt =  time;
			}
			if (request.getCreatedAt() != 0 ) {
				createdAt = request.getCreatedAt();
			}else {
				createdAt =  time;
			}
			// A null author falls back to the configured name, for both updatedBy and createdBy.
			if (request.getUpdatedBy() != null ) {
				updatedBy = request.getUpdatedBy();

			}else {
				updatedBy = name;

			}
			if (request.getCreatedBy() != null ) {
				createdBy = request.getCreatedBy();

			}else {
				createdBy = name;

			}
			// The check runs after the removals. A request carrying only requestId and audit
			// values therefore has size 0 and is answered with 400 without any search.
			if ( searchRequestJSON.size() > 0 ) {
				searchResponse = callSearcher(searchRequestJSON);
				logger.debug(searchResponse);
				if (searchResponse == null){
					logger.error(requestId + " | updateDepGoldenProfiles | Error | "+ "Something went wrong in vespa searcher");
					throw new InternalErrorException("Something went wrong in vespa searcher");

				}
				// start stores the profile and fills the rule and match fields as a side effect.
				// It returns an empty map when the search reply has no children.
				finaloutputMap = start(searchResponse, searchRequestJSON.toString());
				logger.debug(finaloutputMap.toString());

				// Rules are posted only after the golden profile is already stored. A failed post
				// then turns the whole answer into a 500 while the profile stays written.
				if(pmRules.size() > 0) {
					logger.debug("pmRules.size(): "+pmRules.size());
					logger.debug("sending pm rule: ");
					sendRulesToVespa(pmRules, PARTIAL_MATCH_PROFILE);
				}else {
					logger.debug("no partial rules found to send");
				}
				if(emRules.size() > 0) {
					logger.debug("sending em rule: ");
					logger.debug("emRules.size(): "+emRules.size());
					sendRulesToVespa(emRules, EXACT_MATCH_PROFILE);
				}else {
					logger.debug("no exact rules found to send");

				}
				// matchType depends on the rules actually built, not on the counts in the search
				// reply. For example, 2 partial rules and 0 exact rules give PARTIAL, and an empty
				// reply gives NEW.
				if (pmRules.size() > 0 && emRules.size() > 0 ) {
					finaloutputMap.put("matchType","EXACTPARTIAL");

				}else if (pmRules.size() > 0 && emRules.size() == 0) {
					finaloutputMap.put("matchType","PARTIAL");

				}else if (pmRules.size() == 0 && emRules.size() > 0) {
					finaloutputMap.put("matchType","EXACT");

				}else {
					finaloutputMap.put("matchType","NEW");
				}
				// Cleared here after their sizes were used, so nothing from this call remains for
				// a later one.
				pmRules = new JsonArray();
				emRules = new JsonArray();


				String cuid = null;
				String matchType = null;
				String matchRequestID = null;
				// The key is missing when start found no children, so the data then carries no
				// cuid.
				if (finaloutputMap.containsKey("cuid")) {
					cuid = finaloutputMap.get("cuid");
					data.setCuid(cuid);
				}
				logger.debug("data " + data);
				if (finaloutputMap.containsKey("matchType")) {
					matchType = finaloutputMap.get("matchType");
					data.setMatchType(matchType);
				}
				if (finaloutputMap.containsKey("matchRequestID")) {
					matchRequestID = finaloutputMap.get("matchRequestID");

					data.setMatchRequestId(matchRequestID);



				}
				logger.debug("depGoldenProfileIds: " + depGoldenProfileIds);

				// The lists are attached only when non-empty, so empty lists leave Data's own
				// defaults in place.
				if(depGoldenProfileIds.size() > 0) {
					data.setDeprecatedCuids(depGoldenProfileIds);
				}
				if (matchProfiles.size() > 0) {
					data.setMatchProfiles(matchProfiles);
				}
				responseClass.setResponseCode(200);
				responseClass.setResponseMessage("success");
				responseClass.setData(data);
			}else {
				responseClass.setResponseCode(400);
				responseClass.setResponseMessage("Request body doesnot contain searchable fields");
			}
		}catch (Exception e) {
			responseClass.setResponseCode(500);
			responseClass.setResponseMessage(e.getMessage());
			logger.debug("Something went wrong in create API");

		}
		logger.info(requestId + " | decisionFunction | Ended");

		return responseClass;

	}

	/**
	 * Deletes the document docId of type docName. A non-2xx reply throws inside the try and is
	 * caught below, so its message gets the prefix a second time. Network and URL errors end up in
	 * the same exception type.
	 */
	public void rollback(String docName , String docId) throws InternalErrorException {
		logger.info(requestId + " | rollback | Started");
		OkHttpClient client = new OkHttpClient();
		logger.debug("inside  rollback");
		try {
			String baseUrl = VESPA_DNS_URL+"/document/v1/"+docName+"/"+docName+"/docid/";
			String pathUrl = baseUrl+docId;
			logger.debug("Roll back URL: "+pathUrl);
			URL url = new URL(baseUrl);
			// Rebuilding through the multi-argument URI constructor turns the host into ASCII and
			// percent-encodes the path. docId is encoded separately so that characters such as '/'
			// or '?' stay inside one segment; for example, "a b/c" becomes "a%20b%2Fc".
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			String correctEncodedURL = uri.toASCIIString() + encodePathSegment(docId);
			Request request = new Request.Builder()
					.url(correctEncodedURL)
					.delete()
					.build();
			Response response = client.newCall(request).execute();
			int responseCode = response.code();
			// Only 200 and 201 count as success; any other code is treated as an error.
			if(responseCode == 200 || responseCode == 201 ) {
				// Closing the body releases the connection when its content is not read.
				response.body().close();
				logger.debug("Deleted: "+pathUrl);

			}else {
				String errorBody = response.body().string();
				logger.debug("Not deleted: "+pathUrl);
				logger.error(requestId + " | rollback | Error | "+ errorBody);
				throw new InternalErrorException("Exception occurred in rollback: "+errorBody);

			}

		}catch (Exception e) {
			logger.error(requestId + " | rollback | Error | "+ e.getMessage());
			throw new InternalErrorException("Exception occurred in rollback: "+e.getMessage());
		}
		logger.info(requestId + " | rollback | Ended");
	}

	/**
	 * Posts each rule as a new document with a fresh random id, in array order. The first failure
	 * stops the loop and leaves earlier rules stored. An empty array sends nothing.
	 */
	public void sendRulesToVespa(JsonArray rules, String docName) throws InternalErrorException {
		logger.info(requestId + " | sendRulesToVespa | Started");
		OkHttpClient client = new OkHttpClient();
		for (int i =0 ; i < rules.size(); i++) {
			String id = UUID.randomUUID().toString();
			JsonObject ruleObj = rules.get(i).getAsJsonObject();
			logger.debug("url:"+VESPA_DNS_URL+" /document/v1/"+docName+"/"+docName+"/docid/"+id);
			logger.debug("body:"+"{\"fields\":"+ruleObj.toString()+"}");
			// The id is a UUID, so the path needs no extra encoding, unlike the cuid-based paths
			// elsewhere.
			String testURL = VESPA_DNS_URL+"/document/v1/"+docName+"/"+docName+"/docid/"+id;
			logger.debug("testURL: "+testURL);
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			// The rule object is wrapped under a "fields" key, the same body shape addProfile
			// uses.
			RequestBody body = RequestBody.create(JSON, "{\"fields\":"+ruleObj.toString()+"}");
			Request request = new Request.Builder()
					.url(VESPA_DNS_URL+"/document/v1/"+docName+"/"+docName+"/docid/"+id)
					.post(body)
					.build();
			try {
				Response response = client.newCall(request).execute();
				int responseCode = response.code();
				logger.debug("response code: "+response.code());
				String responseData = null;
				if(responseCode == 200 || responseCode == 201) {
					logger.debug("responseCode == "+responseCode);
					responseData = response.body().string();
					logger.debug("response data: "+responseData );
				}else {
					responseData = response.body().string();
					logger.error(requestId + " | sendRulesToVespa | Error | "+responseData);
					// This exception is not an IOException, so it leaves the method directly
					// instead of passing through the catch below.
					throw new InternalErrorException("Exception occurred in sendRulesToVespa: "+responseData);
				}
			} catch (IOException e) {
				logger.error(requestId + " | sendRulesToVespa | Error | "+e.getMessage());
				throw new InternalErrorException("Exception occurred in sendRulesToVespa: "+e.getMessage());

			}
			
		}
		logger.info(requestId + " | sendRulesToVespa | Ended");
	}

	/**
	 * Only the first child of the search reply is read. Its fields.data holds the match counts and
	 * arrays; a missing count defaults to 0 and a missing array to empty. Any parsing or branch
	 * error is rethrown with the start prefix.
	 */
	private HashMap<String, String> start(String searchResponse, String searchRequest) throws InternalErrorException {
		logger.info(requestId + " | start | Started");
		HashMap<String,String> finalOutPut = new HashMap<String, String>();

		logger.debug("in start");

		try {
			// The request is parsed again from its string, so the branch methods add cuid and
			// audit values to a fresh object rather than to decisionFunction's one.
			JsonObject searchResponseJson = new Gson().fromJson(searchResponse.toString(), JsonObject.class);
			JsonObject searchRequestJson = new Gson().fromJson(searchRequest.toString(), JsonObject.class);
			// A reply without root leaves null here, and the next call on it throws; that error is
			// then wrapped by the catch below.
			JsonObject root = (JsonObject) searchResponseJson.get("root");
			JsonObject searchResponseJsonSource = null;
			if(root.has("children")) {

				JsonArray children = root.get("children").getAsJsonArray();
				if(root.get("children").getAsJsonArray().size() > 0 ) {
					JsonObject child = children.get(0).getAsJsonObject();
					JsonObject fields = child.get("fields").getAsJsonObject();
					searchResponseJsonSource = fields.get("data").getAsJsonObject();
					logger.debug(searchResponseJsonSource.toString());
					int exactMatchCount = 0;
					int partialMatchCount = 0;
					JsonArray exactMatches = new JsonArray();
					JsonArray partialMatches = new JsonArray();
					if(searchResponseJsonSource.has("exactMatchCount")) {
						exactMatchCount = searchResponseJsonSource.get("exactMatchCount").getAsInt();
					}
					if(searchResponseJsonSource.has("partialMatchCount")) {
						partialMatchCount = searchResponseJsonSource.get("partialMatchCount").getAsInt();
					}
					if(searchResponseJsonSource.has("exactMatches")) {
						exactMatches = searchResponseJsonSource.get("exactMatches").getAsJsonArray();
					}
					if(searchResponseJsonSource.has("partialMatches")) {
						partialMatches = searchResponseJsonSource.get("partialMatches").getAsJsonArray();
					}
					//deciding how to process the search response from searcher based on exact match count
					switch(exactMatchCount) {
					case 0:
						finalOutPut = noExactMatch(partialMatchCount, partialMatches, searchResponseJsonSource, searchRequestJson);
						break;
					case 1:
						finalOutPut = oneExactMatch(exactMatches, searchResponseJsonSource, searchRequestJson, partialMatches);
						break;
					default:
						finalOutPut = manyExactMatch(exactMatches, searchResponseJsonSource, searchRequestJson, partialMatches);
						break;

					}

				}

			}

		}catch (Exception e) {
			logger.error(requestId + " | start | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in start: "+e.getMessage());

		}
		logger.info(requestId + " | start | Ended");
		return finalOutPut;
	}


	/**
	 * The first exact match's cuid survives. The others are repointed to it, all matched profiles
	 * are merged with the request into one profile stored under that cuid, and rules are built for
	 * every exact and partial match.
	 */
	private HashMap<String, String> manyExactMatch(JsonArray exactMatches, JsonObject searchResponseJsonSource,
			JsonObject searchRequestJson, JsonArray partialMatches) throws InternalErrorException {
		logger.info(requestId + " | manyExactMatch | Started");
		String cuid = null;
		Gson gson = new Gson();

		HashMap<String, String> result = new HashMap<String,String>();
		try {
			JsonObject oneProfile = exactMatches.get(0).getAsJsonObject().get("profile").getAsJsonObject();


			long createdAtlocal = 0;
			String createdBylocal = new String();

			cuid = oneProfile.get("cuid").getAsString();
			searchRequestJson.addProperty("cuid", cuid);
			// every other exact match is deprecated in favour of the first one
			for(int i=0; i<exactMatches.size();i++) {
				logger.debug("in exactMatches.get(i).getAsJsonObject(): " + exactMatches.get(i).getAsJsonObject());

				JsonObject exactMatch = exactMatches.get(i).getAsJsonObject();
				logger.debug("in profile1: " + exactMatch);

				JsonObject profile1 = exactMatch.get("profile").getAsJsonObject();
				// Matches that share the surviving cuid are skipped, while a repeated other cuid
				// is added each time it appears. For example, cuids [A,B,A,C] give [B,C].
				String pcuid	= profile1.get("cuid").toString().replace("\"","");

				if(!pcuid.equals(cuid)) {
					logger.debug("in profile1.get(\"cuid\"): " + pcuid);
					logger.debug("icuid " + cuid);
					depGoldenProfileIds.add(pcuid);
				}
			}
			logger.debug("in depGoldenProfileIds: " + depGoldenProfileIds);

			logger.debug("depGoldenProfileIds: " + depGoldenProfileIds);
			ArrayList<JsonObject> goldenProfileJsonArray = new ArrayList<JsonObject>();

			// Removing the internal keys changes the match objects in place. The MatchProfiles
			// built later from the same objects therefore lack sddocname and documentid as well.
			for (JsonElement matches: exactMatches) {
				JsonObject goldenProfileJson = matches.getAsJsonObject().get("profile").getAsJsonObject();
				goldenProfileJson.remove("sddocname");
				goldenProfileJson.remove("documentid");
				String id = goldenProfileJson.get("cuid").getAsString();
				if(id.equals(cuid)) {
					// The created values come from the stored survivor. If either key is missing,
					// an exception is thrown and wrapped below.
					createdAtlocal = goldenProfileJson.get("createdAt").getAsLong();
					createdBylocal = goldenProfileJson.get("createdBy").getAsString();
				}
				goldenProfileJsonArray.add(goldenProfileJson);
			}
			// The request goes last, so the stored profiles' scalar values take precedence over
			// its scalars, while arrays are united across all of them.
			goldenProfileJsonArray.add(searchRequestJson);
			JsonObject goldenProfileJson = createGoldenProfile(goldenProfileJsonArray);

			// After merging, the created values are reset to the survivor's, and the updated
			// values are set from this request.
			goldenProfileJson.addProperty("createdAt", createdAtlocal);
			goldenProfileJson.addProperty("createdBy", createdBylocal);
			// The other profiles are repointed before the survivor is written. A later addProfile
			// failure therefore leaves them pointing at a cuid whose merged profile was not
			// stored.
			updateDepGoldenProfiles(depGoldenProfileIds, cuid);
			logger.debug("depGoldenProfileIds: " + depGoldenProfileIds);
			goldenProfileJson.addProperty("cuid", cuid);
			goldenProfileJson.addProperty("updatedAt", updatedAt);
			goldenProfileJson.addProperty("updatedBy", updatedBy);

			addProfile(goldenProfileJson, GOLDEN_PROFILE, cuid);

			// An exact rule is built for every match, including the survivor itself, whose rule
			// has matchingCuid equal to sourceCuid.
			if(exactMatches.size() > 0) {
				for (int i =0; i<exactMatches.size();i++) {


					JsonObject emRuleObj = new JsonObject();
					JsonObject objects = exactMatches.get(i).getAsJsonObject();
					JsonObject profile1 = objects.get("profile").getAsJsonObject();

					JsonObject matchStats = objects.get("matchStats").getAsJsonObject();

					emRuleObj.addProperty("sourceCuid", cuid);
					emRuleObj.add("matchingCuid", profile1.get("cuid"));
					// The matchStats keys are copied flat into the rule. JsonObject.add replaces
					// existing members, so a matchStats key named sourceCuid or matchingCuid would
					// replace them, while the requestId and created values added afterwards
					// replace any matchStats keys of the same name.
					for(String key: matchStats.keySet()) {
						emRuleObj.add(key, matchStats.get(key));
					}

					emRuleObj.addProperty("requestId", requestId);
					result.put("matchRequestID", requestId);
					emRuleObj.addProperty("createdAt", createdAt);
					emRuleObj.addProperty("createdBy", createdBy);
					emRules.add(emRuleObj);
					// matchType is added only after the copy, so rule documents never carry it;
					// only the response entries do.
					matchStats.addProperty("matchType", "EXACT");
					objects.remove("matchStats");
					objects.add("matchStats", matchStats);
					String objectString = gson.toJson(objects);
					// Gson maps the match JSON onto MatchProfiles and ignores keys that the class
					// does not declare.
					MatchProfiles matches = new Gson().fromJson(objectString, MatchProfiles.class);
					matchProfiles.add(matches);
				}
			}
			// Partial rules point from the surviving cuid to each partially matched profile.
			if(partialMatches.size() > 0) {
				logger.debug("partialMatches.size: " + partialMatches.size());

				for(int i = 0; i< partialMatches.size(); i++) {

					JsonObject pmRuleObj = new JsonObject();
					JsonObject objects = partialMatches.get(i).getAsJsonObject();
					logger.debug("partialMatch(i): " + objects);
					JsonObject profile2 = objects.get("profile").getAsJsonObject();
					JsonObject matchStats = objects.get("matchStats").getAsJsonObject();
					logger.debug("partialMatches.profile: " + profile2);
					pmRuleObj.addProperty("sourceCuid", cuid);
					pmRuleObj.add("matchingCuid", profile2.get("cuid"));
					for(String key: matchStats.keySet()) {
						pmRuleObj.add(key, matchStats.get(key));
					}
					pmRuleObj.addProperty("requestId", requestId);
					result.put("matchRequestID", requestId);
					pmRuleObj.addProperty("createdAt", createdAt);
					pmRuleObj.addProperty("createdBy", createdBy);
					pmRules.add(pmRuleObj);
					matchStats.addProperty("matchType", "PARTIAL");
					objects.remove("matchStats");
					objects.add("matchStats", matchStats);
					String objectString = gson.toJson(objects);
					MatchProfiles matches = new Gson().fromJson(objectString, MatchProfiles.class);
					matchProfiles.add(matches);
				}
			}

		}catch(Exception e) {
			logger.error(requestId + " | manyExactMatch | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in manyExactMatch: "+ e.getMessage());
			
		}
		// This line is reached only when nothing was thrown; an error leaves the method through
		// the throw above.
		result.put("cuid", cuid);
		logger.info(requestId + " | manyExactMatch | Ended");
		return result;

	}
	/**
	 * Array handling is chosen by the first element: strings, numbers and booleans are kept as
	 * distinct strings, and object elements are deduplicated by JSON equality. Nulls, empty arrays
	 * and nested objects are dropped. For example, {phone:["1","2"],name:"A"} and
	 * {phone:["2","3"],name:"B"} give phone ["1","2","3"] and name "A".
	 */
	private JsonObject createGoldenProfile(ArrayList<JsonObject> goldenProfileJsons) {
		// merges the profiles: first value wins for scalars, arrays are united without duplicates
		logger.info(requestId + " | createGoldenProfile | Started");
		logger.debug("in createGoldenProfile");
		HashMap <String,String> string_map = new HashMap<String,String>();
		HashMap <String,ArrayList<String>> array_string_map = new HashMap<String,ArrayList<String>>();
		HashMap <String,ArrayList<JsonObject>> array_json_map = new HashMap<String,ArrayList<JsonObject>>();
		Gson gson = new Gson();
		for(JsonObject jsonObject: goldenProfileJsons) {
			// The map is used only to list the object's keys; the values are read from the
			// JsonObject itself.
			Map jfieldsmap = gson.fromJson(jsonObject, Map.class);

			Set<String> keyiterator = jfieldsmap.keySet();

			for(String key:keyiterator) {
				ArrayList<String> array_string_element = new ArrayList<String>();
				ArrayList<JsonObject> array_json_element = new ArrayList<JsonObject>();
				String string_element = new String();
				logger.debug(key + ": "+jsonObject.get(key).getClass().getSimpleName());
				if(jsonObject.get(key).getClass().getSimpleName().equalsIgnoreCase("JsonArray") && jsonObject.get(key).getAsJsonArray().size() > 0) {
					JsonArray jsonObjectElement = jsonObject.get(key).getAsJsonArray();
					// An array whose first element is an object but which later holds a primitive
					// throws in getAsJsonObject, and the calling branch method wraps that error.
					if(jsonObjectElement.get(0).getClass().getSimpleName().equalsIgnoreCase("JsonPrimitive")) {

						if(array_string_map.containsKey(key)) {
							array_string_element = array_string_map.get(key);

							for(JsonElement value:jsonObjectElement) {
								// The contains check also removes duplicates within a single
								// array, not only across profiles.
								if(array_string_element.contains(value.getAsString()) == false) {
									array_string_element.add(value.getAsString());
								}
							}
						}else {
							for(JsonElement value:jsonObjectElement) {
								if(array_string_element.contains(value.getAsString()) == false) {
									array_string_element.add(value.getAsString());
								}
							}
						}
						array_string_map.put(key, array_string_element);
					}else if(jsonObjectElement.get(0).getClass().getSimpleName().equalsIgnoreCase("JsonObject")){
						if(array_json_map.containsKey(key)) {
							array_json_element = array_json_map.get(key);
							for(JsonElement value:jsonObjectElement) {

								// JsonObject equality compares members, so two separately parsed
								// objects with the same content count as one.
								if(array_json_element.contains(value.getAsJsonObject()) == false) {
									array_json_element.add(value.getAsJsonObject());
								}
							}
						}else {
							for(JsonElement value:jsonObjectElement) {
								if(array_json_element.contains(value.getAsJsonObject()) == false) {
									array_json_element.add(value.getAsJsonObject());
								}
							}
						}
						array_json_map.put(key, array_json_element);
					}
				}else if(jsonObject.get(key).getClass().getSimpleName().equalsIgnoreCase("JsonPrimitive")) {
					// The first profile that has a key fixes its value, which makes the order of
					// the list decide which profile wins.
					if(string_map.containsKey(key) == false) {
						logger.debug( jsonObject.get(key).getAsString()) ;
						string_element = jsonObject.get(key).getAsString();

						string_map.put(key,string_element);
					}

				}
			}
		}
		// The three maps are serialized and parsed back to obtain JsonObjects that can be copied
		// into the result.
		String string_json = gson.toJson(string_map);
		String array_string_json = gson.toJson(array_string_map);
		String array_json_json = gson.toJson(array_json_map);
		JsonObject string_json_obj = new Gson().fromJson(string_json, JsonObject.class);
		JsonObject array_string_json_obj = new Gson().fromJson(array_string_json, JsonObject.class);
		JsonObject array_json_json_obj = new Gson().fromJson(array_json_json, JsonObject.class);

		logger.debug(string_json);
		logger.debug(array_string_json);
		logger.debug(array_json_json);
		JsonObject golden_json_object = new JsonObject();
		for(String key:string_map.keySet()) {
			// Scalars are re-added as strings, so a number 42 comes out as "42". This is why the
			// callers re-add the timestamps as numbers afterwards.
			String value = string_json_obj.get(key).getAsString();
			logger.debug("key = " +key+"; value = "+value);
			golden_json_object.addProperty(key, value);
		}
		for(String key:array_string_map.keySet()) {
			JsonArray value = array_string_json_obj.getAsJsonArray(key);
			logger.debug("key = " +key+"; value = "+value);
			// These array loops run after the scalar loop, so a key seen both as a scalar and as
			// an array ends with the array value.
			golden_json_object.add(key, value);
		}
		for(String key:array_json_map.keySet()) {
			JsonArray value = array_json_json_obj.getAsJsonArray(key);
			logger.debug("key = " +key+"; value = "+value);
			golden_json_object.add(key, value);
		}

		logger.debug(golden_json_object.toString());
		logger.debug("in createGoldenProfile here: " + golden_json_object.toString());
		
		logger.info(requestId + " | createGoldenProfile | Ended");
		return golden_json_object;
	}

	/**
	 * Sends the same partial update to every listed golden profile: newCuid, updatedAt and
	 * updatedBy are assigned, and updatedAt is sent as a quoted string. It stops at the first
	 * failure, and earlier updates stay. An empty list sends nothing.
	 */
	public void updateDepGoldenProfiles(ArrayList<String> depGoldenProfileIds, String cuid) throws InternalErrorException {
		logger.info(requestId + " | updateDepGoldenProfiles | Started");
		OkHttpClient client = new OkHttpClient();
		logger.debug("inside  updateDepGoldenProfiles");
		Gson gson = new Gson();
		// gson.toJson quotes and escapes the strings, and String.valueOf turns a null cuid into
		// the text "null".
		String profile = "{\"fields\":{\"newCuid\":{\"assign\":" + gson.toJson(String.valueOf(cuid)) + "},\"updatedAt\":{\"assign\":\"" + updatedAt + "\"},\"updatedBy\":{\"assign\":" + gson.toJson(String.valueOf(updatedBy)) + "}}}";
		try {
			for (String docId : depGoldenProfileIds) {
				String baseUrl = VESPA_DNS_URL+"/document/v1/"+GOLDEN_PROFILE+"/"+GOLDEN_PROFILE+"/docid/";
				String pathUrl = baseUrl+docId;
				logger.debug("Update Profile URL: "+pathUrl);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, profile);
				URL url = new URL(baseUrl);
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
				// docId is encoded separately from the base, for the same reason as in rollback.
				String correctEncodedURL = uri.toASCIIString() + encodePathSegment(docId);
				Request request = new Request.Builder()
						.url(correctEncodedURL)
						.put(body)
						.build();
				Response response = client.newCall(request).execute();
				int responseCode = response.code();
				if(responseCode == 200 || responseCode == 201 ) {
					response.body().close();
					logger.debug("Profile Updated Successfully: "+docId);

				}else {
					String errorBody = response.body().string();
					logger.debug("Error Updating Profile: "+docId);
					logger.error(requestId + " | updateDepGoldenProfiles | Error | "+ errorBody);
					// Thrown inside the try, so the catch below wraps it again with the same
					// prefix.
					throw new InternalErrorException("Exception occurred in updateDepGoldenProfiles: "+ errorBody);

				}
			}
		}catch (Exception e) {
			logger.error(requestId + " | updateDepGoldenProfiles | Error | "+ e.getMessage());
			throw new InternalErrorException("Exception occurred in updateDepGoldenProfiles: "+e.getMessage());
		}
		logger.info(requestId + " | updateDepGoldenProfiles | Ended");
	}

	/**
	 * Merges the single stored profile with the request and writes the result back under the
	 * stored cuid. No other profile is repointed. Rules and response entries are built as in
	 * manyExactMatch.
	 */
	private HashMap<String, String> oneExactMatch(JsonArray exactMatches, JsonObject searchResponseJsonSource,
			JsonObject searchRequestJson, JsonArray partialMatches) throws InternalErrorException {
		logger.info(requestId + " | oneExactMatch | Started");
		String cuid = null;
		Gson gson = new Gson();

		HashMap<String, String> result = new HashMap<String,String>();
		try {
			JsonObject oneProfile = exactMatches.get(0).getAsJsonObject().get("profile").getAsJsonObject();


			long createdAtlocal = 0;
			String createdBylocal = new String();

			cuid = oneProfile.get("cuid").getAsString();
			searchRequestJson.addProperty("cuid", cuid);
			ArrayList<JsonObject> goldenProfileJsons = new ArrayList<JsonObject>();
			// This is the same object as oneProfile. Its internal keys are removed before merging
			// so they are not stored.
			JsonObject goldenProfileInVespa = exactMatches.get(0).getAsJsonObject().getAsJsonObject("profile");
			goldenProfileInVespa.remove("sddocname");
			goldenProfileInVespa.remove("documentid");
			goldenProfileJsons.add(goldenProfileInVespa);

			// A stored profile without createdAt or createdBy throws here, and the error is
			// wrapped below.
			createdAtlocal = goldenProfileJsons.get(0).getAsJsonObject().get("createdAt").getAsLong();
			createdBylocal = goldenProfileJsons.get(0).getAsJsonObject().get("createdBy").getAsString();

			goldenProfileJsons.add(searchRequestJson);
			JsonObject goldenProfileJson = createGoldenProfile(goldenProfileJsons);

			goldenProfileJson.addProperty("createdAt", createdAtlocal);
			goldenProfileJson.addProperty("createdBy", createdBylocal);
			// No cuid is added after merging: the stored profile comes first in the list, so its
			// cuid wins the merge.
			goldenProfileJson.addProperty("updatedAt", updatedAt);
			goldenProfileJson.addProperty("updatedBy", updatedBy);

			addProfile(goldenProfileJson, GOLDEN_PROFILE, cuid);

			// Loops over the array, not the count, so every element present gets an exact rule.
			if(exactMatches.size() > 0) {
				for (int i =0; i<exactMatches.size();i++) {


					JsonObject emRuleObj = new JsonObject();
					JsonObject objects = exactMatches.get(i).getAsJsonObject();
					JsonObject profile = objects.get("profile").getAsJsonObject();

					JsonObject matchStats = objects.get("matchStats").getAsJsonObject();

					emRuleObj.addProperty("sourceCuid", cuid);
					emRuleObj.add("matchingCuid", profile.get("cuid"));
					for(String key: matchStats.keySet()) {
						emRuleObj.add(key, matchStats.get(key));
					}

					emRuleObj.addProperty("requestId", requestId);
					result.put("matchRequestID", requestId);

					emRuleObj.addProperty("createdAt", createdAt);
					emRuleObj.addProperty("createdBy", createdBy);
					emRules.add(emRuleObj);
					matchStats.addProperty("matchType", "EXACT");
					objects.remove("matchStats");
					objects.add("matchStats", matchStats);
					String objectString = gson.toJson(objects);
					MatchProfiles matches = new Gson().fromJson(objectString, MatchProfiles.class);
					matchProfiles.add(matches);
				}
			}
			if(partialMatches.size() > 0) {
				logger.debug("partialMatches.size: " + partialMatches.size());

				for(int i = 0; i< partialMatches.size(); i++) {

					JsonObject pmRuleObj = new JsonObject();
					JsonObject objects = partialMatches.get(i).getAsJsonObject();
					logger.debug("partialMatch(i): " + objects);
					JsonObject profile = objects.get("profile").getAsJsonObject();
					JsonObject matchStats = objects.get("matchStats").getAsJsonObject();
					logger.debug("partialMatches.profile: " + profile);
					pmRuleObj.addProperty("sourceCuid", cuid);
					pmRuleObj.add("matchingCuid", profile.get("cuid"));
					for(String key: matchStats.keySet()) {
						pmRuleObj.add(key, matchStats.get(key));
					}
					pmRuleObj.addProperty("requestId", requestId);
					result.put("matchRequestID", requestId);
					pmRuleObj.addProperty("createdAt", createdAt);
					pmRuleObj.addProperty("createdBy", createdBy);
					pmRules.add(pmRuleObj);
					matchStats.addProperty("matchType", "PARTIAL");
					objects.remove("matchStats");
					objects.add("matchStats", matchStats);
					String objectString = gson.toJson(objects);
					MatchProfiles matches = new Gson().fromJson(objectString, MatchProfiles.class);
					matchProfiles.add(matches);
				}
			}

		}catch(Exception e) {
			logger.error(requestId + " | oneExactMatch | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in oneExactMatch: "+e.getMessage());

		}
		result.put("cuid", cuid);
		logger.info(requestId + " | oneExactMatch | Ended");
		return result;

	}

	/**
	 * Stores the request as a brand-new golden profile and links it to any partial matches through
	 * partial rules.
	 */
	private HashMap<String, String> noExactMatch(int partialMatchCount, JsonArray partialMatches,
			JsonObject searchResponseJsonSource, JsonObject searchRequestJson) throws InternalErrorException {
		logger.info(requestId + " | noExactMatch | Started");
		String cuid = null;
		Gson gson = new Gson();
		HashMap<String, String> result = new HashMap<String, String>();
		try {

			if(!searchRequestJson.has("cuid")) {
				cuid = getUniqueID();
				searchRequestJson.addProperty("cuid", cuid);
			}else {
				// A caller-supplied cuid is upper-cased, so "ab12" is stored as "AB12".
				cuid = searchRequestJson.get("cuid").getAsString().toUpperCase();
				searchRequestJson.addProperty("cuid", cuid);
			}
			// Newly created profiles carry "None" here, while updateDepGoldenProfiles assigns a
			// surviving cuid to repointed ones.
			searchRequestJson.addProperty("newCuid", "None");


			searchRequestJson.addProperty("createdAt", createdAt);
			searchRequestJson.addProperty("createdBy", createdBy);
			searchRequestJson.addProperty("updatedAt", updatedAt);
			searchRequestJson.addProperty("updatedBy", updatedBy);

			addProfile(searchRequestJson, GOLDEN_PROFILE, cuid);

			// prepare the partial match rules
			if(partialMatchCount > 0 ) {
				logger.debug("partialMatches.size: " + partialMatches.size());

				for(int i = 0; i< partialMatches.size(); i++) {

					JsonObject pmRuleObj = new JsonObject();
					JsonObject objects = partialMatches.get(i).getAsJsonObject();
					logger.debug("partialMatch(i): " + objects);
					JsonObject profile = objects.get("profile").getAsJsonObject();
					JsonObject matchStats = objects.get("matchStats").getAsJsonObject();
					logger.debug("partialMatches.profile: " + profile);
					pmRuleObj.addProperty("sourceCuid", cuid);
					pmRuleObj.add("matchingCuid", profile.get("cuid"));
					for(String key: matchStats.keySet()) {
						pmRuleObj.add(key, matchStats.get(key));
					}
					pmRuleObj.addProperty("requestId", requestId);
					result.put("matchRequestID", requestId);
					pmRuleObj.addProperty("createdAt", createdAt);
					pmRuleObj.addProperty("createdBy", createdBy);
					pmRules.add(pmRuleObj);
					matchStats.addProperty("matchType", "PARTIAL");
					objects.remove("matchStats");
					objects.add("matchStats", matchStats);
					String objectString = gson.toJson(objects);
					MatchProfiles matches = new Gson().fromJson(objectString, MatchProfiles.class);
					matchProfiles.add(matches);
				}
			}
			
		}catch(Exception e) {
			logger.error(requestId + " | noExactMatch | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in noExactMatch: "+e.getMessage());
		}
		result.put("cuid", cuid);
		logger.info(requestId + " | noExactMatch | Ended");
		return result;
	}

	/**
	 * Modifies newProfile in place by removing the internal keys. It then posts it under the
	 * encoded id and returns 200 or 201; the callers here do not use the returned code. A non-2xx
	 * reply throws VespaRequestException, which the IOException catch does not intercept.
	 */
	private int addProfile(JsonObject newProfile, String entity, String id) throws InternalErrorException, VespaRequestException {
		logger.info(requestId + " | addProfile | Started");
		if(newProfile.has("sddocname")) {
			newProfile.remove("sddocname");
		}
		if(newProfile.has("documentid")) {
			newProfile.remove("documentid");
		}
		String responseData = null;
		logger.debug("in addProfile: ");
		logger.debug("newProfile : "+ newProfile.toString());
		try {

			logger.debug("id: " + id);
			OkHttpClient client = new OkHttpClient();
			logger.debug("url:" + VESPA_DNS_URL + "/document/v1/" + entity + "/" + entity + "/docid/" + id);
			logger.debug("body:{\"fields\":" + newProfile.toString() + "}");
			String testURL = VESPA_DNS_URL + "/document/v1/" + entity + "/" + entity + "/docid/" + id;
			logger.debug("testURL: " + testURL);
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, "{\"fields\":" + newProfile.toString() + "}");
			// The id is encoded here, so a caller-supplied cuid containing spaces or slashes stays
			// a single path segment.
			Request request = new Request.Builder().url(VESPA_DNS_URL + "/document/v1/" + entity + "/"+ entity + "/docid/" + encodePathSegment(id)).post(body).build();
			Response response = client.newCall(request).execute();
			int responseCode = response.code();
			logger.debug("response code: "+response.code());

			if(responseCode == 200 || responseCode == 201) {
				logger.debug("responseCode == "+responseCode);
				responseData = response.body().string();
				logger.debug("response data: "+responseData );
			}else {
				responseData = response.body().string();
				logger.debug("responseCode == "+responseCode);
				logger.error(requestId + " | addProfile | Error | "+ responseData);
				throw new VespaRequestException("Exception occurred in addProfile: "+responseData);
			}


			logger.info(requestId + " | addProfile | Ended");
			return responseCode;

		} catch (IOException e) {
			logger.error(requestId + " | addProfile | Error | "+ e.getMessage());
			throw new InternalErrorException("Exception occurred in addProfile: "+e.getMessage());

		}
	}
	/**
	 * Builds a GET search with a fixed YQL query, the request fields as the payload, fixed ranking
	 * and the configured chain, and returns the raw reply body. A non-2xx reply, or a null data
	 * value in the first hit, raises an error; errors thrown inside the try are wrapped once more
	 * by the final catch.
	 */
	public String callSearcher(JsonObject requestJSON) throws InternalErrorException {
		logger.info(requestId + " | callSearcher | Started");
		// The deep copy keeps the removal of cuid from reaching the caller's object, which start
		// parses later and which must keep any supplied cuid.
		JsonObject copyrequest = requestJSON.deepCopy();
		String searcherResponse = null;
		try {
			// A caller-supplied cuid is left out of the search payload so that it does not take
			// part in matching.
			if(copyrequest.has("cuid")) {
				copyrequest.remove("cuid");
			}
			copyrequest.addProperty("requestId", requestId);
			String requestString = copyrequest.toString();
			String payload ="{\"fields\":" +requestString+"}";
			logger.debug("in callSearcher: ");
			String yqlQuery = "select * from sources * where sddocname contains 'indvDedupe';";

			OkHttpClient client = new OkHttpClient();
			URL url = new URL(VESPA_DNS_URL + "/search/");
			// Query and fragment are left empty so that only the parameters built on the next line
			// follow the path.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
			String correctEncodedURL = uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery) + "&payload=" + Searcher.encodeQueryValue(payload) + "&ranking=rank&searchChain=" + Searcher.encodeQueryValue(VESPA_SEARCHER);
			logger.debug("request decoded: " +VESPA_DNS_URL + "/search/?yql="+yqlQuery+"&payload="+payload);
			logger.debug("request encoded: " + correctEncodedURL);
			Request request = new Request.Builder()
					.url(correctEncodedURL)
					.get()
					.build();	        
			Response response = client.newCall(request).execute();
			int responseCode = response.code();
			if(responseCode != 200 && responseCode != 201) {
				logger.debug("in responseCode =: " + responseCode);
				searcherResponse = response.body().string();
				logger.debug("response.body() " + searcherResponse);
				
				logger.error(requestId + " | callSearcher | Error | response code is non 200");
				throw new InternalErrorException("Exception occurred in callSearcher: response code is non 200");
			}

			logger.debug("in responseCode == : " + responseCode );
			logger.debug(response.toString());
			searcherResponse = response.body().string();
			logger.debug(searcherResponse);
			
			JsonObject searchResultJson = new Gson().fromJson(searcherResponse.toString(), JsonObject.class);
			JsonObject root = (JsonObject) searchResultJson.get("root");
			if(root.has("children")) {
				JsonArray children = root.get("children").getAsJsonArray();
				if(root.get("children").getAsJsonArray().size() > 0 ) {
					JsonObject child = children.get(0).getAsJsonObject();
					JsonObject fields = child.get("fields").getAsJsonObject();

					// A hit whose data is JSON null is rejected here, before start tries to read
					// counts from it.
					if(fields.get("data").isJsonNull()) {
						logger.error(requestId + " | callSearcher | Error | fields.get(data) is null");
						throw new InternalErrorException("Exception occurred in callSearcher: fields.get(data) is null");
					}
				}
			}
			logger.debug("response.body() " + searcherResponse);
			logger.info(requestId + " | callSearcher | Ended");
			return searcherResponse;	
			
		}catch (MalformedURLException e) {
			logger.error(requestId + " | callSearcher | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
		}catch (URISyntaxException e) {
			logger.error(requestId + " | callSearcher | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
		} catch (IOException e) {
			logger.error(requestId + " | callSearcher | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
		}catch (Exception e) {
			logger.error(requestId + " | callSearcher | Error | "+e.getMessage());
			throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
		}

	}
	/**
	 * Returns a random UUID in upper case: 36 characters with hyphens.
	 */
	public String getUniqueID() {
		logger.info(requestId + " | getUniqueID | Started");
		String id = UUID.randomUUID().toString().toUpperCase();
		return id;
	}

	/**
	 * URLEncoder encodes for form data, turning spaces into '+', which is then replaced with %20.
	 * A literal '+' was already encoded as %2B, so "a b+c/d" becomes "a%20b%2Bc%2Fd". A null value
	 * becomes "null".
	 */
	private static String encodePathSegment(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
	}
	
}
