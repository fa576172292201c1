/*
 * Answers a paged search over exact-match queue entries: myHandler validates the request, turns
 * its time window and request id into a Vespa YQL filter, and passes it with a continuation list
 * and group limit to emqsearcher, which calls Vespa over HTTP and maps the grouped JSON into Data.
 * The two methods share the instance fields EXACT_MATCH_PROFILE and VESPA_DNS_URL, which myHandler
 * sets before calling emqsearcher; on a fresh instance emqsearcher would put the text null into
 * the query. The exceptions myHandler catches become a ResponseClass with code 400, 404 or 500
 * instead of propagating.
 */
package ai.elvebex.dedupe.core.matchqueue.emqsearch;

import ai.elvebex.dedupe.core.matchqueue.emqsearch.request.Request;
import ai.elvebex.dedupe.core.matchqueue.emqsearch.response.Data;
import ai.elvebex.dedupe.core.matchqueue.emqsearch.response.Match;
import ai.elvebex.dedupe.core.matchqueue.emqsearch.response.Profiles;
import ai.elvebex.dedupe.core.matchqueue.emqsearch.response.ResponseClass;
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
import java.util.regex.Pattern;

public class EMQ {

    String ENVIRONMENT;
    /**
     * Overwritten from the supplied InitializeVariables at the start of every myHandler call and
     * read afterwards by emqsearcher, so both values live on the instance between the two calls.
     */
    String EXACT_MATCH_PROFILE;
    String VESPA_DNS_URL;

    /**
     * Accepts one or more single-quoted tokens joined by commas with no quote or backslash inside,
     * e.g. 'abc','def' passes while abc or 'a'b fails; this is the same shape emqsearcher produces
     * for next and previous page ids.
     */
    private static final Pattern PAGE_ID_PATTERN = Pattern.compile("^'[^'\\\\]*'(,'[^'\\\\]*')*$");

    /**
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * for a quote would itself be doubled. For example a'b becomes a\'b and a\b becomes a\\b.
     */
    private static String escapeYqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Validates the request, builds the YQL filter and paging inputs, calls emqsearcher and wraps
     * its Data in a ResponseClass with code 200, or returns early with an error code and message
     * when one of the caught exceptions is thrown.
     */
    public ResponseClass myHandler(Request request, InitializeVariables vespaVariable) {

        String startTime = new String();
        String endTime = new String();
        String requestId = new String();
        String requestBody = new String();
        // Default continuation list, a single empty quoted token, kept whenever the request gives
        // no usable page id.
        String pageId = "''";
        // Number of groups requested when the request leaves maxResults out.
        Integer maxResults = 100;
        ResponseClass response = new ResponseClass();
        Data result;

        try {

            // These must be set before emqsearcher runs, since it builds the query URL from the
            // fields rather than from parameters.
            this.EXACT_MATCH_PROFILE = vespaVariable.getExactMatches();
            this.VESPA_DNS_URL = vespaVariable.getVespa_dns_url();

            System.out.println("EXACT_MATCH_PROFILE: " + EXACT_MATCH_PROFILE);
            System.out.println("VESPA_DNS_URL: " + VESPA_DNS_URL);

            // When both startTime and endTime is not null --

            if (request.getStartTime() != null && request.getEndTime() != null) {
                // A time window needs both ends; if either one is missing the request falls
                // through to the requestId-only branch.
                startTime = request.getStartTime();
                endTime = request.getEndTime();

                // Parsing the date to epoch milliseconds
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsed in the JVM's default time zone, so the same text maps to different epoch
                // values on hosts with different zones; unparseable text throws ParseException,
                // answered with 400.
                Date startdt = sdf.parse(startTime);
                long epochStartTime = startdt.getTime();
                Date enddt = sdf.parse(endTime);
                long epochEndTime = enddt.getTime();

                // if request ID is null set value accordingly
                if (request.getRequestId() == null) {
                    // The window is open at the start and closed at the end, so a record created
                    // exactly at startTime is excluded while one at endTime is included.
                    requestBody = "(createdAt > '" + epochStartTime + "' and createdAt <= '" + epochEndTime + "')";
                } else {
                    requestId = request.getRequestId();
                    // The requestId is escaped before being placed between single quotes so a
                    // quote or backslash in it cannot end the YQL string early.
                    requestBody = "(createdAt > '" + epochStartTime + "' and createdAt <= '" + epochEndTime + "' and requestId contains '" + escapeYqlString(requestId) + "')";
                }
            } else {
                if (request.getRequestId() == null) {
                    // Without a complete time window, requestId is the only accepted filter;
                    // lacking both gives a 400.
                    throw new MandatoryKeyNotPresent("Mandatory keys not present in the request payload.");
                } else {
                    requestId = request.getRequestId();
                    requestBody = "(requestId contains '" + escapeYqlString(requestId) + "')";
                }
            }

            // When pageId is not null and requestId is empty --

            if (request.getPageId() != null && requestId.equals("")) {
                // requestId is still empty here when the request gave none, so a page id is used
                // only for time-window searches without a requestId; otherwise the given page id
                // is ignored and the default continuation is kept.
                pageId = request.getPageId();
                // The page id goes into the query unescaped, so its format is checked against
                // PAGE_ID_PATTERN first.
                if (!PAGE_ID_PATTERN.matcher(pageId).matches()) {
                    throw new KeyOutOfRangeError("PageId is not in the expected format.");
                }
            }

            if (request.getMaxResults() != null) {
                // The accepted range is 1 to 1000 inclusive; 0, negatives and values above 1000
                // are rejected with 400.
                if (request.getMaxResults() > 0 && request.getMaxResults() <= 1000) {
                    maxResults = request.getMaxResults();
                } else {
                    throw new KeyOutOfRangeError("MaxResults is out of range (MaxResults must be between 0 and 1000).");
                }
            }

            // Call emqsearcher with the built query parameters
            result = emqsearcher(requestBody, pageId, maxResults);


            // set all parameter of response

            response.setResponseCode(200);
            // Reached only when emqsearcher returned without throwing, and it always returns a
            // Data object, so result is not null here.
            response.setData(result);
            response.setResponseMessage("Success");

        }
        // Map each exception to a response code and message
        catch (ParseException e) {
            // Error mapping: malformed dates, missing keys and out-of-range values give 400, URL
            // building and Vespa failures give 500, and an empty result gives 404.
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
            return response;
        } catch (MalformedURLException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        } catch (InternalErrorException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        } catch (KeyOutOfRangeError e) {
            response.setResponseCode(400);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        } catch (NoRecordException e) {
            response.setResponseCode(404);
            response.setResponseMessage(e.getLocalizedMessage());
            return response;
        }
        return response;
    }

