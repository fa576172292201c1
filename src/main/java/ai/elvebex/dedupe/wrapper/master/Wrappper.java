/*
 * Runs one dedupe write for a customer record and builds the enriched reply. decisionFunction
 * copies the Vespa settings into fields and turns the request body into a JsonObject. For POST it
 * looks up the customerId in the customer mapping to choose between updating an existing golden
 * profile and creating a new one; for PUT it first checks that the path cuid exists. Once the
 * golden-profile engine returns a cuid, mapping rows are written or repointed to that cuid, a
 * history document keyed by the request id is posted to Vespa, and the reply data is assembled
 * from golden-profile, mapping and history lookups. The helpers read the fields set at the start
 * of decisionFunction, so the public search and response-building methods need decisionFunction to
 * have run first on the same instance.
 */
package ai.elvebex.dedupe.wrapper.master;

import ai.elvebex.dedupe.core.engine.create.CreateAPI;
import ai.elvebex.dedupe.core.engine.update.UpdateAPI;
import ai.elvebex.dedupe.core.read.CuidSearch;
import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.exceptions.NoPathVariableError;
import ai.elvebex.dedupe.utility.exceptions.NoRecordException;
import ai.elvebex.dedupe.utility.exceptions.NoSearchableFieldsException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;
import ai.elvebex.dedupe.wrapper.mapping.CustomerMapping;
import ai.elvebex.dedupe.wrapper.master.request.Body;
import ai.elvebex.dedupe.wrapper.master.request.RequestClass;
import ai.elvebex.dedupe.wrapper.master.response.Data;
import ai.elvebex.dedupe.wrapper.master.response.ResponseClass;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-request state in instance fields, so one instance serves one request at a time; calls
 * that overlap on a shared instance would overwrite each other's request id and settings.
 */
public class Wrappper {
	
	Logger logger = LoggerFactory.getLogger(Wrappper.class);
	
	/**
	 * Source customer id from the request body. An empty string means no id, and POST then creates
	 * a profile without a mapping lookup or a mapping row.
	 */
	String customerId = new String();
	

	Gson gson = new Gson();
	/**
	 * Vespa document type names and base URL, copied from InitializeVariables at the start of
	 * decisionFunction. They serve as YQL source names, and for history also as the namespace and
	 * document type in the document API path.
	 */
	String GOLDEN_PROFILE ;
	String PROFILE_HISTORY;
	String VESPA_DNS_URL;
	/**
	 * Author written into the created and updated fields: the configured default unless the
	 * request body supplies createdBy.
	 */
	String createdBy;
	/**
	 * Upper-case random UUID made for each decisionFunction call. It tags each log line, is added
	 * to the downstream request bodies, and becomes the history document id.
	 */
	String requestId;

