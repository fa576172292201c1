/*
 * Looks up a profile by cuid in a search endpoint over HTTP and returns it inside a ResponseClass
 * with a status code and message. decisionFunction reads the cuid and request id and loads the
 * source name and base URL from InitializeVariables into instance fields. It then calls
 * callSearcher repeatedly, following each profile's newCuid to its successor until none is given.
 * callSearcher builds and encodes a YQL query, sends a GET and returns the fields of the first
 * hit, or throws NoRecordException or InternalErrorException, which decisionFunction maps to 404
 * and 500. The fields are shared state, so callSearcher depends on decisionFunction having set
 * them first.
 */
package ai.elvebex.dedupe.core.read;

import ai.elvebex.dedupe.core.read.request.RequestClass;
import ai.elvebex.dedupe.core.read.response.Data;
import ai.elvebex.dedupe.core.read.response.Profile;
import ai.elvebex.dedupe.core.read.response.ResponseClass;
import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.exceptions.NoRecordException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuidSearch {
    Logger logger = LoggerFactory.getLogger(CuidSearch.class);
    /**
     * Source name placed after "from sources" in the query, reloaded from vespaVariable on each
     * decisionFunction call.
     */
    String GOLDEN_PROFILE;
    String VESPA_DNS_URL;
    /**
     * Written by decisionFunction and read by callSearcher only to tag log lines; a direct
     * callSearcher call logs whatever id the last request left, or null.
     */
    String requestId;

    /**
     * Only a 200 answer gets data attached; the 400, 404 and 500 paths set just a code and
     * message.
     */
    public ResponseClass decisionFunction(RequestClass request, InitializeVariables vespaVariable){

        if (request.getBody().getRequestId() != null) {
            requestId = request.getBody().getRequestId();
        } else {
            // Without a caller id a random upper-cased UUID is used, so every log line of this
            // request still shares one tag.
            requestId = UUID.randomUUID().toString().toUpperCase();
        }
        logger.info(requestId + " | decisionFunction | Started");
        String searchCuid = request.getParameter().getCuid();
        ResponseClass response = new ResponseClass();
        Data data = new Data();
        try {
            GOLDEN_PROFILE = vespaVariable.getGoldenProfiles();
            VESPA_DNS_URL = vespaVariable.getVespa_dns_url();

            // An empty cuid gets 400 without any lookup; a null cuid, body or parameter throws
            // NullPointerException out of this method, since only the two service exceptions are
            // caught.
            if (! searchCuid.isEmpty()) {
                // Follow newCuid links until a profile without a successor ("None") is reached
                boolean quit = false;
                while (! quit) {
                    // Each pass is one HTTP lookup; a NoRecordException on a later hop ends the
                    // whole request with 404 even though an earlier profile was found.
                    JsonObject field = callSearcher(searchCuid);
                    if (field.has("newCuid")) {
                        String newCuid = field.get("newCuid").getAsString();
                        if (! newCuid.equals("None")) {
                            searchCuid = newCuid;
                            // continue skips the response setup below, so it runs once, for the
                            // last profile in the chain. Example: A has newCuid B and B has
                            // newCuid "None", giving two lookups and a response with B's profile
                            // and cuid B.
                            continue;
                        } else {
                            quit = true;
                        }
                    } else {
                        quit = true;
                    }
                    // Gson maps the search fields onto Profile by matching names; fields absent
                    // from the JSON stay null.
                    Profile responseField = new Gson().fromJson(field.toString(), Profile.class);
                    data.setProfile(responseField);
                    // The reported cuid is the last one followed, not necessarily the one the
                    // caller asked for.
                    data.setCuid(searchCuid);
                    response.setResponseCode(200);
                    response.setResponseMessage("Success");
                    response.setData(data);
                }
            } else {
                response.setResponseCode(400);
                response.setResponseMessage("Request Parameter is not valid.");
            }
        } catch (InternalErrorException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (NoRecordException e) {
            response.setResponseCode(404);
            response.setResponseMessage(e.getMessage());
        }
		logger.debug(data.toString());
        logger.debug(response.toString());
        logger.info(requestId + " | decisionFunction | Ended");
        return response;
    }

    /**
     * Returns only the fields object of the first hit; any failure comes out as one of the two
     * declared exceptions.
     */
    public JsonObject callSearcher(String cuid) throws InternalErrorException, NoRecordException {

        logger.info(requestId+" | callSearcher | Started");
        String searcherResponse = null;
        try {
            logger.debug("in callSearcher: " );

            // Escape the value so it cannot break out of the YQL string literal
            String escapedCuid = cuid.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled before quotes are escaped so the added backslashes are not
            // doubled again: a'b becomes a\'b and a\b becomes a\\b. The source name is inserted
            // without escaping.
            String yqlQuery = "select * from sources " + GOLDEN_PROFILE + " where cuid contains '" + escapedCuid + "';";
            OkHttpClient client = new OkHttpClient();
            URL url = new URL(VESPA_DNS_URL + "/search/");
            // Rebuilding through URI converts the host with IDN.toASCII and drops any query or
            // fragment from the configured URL, so only the yql parameter reaches the server.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
            // The query is appended after toASCIIString so its encoding comes from
            // Searcher.encodeQueryValue alone and not also from URI.
            String correctEncodedURL = uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery);

            logger.debug("request decoded: " + VESPA_DNS_URL + "/search/?yql="+ yqlQuery);
            logger.debug("request encoded: " + correctEncodedURL);

            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .get()
                    .build();

            Response response = client.newCall(request).execute();

            int responseCode = response.code();
            // Only 200 and 201 count as success; any other code becomes an InternalErrorException
            // carrying the response body.
            if (responseCode == 200 || responseCode == 201 ) {
                logger.debug("in responseCode == : " + responseCode);
                searcherResponse = response.body().string();
                JsonObject searchResultJson = new Gson().fromJson(searcherResponse.toString(), JsonObject.class);
                JsonObject root = searchResultJson.get("root").getAsJsonObject();
                // A root without children means no hit and gives NoRecordException; children
                // present but empty makes get(0) fail, which the last handler turns into
                // InternalErrorException.
                if (root.has("children")) {

                    JsonArray children = root.get("children").getAsJsonArray();
                    // Only the first hit is used and any further hits are ignored.
                    JsonObject child = children.get(0).getAsJsonObject();
                    JsonObject fields = child.get("fields").getAsJsonObject();
                    logger.info(requestId+" | callSearcher | Ended");
                    return  fields;
                } else {
                    logger.error(requestId+" | callSearcher | Error | No records available for requested cuid");
                    throw new NoRecordException("No records available");
                }
            } else {
                logger.debug("in responseCode =: " + responseCode);
                searcherResponse = response.body().string();
                logger.error(requestId+" | callSearcher | Error | " + searcherResponse);
                throw new InternalErrorException("Exception occurred in callSearcher: "+searcherResponse);
            }
        } catch (NoRecordException e) {
            logger.error(requestId+" | callSearcher | Error | "+e.getMessage());
            throw new NoRecordException(e.getMessage());
        } catch (MalformedURLException e) {
            logger.error(requestId+" | callSearcher | Error | "+e.getMessage());
            throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
        } catch (URISyntaxException e) {
            logger.error(requestId+" | callSearcher | Error | "+e.getMessage());
            throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
        } catch (IOException e) {
            logger.error(requestId+" | callSearcher | Error | "+e.getMessage());
            throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
        } catch (Exception e) {
            logger.error(requestId+" | callSearcher | Error | "+e.getMessage());
            throw new InternalErrorException("Exception occurred in callSearcher: "+e.getMessage());
        }
    }
}
