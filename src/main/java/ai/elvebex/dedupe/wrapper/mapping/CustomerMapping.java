/*
 * Stores and looks up customerId-to-cuid mapping documents in Vespa, turning one request object
 * into a create, update or lookup against Vespa's document and search HTTP APIs. decisionFunction
 * is the entry point: it loads configuration and a request ID into instance fields, validates the
 * request, and dispatches POST to callCreateMapping, PUT to searchDocIdForUpdate and then
 * callUpdateMapping for each hit, and GET to callReadMapping. The call methods read those instance
 * fields, so they depend on decisionFunction having run first. Vespa failures come back as
 * VespaRequestException or VespaIOException and become a 500 response; validation failures become
 * 400 and missing records 404.
 */
package ai.elvebex.dedupe.wrapper.mapping;

import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.VespaIOException;
import ai.elvebex.dedupe.utility.exceptions.VespaRequestException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;
import ai.elvebex.dedupe.wrapper.mapping.request.Body;
import ai.elvebex.dedupe.wrapper.mapping.request.RequestClass;
import ai.elvebex.dedupe.wrapper.mapping.response.Data;
import ai.elvebex.dedupe.wrapper.mapping.response.ResponseClass;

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
 * One instance keeps per-call state in its fields, so each decisionFunction call overwrites the
 * values that later helper calls on the same instance will see.
 */