	// All new request will be send to this function
	public ResponseClass decisionFunction(RequestClass request,InitializeVariables vespaVariable) {
		
		requestId = UUID.randomUUID().toString().toUpperCase();
		logger.info(requestId + " | decisionFunction | Started | Dedupe Process Started");
		logger.debug(request.toString());
		this.createdBy = vespaVariable.getCreatedBy();
		logger.debug(this.createdBy);
		String requestMethod = new String();
		Body requestBody = new Body();
		
		String cuid = new String() ;
		String newCuid = new String();
		JsonObject mappingProfile = new JsonObject();
		// Stays empty when the engine reply has no deprecatedCuids, so the repointing loops below
		// run zero times.
		JsonArray deprecatedCuids = new JsonArray();
		
		Data data = new Data();
		ArrayList<String> depcuidlist =  new ArrayList<String>();
		
		ResponseClass response = new ResponseClass();
		
		try {
			// Settings are copied into fields before any helper runs, because the helpers and the
			// public search methods read them from the instance rather than from vespaVariable.
			GOLDEN_PROFILE = vespaVariable.getGoldenProfiles();
			VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
			PROFILE_HISTORY = vespaVariable.getProfileHistory();
			
			requestMethod = request.getRequestMethod();			
			requestBody = request.getBody();
			
			// The current time is formatted with milliseconds and zone. It is parsed back below
			// only when the body has no createdAt, which yields the current epoch milliseconds.
			Date today = Calendar.getInstance().getTime();
			SimpleDateFormat crunchifyFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
			String currentTime = crunchifyFormat.format(today);
			
			// Round-tripping the typed Body through Gson gives a mutable JsonObject, so keys can
			// be added and removed before it is re-read as each engine's request type.
			String requestBody_string = gson.toJson(requestBody);
			JsonObject requestBody_json = new Gson().fromJson(requestBody_string, JsonObject.class);
			
			if (requestBody.getCustomerId() != null) {
				customerId = requestBody.getCustomerId();			
			}

			long createdAt;
			// A createdAt of 0 counts as absent and is replaced with the current time. Either way
			// the key is dropped from the JSON so each branch can add createdAt or updatedAt
			// itself; for example, createdAt 5000 in the body is sent as updatedAt 5000 on an
			// update.
			if (requestBody.getCreatedAt() != 0) {
				createdAt = requestBody.getCreatedAt();
				requestBody_json.remove("createdAt");
			} else {
				Date date = crunchifyFormat.parse(currentTime);
				createdAt = date.getTime();
				requestBody_json.remove("createdAt");
			}
			
			// A createdBy in the body overrides the configured author for the rest of this
			// request. It is removed here so each branch can re-add it under the right key.
			if (requestBody.getCreatedBy() != null){
				this.createdBy = requestBody.getCreatedBy();
				requestBody_json.remove("createdBy");
			}
			
			// Tags the record with the request id so the engines and the history document carry
			// it.
			requestBody_json.addProperty("requestId", requestId);
			// Only POST and PUT are handled; any other method returns the response without a code
			// or message being set here.
			if (requestMethod.equals("POST")) {
				
				JsonObject mapping_response = new JsonObject();
				boolean isPresent = false;
				// The mapping lookup runs only when a customerId is present. Without one,
				// isPresent stays false and a new golden profile is created.
				if (!customerId.isEmpty()) {
					mapping_response = searchCustomerMapping("customerId", customerId, vespaVariable);
					isPresent = mapping_response.get("isPresent").getAsBoolean();
				}
								
				// Both POST branches send updatedAt and updatedBy; the create branch adds
				// createdAt and createdBy as well.
				requestBody_json.addProperty("updatedAt",createdAt);
				requestBody_json.addProperty("updatedBy", this.createdBy);

				
				if (isPresent) {
					// The cuid comes from the mapping record found for this customerId.
					cuid = mapping_response.get("cuid").getAsString();
					JsonObject updateGP_response = updateGoldenProfileInVespa(cuid, requestBody_json,vespaVariable);
					
					// The update engine may merge other golden profiles into this one and report
					// their cuids as deprecatedCuids.
					if (updateGP_response.has("deprecatedCuids")) {
						deprecatedCuids = updateGP_response.get("deprecatedCuids").getAsJsonArray();
					}
					
					// The engine's cuid may differ from the input cuid, so mappings are keyed off
					// newCuid from here on.
					newCuid = updateGP_response.get("cuid").getAsString();
					// One payload repoints every affected mapping to newCuid;
					// updateCustomerMapping also adds requestId to it on each call.
					JsonObject mappingupdateprofile = new JsonObject();
					mappingupdateprofile.addProperty("newCuid",newCuid);
					mappingupdateprofile.addProperty("updatedAt",createdAt);
					mappingupdateprofile.addProperty("updatedBy", this.createdBy);
					
					// Repoints the mapping row of newCuid itself; a 404 here is tolerated inside
					// updateCustomerMapping.
					updateCustomerMapping(mappingupdateprofile, newCuid,vespaVariable);
					
					// Each deprecated cuid's mapping is repointed to newCuid, so later lookups by
					// customerId reach the surviving profile.
					for (JsonElement depcuid_element : deprecatedCuids) {
						String depcuid = depcuid_element.getAsString();
						updateCustomerMapping(mappingupdateprofile, depcuid,vespaVariable);
						depcuidlist.add(depcuid);
					}
					
					response.setResponseCode(200);
					response.setResponseMessage("Profile Updated Successfully");
					
					// Before the history write the record is put into creation form: createdAt and
					// createdBy are ensured, updatedAt and updatedBy are removed, and the final
					// cuid is added.
					if (!requestBody_json.has("createdAt")) { requestBody_json.addProperty("createdAt", createdAt); }			
					if (!requestBody_json.has("createdBy")) { requestBody_json.addProperty("createdBy", this.createdBy); }			
					
					if (requestBody_json.has("updatedAt")) { requestBody_json.remove("updatedAt"); }			
					if (requestBody_json.has("updatedBy")) { requestBody_json.remove("updatedBy"); }
					
					requestBody_json.addProperty("cuid", newCuid);					
					// History is written before the response data is built, so the enrichment
					// lookups below run after the write.
					addHistoryProfile(requestBody_json,requestId);
					// createResponseData builds matchDetails, requestId and deprecatedProfiles
					// from the engine reply. updateResponseData then adds the full golden profile
					// for the reply cuid and converts the whole object to Data.
					data = updateResponseData(createResponseData(updateGP_response, vespaVariable), updateGP_response, vespaVariable);
					response.setData(data);
										
				}
				// NO Profile found , create a new profile in vespa
				else {
					
					// creating golden profile					
					requestBody_json.addProperty("createdAt", createdAt);
					requestBody_json.addProperty("createdBy", this.createdBy);
					
					// A 400 from the create engine surfaces as NoSearchableFieldsException and
					// becomes a 400 response through the catch below.
					JsonObject addGP_response = createGoldenProfileInVespa(requestBody_json,vespaVariable);
					
					String matchType = addGP_response.get("matchType").getAsString();
					
					if (addGP_response.has("deprecatedCuids")) {
						deprecatedCuids = addGP_response.get("deprecatedCuids").getAsJsonArray();
					} 
					
					newCuid = addGP_response.get("cuid").getAsString();
					JsonObject mappingupdateprofile = new JsonObject();
					mappingupdateprofile.addProperty("newCuid",newCuid);
					mappingupdateprofile.addProperty("updatedAt",createdAt);
					mappingupdateprofile.addProperty("updatedBy", this.createdBy);
					
					// Update mapping with new customer
					
					if (!customerId.isEmpty()) {
						mappingProfile.addProperty("cuid", newCuid);
						mappingProfile.addProperty("customerId", customerId);
						mappingProfile.addProperty("createdAt", createdAt);
						mappingProfile.addProperty("createdBy", createdBy);
						mappingProfile.addProperty("updatedAt", createdAt);
						mappingProfile.addProperty("updatedBy", createdBy);
						
						createCustomerMapping(mappingProfile,vespaVariable);					
					}

					// Deprecated cuids returned by the create engine are repointed the same way as
					// in the update branch.
					for (JsonElement depcuid_element : deprecatedCuids) {
						String depcuid = depcuid_element.getAsString();
						updateCustomerMapping(mappingupdateprofile, depcuid,vespaVariable);
						depcuidlist.add(depcuid);
					}
					response.setResponseCode(200);
					response.setResponseMessage("Profile added Successfully");
					
					// createdAt and createdBy are already present from above, so in practice only
					// the updated keys are stripped before the history write.
					if (!requestBody_json.has("createdAt")) { requestBody_json.addProperty("createdAt", createdAt); }			
					if (!requestBody_json.has("createdBy")) { requestBody_json.addProperty("createdBy", this.createdBy); }			
					
					if (requestBody_json.has("updatedAt")) { requestBody_json.remove("updatedAt"); }			
					if (requestBody_json.has("updatedBy")) { requestBody_json.remove("updatedBy"); }
					
					requestBody_json.addProperty("cuid", newCuid);					
					addHistoryProfile(requestBody_json,requestId);				
					data = updateResponseData(createResponseData(addGP_response, vespaVariable), addGP_response, vespaVariable);
					response.setData(data);
				}

			} else if (requestMethod.equals("PUT")) {
				// An empty path variable is rejected with 400 before any lookup runs.
				if (request.getParameter().getParamValue().isEmpty()) {
					logger.error(requestId + " | decisionFunction | Error | Path variable is empty");
					throw new NoPathVariableError(400, "Path variable is empty.");
				}
				cuid = request.getParameter().getParamValue();
				
				// The PUT target must already exist as a golden profile. A 404 from CuidSearch
				// maps to isPresent false and then to a 404 response.
				JsonObject mapping_response = searchCuidInGoldenProfile(cuid,vespaVariable);
				boolean isPresent = mapping_response.get("isPresent").getAsBoolean();
				
				if (isPresent) {
					
					// PUT sends only update metadata to the engine; creation metadata is added
					// afterwards, and only for the history record.
					requestBody_json.addProperty("updatedAt",createdAt);
					requestBody_json.addProperty("updatedBy", this.createdBy);
					
					
					JsonObject updateGP_response = updateGoldenProfileInVespa(cuid, requestBody_json,vespaVariable);
					
					if (updateGP_response.has("deprecatedCuids")) {
						deprecatedCuids = updateGP_response.get("deprecatedCuids").getAsJsonArray();
					}
					
					newCuid = updateGP_response.get("cuid").getAsString();
					JsonObject mappingupdateprofile = new JsonObject();
					mappingupdateprofile.addProperty("newCuid",newCuid);
					mappingupdateprofile.addProperty("updatedAt",createdAt);
					mappingupdateprofile.addProperty("updatedBy", this.createdBy);
					
					updateCustomerMapping(mappingupdateprofile, newCuid,vespaVariable);
					
					for (JsonElement depcuid_element : deprecatedCuids) {
						String depcuid = depcuid_element.getAsString();
						updateCustomerMapping(mappingupdateprofile, depcuid,vespaVariable);
						depcuidlist.add(depcuid);
					}
					
					response.setResponseCode(200);
					response.setResponseMessage("Profile updated Successfully");
					
					if (!requestBody_json.has("createdAt")) { requestBody_json.addProperty("createdAt", createdAt); }			
					if (!requestBody_json.has("createdBy")) { requestBody_json.addProperty("createdBy", this.createdBy); }			
					
					if (requestBody_json.has("updatedAt")) { requestBody_json.remove("updatedAt"); }			
					if (requestBody_json.has("updatedBy")) { requestBody_json.remove("updatedBy"); }
					
					requestBody_json.addProperty("cuid", newCuid);					
					addHistoryProfile(requestBody_json,requestId);
					data = updateResponseData(createResponseData(updateGP_response, vespaVariable), updateGP_response, vespaVariable);
					response.setData(data);
					
					
				} else {				
					response.setResponseCode(404);
					response.setResponseMessage("No Profile available for the cuid: " + cuid);
				}
			}

		} catch (InternalErrorException e) {
			response.setResponseCode(500);
			response.setResponseMessage(e.getMessage());
		} catch (ParseException e) {
			response.setResponseCode(500);
			response.setResponseMessage(e.getMessage());
		} catch (NoPathVariableError e) {
			response.setResponseCode(400);
			response.setResponseMessage(e.getMessage());
		} catch (IOException e) {
			response.setResponseCode(500);
			response.setResponseMessage(e.getMessage());
		} catch (URISyntaxException e) {
			response.setResponseCode(500);
			response.setResponseMessage(e.getMessage());
		} catch (NoSearchableFieldsException e) {
			response.setResponseCode(400);
			response.setResponseMessage(e.getMessage());
		} catch (NoRecordException e) {
			response.setResponseCode(404);
			response.setResponseMessage(e.getMessage());
		} 
		
		logger.info(requestId + " | decisionFunction | Ended | Dedupe Process Ended");
		
		return response;
	}
	