    /**
     * Builds the grouping query, sends it to Vespa with a GET, and maps the nested grouping JSON
     * into a Data holding totals, one Profiles per requestId group and continuation ids for the
     * next and previous pages. I/O errors and runtime errors, including missing JSON members, are
     * rethrown as InternalErrorException.
     */
    public Data emqsearcher(String requestBody, String pageId, Integer limit) throws MalformedURLException, URISyntaxException, InternalErrorException, NoRecordException {

        OkHttpClient client = new OkHttpClient();

        // Vespa-Query
        String yqlQuery;
        // limit 0 asks for no plain hits, so all results come from the grouping expression:
        // records are grouped by requestId, at most limit groups come back ordered by average
        // createdAt, each hit in each group outputs its summary, and pageId supplies the
        // continuation list.
        yqlQuery = VESPA_DNS_URL+"/search/?yql=select * from sources "+EXACT_MATCH_PROFILE+" where sddocname contains '" + EXACT_MATCH_PROFILE + "' and " + requestBody + " limit 0 | [{ 'continuations':[" + pageId + "] }]  all(group(requestId) max(" + limit + ") order(avg(createdAt)) each(each(output(summary()))));";

        //  URL Encoding
        URL url = new URL(yqlQuery);
        // The multi-argument URI constructor percent-encodes characters that are illegal in a URL,
        // such as the spaces and braces of the YQL, and IDN.toASCII converts a non-ASCII host; the
        // URL is parsed first only to split the raw string into these parts.
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        String correctEncodedURL = uri.toASCIIString();

        // Printing the unencoded query
        System.out.println(yqlQuery);

        // Creating Gson object to convert responseData/object to JsonObject
        Gson gson = new Gson();

        //Response
        com.squareup.okhttp.Request request;
        Response response;

        // Creating the request for okhttp client
        request = new com.squareup.okhttp.Request.Builder()
                .url(correctEncodedURL)
                .get()
                .build();

        // Requesting the okhttp client to response
        try {
            response = client.newCall(request).execute();
            int responseCode = response.code();
            // The body is read fully as a string before the status is checked, so the error text
            // is available for the message below.
            String responseData = response.body().string();

            //Conversion to JsonObject for further use
            if (responseCode != 200 && responseCode != 201) {
                // Only 200 and 201 count as success; for any other status the summary of the first
                // entry in root.errors becomes the message, and if that path is absent the runtime
                // exception it raises is caught below and rethrown as a generic
                // InternalErrorException.
                JsonObject responsedata = gson.fromJson(responseData, JsonObject.class);
                System.out.println(responsedata);
                throw new InternalErrorException("error searching pmq profiles in vespa: " + responsedata.get("root").getAsJsonObject().getAsJsonArray("errors").get(0).getAsJsonObject().get("summary").getAsString());
            }

            // Abstract the required JsonObject through chaining
            JsonObject resultJson = new Gson().fromJson(responseData, JsonObject.class);

            // Getting the root from JSONObject
            JsonObject root = resultJson.getAsJsonObject("root");
            // A missing fields object or totalCount raises a runtime exception, which the catch
            // below turns into InternalErrorException.
            Integer totalrecordcount = root.getAsJsonObject("fields").get("totalCount").getAsInt();
            // The float cast avoids integer division so a partial page rounds up: 250 records with
            // limit 100 give ceil(2.5) = 3 pages.
            Integer totalpages = (int) Math.ceil((float) totalrecordcount / limit);
            ArrayList<Profiles> newArray;
            Data result = new Data();

            //Checking if the recordcount > 0
            if (root.has("children") && totalrecordcount > 0) {

                newArray = new ArrayList<>();

                result.setTotalRecords(totalrecordcount);
                result.setTotalPages(totalpages);

                // Empty strings mean no continuation was found; the checks below then leave the
                // matching page ids unset in result.
                String thisid = new String();
                String nextid = new String();
                String previd = new String();


                // Continuation ids used for paging
                if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").has("this")) {
                    // root.children[0] is the grouping root; its continuation.this marks the
                    // current position and is put in front of both the next and previous ids.
                    thisid = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").get("this").getAsString();
                }

                // Its first child is the list of requestId groups, whose continuation object holds
                // next and prev only when Vespa reports such pages.
                if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().has("continuation")) {

                    if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").has("next")) {
                        nextid = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").get("next").getAsString();
                    }

                    if (root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").has("prev")) {
                        previd = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("continuation").get("prev").getAsString();
                    }
                }