public class CustomerMapping {
    Logger logger = LoggerFactory.getLogger(CustomerMapping.class);
    /**
     * These four fields are set by decisionFunction and read by the call methods; they stay null
     * until decisionFunction has run on this instance.
     */
    String PROFILE_MAPPING;
    String VESPA_DNS_URL;
    String name;
    String requestId;
    /**
     * Returns a ResponseClass whose code is 200 on success, 400 for bad input, 404 when nothing
     * matches, and 500 when Vespa or date parsing fails. For any method other than POST, PUT or
     * GET, it returns a new ResponseClass with nothing set.
     */
    public ResponseClass decisionFunction(final RequestClass request, InitializeVariables vespaVariable) {
        // A request ID supplied by the caller is reused for log correlation; otherwise a random
        // upper-case UUID is generated.
        if(request.getBody().getRequestId() != null){
            requestId = request.getBody().getRequestId();
        }else{
        requestId = UUID.randomUUID().toString().toUpperCase();
            }
        logger.info(requestId +" | decisionFunction | Started");
        String data = new String();
        Body body = new Body();
        ResponseClass response = new ResponseClass();
        Gson gson = new Gson();
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat crunchifyFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
        String currentTime = crunchifyFormat.format(today);
        try {
            // Loading application properties
            PROFILE_MAPPING = vespaVariable.getProfileMapping();
            VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
            name = vespaVariable.getCreatedBy();
            logger.debug(request.toString());
            // Formatting and then parsing the same instant gives its epoch milliseconds; a
            // ParseException here is reported as a 500.
            Date date = crunchifyFormat.parse(currentTime);
            long time = date.getTime();
            
            //  Assigning updatedAt, createdAt, updatedBy, createdBy values 
            
            long updatedAt;
            // A timestamp of 0 counts as not supplied and is replaced with the current time: for
            // example, updatedAt 0 becomes time, while 1234 is kept. Null user names fall back to
            // the configured default name.
            if(request.getBody().getUpdatedAt() != 0){
                updatedAt = request.getBody().getUpdatedAt();
            } else{
                updatedAt = time;
            }
            long createdAt;
            if(request.getBody().getCreatedAt() != 0){
                createdAt = request.getBody().getCreatedAt();
            } else {
                createdAt = time;
            }
            String updatedBy ;
            if(request.getBody().getUpdatedBy() != null){
               updatedBy = request.getBody().getUpdatedBy();
            } else{
               updatedBy = name;
            }
            String createdBy; 
            if(request.getBody().getCreatedBy() != null){
                createdBy = request.getBody().getCreatedBy();
            } else{
                createdBy = name;    
            }
                                    
            // POST request
            if (request.getRequestMethod().equalsIgnoreCase("POST")) {
                // Only POST writes the resolved audit values back into the body, because the whole
                // body is stored as the document. PUT passes updatedAt and updatedBy separately
                // and does not use createdAt or createdBy.
                request.getBody().setUpdatedAt(updatedAt);
                request.getBody().setCreatedAt(createdAt);
                request.getBody().setUpdatedBy(updatedBy);
                request.getBody().setCreatedBy(createdBy);

                // Filter out the requestId field --- its value is not required in the mapping document
                body = request.getBody();
                // With requestId set to null, Gson's default serialization leaves the field out of
                // the JSON.
                body.setRequestId(null); 
                // Both cuid and customerId must be non-null and non-empty. customerId doubles as
                // the Vespa document ID, which is why searchDocIdForUpdate can later find update
                // targets by reading customerId.
                if(body.getCuid() != null && body.getCustomerId() != null){
                    if (!body.getCuid().isEmpty() && !body.getCustomerId().isEmpty()) {
                        String docId = body.getCustomerId();
                        logger.debug("docId: " + docId);
                        logger.debug(body.toString());
                        // Serializing and then reparsing turns the body into compact JSON text,
                        // which callCreateMapping embeds as the value of fields.
                        String request_string = gson.toJson(body);
                        JsonObject request_in_json = new Gson().fromJson(request_string, JsonObject.class);
                        response = callCreateMapping(request_in_json.toString(), docId);
                    } else {
                        // Reached when both fields are present but either one is empty; both cases
                        // get this same message.
                        response.setResponseCode(400);
                        response.setResponseMessage("Request body contain empty mandatory cuid field for POST ai.elvebex.dedupe.request.");
                    }
                } else{
                    // The null cases are told apart so the message names the missing field or
                    // fields.
                    if (body.getCuid() != null && body.getCustomerId() == null) {
                        response.setResponseCode(400);
                        response.setResponseMessage("Request body does not contain mandatory customerId field for POST request.");
                    } else {
                        if (body.getCuid() == null && body.getCustomerId() != null) {
                            response.setResponseCode(400);
                            response.setResponseMessage("Request body does not contain mandatory cuid field for POST request.");
                        } else {
                            response.setResponseCode(400);
                            response.setResponseMessage("Request body does not contain mandatory customerId and cuid fields for POST request.");
                        }
                    }
                }
            }

            // PUT request -- Update cuid
            else if (request.getRequestMethod().equalsIgnoreCase("PUT")) {
                
                
                // Filter out the requestId field --- its value is not required in the mapping document
                body = request.getBody();
                body.setRequestId(null);
                // The URL parameter value is the current cuid, and every mapping document whose
                // cuid matches it is given the new cuid.
                if (request.getParameter().getParamValue() != null) {
                    String oldCuid = request.getParameter().getParamValue();
                    logger.debug(oldCuid);
                    if (!oldCuid.isEmpty()) {
                        // An empty result means there is no document to change, so the request
                        // gets 404 before newCuid is even checked.
                        JsonArray docIdArray = searchDocIdForUpdate(oldCuid);
                        logger.debug(docIdArray.toString());
                        Integer docId_array_size = docIdArray.size(); // checking update document id availability
                        logger.debug(docId_array_size.toString());
                        if (docId_array_size > 0) {
                            if (body.getNewCuid() != null) {
                                if ( body.getNewCuid().isEmpty() ) {
                                    response.setResponseCode(400);
                                    response.setResponseMessage("Request body contain empty mandatory newCuid field for PUT request.");
                                } else {
                                    String newCuid = body.getNewCuid();
                                    // Updates run one at a time, and response keeps only the last
                                    // call's result. If a call throws, documents updated before it
                                    // keep the new cuid and the exception ends the loop.
                                    for (JsonElement docId : docIdArray) {	//updating each matching document id with the new cuid
                                        response = callUpdateMapping(newCuid, docId.getAsString(), updatedAt, updatedBy);
                                    }
                                }
                            } else {
                                response.setResponseCode(400);
                                response.setResponseMessage("Request body does not contain mandatory newCuid field for PUT request.");
                            }
                        } else {
                            response.setResponseCode(404);
                            response.setResponseMessage("No cuid available in document for update.");
                        }

                    } else {
                        response.setResponseCode(400);
                        response.setResponseMessage("Requested url contains empty mandatory parameter for PUT request.");
                    }
                }else{
                    response.setResponseCode(400);
                    response.setResponseMessage("Requested url does not contain mandatory parameter for PUT request.");
                }
            }
            // GET request
            else if(request.getRequestMethod().equalsIgnoreCase("GET")){
                // Key and value must both be non-null, and the key must be exactly cuid or
                // customerId (case-sensitive) before any search runs, because callReadMapping puts
                // the key into the YQL text unescaped.
                if(request.getParameter().getParamValue() != null && request.getParameter().getKey() != null){
                    String paramValue = request.getParameter().getParamValue();
                    String key = request.getParameter().getKey();
                    // An empty key skips this check and falls to the last branch. For example, key
                    // email gives the must-be message, while key cuid with an empty value gives
                    // the empty-parameter message.
                    if(!key.isEmpty() && !key.equals("cuid") && !key.equals("customerId")){
                        response.setResponseCode(400);
                        response.setResponseMessage("Request parameter key must be cuid or customerId for GET request.");
                    }else if(!paramValue.isEmpty() && !key.isEmpty()){
                        response = callReadMapping(key, paramValue);
                    }else{
                        response.setResponseCode(400);
                        response.setResponseMessage("Request body contain empty mandatory parameter for GET request.");
                    }
                } else {
                    response.setResponseCode(400);
                    response.setResponseMessage("Request body does not contain mandatory parameter for GET request.");
                }

            }

        }
        catch (VespaRequestException e) {
            // All three failures map to 500 with the exception message as the response message;
            // other exceptions are not caught here.
            logger.debug(e.getMessage());
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (VespaIOException e) {
            logger.debug(e.getMessage());
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (ParseException e) {
            logger.debug(e.getMessage());
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        }
        logger.info(requestId +" | decisionFunction | Ended");
        return response;
    }
    /**
     * Creates a document with ID docId by posting body wrapped as {"fields": body} to
     * /document/v1/<namespace>/<type>/docid/<id>, using the mapping name as both namespace and
     * type.
     */
    public ResponseClass callCreateMapping(final String body, final String docId) throws VespaRequestException, VespaIOException {
        logger.info(requestId +" | callCreateMapping | Started");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestbody = RequestBody.create(JSON, "{\"fields\":" + body + "}");
        Request request = new Request.Builder().url(VESPA_DNS_URL + "/document/v1/" + PROFILE_MAPPING + "/" + PROFILE_MAPPING + "/docid/" + Searcher.encodeQueryValue(docId)).post(requestbody).build();
        OkHttpClient client = new OkHttpClient();
        try {
            // The reply body is read before the status check so an error reply can go into the
            // exception. A 200 or 201 becomes a 200 Success; any other code is parsed as JSON and
            // thrown as VespaRequestException.
            Response response = client.newCall(request).execute();
            int responseCode = response.code();

            ResponseClass callResponse = new ResponseClass();
            String responseData = response.body().string();
            if (responseCode == 200 || responseCode == 201) {
                callResponse.setResponseCode(200);
                callResponse.setResponseMessage("Success");
            } else {
                Gson gson = new Gson();
                JsonObject responseObject = gson.fromJson(responseData, JsonObject.class);
                logger.error(requestId +" | callCreateMapping | Error | " + responseObject);
                throw new VespaRequestException("Exception occurred in callCreateMapping: " + responseObject);
            }
            logger.info(requestId +" | callCreateMapping | Ended");
            return callResponse;
        } catch (IOException e) {
            // Network or read failures surface as VespaIOException, which decisionFunction reports
            // as 500.
            logger.error(requestId +" | callCreateMapping | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in callCreateMapping: " + e.getMessage());
        }

    }
    /**
     * Partially updates one existing mapping document by assigning cuid, updatedAt and updatedBy,
     * and leaves its other fields unchanged.
     */
    public ResponseClass callUpdateMapping(String newCuid, String docId, long updatedAt, String updatedBy) throws VespaRequestException, VespaIOException {
        logger.info(requestId +" | callUpdateMapping | Started");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Gson gson = new Gson();
        // string values are JSON-escaped by Gson so they cannot break the update document
        String body = "{\"fields\":{\"cuid\":{\"assign\":"+gson.toJson(newCuid)+"},\"updatedAt\":{\"assign\":\""+updatedAt+"\"},\"updatedBy\":{\"assign\":"+gson.toJson(updatedBy)+"}}}";
        logger.debug(body);
        RequestBody requestbody = RequestBody.create(JSON, body);
        logger.debug(requestbody.toString());
        // Uses the same document path as callCreateMapping, so docId must be the customerId the
        // document was created with.
        Request request = new Request.Builder().url(VESPA_DNS_URL + "/document/v1/" + PROFILE_MAPPING + "/" + PROFILE_MAPPING + "/docid/" + Searcher.encodeQueryValue(docId)).put(requestbody).build();
        logger.debug(request.toString());
        logger.debug(request.urlString());
        logger.debug(request.body().toString());
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            int responseCode = response.code();

            ResponseClass callResponse = new ResponseClass();
            String responseData = response.body().string();
            // Status handling matches callCreateMapping: 200 or 201 is success, and any other code
            // throws with the parsed error body.
            if (responseCode == 200 || responseCode == 201) {
                callResponse.setResponseCode(200);
                callResponse.setResponseMessage("Success");
            } else {
                JsonObject responsedata = gson.fromJson(responseData, JsonObject.class);
                logger.error(requestId +" | callUpdateMapping | Error | " + responsedata);
                throw new VespaRequestException("Exception occurred in callUpdateMapping: " + responsedata);
            }
            logger.info(requestId +" | callUpdateMapping | Ended");
            return callResponse;
            } catch (IOException e) {
            logger.error(requestId +" | callUpdateMapping | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in callUpdateMapping: " + e.getMessage());
        }

    }
    /**
     * Returns all customerIds for a cuid, or the cuid for a customerId. The key must already be
     * validated because it enters the query unescaped, while the value goes through escapeYql.
     */
    public ResponseClass callReadMapping(String key, String value) throws VespaRequestException, VespaIOException {
        logger.info(requestId +" | callReadMapping | Started");
        // Example: key cuid and value a'b give " select * from sources <mapping> where cuid
        // contains 'a\'b';".
        String yqlQuery = " select * from sources " + PROFILE_MAPPING + " where " + key + " contains '" + escapeYql(value) + "';";
        try {
            URL url = new URL(VESPA_DNS_URL + "/search/");
            // Rebuilding through URI converts an internationalized host to ASCII and drops any
            // query or fragment from the configured URL. Only scheme, user info, host, port and
            // path remain before ?yql= and the value returned by Searcher.encodeQueryValue are
            // appended.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
            String correctEncodedURL = uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery);
            logger.debug(url.toString());
            Request request = new Request.Builder().url(correctEncodedURL).get().build();
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            logger.debug(response.toString());
            ResponseClass callResponse = new ResponseClass();
            Data data = new Data();
            String responseData = response.body().string();
            // Non-2xx replies are parsed as JSON and thrown as VespaRequestException, which
            // decisionFunction turns into a 500.
            if(responseCode != 200 && responseCode != 201) {
                Gson gson = new Gson();
                JsonObject responsedata = gson.fromJson(responseData, JsonObject.class);
                logger.error(requestId +" | callReadMapping | Error | " + responsedata);
                throw new VespaRequestException("Exception occurred in callReadMapping: " + responsedata);
            }

            JsonObject searchResultJson = new Gson().fromJson(responseData, JsonObject.class);
            logger.debug(searchResultJson.toString());
            JsonObject root = (JsonObject) searchResultJson.get("root");
            // A search result without root.children means there were no hits, and it is reported
            // as 404 with an empty Data object.
            if(root.has("children")) {
                JsonArray children = root.get("children").getAsJsonArray();
                    // For a cuid, every hit adds its customerId, so two documents with cuid C1 and
                    // IDs A and B yield [A, B]. For a customerId, only the first hit's cuid is
                    // returned.
                    if(key.equals("cuid")) {
                        ArrayList<String> customerIds = new ArrayList<String>();
                        for (JsonElement element : children) {
                            JsonObject mapping = element.getAsJsonObject().getAsJsonObject("fields");
                            String customerId = mapping.get("customerId").getAsString();
                            customerIds.add(customerId);
                        }
                        data.setCustomerIds(customerIds);
                        callResponse.setResponseCode(200);
                        callResponse.setResponseMessage("Success");
                        callResponse.setData(data);
                    }else {
                        JsonObject element = children.get(0).getAsJsonObject().get("fields").getAsJsonObject();
                        String cuid = element.get("cuid").getAsString();
                        data.setCuid(cuid);
                        callResponse.setResponseCode(200);
                        callResponse.setResponseMessage("Success");
                        callResponse.setData(data);
                    }
            }else {
                callResponse.setResponseCode(404);
                callResponse.setResponseMessage("Requested " + key + " : '" + value + "' is not available in mapping");
                callResponse.setData(data);
            }
            logger.info(requestId +" | callReadMapping | Ended");
            return callResponse;
        } catch (MalformedURLException e) {
            logger.error(requestId +" | callReadMapping | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in callReadMapping: " + e.getMessage());
        } catch (IOException e) {
            logger.error(requestId +" | callReadMapping | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in callReadMapping: " + e.getMessage());
        } catch (URISyntaxException e) {
            logger.error(requestId +" | callReadMapping | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in callReadMapping: " + e.getMessage());
        }
    }
    