	/**
	 * Asks CustomerMapping for the mapping row whose key ("customerId" or "cuid") equals param. A
	 * 200 returns the reply's data object with isPresent true, from which callers read cuid or
	 * customerIds. A 404 returns an object holding only isPresent false, and any other code throws
	 * InternalErrorException carrying the whole reply.
	 */
	private JsonObject searchCustomerMapping(String key, String param,InitializeVariables vespaVariable) throws InternalErrorException {
		logger.info(requestId + " | searchCustomerMapping | Started");
		logger.debug("in searchCustomerMapping: ");
		JsonObject requestBody = new JsonObject();
		JsonObject parameter = new JsonObject();
		parameter.addProperty("key", key);
		parameter.addProperty("paramValue", param);
		requestBody.add("parameter", parameter);
		requestBody.addProperty("requestMethod", "GET");
		
		// Gson converts the hand-built JSON into the mapping module's typed request; the body
		// carrying requestId is attached afterwards.
		String requestBodyString = gson.toJson(requestBody);
		ai.elvebex.dedupe.wrapper.mapping.request.RequestClass requestClassBody = new Gson().fromJson(requestBodyString, ai.elvebex.dedupe.wrapper.mapping.request.RequestClass.class);
	
		ai.elvebex.dedupe.wrapper.mapping.request.Body body = new ai.elvebex.dedupe.wrapper.mapping.request.Body();
		body.setRequestId(requestId);
		requestClassBody.setBody(body);
		
		CustomerMapping mapping = new CustomerMapping();
		 
		ai.elvebex.dedupe.wrapper.mapping.response.ResponseClass response = mapping.decisionFunction(requestClassBody,vespaVariable);
			
		int responseCode = response.getResponseCode();
		// The typed reply is turned back into JSON so its data can be read generically.
		String resultData = gson.toJson(response);
		JsonObject resultDataObject = new Gson().fromJson(resultData, JsonObject.class);
				
		JsonObject result = new JsonObject();
		if (responseCode == 200) {
			result = resultDataObject.get("data").getAsJsonObject();
			result.addProperty("isPresent", true);
		} else if (responseCode == 404) {
			result.addProperty("isPresent", false);
		}
		else {
			logger.error(requestId + " | searchCustomerMapping | Error | " + resultDataObject);
			throw new InternalErrorException("Exception occurred in searchCustomerMapping: " + resultDataObject);
		}
		logger.info(requestId + " | searchCustomerMapping | Ended");
		return result;
	}
	
	
	/**
	 * Posts a new mapping row through CustomerMapping and modifies the caller's profile by adding
	 * requestId to it. Only 200 counts as success; any other code throws InternalErrorException.
	 */
	private void createCustomerMapping (JsonObject profile,InitializeVariables vespaVariable) throws InternalErrorException {
		logger.info(requestId + " | createCustomerMapping | Started");
		logger.debug("in createCustomerMapping: ");
		JsonObject requestBody = new JsonObject();
		profile.addProperty("requestId", requestId);
		requestBody.add("body", profile);
		
		requestBody.addProperty("requestMethod", "POST");
		String requestBodyString = gson.toJson(requestBody);
		ai.elvebex.dedupe.wrapper.mapping.request.RequestClass requestClassBody = new Gson().fromJson(requestBodyString, ai.elvebex.dedupe.wrapper.mapping.request.RequestClass.class);
			
		CustomerMapping mapping = new CustomerMapping();
		
		ai.elvebex.dedupe.wrapper.mapping.response.ResponseClass response = mapping.decisionFunction(requestClassBody,vespaVariable);
		int responseCode = response.getResponseCode();
		String resultData = gson.toJson(response);
		JsonObject resultDataObject = new Gson().fromJson(resultData, JsonObject.class);
			
		if (responseCode == 200) {
			logger.debug("Mapping added successfully");
		} else {
			logger.error(requestId + " | createCustomerMapping | Error | " + resultDataObject);
			throw new InternalErrorException("Exception occurred in createCustomerMapping: " + resultDataObject);
		}
		logger.info(requestId + " | createCustomerMapping | Ended");
	}
	