                // Each element of this array is one requestId group.
                JsonArray emqprofiles = root.getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children");
                System.out.println(emqprofiles);

                //     STORING ALL THE RELATED PROFILES IN THE FIELDS OF RESULT OBJECT
                for (JsonElement grouparrayprofile : emqprofiles) {

                    ArrayList<Match> matchArray = new ArrayList<>();

                    Profiles jsonprofile = new Profiles();

                    JsonArray grouparray = grouparrayprofile.getAsJsonObject().getAsJsonArray("children");
                    System.out.println(grouparray);
                    // Only the first hit's createdAt, requestId and sourceCuid are kept for the
                    // profile; later hits contribute only their match data.
                    jsonprofile.setCreatedAt(grouparray.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("fields").get("createdAt").getAsLong());
                    jsonprofile.setRequestId(grouparray.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("fields").get("requestId").getAsString());
                    jsonprofile.setSourceCuid(grouparray.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonObject("fields").get("sourceCuid").getAsString());

                    // Every hit in the group adds one Match with its matchRule and matchingCuid,
                    // in the order Vespa returned them.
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

                if (!nextid.equals("")) {
                    String nextPageId;
                    // Built as 'this','next', the shape PAGE_ID_PATTERN accepts, so a client can
                    // send it back as pageId; e.g. this=A and next=B give 'A','B'.
                    nextPageId = "'" + thisid + "','" + nextid + "'";
                    result.setNextPageId(nextPageId);
                }
                // The previous page id has the same 'this','prev' shape and stays unset when Vespa
                // gave no prev continuation.
                if (!previd.equals("")) {
                    String prevPageId;
                    prevPageId = "'" + thisid + "','" + previd + "'";
                    result.setPrevPageId(prevPageId);
                }
                result.setProfiles(newArray);
            } else {
                // A missing children array and a total of zero are both reported as no records.
                throw new NoRecordException("No records available for requested values.");
            }
            return result;

        } catch (IOException | RuntimeException e) {
            // Network errors and any runtime exception from walking the JSON, such as a missing
            // member or an empty array, end here carrying the underlying message.
            throw new InternalErrorException("error requesting vespa: " + e.getMessage());
        }
    }
}
