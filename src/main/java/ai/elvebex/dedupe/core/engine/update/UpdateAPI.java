/*
 * Applies a partial update to a stored golden profile in Vespa, then runs that profile through a
 * dedupe searcher and records what it matched. decisionFunction drives the flow: it sends the
 * update with updateProfileInVespa, reads the stored document back with searchProfileInVespa,
 * sends it to the searcher with callSearcher, and passes the result to start. start picks
 * noExactMatch, oneExactMatch or manyExactMatch by the exact-match count. Those helpers fill the
 * shared pmRules, emRules, depGoldenProfileIds and matchProfiles fields, which decisionFunction
 * then posts as rule documents and copies into the response. The many-exact path also merges the
 * matched profiles into one golden document and repoints the other matched documents to the
 * surviving cuid.
 */
package ai.elvebex.dedupe.core.engine.update;

import ai.elvebex.dedupe.core.engine.update.request.RequestClass;
import ai.elvebex.dedupe.core.engine.update.response.Data;
import ai.elvebex.dedupe.core.engine.update.response.MatchProfiles;
import ai.elvebex.dedupe.core.engine.update.response.ResponseClass;
import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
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
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UpdateAPI
{
    String name;
    String requestId;
    long updatedAt;
    String updatedBy;
    /**
     * Rule documents gathered while one request is processed, partial in pmRules and exact in
     * emRules. Each entry holds sourceCuid, matchingCuid, the copied matchStats keys, requestId,
     * createdAt and createdBy. decisionFunction posts each list to its own document type and then
     * replaces both with empty arrays.
     */
    JsonArray pmRules = new JsonArray();
    JsonArray emRules = new JsonArray();
	/**
	 * Document type names, the Vespa base URL and the searcher chain name. decisionFunction copies
	 * them from InitializeVariables at the start of each call, and every HTTP helper reads them,
	 * so the helpers depend on decisionFunction having set them first.
	 */
	String GOLDEN_PROFILE;
	String EXACT_MATCH_PROFILE;
	String PARTIAL_MATCH_PROFILE;
	String VESPA_DNS_URL;
	String VESPA_SEARCHER;
	String ENVIRONMENT;
    /**
     * Document type name mapped to document id, for the documents the error path in
     * decisionFunction deletes through rollback; it is reset to an empty map at the start of each
     * call.
     */
    HashMap<String, String> rollBackDocNameAndIds;
    /**
     * Cuids of exact-match golden profiles other than the updated one, filled by manyExactMatch;
     * updateDepGoldenProfiles sets newCuid on each of them, and they are returned as the
     * deprecated cuids.
     */
    ArrayList<String> depGoldenProfileIds;
    /**
     * One entry for each recorded match, built from the match JSON with matchStats.matchType set
     * to EXACT or PARTIAL, and returned in the response data.
     */
    ArrayList<MatchProfiles> matchProfiles = new ArrayList<>();

	/**
	 * Handles one update request and always returns a ResponseClass instead of throwing from the
	 * main try. The result is 400 when the body has nothing but updatedAt and updatedBy, 500 when
	 * any step inside the try throws (the searcher's InternalErrorException included), and
	 * otherwise 200 with the match data. Instance fields carry the state between the helpers, and
	 * this method reassigns them at its start, so each call works on a fresh set.
	 */
	public ResponseClass decisionFunction(RequestClass requestData, InitializeVariables vespaVariable) throws URISyntaxException, IOException, InternalErrorException
    {
    	
    	// Read the Vespa settings from the configured variables
    	GOLDEN_PROFILE = vespaVariable.getGoldenProfiles();
    	EXACT_MATCH_PROFILE = vespaVariable.getExactMatches();
    	PARTIAL_MATCH_PROFILE = vespaVariable.getPartialMatches();
    	VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
    	VESPA_SEARCHER = vespaVariable.getVespa_searcher();
        // The configured createdBy value; it becomes updatedBy when the request body gives none.
        this.name = vespaVariable.getCreatedBy();
        
        
        Gson g = new GsonBuilder().create();
        String searchRequest = g.toJson(requestData.getBody());
        HashMap<String, String> finaloutputMap=new HashMap<>();
        String searchResponse=null;
        Data data = new Data();
        int responseCode = 0;
        String message = null;
        ResponseClass responseClass = new ResponseClass();
        // Clears what an earlier call on this instance left behind, so the rules, deprecated ids
        // and match profiles in the response come only from this request.
        this.rollBackDocNameAndIds = new HashMap<>();
        this.depGoldenProfileIds = new ArrayList<String>();
        this.matchProfiles = new ArrayList<>();
        pmRules = new JsonArray();
        emRules = new JsonArray();
		Date today = Calendar.getInstance().getTime();        
        // The current time is formatted to a string here and parsed back inside the try, because
        // parse throws a checked exception there; its epoch milliseconds become the default
        // updatedAt.
        SimpleDateFormat crunchifyFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");        
        String currentTime = crunchifyFormat.format(today);
        try{
            Date date = crunchifyFormat.parse(currentTime);            
            long time = date.getTime();
            JsonObject searchRequestJSON = new Gson().fromJson(searchRequest, JsonObject.class);
            // A requestId supplied in the body is kept and removed from the JSON, so it is never
            // written into the profile; otherwise a random UUID is used. The id is stamped on
            // every rule and returned as matchRequestId.
            if(searchRequestJSON.has("requestId")){
                requestId = searchRequestJSON.get("requestId").getAsString();
                searchRequestJSON.remove("requestId");
            }else{
                requestId =  UUID.randomUUID().toString();
            }
            // Zero means no updatedAt was sent, and the parsed current time is used instead;
            // updatedAt and updatedBy are stamped on rules and on golden profile writes.
            if (requestData.getBody().getUpdatedAt() != 0){
                updatedAt=requestData.getBody().getUpdatedAt();
            }
            else{
                updatedAt = time;
            }

            if (requestData.getBody().getUpdatedBy()!=null){
                updatedBy=requestData.getBody().getUpdatedBy();
            }
            else{
                updatedBy= this.name;
            }            

            System.out.println(searchRequestJSON);

            // Gson's keySet is a view of the object's members, so removing updatedAt and updatedBy
            // here also removes them from searchRequestJSON, which keeps them out of the update
            // body built below.
            Set<String> keySet = searchRequestJSON.keySet();

            if(keySet.contains("updatedAt")){
                keySet.remove("updatedAt");
            }
            if(keySet.contains("updatedBy")){
                keySet.remove("updatedBy");
            }

            // Only a body with some other key goes on to the update; a body that held only
            // updatedAt and updatedBy yields the 400 response.
            if(keySet.size()>0){
                // The target document id comes from the request parameters, not the body, and any
                // cuid in the body is dropped so the update cannot overwrite the profile's own
                // cuid field.
                String updateProfieCuid = requestData.getParameter().getCuid();
                searchRequestJSON.remove("cuid");

                // Convert request data to fields json for update API as per Vespa
                JsonObject profileToUpdate = createProfileForUpdate(searchRequestJSON);
                System.out.println(profileToUpdate);
                // The update must be stored before the read that follows, so that the dedupe
                // search runs on the merged stored profile rather than on the partial request
                // body.
                updateProfileInVespa(profileToUpdate.toString(), updateProfieCuid);
    
                // Fetch the updated profile to run the dedupe against
                JsonObject profileToDedupe = searchProfileInVespa(updateProfieCuid);
                // call vespa searcher:
                searchResponse = callSearcher(profileToDedupe.toString());
                System.out.println(searchResponse);
                // callSearcher returns the raw response body or throws; a null result is still
                // treated as a searcher failure and turned into the 500 response by the catch
                // below.
                if (searchResponse==null){
                    System.out.println("ERROR: Something went wrong in vespa searcher");
                    throw new InternalErrorException("ERROR: Something went wrong in vespa searcher");
                }
                else{
                    // start classifies the search result and fills pmRules, emRules,
                    // depGoldenProfileIds and matchProfiles; it returns the map read below, with
                    // cuid and, when a rule was made, matchRequestID.
                    finaloutputMap=start(searchResponse, profileToDedupe.toString(), updateProfieCuid);
                    System.out.println(finaloutputMap);
                    // Partial rules are posted before exact rules. If a post fails, the exception
                    // reaches the catch below and the remaining rules are never sent, while rules
                    // already stored stay in Vespa.
                    if (pmRules.size()>0)
                    {
                        System.out.println( "pmRules.size(): "+pmRules.size());
                        System.out.println( "sending pm rule: " );
                        sendRulesToVespa(pmRules,PARTIAL_MATCH_PROFILE);
                    }
                    else{
                        System.out.println( "no partial rules found to send" );
                    }
                    
                    if (emRules.size()>0)
                    {
                        System.out.println( "sending em rule: " );
                        System.out.println( "emRules.size(): "+emRules.size());
                        sendRulesToVespa(emRules,EXACT_MATCH_PROFILE);
                    }
                    else{
                        System.out.println( "no exact rules found to send" );
                    }
                
                    // The match type is taken from which lists are non-empty: both gives
                    // EXACTPARTIAL, only partial gives PARTIAL, only exact gives EXACT. When
                    // neither list has rules, no matchType key is set, and data.matchType stays
                    // unset.
                    if (pmRules.size()>0 && emRules.size()>0){
                        finaloutputMap.put("matchType", "EXACTPARTIAL");
                    }
                    else if (pmRules.size()>0 && emRules.size()==0){
                        finaloutputMap.put("matchType", "PARTIAL");
                    }
                    else if (pmRules.size()==0 && emRules.size()>0){
                        finaloutputMap.put("matchType", "EXACT");
                    }
                
                    // The lists are emptied once their sizes have been used above, so a later call
                    // on this instance starts with no leftover rules.
                    pmRules=new JsonArray();
                    emRules=new JsonArray();

                    // build response data object
                    String cuid = null;
                    String matchType =null;
                    String matchRequestID =null;

                    // Each data field is set only when its key is in the map, so keys the match
                    // path did not produce stay absent from the response.
                    if (finaloutputMap.containsKey("cuid"))
                    {   
                        cuid = finaloutputMap.get("cuid");
                        data.setCuid(cuid);
                    }

                    System.out.println("data "+data);
                    
                    if (finaloutputMap.containsKey("matchType"))
                    {
                        matchType = finaloutputMap.get("matchType");
                        data.setMatchType(matchType);
                    }
                    
                    if (finaloutputMap.containsKey("matchRequestID"))
                    {
                        matchRequestID = finaloutputMap.get("matchRequestID");
                        data.setMatchRequestId(matchRequestID);
                    }

                    System.out.println("depGoldenProfileIds: "+depGoldenProfileIds);
                    
                    // Empty lists are left unset on the response data rather than returned as
                    // empty arrays.
                    if (depGoldenProfileIds.size()>0)
                    {
                        data.setDeprecatedCuids(depGoldenProfileIds);
                    }

                    if (matchProfiles.size()>0)
                    {
                        
                        data.setMatchProfiles(matchProfiles);
                    }


                    // 200 is reached only after the update, search, classification and every rule
                    // post have succeeded.
                    responseClass.setResponseCode(200);
                    responseClass.setResponseMessage("success");
                    responseClass.setData(data);
                }
            }else{
                // This branch stores nothing in Vespa: no update, search or rule post is made.
                responseClass.setResponseCode(400);
                responseClass.setResponseMessage("Request body doesnot contain searchable fields");
            }

        } catch (Exception e){
            // Every exception from the steps above lands here. Each recorded document is deleted
            // through rollback; a failed delete is only logged, so the loop still tries the
            // remaining entries before the 500 response is built.
            if (this.rollBackDocNameAndIds.size()>0){
                for (String docName:this.rollBackDocNameAndIds.keySet())
                {
                    try
                    {
                        rollback(docName,this.rollBackDocNameAndIds.get(docName));
                    }
                    catch (InterruptedException | InternalErrorException e1)
                    {
                        System.out.println("ERROR: while rollback: DocName: "+docName+", id: "+this.rollBackDocNameAndIds.get(docName));
                    }
                }
            }

            responseClass.setResponseCode(500);
            responseClass.setResponseMessage("failed");
            responseClass.setData(null);
            System.out.println("Something went wrong in create API");
        }
        return responseClass;
    }

    /**
     * Deletes one document with an HTTP DELETE on the Vespa document API. A reply other than 200
     * or 201, and any other failure, ends in InternalErrorException. The check's own exception is
     * caught by the generic catch below and wrapped again, so its message carries both prefixes.
     */
    public void rollback(String docName,String docId) throws URISyntaxException, IOException, InterruptedException, InternalErrorException
    {
        OkHttpClient client = new OkHttpClient();
        System.out.println("inside  rollback");
        try
        {
            // The document type name appears twice in the path, once as namespace and once as
            // type, the same layout the other document calls here use.
            String pathUrl = VESPA_DNS_URL+"/document/v1/"+docName+"/"+docName+"/docid/"+docId;
            System.out.println("Roll back URL: "+pathUrl);
            URL url = new URL(pathUrl);
            // Rebuilding the URL through the multi-argument URI constructor quotes characters that
            // are illegal in a URI (a space in docId becomes %20, for example), and IDN.toASCII
            // converts an internationalized host, before OkHttp receives the string.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .delete()
                    .build();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            // A delete counts as done only on 200 or 201; for any other code the body is read so
            // the error message can include it.
            if (!(responseCode == 200||responseCode == 201))
            {
                String errorBody = response.body().string();
                System.out.println("Not deleted: "+pathUrl);
                System.out.println("ERROR:  not 200 in rollback: "+errorBody);
                throw new InternalErrorException("ERROR: Exception occurred in rollback: "+errorBody);
            }
            response.body().close();
            System.out.println("Deleted: "+pathUrl);
        }
        catch (Exception e)
        {
            // The incoming InternalErrorException from the status check is caught here as well and
            // rethrown with this wrapping message.
            System.out.println("ERROR: Exception occurred in rollback. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in rollback. "+e.getMessage());
        }

    }

    /**
     * Posts each rule in rules as a new document of type docName, in array order, wrapping the
     * rule object as the body {"fields": rule}. The first failure stops the loop; rules posted
     * before it are not removed. IOException is wrapped into InternalErrorException, and a non-2xx
     * status throws InternalErrorException directly.
     */
    public void sendRulesToVespa(JsonArray rules, String docName) throws InternalErrorException
    {

        OkHttpClient client = new OkHttpClient();
        JsonObject ruleObj;
        String id;

        for (int i=0;i<rules.size();i++)
        {
            // Each rule gets a fresh random UUID as its document id, so posting the same rule
            // twice creates two documents.
            id = UUID.randomUUID().toString();
            ruleObj = rules.get(i).getAsJsonObject();
            System.out.println("url:"+VESPA_DNS_URL+" /document/v1/"+docName+"/"+docName+"/docid/"+id);
            System.out.println("body:{\"fields\":"+ruleObj.toString()+"}");
            String testURL = VESPA_DNS_URL+"/document/v1/"+docName+"/"+docName+"/docid/"+id;
            System.out.println("testURL: "+testURL);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The body is built by string concatenation; ruleObj.toString() already emits valid
            // JSON, so no further escaping is needed.
            RequestBody body = RequestBody.create(JSON, "{\"fields\":"+ruleObj.toString()+"}");
            Request request = new Request.Builder()
                    .url(VESPA_DNS_URL+"/document/v1/"+docName+"/"+docName+"/docid/"+id)
                    .post(body)
                    .build();

            try
            {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                System.out.println("response code: "+response.code());
                String responseData=null;
                // The response body is read in both branches, which also consumes it; on 200 or
                // 201 it is only logged.
                if (responseCode == 200||responseCode == 201)
                {
                    System.out.println("responseCode == "+responseCode);
                    responseData = response.body().string();
                    System.out.println("response data: "+responseData);
                }
                else
                {
                    responseData = response.body().string();
                    System.out.println("responseCode == "+responseCode);
                    System.out.println("ERROR not 200 in sendRulesToVespa: "+responseData);
                    throw new InternalErrorException("ERROR: Exception occurred in sendRulesToVespa: "+responseData);
                }
            }
            catch (IOException e)
            {
                // Only transport failures arrive here; the InternalErrorException from a bad
                // status passes through this catch unchanged because it is not an IOException.
                System.out.println("ERROR:  Exception occurred in sendRulesToVespa. "+e.getMessage());
                throw new InternalErrorException("ERROR: Exception occurred in sendRulesToVespa. "+e.getMessage());
            }
        }

    }

    /**
     * Reads the searcher JSON and sends it to one of three match handlers. Only the first child of
     * root.children is used, and its fields.data object holds the counts and match arrays. A
     * missing or empty children array returns an empty map. Any exception, including one from the
     * handlers, is rethrown as InternalErrorException with the message prefixed, so the caller
     * sees a single exception type.
     */
    private HashMap<String, String> start(String searchResponse, String searchRequest, String cuid) throws InternalErrorException
    {
        HashMap<String, String> finalOutPut = new HashMap<>();
        System.out.println("in start");
        try
        {
            JsonObject searchResponseJson = new Gson().fromJson(searchResponse.toString(), JsonObject.class);
            JsonObject searchRequestJson = new Gson().fromJson(searchRequest.toString(), JsonObject.class);
            // The cast assumes root is a JSON object; a reply without root, or one where root is
            // not an object, ends in the catch below.
            JsonObject root = (JsonObject) searchResponseJson.get("root");
            JsonObject searchResponseJsonSource;

            if (root.has("children"))
            {

                JsonArray children = root.get("children").getAsJsonArray();

                if (root.get("children").getAsJsonArray().size()>0)
                {
                    JsonObject child = children.get(0).getAsJsonObject();
                    JsonObject fields = child.get("fields").getAsJsonObject();
                    searchResponseJsonSource = fields.get("data").getAsJsonObject();
                    System.out.println(searchResponseJsonSource);

                    // Missing counts default to 0 and missing arrays to empty ones, so a data
                    // object with no match keys takes the noExactMatch path and creates no rules.
                    int exactMatchCount=0, partialMatchCount=0;

                    JsonArray exactMatches = new JsonArray();
                    JsonArray partialMatches = new JsonArray();

                    if (searchResponseJsonSource.has("exactMatchCount"))
                    {
                        exactMatchCount = searchResponseJsonSource.get("exactMatchCount").getAsInt();
                    }

                    if (searchResponseJsonSource.has("partialMatchCount"))
                    {
                        partialMatchCount = searchResponseJsonSource.get("partialMatchCount").getAsInt();
                    }

                    if (searchResponseJsonSource.has("exactMatches"))
                    {
                        exactMatches = searchResponseJsonSource.get("exactMatches").getAsJsonArray();
                    }

                    if (searchResponseJsonSource.has("partialMatches"))
                    {
                        partialMatches = searchResponseJsonSource.get("partialMatches").getAsJsonArray();
                    }

                    // The branch follows the reported exactMatchCount, not the length of
                    // exactMatches. For example, data {exactMatchCount:1, partialMatchCount:2}
                    // goes to oneExactMatch, which records only the two partials. Any count other
                    // than 0 or 1, negative values included, goes to manyExactMatch.
                    switch (exactMatchCount)
                    {
                        case 0:
                            finalOutPut = noExactMatch(partialMatchCount,partialMatches,searchResponseJsonSource,searchRequestJson ,cuid);
                            break;
                        case 1:
                            finalOutPut = oneExactMatch(exactMatches,searchResponseJsonSource, searchRequestJson,partialMatches ,cuid);
                            break;
                        default:
                            finalOutPut = manyExactMatch(exactMatches,searchResponseJsonSource, searchRequestJson,partialMatches ,cuid);
                            break;
                    }
                }
            }
            return finalOutPut;
        }
        catch (Exception e)
        {
            throw new InternalErrorException("ERROR: Exception occurred in start:"+e.getMessage());
        }


    }

    /**
     * Handles two or more exact matches by merging them into a single golden profile under cuid.
     * Every other exact-match cuid is listed as deprecated and given newCuid=cuid, and the merged
     * profile is posted under cuid. Then an exact rule is made for each non-self exact match and a
     * partial rule for every partial match. The order matters: the merged profile uses the profile
     * objects after sddocname and documentid are stripped, and the rules are made after the merge.
     * Any failure is rethrown as InternalErrorException.
     */
    private HashMap<String, String> manyExactMatch(JsonArray exactMatches, JsonObject searchResponseJsonSource, JsonObject searchRequestJson, JsonArray partialMatches, String cuid) throws InternalErrorException
    {
        HashMap<String, String> result = new HashMap<>();
        JsonObject emRuleObj, pmRuleObj;
        Gson gson = new Gson();
        try
        {
            long createdAtlocal=0;
            String createdBylocal=new String();
            searchRequestJson.addProperty("cuid",cuid);

            for (int i=0; i<exactMatches.size(); i++){
                System.out.println("in exactMatches.get(i).getAsJsonObject(): "+exactMatches.get(i).getAsJsonObject());
                JsonObject exactMatch = exactMatches.get(i).getAsJsonObject();
                System.out.println("in profile1: "+exactMatch);
                JsonObject profile1 = exactMatch.get("profile").getAsJsonObject();
                // toString() returns the JSON form with quotes, such as "\"ab12\"", and removing
                // the quotes gives ab12 for the comparison with the updated profile's cuid.
                String pcuid = profile1.get("cuid").toString().replace("\"","");
                if(!(pcuid.equals(cuid)))
                {
                    System.out.println("in profile1.get(\"cuid\"): "+pcuid);
                    System.out.println("icuid "+cuid);
                    this.depGoldenProfileIds.add(pcuid);
                }
            }
            System.out.println("in depGoldenProfileIds: "+this.depGoldenProfileIds);
            System.out.println("depGoldenProfileIds: "+this.depGoldenProfileIds);
            ArrayList <JsonObject> goldenProfileJsonArray = new ArrayList <JsonObject>();
            // The profile objects are changed in place here: sddocname and documentid are removed
            // from the objects inside exactMatches itself, so the same objects have lost those
            // keys when the rule loop below serializes them.
            for (JsonElement matches : exactMatches)
            {
                JsonObject goldenProfileJson = matches.getAsJsonObject().get("profile").getAsJsonObject();
                goldenProfileJson.remove("sddocname");
                goldenProfileJson.remove("documentid");
                String id = goldenProfileJson.get("cuid").getAsString();
                // Only the updated profile's own entry supplies createdAt and createdBy. If none
                // of the matches has this cuid, they stay 0 and an empty string in the merged
                // profile.
                if(id.equals(cuid)){
                    createdAtlocal= goldenProfileJson.get("createdAt").getAsLong();
                    createdBylocal= goldenProfileJson.get("createdBy").getAsString();
                }
                
                goldenProfileJsonArray.add(goldenProfileJson);
            }

            // call createGoldenProfile
            
            JsonObject goldenProfileJson=createGoldenProfile(goldenProfileJsonArray);
            // These overwrite the merged values, which createGoldenProfile turned into strings,
            // with the original createdAt as a number and createdBy taken from the profile that
            // keeps its cuid.
            goldenProfileJson.addProperty("createdAt",createdAtlocal);
            goldenProfileJson.addProperty("createdBy",createdBylocal);

            // call updateDepGoldenProfiles
            
            updateDepGoldenProfiles(this.depGoldenProfileIds,cuid);
            System.out.println("depGoldenProfileIds: "+this.depGoldenProfileIds);
            // The deprecated profiles are repointed before the merged profile is written; cuid,
            // updatedAt and updatedBy are then set last so that they replace whatever the merge
            // picked from the first profile.
            goldenProfileJson.addProperty("cuid",cuid);
            goldenProfileJson.addProperty("updatedAt",updatedAt);
            goldenProfileJson.addProperty("updatedBy",updatedBy);

            // call addprofile
            
            addProfile(goldenProfileJson,GOLDEN_PROFILE,cuid);

            // create Rules
            
            if (exactMatches.size()>0){
                // The second pass over exactMatches skips the updated profile itself; each other
                // match becomes an exact rule and a MatchProfiles entry.
                for (int i=0; i<exactMatches.size(); i++){
                    emRuleObj = new JsonObject();

                    JsonObject objects = exactMatches.get(i).getAsJsonObject();
                    JsonObject profile1 = objects.get("profile").getAsJsonObject();
                    JsonObject matchStats = objects.get("matchStats").getAsJsonObject();

                    if(!profile1.get("cuid").getAsString().equals(cuid)){
                        emRuleObj.addProperty("sourceCuid",cuid);
                        emRuleObj.add("matchingCuid", profile1.get("cuid"));

                        // Every matchStats key is copied onto the rule. JsonObject.add replaces an
                        // existing member, so a matchStats key named sourceCuid or matchingCuid
                        // would overwrite the value set just above, and requestId, createdAt and
                        // createdBy set afterwards win over same-named stats.
                        for (String key : matchStats.keySet())
                        {
                            emRuleObj.add(key,matchStats.get(key));
                        }

                        emRuleObj.addProperty("requestId", requestId);
                        result.put("matchRequestID",requestId);

                        emRuleObj.addProperty("createdAt",updatedAt);
                        emRuleObj.addProperty("createdBy", updatedBy);

                        emRules.add(emRuleObj);
                        // matchType is added after the stats were copied, so the rule document
                        // does not carry it while the returned MatchProfiles entry does; removing
                        // and re-adding matchStats moves it to the end of the match object.
                        matchStats.addProperty("matchType","EXACT");
                        objects.remove("matchStats");
                        objects.add("matchStats",matchStats);

                        String objectString = gson.toJson(objects);
                        MatchProfiles matches = new Gson().fromJson(objectString,MatchProfiles.class);

                        this.matchProfiles.add(matches);
                    }
                }
            }

            // Unlike the exact loop, this loop does not compare against cuid, so each partial
            // match becomes a rule, one whose cuid equals the updated profile included.
            if(partialMatches.size()>0){
                System.out.println("partialMatches.size: " +partialMatches.size());
                for (int i=0; i<partialMatches.size(); i++){
                    pmRuleObj = new JsonObject();

                    JsonObject objects = partialMatches.get(i).getAsJsonObject();
                    System.out.println("partialMatch(i): " +objects);
                    JsonObject profile2 = objects.get("profile").getAsJsonObject();
                    JsonObject matchStats = objects.get("matchStats").getAsJsonObject();
                    System.out.println("partialMatches.profile: " +profile2);

                    // matchRequestID enters the result only when a rule is made; with no non-self
                    // exact match and no partial match, the result holds only cuid.
                    pmRuleObj.addProperty("sourceCuid",cuid);
                    pmRuleObj.add("matchingCuid", profile2.get("cuid"));

                    for (String key : matchStats.keySet())
                    {
                        pmRuleObj.add(key,matchStats.get(key));
                    }

                    pmRuleObj.addProperty("requestId", requestId);
                    result.put("matchRequestID",requestId);

                    pmRuleObj.addProperty("createdAt",updatedAt);
                    pmRuleObj.addProperty("createdBy", updatedBy);

                    pmRules.add(pmRuleObj);
                    matchStats.addProperty("matchType","PARTIAL");
                    objects.remove("matchStats");
                    objects.add("matchStats",matchStats);

                    String objectString = gson.toJson(objects);
                    MatchProfiles matches = new Gson().fromJson(objectString,MatchProfiles.class);

                    this.matchProfiles.add(matches);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Exception occurred in manyExactMatch. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in manyExactMatch. "+e.getMessage());
        }
        // cuid is added only when the try completes, since any failure above has already thrown.
        result.put("cuid",cuid);

        return result;
    }

    /**
     * Merges several profile objects into one by key. For a non-empty array whose first element is
     * a primitive, the result is the union of the string values in first-seen order; when the
     * first element is an object, it is the union of objects compared by JSON equality. For a
     * primitive, the first profile that has the key sets its value, as a string. Empty arrays,
     * nulls and nested objects are dropped. Example: {name:"x", emails:["a","b"]} and {name:"y",
     * emails:["b","c"]} give {name:"x", emails:["a","b","c"]}.
     */
    private JsonObject createGoldenProfile(ArrayList<JsonObject> goldenProfileJsons) throws InternalErrorException
    {
        System.out.println("in createGoldenProfile");
        HashMap<String, String> string_map = new HashMap<>();
        HashMap<String, ArrayList<String>> array_string_map = new HashMap<>();
        HashMap<String, ArrayList<JsonObject>> array_json_map = new HashMap<>();
        Gson gson = new Gson();

        for(JsonObject jsonObject:goldenProfileJsons){
            // The Map is used only for its key set; every value is read from jsonObject.
            Map jfieldsmap=gson.fromJson(jsonObject, Map.class);
            Set<String> keyiterator = jfieldsmap.keySet();
            for (String key : keyiterator)
            {
                ArrayList<String> array_string_element = new ArrayList<>();
                ArrayList<JsonObject> array_json_element = new ArrayList<>();
                String string_element = new String();
                System.out.println(key+ ": " + jsonObject.get(key).getClass().getSimpleName());
                // The JSON kind is decided by the runtime class name of the element, so a JsonNull
                // or JsonObject value matches no branch and the key is left out of the result.
                if (jsonObject.get(key).getClass().getSimpleName().equalsIgnoreCase("JsonArray") && jsonObject.get(key).getAsJsonArray().size() > 0)
                {

                    JsonArray jsonObjectElement = jsonObject.get(key).getAsJsonArray();
                    // Only the first array element decides the kind; the remaining elements are
                    // read the same way.
                    if (jsonObjectElement.get(0).getClass().getSimpleName().equalsIgnoreCase("JsonPrimitive"))
                    {
                        if(array_string_map.containsKey(key)){
                            array_string_element = array_string_map.get(key);
                            for(JsonElement value:jsonObjectElement){
                                // The duplicate check uses String equality on getAsString, so a
                                // number 1 and a string "1" count as the same value.
                                if(!array_string_element.contains(value.getAsString())){
                                    array_string_element.add(value.getAsString());
                                }
                            }
                        }else{
                            for(JsonElement value:jsonObjectElement){
                                if(!array_string_element.contains(value.getAsString())){
                                    array_string_element.add(value.getAsString());
                                }
                            }
                        }
                        array_string_map.put(key,array_string_element);

                    }else if (jsonObjectElement.get(0).getClass().getSimpleName().equalsIgnoreCase("JsonObject")){
                        // JsonObject equality is structural in Gson, so an identical object from a
                        // second profile is not added again.
                        if(array_json_map.containsKey(key)){
                            array_json_element = array_json_map.get(key);
                            for(JsonElement value:jsonObjectElement){
                                if(!array_json_element.contains(value.getAsJsonObject())){
                                    array_json_element.add(value.getAsJsonObject());
                                }
                            }
                        }else{
                            for(JsonElement value:jsonObjectElement){
                                if(!array_json_element.contains(value.getAsJsonObject())){
                                    array_json_element.add(value.getAsJsonObject());
                                }
                            }
                        }
                        array_json_map.put(key,array_json_element);

                    }
                }else if (jsonObject.get(key).getClass().getSimpleName().equalsIgnoreCase("JsonPrimitive") && !string_map.containsKey(key)){
                    System.out.println(jsonObject.get(key).getAsString());
                    // Numbers and booleans are kept as their string form, so 5 is stored as "5";
                    // later profiles never replace a key set here.
                    string_element = jsonObject.get(key).getAsString();
                    string_map.put(key,string_element);
                }
            }
        }

        // The three maps are serialized and parsed back into JsonObjects so their values can be
        // added as Gson elements.
        String string_json = gson.toJson(string_map);
        String array_string_json = gson.toJson(array_string_map);
        String array_json_json = gson.toJson(array_json_map);

        JsonObject string_json_obj = new Gson().fromJson(string_json, JsonObject.class);
        JsonObject array_string_json_obj = new Gson().fromJson(array_string_json, JsonObject.class);
        JsonObject array_json_json_obj = new Gson().fromJson(array_json_json, JsonObject.class);

        System.out.println(string_json);
        System.out.println(array_string_json);
        System.out.println(array_json_json);

        JsonObject golden_json_object = new JsonObject();

        // Keys are written in three passes: strings, then string arrays, then object arrays.
        // JsonObject.add replaces an existing key, so when a key is a primitive in one profile and
        // an array in another, the array from the later pass wins.
        for (String key : string_map.keySet())
        {
            String value = string_json_obj.get(key).getAsString();
            System.out.println("key = "+key+"; value = "+value);
            golden_json_object.addProperty(key,value);
        }

        for (String key : array_string_map.keySet())
        {
            JsonArray value = array_string_json_obj.getAsJsonArray(key);
            System.out.println("key = "+key+"; value = "+value);
            golden_json_object.add(key,value);
        }

        for (String key : array_json_map.keySet())
        {
            JsonArray value= array_json_json_obj.getAsJsonArray(key);
            System.out.println("key = "+key+"; value = "+value);
            golden_json_object.add(key,value);
        }

        System.out.println(golden_json_object);
        System.out.println("in createGoldenProfile here: "+golden_json_object.toString());
        return golden_json_object;
    }

    /**
     * Runs a YQL search on the golden-profile document type for documents whose cuid field
     * contains the given value, and returns the fields object of every hit in result order. A
     * status other than 200 or 201, or any other failure such as a reply with no children, ends in
     * InternalErrorException.
     */
    private ArrayList<JsonObject> getAllGoldenProfiles(String cuid) throws URISyntaxException, IOException, InternalErrorException{
        System.out.println("in getAllProfiles: ");
        ArrayList<JsonObject> goldenProfileJsons = new ArrayList<>();
        try{
            // The cuid is placed inside single quotes in the YQL text without any escaping.
            String yqlQuery = "select * from sources "+GOLDEN_PROFILE+" where cuid contains '"+cuid+"';";
            OkHttpClient client = new OkHttpClient();

            URL url = new URL(VESPA_DNS_URL+"/search/?yql="+yqlQuery);
            // The multi-argument URI constructor quotes illegal characters in the query, such as
            // spaces, which lets the raw YQL text be sent in the URL.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();

            System.out.println("request decoded: "+VESPA_DNS_URL+"/search/?yql="+yqlQuery);
            System.out.println("request encoded: "+correctEncodedURL);

            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .get()
                    .addHeader("Content-Type","application/json")
                    .addHeader("charset", "utf-8")
                    .build();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            System.out.println("responseCode: "+responseCode);

            if (!((responseCode==200)||(responseCode==201)))
            {
                String errorBody = response.body().string();
                System.out.println("ERROR: Exception occurred in getAllGoldenProfiles: "+errorBody);
                throw new InternalErrorException("ERROR: Exception occurred in getAllGoldenProfiles: "+errorBody);
            }
            else
            {
                String responseString = response.body().string();
                System.out.println("response1: "+responseString);

                JsonObject searchResultJson = new Gson().fromJson(responseString, JsonObject.class);
                JsonObject root = searchResultJson.get("root").getAsJsonObject();
                // Each child's fields object is returned as it is, including any document metadata
                // keys it carries.
                JsonArray children = root.get("children").getAsJsonArray();

                for (int i=0;i<children.size();i++){
                    JsonObject fields = children.get(i).getAsJsonObject().get("fields").getAsJsonObject();
                    goldenProfileJsons.add(fields);
                }
            }
        }
        catch (Exception e){
            System.out.println("ERROR: Exception occurred in getAllGoldenProfiles. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in getAllGoldenProfiles. "+e.getMessage());
        }
        return goldenProfileJsons;
    }

    /**
     * Sends a Vespa partial-update PUT to each listed golden profile, assigning newCuid to the
     * surviving cuid and stamping updatedAt and updatedBy. Updates run in list order and the first
     * failure stops the loop, leaving earlier documents already changed. An empty list makes no
     * request.
     */
    public void updateDepGoldenProfiles(ArrayList<String> depGoldenProfileIds, String cuid) throws URISyntaxException, IOException, InterruptedException, InternalErrorException {
        OkHttpClient client = new OkHttpClient();
        System.out.println("inside  updateDepGoldenProfiles");
        // Values are written as escaped JSON strings
        Gson escaper = new Gson();
        // Gson's toJson on a String produces a quoted, escaped JSON string, so a cuid with a quote
        // or backslash keeps the body valid JSON; String.valueOf turns a null into the text
        // "null". updatedAt is written as a quoted number, for example {"assign":"1700"}.
        String profile = "{\"fields\":{\"newCuid\":{\"assign\":"+escaper.toJson(String.valueOf(cuid))+"},\"updatedAt\":{\"assign\":\""+updatedAt+"\"},\"updatedBy\":{\"assign\":"+escaper.toJson(String.valueOf(updatedBy))+"}}}";
        try
        {
            // One body string is reused for all ids, because every deprecated profile gets the
            // same three values.
            for (String docId:depGoldenProfileIds)
            {
                String pathUrl = VESPA_DNS_URL+"/document/v1/"+GOLDEN_PROFILE+"/"+GOLDEN_PROFILE+"/docid/"+docId;
                System.out.println("Update Profile URL: "+pathUrl);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, profile);
                URL url = new URL(pathUrl);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                String correctEncodedURL = uri.toASCIIString();
                Request request = new Request.Builder()
                        .url(correctEncodedURL)
                        .put(body)
                        .build();
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                // Any status other than 200 or 201 ends the loop; the catch below wraps this
                // exception again.
                if (!(responseCode == 200||responseCode == 201))
                {
                    String errorBody = response.body().string();
                    System.out.println("Error Updating Profile: "+docId);
                    System.out.println("ERROR: Exception occurred in updateDepGoldenProfiles:"+errorBody);
                    throw new InternalErrorException("ERROR: Exception occurred in updateDepGoldenProfiles: "+errorBody);
                }
                response.body().close();
                System.out.println("Profile Updated Successfully: "+docId);
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Exception occurred in updateDepGoldenProfiles. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in updateDepGoldenProfiles. "+e.getMessage());
        }
    }

    /**
     * Handles the case with no exact match: each partial match whose cuid differs from the updated
     * profile becomes a partial rule and a MatchProfiles entry, and the result holds cuid plus,
     * when at least one rule was made, matchRequestID. Failures are rethrown as
     * InternalErrorException.
     */
    private HashMap<String, String> noExactMatch(int partialMatchCount, JsonArray partialMatches, JsonObject searchResponseJsonSource, JsonObject searchRequestJson, String cuid) throws InternalErrorException
    {

        HashMap<String, String> result = new HashMap<>();
        JsonObject pmRuleObj;
        Gson gson = new Gson();

        try
        {
            // The reported partialMatchCount gates the loop: a count of 0 skips it even when the
            // partialMatches array has entries.
            if(partialMatchCount>0){
                System.out.println("partialMatches.size: " +partialMatches.size());
                for (int i=0; i<partialMatches.size(); i++){
                    pmRuleObj = new JsonObject();

                    JsonObject objects = partialMatches.get(i).getAsJsonObject();
                    System.out.println("partialMatch(i): " +objects);
                    JsonObject profile = objects.get("profile").getAsJsonObject();
                    JsonObject matchStats = objects.get("matchStats").getAsJsonObject();
                    System.out.println("partialMatches.profile: " +profile);
                    String id = profile.get("cuid").getAsString();

                    // A search can return the profile being deduped as one of its own matches;
                    // skipping its cuid keeps a profile from being linked to itself.
                    if(!id.equals(cuid)){
                        pmRuleObj.addProperty("sourceCuid",cuid);
                        pmRuleObj.add("matchingCuid", profile.get("cuid"));

                        for (String key : matchStats.keySet())
                        {
                            pmRuleObj.add(key,matchStats.get(key));
                        }

                        pmRuleObj.addProperty("requestId", requestId);
                        result.put("matchRequestID",requestId);

                        pmRuleObj.addProperty("createdAt",updatedAt);
                        pmRuleObj.addProperty("createdBy", updatedBy);

                        pmRules.add(pmRuleObj);
                        matchStats.addProperty("matchType","PARTIAL");
                        objects.remove("matchStats");
                        objects.add("matchStats",matchStats);
                        String objectString = gson.toJson(objects);

                        MatchProfiles matches = new Gson().fromJson(objectString,MatchProfiles.class);
                        this.matchProfiles.add(matches);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Exception occurred in noExactMatch: "+ e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in noExactMatch. "+ e.getMessage());
        }
        result.put("cuid",cuid);
        return result;
    }

    /**
     * Handles exactly one exact match by ignoring it and recording only the partial matches, each
     * as a partial rule and a MatchProfiles entry. There is no try block here, so an exception
     * reaches start's catch and is wrapped there.
     */
    private HashMap<String, String> oneExactMatch(JsonArray exactMatches, JsonObject searchResponseJsonSource, JsonObject searchRequestJson, JsonArray partialMatches, String cuid) throws InternalErrorException
    {
        HashMap<String, String> result = new HashMap<>();
        JsonObject pmRuleObj;
        Gson gson = new Gson();

        if(partialMatches.size()>0){
            System.out.println("partialMatches.size: " +partialMatches.size());
            for (int i=0; i<partialMatches.size(); i++){
                pmRuleObj = new JsonObject();

                JsonObject objects = partialMatches.get(i).getAsJsonObject();
                System.out.println("partialMatch(i): " +objects);
                JsonObject profile = objects.get("profile").getAsJsonObject();
                JsonObject matchStats = objects.get("matchStats").getAsJsonObject();
                System.out.println("partialMatches.profile: " +profile);
                String id = profile.get("cuid").getAsString();

                // No self-check is made here, so each partial match becomes a rule even when its
                // cuid equals the updated profile's.
                pmRuleObj.addProperty("sourceCuid",cuid);
                pmRuleObj.add("matchingCuid", profile.get("cuid"));

                for (String key : matchStats.keySet())
                {
                    pmRuleObj.add(key,matchStats.get(key));
                }

                pmRuleObj.addProperty("requestId", requestId);
                result.put("matchRequestID",requestId);

                pmRuleObj.addProperty("createdAt",updatedAt);
                pmRuleObj.addProperty("createdBy", updatedBy);

                pmRules.add(pmRuleObj);
                matchStats.addProperty("matchType","PARTIAL");
                objects.remove("matchStats");
                objects.add("matchStats",matchStats);
                String objectString = gson.toJson(objects);

                MatchProfiles matches = new Gson().fromJson(objectString,MatchProfiles.class);
                this.matchProfiles.add(matches);
            }
        }

        result.put("cuid",cuid);
        return result;
    }

    /**
     * Stores newProfile as the document id of type entity with an HTTP POST of {"fields":
     * newProfile}, and returns the status code, which is 200 or 201 whenever the method returns.
     * sddocname and documentid are removed from the caller's object first, so the change is
     * visible to the caller too.
     */
    private int addProfile(JsonObject newProfile, String entity, String id) throws InternalErrorException {
        // These metadata keys are present when a profile was read from a search hit; removing them
        // keeps them out of the stored fields.
        if(newProfile.has("sddocname")){
            newProfile.remove("sddocname");
        }
        if(newProfile.has("documentid")){
            newProfile.remove("documentid");
        }

        int responseCode=0;
        String responseData=null;

        System.out.println("in addProfile: ");
        System.out.println("newProfile : "+newProfile.toString());
        try {
            System.out.println("id: "+id);
            OkHttpClient client = new OkHttpClient();

            System.out.println("url:"+VESPA_DNS_URL+"/document/v1/"+entity+"/"+entity+"/docid/"+id);
            System.out.println("body:{\"fields\":"+newProfile.toString()+"}");
            String testURL = VESPA_DNS_URL+"/document/v1/"+entity+"/"+entity+"/docid/"+id;
            System.out.println("testURL: "+testURL);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, "{\"fields\":"+newProfile.toString()+"}");
            // The URL goes to OkHttp as built, without the URI re-encoding the delete and update
            // calls apply.
            Request request = new Request.Builder()
                     .url(VESPA_DNS_URL+"/document/v1/"+entity+"/"+entity+"/docid/"+id)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            responseCode = response.code();
            System.out.println("response code: "+response.code());

            // The body is read in both branches; on a non-2xx code its text becomes the exception
            // message, and that exception passes through the IOException catch unchanged.
            if (responseCode == 200||responseCode == 201)
            {
                System.out.println("responseCode == "+responseCode);
                responseData = response.body().string();
                System.out.println("response data: "+responseData);
            }
            else
            {
                responseData = response.body().string();
                System.out.println("responseCode == "+responseCode);
                System.out.println("ERROR not 200 in addProfile: "+responseData);
                throw new InternalErrorException("ERROR: Exception occurred in addProfile: "+responseData);
            }
        } catch (IOException e) {
            System.out.println("ERROR:  Exception occurred in addProfile. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in addProfile. "+e.getMessage());
        }
        return responseCode;
    }

    /**
     * Sends one profile to the configured dedupe searcher chain and returns the raw JSON reply.
     * The profile is passed as a payload query parameter, alongside a fixed YQL query and
     * ranking=rank. A status other than 200 or 201, or a first hit whose fields.data is JSON null,
     * throws; every exception, this method's own included, is rethrown as InternalErrorException
     * with the callSearcher prefix.
     */
    public String callSearcher(String requestString) throws InternalErrorException
    {

        String searcherResponse = null;
        try
        {

        	// The searcher receives the profile wrapped the same way as a document body,
        	// {"fields": profile}.
        	String payload = "{\"fields\":"+requestString+"}";
            System.out.println();
            System.out.println("in callSearcher: ");

            // The YQL text is fixed and limits the search to documents whose sddocname contains
            // indvDedupe; the profile itself travels only in the payload.
            String yqlQuery = "select * from sources * where sddocname contains 'indvDedupe';";
            OkHttpClient client = new OkHttpClient();

            URL url = new URL(VESPA_DNS_URL+"/search/");
            // The URI is built without a query so that the three values below can be appended,
            // each passed through Searcher.encodeQueryValue, and the JSON payload is not left to
            // the URI constructor's quoting.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
            String correctEncodedURL = uri.toASCIIString()+"?yql="+Searcher.encodeQueryValue(yqlQuery)+"&payload="+Searcher.encodeQueryValue(payload)+"&ranking=rank&searchChain="+Searcher.encodeQueryValue(VESPA_SEARCHER);

            System.out.println("request decoded: "+VESPA_DNS_URL+"/search/?yql="+yqlQuery+"&payload="+payload);
            System.out.println("request encoded: "+correctEncodedURL);

            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();

            if (!((responseCode==200)||(responseCode==201)))
            {
                System.out.println("in responseCode =: "+responseCode);
                searcherResponse = response.body().string();
                System.out.println("response.body() "+searcherResponse);
                throw new InternalErrorException("ERROR: Exception occurred in callSearcher: response code is non 200");
            }
            else
            {

                System.out.println("in responseCode == : "+responseCode);
                searcherResponse = response.body().string();

                JsonObject searchResultJson = new Gson().fromJson(searcherResponse.toString(), JsonObject.class);

                JsonObject root = searchResultJson.get("root").getAsJsonObject();
                // The reply is checked only when root has a non-empty children array; a reply
                // without children is returned as it is, and start then returns an empty map for
                // it.
                if (root.has("children"))
                {
                    JsonArray children = root.get("children").getAsJsonArray();
                    if (root.get("children").getAsJsonArray().size()>0)
                    {
                        JsonObject child = children.get(0).getAsJsonObject();
                        JsonObject fields = child.get("fields").getAsJsonObject();
                        // A null data object means the searcher produced no match result for the
                        // profile, and start could not read the counts from it.
                        if(fields.get("data").isJsonNull())
                        {
                            throw new InternalErrorException("ERROR: Exception occurred in callSearcher: fields.get(source) is null");
                        }
                    }
                }

                System.out.println("response.body() "+searcherResponse);

            }
        }
        catch (MalformedURLException e)
        {
            System.out.println("ERROR: Exception occurred in callSearcher. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in callSearcher. "+e.getMessage());
        }
        catch (URISyntaxException e)
        {
            System.out.println("ERROR: Exception occurred in callSearcher. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in callSearcher. "+e.getMessage());
        }
        catch (IOException e)
        {
            System.out.println("ERROR: Exception occurred in callSearcher. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in callSearcher. "+e.getMessage());
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Exception occurred in callSearcher. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in callSearcher. "+e.getMessage());
        }
        return searcherResponse;
    }

    /**
     * Turns a flat profile into a Vespa partial-update body. Each non-empty primitive becomes
     * {"assign": value}, updatedAt as a long and skipped when 0, and every other primitive as a
     * string. Each non-empty array becomes {"add": array}, while nested objects and nulls are left
     * out. Example: {"name":"Ann","phones":["1"],"email":""} gives
     * {"fields":{"name":{"assign":"Ann"},"phones":{"add":["1"]}}}.
     */
    public JsonObject createProfileForUpdate(JsonObject profile){
        JsonObject fieldsValue = new JsonObject();
        JsonObject keyObject = new JsonObject();

        for(String key: profile.keySet()){
            JsonObject keyValue = new JsonObject();
            // Numbers and booleans other than updatedAt are assigned as strings, so {"age":30}
            // gives {"assign":"30"}.
            if (profile.get(key).isJsonPrimitive()){
                if(key.equals("updatedAt")){
                    if (profile.get(key).getAsLong() != 0 ){
                        keyValue.addProperty("assign",profile.get(key).getAsLong());
                        keyObject.add(key,keyValue);
                    }                    
                }
                else{
                    // An empty string is treated as absent, so a field cannot be cleared through
                    // this update.
                    if (!profile.get(key).getAsString().isEmpty()){
                        keyValue.addProperty("assign",profile.get(key).getAsString());
                        keyObject.add(key,keyValue);
                    }
                }
            }else if(profile.get(key).isJsonArray()){
                // The array is added to the existing field's values rather than replacing them,
                // and an empty array sends nothing for that key.
                if(profile.get(key).getAsJsonArray().size()>0){
                    keyValue.add("add",profile.get(key).getAsJsonArray());
                    keyObject.add(key,keyValue);
                }                
            }
            // "fields" is set inside the loop, so an empty profile returns {} with no fields key;
            // for a non-empty one, setting it again on each pass is harmless because keyObject is
            // the same object every time.
            fieldsValue.add("fields",keyObject);
        }
        return fieldsValue;
    }

    /**
     * Sends the given update body with an HTTP PUT to the golden-profile document with this id.
     * Any status other than 200 or 201 and any other failure end in InternalErrorException; the
     * check's own exception is wrapped again by the catch.
     */
    public void updateProfileInVespa(String profile, String docId) throws URISyntaxException, IOException, InterruptedException, InternalErrorException {
        OkHttpClient client = new OkHttpClient();
        System.out.println("inside  updateProfileInVespa");
        try
        {
            String pathUrl = VESPA_DNS_URL+"/document/v1/"+GOLDEN_PROFILE+"/"+GOLDEN_PROFILE+"/docid/"+docId;
            System.out.println("Update Profile URL: "+pathUrl);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The body is sent as given; decisionFunction passes the output of
            // createProfileForUpdate, which already has the {"fields": ...} wrapper.
            RequestBody body = RequestBody.create(JSON, profile);
            URL url = new URL(pathUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .put(body)
                    .build();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            // The body is read only on failure, to build the message; on success it is closed
            // without being read.
            if (!(responseCode == 200||responseCode == 201))
            {
                String errorBody = response.body().string();
                System.out.println("Error Updating Profile: "+docId);
                System.out.println("ERROR: Exception occurred in updateProfileInVespa:"+errorBody);
                throw new InternalErrorException("ERROR: Exception occurred in updateProfileInVespa: "+errorBody);
            }
            response.body().close();
            System.out.println("Profile Updated Successfully: "+docId);
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Exception occurred in updateProfileInVespa. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in updateProfileInVespa. "+e.getMessage());
        }

    }

    /**
     * Reads the golden-profile document with this id over HTTP GET and returns its fields object
     * with the audit and id keys removed, which leaves only the attribute fields that callSearcher
     * sends as the payload. A status other than 200 or 201 and any other failure end in
     * InternalErrorException.
     */
    public JsonObject searchProfileInVespa(String docId) throws URISyntaxException, IOException, InterruptedException, InternalErrorException {
        OkHttpClient client = new OkHttpClient();
        System.out.println("inside  updateProfileInVespa");
        
        try
        {
            String pathUrl = VESPA_DNS_URL+"/document/v1/"+GOLDEN_PROFILE+"/"+GOLDEN_PROFILE+"/docid/"+docId;
            System.out.println("Search Profile URL: "+pathUrl);
            URL url = new URL(pathUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            // Only a 200 or 201 reply is parsed; the fields object is read from the document JSON,
            // and a reply without it fails in the catch below.
            if ((responseCode == 200||responseCode == 201))
            {
                String responseData = response.body().string();
                JsonObject resultProfile = new Gson().fromJson(responseData, JsonObject.class);
                JsonObject resultJson = resultProfile.get("fields").getAsJsonObject();

                // createdAt, updatedAt, createdBy, updatedBy, cuid and newCuid are removed, so the
                // payload used for the dedupe search contains only the profile's own attribute
                // fields.
                if(resultJson.has("createdAt")){
                    resultJson.remove("createdAt");
                }
                if(resultJson.has("updatedAt")){
                    resultJson.remove("updatedAt");
                }
                if(resultJson.has("createdBy")){
                    resultJson.remove("createdBy");
                }
                if(resultJson.has("updatedBy")){
                    resultJson.remove("updatedBy");
                }
                if(resultJson.has("cuid")){
                    resultJson.remove("cuid");
                }
                if(resultJson.has("newCuid")){
                    resultJson.remove("newCuid");
                }
                System.out.println("Profile from searchProfileInVespa: "+resultJson);
                return resultJson;
            }else{
                String errorBody = response.body().string();
                System.out.println("Error Searching Profile: "+docId);
                System.out.println("ERROR: Exception occurred in searchProfileInVespa:"+errorBody);
                throw new InternalErrorException("ERROR: Exception occurred in searchProfileInVespa: "+errorBody);
            }
            
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Exception occurred in searchProfileInVespa. "+e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchProfileInVespa. "+e.getMessage());
        }

    }
}