	/**
	 * Sends a PUT to CustomerMapping, with param as the path value and profile, which carries
	 * newCuid, as the body. A 404 is logged and ignored, so a cuid with no mapping row does not
	 * fail the request; other non-200 codes throw InternalErrorException.
	 */
	private void updateCustomerMapping(JsonObject profile, String param,InitializeVariables vespaVariable) throws InternalErrorException {
		logger.info(requestId + " | updateCustomerMapping | Started");
		logger.debug("in updateCustomerMapping: ");
		JsonObject parameter = new JsonObject();
		parameter.addProperty("paramValue", param);
		JsonObject requestBody = new JsonObject();
		requestBody.add("parameter", parameter);
		
		profile.addProperty("requestId", requestId);
		requestBody.add("body", profile);		
		requestBody.addProperty("requestMethod", "PUT");
		

		String requestBodyString = gson.toJson(requestBody);
		ai.elvebex.dedupe.wrapper.mapping.request.RequestClass requestClassBody = new Gson().fromJson(requestBodyString, ai.elvebex.dedupe.wrapper.mapping.request.RequestClass.class);
	
		CustomerMapping mapping = new CustomerMapping();
		
		ai.elvebex.dedupe.wrapper.mapping.response.ResponseClass response = mapping.decisionFunction(requestClassBody,vespaVariable);
		int responseCode = response.getResponseCode();
		String resultData = gson.toJson(response);
		JsonObject resultDataObject = new Gson().fromJson(resultData, JsonObject.class);

		
		if (responseCode == 200) {
			logger.debug("Mapping updated successfully");
		} else if (responseCode == 404) {
			logger.debug("Mapping not found for cuid: " + param);
		} else {
			logger.error(requestId + " | updateCustomerMapping | Error | " + resultDataObject);
			throw new InternalErrorException("Exception occurred in updateCustomerMapping: " + resultDataObject);
		}
		logger.info(requestId + " | updateCustomerMapping | Ended");
	}

