/*
 * Searches the partial-match queue in Vespa and shapes the result for a caller. myHandler checks
 * the request, turns a time window and/or a request id into a YQL filter, picks a page id and
 * result cap, then calls pmqsearcher, which sends one grouped search over HTTP and maps each
 * requestId group into a Profiles entry with its Match list plus paging ids. PARTIAL_MATCH_PROFILE
 * and VESPA_DNS_URL are set by myHandler and read by pmqsearcher, so pmqsearcher needs myHandler
 * to have set them first on the same instance.
 */
package ai.elvebex.dedupe.core.matchqueue.pmqsearch;

import ai.elvebex.dedupe.core.matchqueue.pmqsearch.request.Request;
import ai.elvebex.dedupe.core.matchqueue.pmqsearch.response.Data;
import ai.elvebex.dedupe.core.matchqueue.pmqsearch.response.Match;
import ai.elvebex.dedupe.core.matchqueue.pmqsearch.response.Profiles;
import ai.elvebex.dedupe.core.matchqueue.pmqsearch.response.ResponseClass;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.exceptions.KeyOutOfRangeError;
import ai.elvebex.dedupe.utility.exceptions.MandatoryKeyNotPresent;
import ai.elvebex.dedupe.utility.exceptions.NoRecordException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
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
import java.util.Date;