    /**
     * Runs the same YQL search as callReadMapping with key cuid and collects each hit's
     * customerId, which is the document ID used at creation. Returns an empty array when nothing
     * matches.
     */
    private JsonArray searchDocIdForUpdate(String cuid) throws VespaRequestException, VespaIOException {
        logger.info(requestId +" | searchDocIdForUpdate | Started");
        String yqlQuery = " select * from sources " + PROFILE_MAPPING + " where cuid contains '" + escapeYql(cuid) + "';";
        try {
            URL url = new URL(VESPA_DNS_URL + "/search/");
            URI uri = new URI( url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
            String correctEncodedURL = uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery);
            logger.debug(url.toString());
            Request request = new Request.Builder()
                    .url(correctEncodedURL) 
                    .get().build();
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            logger.debug(response.toString());
            JsonArray updateableDocId=new JsonArray();
            String responseData  = response.body().string();
            if (responseCode != 200 && responseCode != 201) {
                    Gson gson = new Gson();
                    JsonObject responsedata = gson.fromJson(responseData, JsonObject.class);
                    logger.error(requestId +" | searchDocIdForUpdate | Error | " + responsedata);
                    // Unlike the other methods, the message here is the error JSON alone, with no
                    // method-name prefix.
                    throw new VespaRequestException(responsedata+"");
            }
            JsonObject searchResultJson = new Gson().fromJson(responseData, JsonObject.class);
            logger.debug(searchResultJson.toString());
            JsonObject root = (JsonObject) searchResultJson.get("root");
            if(root.has("children")) {
                JsonArray children = root.get("children").getAsJsonArray();
                for(JsonElement element: children) {
                    JsonObject field = element.getAsJsonObject().get("fields").getAsJsonObject();
                    updateableDocId.add(field.get("customerId").getAsString());
                }
            }
            logger.info(requestId +" | searchDocIdForUpdate | Ended");
            return updateableDocId;
        }catch (MalformedURLException e) {
            logger.error(requestId +" | searchDocIdForUpdate | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in searchDocIdForUpdate: " + e.getMessage());
        } catch (IOException e) {
            logger.error(requestId +" | searchDocIdForUpdate | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in searchDocIdForUpdate: " + e.getMessage());
        } catch (URISyntaxException e) {
            logger.error(requestId +" | searchDocIdForUpdate | Error | " + e.getMessage());
            throw new VespaIOException("Exception occurred in searchDocIdForUpdate: " + e.getMessage());
        }

    }

    // escapes backslashes and single quotes for use inside a single-quoted YQL string
    private static String escapeYql(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled again. For example, a'b becomes a\'b, a\b becomes a\\b, and null
        // stays null.
        return text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'");
    }

}