	/**
	 * Passes the whole record to CreateAPI and returns its data object, which callers read for
	 * cuid, matchType, matchProfiles and deprecatedCuids. A 400 is rethrown as
	 * NoSearchableFieldsException with the engine's message; other non-200 codes throw
	 * InternalErrorException.
	 */
	private JsonObject createGoldenProfileInVespa(JsonObject profile,InitializeVariables vespaVariable)
			throws InternalErrorException, IOException, URISyntaxException, NoSearchableFieldsException {
		logger.info(requestId + " | createGoldenProfileInVespa | Started");
		logger.debug("in createGoldenProfileInVespa: ");
		
		String requestBodyString = gson.toJson(profile);
		ai.elvebex.dedupe.core.engine.create.request.RequestClass requestClassBody = new Gson().fromJson(requestBodyString, ai.elvebex.dedupe.core.engine.create.request.RequestClass.class);
		CreateAPI create = new CreateAPI();
		
		ai.elvebex.dedupe.core.engine.create.response.ResponseClass response = create.decisionFunction(requestClassBody,vespaVariable);

		int responseCode = response.getResponseCode();
		String resultData = gson.toJson(response);
		JsonObject resultDataObject = new Gson().fromJson(resultData, JsonObject.class);
		JsonObject result = new JsonObject();
		
		if (responseCode == 200) {
			result = resultDataObject.get("data").getAsJsonObject();
		}else if (responseCode == 400) {
			throw new NoSearchableFieldsException(resultDataObject.get("responseMessage").getAsString());
		} else {
			logger.error(requestId + " | createGoldenProfileInVespa | Error | " + resultDataObject);
			throw new InternalErrorException("Exception occurred in createGoldenProfileInVespa: " + resultDataObject);
		}
		
		logger.info(requestId + " | createGoldenProfileInVespa | Ended");
		return result;
	}

	/**
	 * Wraps the cuid and the record into an UpdateAPI PUT request and returns the reply's data.
	 * Status handling matches createGoldenProfileInVespa: 400 becomes NoSearchableFieldsException
	 * and other non-200 codes become InternalErrorException.
	 */
	private JsonObject updateGoldenProfileInVespa(String cuid, JsonObject profile,InitializeVariables vespaVariable)
			throws InternalErrorException, IOException, URISyntaxException, NoSearchableFieldsException {
		logger.info(requestId + " | updateGoldenProfileInVespa | Started");
		logger.debug("in updateGoldenProfileInVespa: ");
		
		JsonObject parameter = new JsonObject();
		parameter.addProperty("cuid", cuid);
		JsonObject requestBody = new JsonObject();
		requestBody.add("parameter", parameter);
		requestBody.add("body", profile);
		requestBody.addProperty("requestMethod", "PUT");
		
		String requestBodyString = gson.toJson(requestBody);

		ai.elvebex.dedupe.core.engine.update.request.RequestClass requestClassBody = new Gson().fromJson(requestBodyString, ai.elvebex.dedupe.core.engine.update.request.RequestClass.class);
		UpdateAPI update = new UpdateAPI();
		ai.elvebex.dedupe.core.engine.update.response.ResponseClass response = update.decisionFunction(requestClassBody,vespaVariable);

		int responseCode = response.getResponseCode();
		String resultData = gson.toJson(response);
		JsonObject resultDataObject = new Gson().fromJson(resultData, JsonObject.class);
		JsonObject result = new JsonObject();
		
		if (responseCode == 200) {
			result = resultDataObject.get("data").getAsJsonObject();
		}else if (responseCode == 400) {
			throw new NoSearchableFieldsException(resultDataObject.get("responseMessage").getAsString());
		} else {
			logger.error(requestId + " | updateGoldenProfileInVespa | Error | " + resultDataObject);
			throw new InternalErrorException("Exception occurred in updateGoldenProfileInVespa: " + resultDataObject);
		}
		
		
		logger.info(requestId + " | updateGoldenProfileInVespa | Ended");
		return result;
		
	}
	