public class PMQ {
    String ENVIRONMENT;
    /**
     * Read on each myHandler call; pmqsearcher puts it into the query twice, as the source and as
     * the sddocname value.
     */
    String PARTIAL_MATCH_PROFILE;
    String VESPA_DNS_URL;
    public ResponseClass myHandler(Request request, InitializeVariables vespaVariable) {
        String startTime = new String();
        String endTime = new String();
        String requestId = new String();
        String requestBody = new String();
        // Two single quotes; quoteContinuations strips them to an empty id and requotes it, so the
        // first page is asked for with an empty continuation.
        String pageId = "''";

        // Cap on the number of requestId groups per page, used as max() in the grouping.
        Integer MaxResults = 100;
        ResponseClass response = new ResponseClass();
        try {
            PARTIAL_MATCH_PROFILE = vespaVariable.getPartialMatches();
            VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
            // Both bounds are needed for a time-window search; with only one of them the code
            // falls through to the request-id-only branch.
            if (request.getStartTime() != null && request.getEndTime()!= null ) {
                startTime = request.getStartTime();
                endTime = request.getEndTime();
                    // Parsed in the JVM's default time zone, so the epoch values depend on where
                    // the service runs; a malformed date raises ParseException and ends as a 400.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startdt = sdf.parse(startTime);
                    long epochStartTime = startdt.getTime();
                    Date enddt = sdf.parse(endTime);
                    long epochEndTime = enddt.getTime();
                    if (request.getRequestId() == null ) {
                        // For epochs 1000 and 2000 this yields (createdAt > '1000' and createdAt
                        // <= '2000'): the start is exclusive and the end inclusive.
                        requestBody = "(createdAt > '"+epochStartTime+"' and createdAt <= '"+epochEndTime+"')";
                    }
                    else  {
                        requestId = request.getRequestId();
                        requestBody = "(createdAt > '"+epochStartTime+"' and createdAt <= '"+epochEndTime+"' and requestId contains '"+escapeYql(requestId)+"')";
                    }

            }
            else {
                if(request.getRequestId() == null ) {
                    throw new MandatoryKeyNotPresent("Mandatory keys not present in the request payload.");
                }
                requestId = request.getRequestId();
                requestBody = "(requestId contains '"+ escapeYql(requestId)+"')";
            }
            // requestId stays empty when no request id was given, so a page id is honoured only
            // for pure time-window searches; an empty-string request id also counts as absent.
            if (request.getPageId() != null && requestId.equals("")){
                pageId = request.getPageId();
            }
            if (request.getMaxResults() != null ) {
                // Accepted range is 1 through 1000 inclusive; zero and negatives are rejected
                // along with anything above 1000.
                if(request.getMaxResults() <= 0 || request.getMaxResults() > 1000) {
                    throw new KeyOutOfRangeError("MaxResults is out of range (MaxResults must be between 0 and 1000).");
                }
                MaxResults = request.getMaxResults();
            }
            Data result = pmqsearcher(requestBody,pageId,MaxResults);
            response.setResponseCode(200);
            response.setData(result);
            response.setResponseMessage("Success");
            return response;
        } catch (ParseException e) {
            response.setResponseCode(400);
            response.setResponseMessage("Dates should be in 'yyyy-MM-dd HH:mm:ss' format");
            return response;
        } catch (MandatoryKeyNotPresent e) {
            response.setResponseCode(400);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        } catch (URISyntaxException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getLocalizedMessage());
        } catch (MalformedURLException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getLocalizedMessage());
        } catch (InternalErrorException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getLocalizedMessage());
        } catch (KeyOutOfRangeError e) {
            response.setResponseCode(400);
            response.setResponseMessage(e.getLocalizedMessage());
        } catch (NoRecordException e) {
            response.setResponseCode(404);
            response.setResponseMessage(e.getLocalizedMessage());
        }
        return response;
    }

    // Escapes a value placed inside a single-quoted YQL string literal
    private static String escapeYql(String value) {
        // Backslashes are doubled before quotes are escaped: in the other order it's would become
        // it\'s and then it\\'s, where the quote closes the literal; in this order it's becomes
        // it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Rebuilds a comma-separated list of continuation ids as quoted YQL string literals
    private static String quoteContinuations(String pageId) {
        StringBuilder quoted = new StringBuilder();
        // A limit of -1 keeps trailing empty tokens, so AB, gives 'AB','' rather than just 'AB'.
        String[] tokens = pageId.split(",", -1);
        for (int i = 0; i < tokens.length; i++) {
            String id = tokens[i].trim();
            // The length check stops a lone quote from being stripped, where substring(1, 0) would
            // throw; 'AB' becomes AB and is requoted, so quoted and bare ids both end as 'AB'.
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1);
            }
            if (i > 0) {
                quoted.append(",");
            }
            quoted.append("'").append(escapeYql(id)).append("'");
        }
        return quoted.toString();
    }

    public Data pmqsearcher(String requestBody, String pageId, Integer limit) throws MalformedURLException, URISyntaxException, InternalErrorException, NoRecordException {
        OkHttpClient client = new OkHttpClient();

        // limit 0 drops the plain hit list so only the grouping result comes back; the grouping
        // splits hits by requestId, keeps at most limit groups ordered by average createdAt, and
        // outputs each hit's summary. requestBody is inserted as given, so its values must already
        // be escaped.
        String yqlQuery = VESPA_DNS_URL+"/search/?yql=select * from sources "+PARTIAL_MATCH_PROFILE+" where sddocname contains '"+ PARTIAL_MATCH_PROFILE+"' and "+requestBody+" limit 0 | [{ 'continuations':["+quoteContinuations(pageId)+"] }]  all(group(requestId) max("+limit+") order(avg(createdAt)) each(each(output(summary()))));";
        URL url = new URL(yqlQuery);
        // new URL only splits the string; the multi-argument URI constructor quotes characters not
        // legal in a URI, such as the query's spaces, and IDN.toASCII converts a non-ASCII host.
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        String correctEncodedURL = uri.toASCIIString();

        System.out.println(yqlQuery);

        Gson gson = new Gson();
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url(correctEncodedURL)
                .get()
                .build();
        try {
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            String responseData = response.body().string();
            // Only 200 and 201 count as success. For other codes the message comes from
            // root.errors[0].summary; if the body lacks that shape, the lookup throws a runtime
            // exception that the catch below rewraps.
            if(responseCode!= 200 && responseCode!=201 ){
                JsonObject responsedata = gson.fromJson(responseData, JsonObject.class);
                System.out.println(responsedata);
                throw new InternalErrorException("error searching pmq profiles in vespa: "+responsedata.get("root").getAsJsonObject().getAsJsonArray("errors").get(0).getAsJsonObject().get("summary").getAsString());

            }
            else {
                JsonObject ResultJson = new Gson().fromJson(responseData, JsonObject.class);

                JsonObject root = ResultJson.getAsJsonObject("root");
                // totalCount is read before the children check, so a response without
                // fields.totalCount fails here as an internal error rather than a 404.
                Integer totalrecordcount = root.getAsJsonObject("fields").get("totalCount").getAsInt();
                // The float cast avoids integer division: 250 records with a limit of 100 give
                // ceil(2.5) = 3 pages, where 250/100 would give 2.
                Integer totalpages = (int) Math.ceil((float)totalrecordcount/limit);
                Data result = new Data();
                if (!root.has("children") || totalrecordcount<=0){
                    throw new NoRecordException("No records available for requested values.");
                }
                ArrayList<Profiles> newArray = new ArrayList<>();
                result.setTotalRecords(totalrecordcount);
                result.setTotalPages(totalpages);
                String thisid = new String();
                String nextid= new String();
                String previd= new String();
                // root.children[0] is the grouping root, whose continuation.this marks the current
                // position; its children[0] is the list of requestId groups, whose continuation
                // holds next and prev when those pages exist.
                if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").has("this")){
                    thisid = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").get("this").getAsString();
                }
                if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().has("continuation")) {
                    if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").has("next")) {
                        nextid = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").get("next").getAsString();
                    }
                    if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").has("prev")) {
                        previd = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").get("prev").getAsString();
                    }
                }
                JsonArray pmqprofiles = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children");
                System.out.println(pmqprofiles);
                for (JsonElement grouparrayprofile : pmqprofiles) {
                    ArrayList<Match> matchArray = new ArrayList<>();
                    Profiles jsonprofile = new Profiles();
                    // A group's first child is its hit list; createdAt, requestId and sourceCuid
                    // for the profile come from the first hit only.
                    JsonArray grouparray = grouparrayprofile.getAsJsonObject().getAsJsonArray("children");
                    System.out.println(grouparray);
                    jsonprofile.setCreatedAt(grouparray.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("fields").get("createdAt").getAsLong());
                    jsonprofile.setRequestId(grouparray.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("fields").get("requestId").getAsString());
                    jsonprofile.setSourceCuid(grouparray.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("fields").get("sourceCuid").getAsString());
                    // Every hit in the group adds one Match; a hit missing matchRule or
                    // matchingCuid throws and becomes an internal error.
                    for (JsonElement arrayprofile : grouparray.get(0).getAsJsonObject().getAsJsonArray("children")) {
                        JsonObject profile = arrayprofile.getAsJsonObject().getAsJsonObject("fields");
                        Match match = new Match();
                        match.setMatchRule(profile.get("matchRule").getAsInt());
                        match.setMatchingCuid(profile.get("matchingCuid").getAsString());
                        matchArray.add(match);
                    }
                    jsonprofile.setMatchData(matchArray);
                    newArray.add(jsonprofile);

                }
                // Page ids pair the current and target continuations: this T and next N give
                // 'T','N', which the caller sends back as pageId and quoteContinuations turns into
                // two continuation literals.
                if (!nextid.equals("")) {
                    String nextPageId = "'"+thisid+"','"+nextid+"'";
                    result.setNextPageId(nextPageId);
                }
                if (!previd.equals("")) {
                    String prevPageId = "'"+thisid+"','"+previd+"'";
                    result.setPrevPageId(prevPageId);
                }
                result.setProfiles(newArray);
                return result;
            }
        } catch (IOException | RuntimeException e) {
            throw new InternalErrorException("error requesting vespa: "+e.getMessage());
        }
    }
}