	/**
	 * Checks through CuidSearch whether a golden profile with this cuid exists. A 200 yields its
	 * data plus isPresent true, a 404 gives an object with only isPresent false, and any other
	 * code throws InternalErrorException.
	 */
	private JsonObject searchCuidInGoldenProfile(String cuid,InitializeVariables vespaVariable) throws InternalErrorException {
		logger.info(requestId + " | searchCuidInGoldenProfile | Started");
		logger.debug("in searchCuidInGoldenProfile: ");
		
		JsonObject parameter = new JsonObject();
		parameter.addProperty("cuid", cuid);
		JsonObject body = new JsonObject();
		body.addProperty("requestId", requestId);
		
		JsonObject requestBody = new JsonObject();
		requestBody.add("parameter", parameter);
		requestBody.add("body", body);
		
		String requestBodyString = gson.toJson(requestBody);

		ai.elvebex.dedupe.core.read.request.RequestClass  requestClassBody = new Gson().fromJson(requestBodyString, ai.elvebex.dedupe.core.read.request.RequestClass.class);
		CuidSearch cuidSearch = new CuidSearch();
		
		
		ai.elvebex.dedupe.core.read.response.ResponseClass response = cuidSearch.decisionFunction(requestClassBody,vespaVariable);
		
		int responseCode = response.getResponseCode();
		String resultData = gson.toJson(response);
		JsonObject resultDataObject = new Gson().fromJson(resultData, JsonObject.class);
		JsonObject result = new JsonObject();
		
		if (responseCode == 200) {
			result = resultDataObject.get("data").getAsJsonObject();
			result.addProperty("isPresent", true);
		} else if (responseCode == 404){
			result.addProperty("isPresent", false);
		}else {
			logger.error(requestId + " | searchCuidInGoldenProfile | Error | " + resultDataObject);
			throw new InternalErrorException("Exception occurred in searchCuidInGoldenProfile: " + resultDataObject);
		}
		
		logger.info(requestId + " | searchCuidInGoldenProfile | Ended");
		return result;
	}

	/**
	 * Stores profile as a new document of type PROFILE_HISTORY through the Vespa document API,
	 * using the request id as document id, so each request leaves one history entry. The field map
	 * is wrapped under a "fields" key, as the document API expects. A 200 or 201 counts as
	 * success; other codes and IO failures raise InternalErrorException.
	 */
	private void addHistoryProfile (JsonObject profile,String requestId)
					throws InternalErrorException {

			logger.info(requestId + " | addHistoryProfile | Started");
			logger.debug("in addProfile: ");
			try {
				logger.debug("requestId: " + requestId);
				OkHttpClient client = new OkHttpClient();
				logger.debug("url:" + VESPA_DNS_URL + "/document/v1/" + PROFILE_HISTORY + "/" + PROFILE_HISTORY + "/docid/" + requestId);
				logger.debug("body:{\"fields\":" + profile.toString() + "}" );
				// With PROFILE_HISTORY set to ph, the path is /document/v1/ph/ph/docid/ followed
				// by the request id; the type name fills both the namespace and the document-type
				// segments.
				String testURL=VESPA_DNS_URL + "/document/v1/" + PROFILE_HISTORY + "/" + PROFILE_HISTORY + "/docid/" + requestId;
				logger.debug("testURL: " + testURL);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, "{\"fields\":" + profile.toString() + "}");
				Request request = new Request.Builder()
						.url(VESPA_DNS_URL + "/document/v1/" + PROFILE_HISTORY + "/" + PROFILE_HISTORY + "/docid/" + requestId)
						.post(body).build();
				Response response = client.newCall(request).execute();
				int responseCode = response.code();
				logger.debug("response code: " + response.code());
				if (responseCode == 200 || responseCode == 201) {
					logger.debug("responseCode == " + responseCode);
					logger.debug("History Profile Created Successfully");
					// The success body is not read, so it is closed here to release the
					// connection.
					response.body().close();
					
				} else {
					throw new InternalErrorException("Exception occurred in addHistoryProfile: " + response.body().string());
				}
			} catch (IOException e) {
				logger.error(requestId + " | addHistoryProfile | Error | " + e.getMessage());
				throw new InternalErrorException("Exception occurred in addHistoryProfile: " + e.getMessage());
			}
			logger.info(requestId + " | addHistoryProfile | Ended");
		}
	
	// Escapes a value for use inside a single-quoted YQL string literal
	private static String escapeYqlValue(String value) {
		// Null passes through, and the callers then concatenate it into the query as the text
		// null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped. Example: a'b becomes a\'b. Escaping
		// quotes first would turn that added backslash into \\, and the quote would then end the
		// literal.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Returns the newest history document for customerId, ordered by createdAt with limit 1, with
	 * sddocname and documentid removed and isPresent true. When the search has no hits it returns
	 * an object holding only isPresent false. Any failure, including a non-2xx reply, is rethrown
	 * as InternalErrorException.
	 */
	public JsonObject searchProfileHistory(String customerId) throws InternalErrorException, NoRecordException {
		logger.info(requestId + " | searchProfileHistory | Started");
		String searcherResponse = null;
		try {
			logger.debug("in searchProfileHistory: ");
			// The customer id is escaped because it sits inside a single-quoted YQL literal.
			String yqlQuery = "select * from sources " + PROFILE_HISTORY + " where customerId contains '" + escapeYqlValue(customerId) + "' order by createdAt desc limit 1;";
			OkHttpClient client = new OkHttpClient();
			
			// The base URL is rebuilt through URI with the host passed through IDN.toASCII, so a
			// non-ASCII host yields an ASCII URL. The YQL is appended separately after encoding
			// with Searcher.encodeQueryValue.
			URL url = new URL(VESPA_DNS_URL+"/search/");  
			URI uri = new URI(url.getProtocol()  , url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null  , null);
			
			String correctEncodedURL=uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery);
			logger.debug("request decoded: " + VESPA_DNS_URL+"/search/?yql=" + yqlQuery);
			logger.debug("request encoded: " + correctEncodedURL);
			
			Request request = new Request.Builder().url(correctEncodedURL).get().build(); 
			Response response = client.newCall(request).execute();
			int responseCode = response.code();
			
			if (responseCode == 200 || responseCode == 201) {
				logger.debug("in responseCode == : " + responseCode);
				searcherResponse = response.body().string();
				JsonObject searchResultJson = new Gson().fromJson(searcherResponse, JsonObject.class);
				// The search result keeps hits in root.children, and that key is absent when
				// nothing matches.
				JsonObject root = (JsonObject) searchResultJson.get("root");
				JsonObject fields;
				if (root.has("children")) {
					JsonArray children = root.get("children").getAsJsonArray();
					// Only the first hit is used; the descending createdAt order with limit 1
					// makes it the newest.
					JsonObject child = children.get(0).getAsJsonObject();
					fields = child.get("fields").getAsJsonObject();
					logger.debug(fields.toString());
					fields.remove("sddocname");
					fields.remove("documentid");
					fields.addProperty("isPresent", true);
					logger.info(requestId + " | searchProfileHistory | Ended");
					return fields;
				} else {
					fields = new JsonObject();
				}
				fields.addProperty("isPresent", false);
				logger.info(requestId + " | searchProfileHistory | Ended");
				return fields;

			} else {
				logger.debug("in responseCode =: " + responseCode);
				searcherResponse = response.body().string();
				logger.error(requestId + " | searchProfileHistory | Error | " + searcherResponse);
				throw new InternalErrorException("Exception occurred in searchProfileHistory: "  + searcherResponse);

			}
		} catch (MalformedURLException e) {
			logger.error(requestId + " | searchProfileHistory | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchProfileHistory: " + e.getMessage());
		} catch (URISyntaxException e) {
			logger.error(requestId + " | searchProfileHistory | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchProfileHistory: " + e.getMessage());
		} catch (IOException e) {
			logger.error(requestId + " | searchProfileHistory | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchProfileHistory: " + e.getMessage());
		} catch (Exception e) {
			logger.error(requestId + " | searchProfileHistory | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchProfileHistory: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the fields of the first golden-profile hit for cuid, without removing the sddocname
	 * or documentid fields. No hits throws NoRecordException; any other failure throws
	 * InternalErrorException.
	 */
	public JsonObject searchGoldenProfile (String cuid) throws InternalErrorException, NoRecordException {
		logger.info(requestId + " | searchGoldenProfile | Started");
		String searcherResponse = null;
		try {
			logger.debug("in searchGoldenProfile: ");
			// Unlike the history search, this query has no ordering or limit, and only the first
			// hit is read.
			String yqlQuery = "select * from sources " + GOLDEN_PROFILE + " where cuid contains '" + escapeYqlValue(cuid) +"';";
			OkHttpClient client = new OkHttpClient();

			
			URL url = new URL(VESPA_DNS_URL+"/search/");  
			URI uri = new URI(url.getProtocol()  , url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null  , null);
			
			String correctEncodedURL=uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery);
			logger.debug("request decoded: " + VESPA_DNS_URL+"/search/?yql=" + yqlQuery);
			logger.debug("request encoded: " + correctEncodedURL);
			
			Request request = new Request.Builder().url(correctEncodedURL).get().build(); 
			Response response = client.newCall(request).execute();
			int responseCode = response.code();
			
			if (responseCode == 200 || responseCode == 201) {
				logger.debug("in responseCode == : " + responseCode);
				searcherResponse = response.body().string();
				JsonObject searchResultJson = new Gson().fromJson(searcherResponse, JsonObject.class);
				
				JsonObject root = (JsonObject) searchResultJson.get("root");
				if (root.has("children")) {
					JsonArray children = root.get("children").getAsJsonArray();
					JsonObject child = children.get(0).getAsJsonObject();
					JsonObject fields = child.get("fields").getAsJsonObject();
					
					
					logger.info(requestId + " | searchGoldenProfile | Ended");
					return fields;
				} else {	
					throw new NoRecordException("No records available");
				}
			}
			else {
				logger.debug("in responseCode =: " + responseCode);
				searcherResponse = response.body().string();
				logger.error(requestId + " | searchGoldenProfile | Error | " + searcherResponse);
				throw new InternalErrorException("Exception occurred in searchGoldenProfile: "  + searcherResponse);
			}
		}
		catch(NoRecordException e) {
			logger.error(requestId + " | searchGoldenProfile | Error | " + e.getMessage());
			throw new NoRecordException(e.getMessage());	
		}
		catch (MalformedURLException e) {
			logger.error(requestId + " | searchGoldenProfile | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchGoldenProfile: " + e.getMessage());
			}
		catch (URISyntaxException e) {
			logger.error(requestId + " | searchGoldenProfile | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchGoldenProfile: " + e.getMessage());
		}
		catch (IOException e) {
			logger.error(requestId + " | searchGoldenProfile | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchGoldenProfile: " + e.getMessage());

		}
		catch (Exception e) {
			logger.error(requestId + " | searchGoldenProfile | Error | " + e.getMessage());
			throw new InternalErrorException("Exception occurred in searchGoldenProfile: " + e.getMessage());
		}		
	}
	
	/**
	 * Builds the reply data from an engine result. Each matched profile gets sourceProfiles, the
	 * latest history record of each customerId mapped to its cuid, and goes with matchType under
	 * matchDetails. requestId is always added, and each deprecated cuid is expanded into its full
	 * golden profile with its own sourceProfiles under deprecatedProfiles. Each match costs one
	 * mapping lookup plus one history search per customerId.
	 */
	public JsonObject createResponseData(JsonObject response, InitializeVariables vespaVariable) throws InternalErrorException, NoRecordException {
		logger.info(requestId + " | createResponseData | Started");
		JsonObject data = new JsonObject();
		JsonObject matchDetails = new JsonObject();
		
		if (response.has("matchProfiles")) {
			JsonArray responseMatchProfiles = new JsonArray();
			JsonArray matchProfiles = response.get("matchProfiles").getAsJsonArray();
			for (JsonElement element : matchProfiles) {
				JsonObject profile = element.getAsJsonObject().get("profile").getAsJsonObject();
				String matchCuid = profile.get("cuid").getAsString();
				
				
				// A matched cuid with no mapping row keeps its profile without a sourceProfiles
				// key.
				JsonObject mappingResponse = searchCustomerMapping("cuid", matchCuid, vespaVariable);
				
				if (mappingResponse.get("isPresent").getAsBoolean()) {
				
					JsonArray customerIds = mappingResponse.get("customerIds").getAsJsonArray();
				
					JsonArray matchedSourceProfiles = new JsonArray();
					for (JsonElement customerId : customerIds) {
						String id = customerId.getAsString();
						JsonObject sourceProfile = searchProfileHistory(id);
						// Customer ids with no history document are skipped rather than added as
						// empty entries.
						if (sourceProfile.get("isPresent").getAsBoolean()) {
							sourceProfile.remove("isPresent");
							matchedSourceProfiles.add(sourceProfile);
						}
					}
					profile.add("sourceProfiles", matchedSourceProfiles);
				}
				
				// elementObject and profile are the same objects read from element above, so these
				// two lines keep the in-place enrichment and add the element to the new array.
				JsonObject elementObject = element.getAsJsonObject();
				elementObject.add("profile", profile);
				responseMatchProfiles.add(elementObject);
			}
			matchDetails.add("matchProfiles" , responseMatchProfiles);
		}
		if (response.has("matchType")) {
			matchDetails.addProperty("matchType", response.get("matchType").getAsString());
		}
		// matchDetails appears only when matchProfiles or matchType was present; for example, a
		// reply with only a cuid yields data holding just requestId.
		if (matchDetails.size() > 0) {			
			data.add("matchDetails", matchDetails);
		}
		
		data.addProperty("requestId", requestId);
		
		if (response.has("deprecatedCuids")) {
			JsonArray deprecatedCuids = response.get("deprecatedCuids").getAsJsonArray();
			JsonArray deprecatedProfiles = new JsonArray();
			for (JsonElement element : deprecatedCuids) {
				String depId = element.getAsString();
				// A deprecated cuid whose golden profile is not found throws NoRecordException out
				// of this method, which decisionFunction turns into a 404 response.
				JsonObject depGoldenProfile = searchGoldenProfile(depId);
				JsonObject depMappingResponse = searchCustomerMapping("cuid", depId, vespaVariable);
				if (depMappingResponse.get("isPresent").getAsBoolean()) {
					JsonArray depCustomerIds = depMappingResponse.get("customerIds").getAsJsonArray();
					JsonArray depSourceProfiles = new JsonArray();
					
					for (JsonElement customerId : depCustomerIds) {
						String id = customerId.getAsString();
						JsonObject sourceProfile = searchProfileHistory(id);
						if (sourceProfile.get("isPresent").getAsBoolean()) {
							sourceProfile.remove("isPresent");
							depSourceProfiles.add(sourceProfile);
						}
					}
					depGoldenProfile.add("sourceProfiles", depSourceProfiles);
				}
				deprecatedProfiles.add(depGoldenProfile);
			}
			data.add("deprecatedProfiles", deprecatedProfiles);
		}
		
		logger.info(requestId + " | createResponseData | Ended");
		return data;
	}
	
	/**
	 * Adds the golden profile for the engine's cuid under profile in dataObject, with its
	 * sourceProfiles when a mapping row exists. It then converts the whole object to Data through
	 * Gson, so keys that Data does not declare are not carried into it.
	 */
	public Data updateResponseData (JsonObject dataObject, JsonObject response,InitializeVariables vespaVariable) throws NoRecordException, InternalErrorException {
		logger.info(requestId + " | updateResponseData | Started");
		String cuid = response.get("cuid").getAsString();
		// The profile is fetched again from Vespa so the reply shows the stored profile after the
		// write; a missing profile throws NoRecordException.
		JsonObject profile = searchGoldenProfile(cuid);
		JsonObject mappingResponse = searchCustomerMapping("cuid" , cuid,vespaVariable);
		if (mappingResponse.get("isPresent").getAsBoolean()) {
			JsonArray sourceProfiles = new JsonArray();
			JsonArray customerIds = mappingResponse.get("customerIds").getAsJsonArray();
			for (JsonElement customerId : customerIds) {
				String id = customerId.getAsString();
				JsonObject sourceProfile = searchProfileHistory(id);
				if (sourceProfile.get("isPresent").getAsBoolean()) {
					sourceProfile.remove("isPresent");
					sourceProfiles.add(sourceProfile);
				}
			}
			profile.add("sourceProfiles", sourceProfiles);
		}
		
		dataObject.add("profile", profile);
		
		String dataString = gson.toJson(dataObject);
		logger.debug("dataString: " + dataString);
		Data data = new Gson().fromJson(dataString, Data.class);
		
		logger.info(requestId + " | updateResponseData | Ended");
		return data;

	}
	
}
