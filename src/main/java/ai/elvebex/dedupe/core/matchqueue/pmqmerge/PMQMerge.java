/*
 * Merges several golden profiles into the first cuid of a request, or only archives its pending
 * partial matches, by sending HTTP requests with OkHttp to Vespa-style search (`/search/?yql=`)
 * and document (`/document/v1/`) endpoints and to a separate update API. `merger` copies endpoint
 * and schema names from `InitializeVariables` into instance fields and sets the audit fields;
 * every helper reads these fields, so `merger` has to set them before any helper runs. The merge
 * path has several steps. It finds the partial-match documents for the request id, fetches and
 * unions the secondary golden profiles, and applies the caller's merge attributes. It then
 * repoints each secondary to the primary and saves the primary through the update API. Finally it
 * moves the partial matches to the archive. Checked failures come back as 404, 400 or 500 codes in
 * a `ResponseClass`, not as exceptions.
 */
package ai.elvebex.dedupe.core.matchqueue.pmqmerge;

import ai.elvebex.dedupe.core.matchqueue.pmqmerge.request.MergeAttributes;
import ai.elvebex.dedupe.core.matchqueue.pmqmerge.request.RequestClass;
import ai.elvebex.dedupe.core.matchqueue.pmqmerge.response.ResponseClass;
import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.exceptions.MandatoryKeyNotPresent;
import ai.elvebex.dedupe.utility.exceptions.NoRecordException;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no state between calls except these fields: each `merger` call overwrites the endpoint,
 * schema and audit values that the later helper calls in the same run depend on.
 */
public class PMQMerge {

    String ENVIRONMENT;

    /**
     * Golden-profile schema name. It is used as the YQL source in `searchProfile`, and as both
     * namespace and document type in `updateDepGoldenProfiles`.
     */
    String GOLDEN_PROFILE;

    /**
     * Partial-match schema name. Like the golden one, it is the YQL source in `searchRequestId`
     * and both path segments of the delete URL.
     */
    String PARTIAL_MATCH_PROFILE;

    /**
     * Archive schema name, used as namespace and document type when partial matches are copied out
     * before deletion.
     */
    String PARTIAL_MATCH_ARCHIVE_PROFILE;

    /**
     * Base URL of the update API. `callUpdateApi` appends "/" and the primary cuid to it.
     */
    String UPDATE_API_URL;
    /**
     * Scheme, host and port prefix of the search and document service. All other request URLs are
     * built by appending to it.
     */
    String VESPA_DNS_URL;
    long createdAt;
    /**
     * Epoch milliseconds from the request, or the current time when the request carries 0. It is
     * written onto the merged profile and onto each repointed dependent.
     */
    long updatedAt;
    /**
     * Author recorded on the merged profile and dependents. It comes from the request, or from
     * `name` when the request has none.
     */
    String updatedBy;
    String createdBy;
    /**
     * Configured fallback author, read from `InitializeVariables.getCreatedBy()`.
     */
    String name;

    /**
     * Runs one merge or archive request and always returns a response instead of throwing for the
     * checked exceptions it catches. With `noMerge` it answers 200 "Success" after archiving.
     * Otherwise the returned object is the update API's JSON body mapped onto `ResponseClass`, so
     * its code and message come from that service.
     */
    public ResponseClass merger(RequestClass request, InitializeVariables vespaVariable) {

        String requestId = request.getRequestId();

        ArrayList<String> mergerCuids = request.getMergeCuids();

        MergeAttributes mergeAttributes = request.getMergeAttributes();

        Gson gson = new GsonBuilder().create();
        // Serialising the attributes to JSON text and parsing them back at the ternary below turns
        // the typed `MergeAttributes` into a `JsonObject`, whose keys can be copied generically
        // onto the merged profile.
        String mergeAttributesString = gson.toJson(mergeAttributes);

        // Current Time
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat crunchifyFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
        // This formatted string is parsed back inside the try block to get epoch milliseconds, so
        // a `ParseException` from that step is reported as a 500.
        String currentTime = crunchifyFormat.format(today);

        // The null check keeps a missing `mergeAttributes` as null, not a parse of the serialised
        // text, so the later validation can reject it with a 400.
        JsonObject mergeAttributesObject = mergeAttributes == null ? null : new Gson().fromJson(mergeAttributesString, JsonObject.class);

        boolean noMerge = false;

        noMerge = request.getNoMerge();

        ResponseClass response = new ResponseClass();

        try {

            // These assignments happen on every call before any validation, so even a request
            // rejected for a missing requestId refreshes the shared fields.
            GOLDEN_PROFILE = vespaVariable.getGoldenProfiles();
            PARTIAL_MATCH_PROFILE = vespaVariable.getPartialMatches();
            VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
            PARTIAL_MATCH_ARCHIVE_PROFILE = vespaVariable.getPartialMatchArchive();
            name = vespaVariable.getCreatedBy();
            UPDATE_API_URL = vespaVariable.getUpdateApiUrl();

            System.out.println("ENVIRONMENT: " + ENVIRONMENT);
            System.out.println("GOLDEN_PROFILE: " + GOLDEN_PROFILE);
            System.out.println("PARTIAL_MATCH_PROFILE: " + PARTIAL_MATCH_PROFILE);
            System.out.println("VESPA_DNS_URL: " + VESPA_DNS_URL);
            System.out.println("PARTIAL_MATCH_ARCHIVE_PROFILE: " + PARTIAL_MATCH_ARCHIVE_PROFILE);
            System.out.println("UPDATE_API_URL: " + UPDATE_API_URL);

            Date date = crunchifyFormat.parse(currentTime);
            long time = date.getTime();

            // A `createdAt` of 0 means "not supplied". For example, 0 gives both timestamps the
            // current time, while 1700000000000 is used as given for both `updatedAt` and
            // `createdAt`.
            if (request.getCreatedAt() != 0) {
                updatedAt = request.getCreatedAt();
                createdAt = request.getCreatedAt();
            } else {
                updatedAt = time;
                createdAt = time;
            }

            if (request.getCreatedBy() != null) {
                createdBy = request.getCreatedBy();
                updatedBy = request.getCreatedBy();
            } else {
                createdBy = name;
                updatedBy = name;
            }

            // if requestId is null or empty
            if (requestId == null || requestId.isEmpty()) {
                throw new MandatoryKeyNotPresent("RequestId not available in payload");
            }

            // if noMerge
            if (noMerge) {
                // If no partial match carries this requestId, `searchRequestId` throws
                // `NoRecordException` and the caller gets 404.
                HashMap<String, JsonObject> docIdMap = searchRequestId(requestId);

                for (String docId : docIdMap.keySet()) {
                    // Each document is archived before it is deleted. If the archive POST fails,
                    // the exception stops the loop before the delete, so the partial match is not
                    // lost.
                    addProfileInPartialMatchesArchive(docId, docIdMap.get(docId));
                    deleteProfileFromPartialMatches(docId);
                }

                response.setResponseCode(200);
                response.setResponseMessage("Success");
            } else {
                // The search runs before the attribute and cuid checks, so an unknown requestId
                // produces 404 even when the payload is also missing fields.
                HashMap<String, JsonObject> docIdMap = searchRequestId(requestId);

                // An attributes object with no keys is rejected like a missing one.
                if (mergeAttributesObject == null || mergeAttributesObject.size() <= 0) {
                    throw new MandatoryKeyNotPresent("mergeAttributes not available in payload");
                }


                // At least two cuids are required: one survivor and at least one profile to fold
                // into it.
                if (mergerCuids == null || mergerCuids.size() < 2) {
                    throw new MandatoryKeyNotPresent("mergerCuids not available in payload");

                }

                // The first cuid is the survivor, and its own stored profile is never fetched. For
                // ["A","B","C"], B and C are fetched and unioned, B and C are repointed to A, and
                // the result is sent to the update API for A.
                String cuid = mergerCuids.get(0);

                ArrayList<JsonObject> goldenProfiles = new ArrayList<>();

                for (String id : mergerCuids) {
                    // Any entry equal to the primary is skipped, including repeats of it later in
                    // the list. Repeats of a secondary are fetched and processed again.
                    if (!id.equals(cuid)) {
                        // Fails with 404 if the secondary is missing or already merged elsewhere,
                        // because `searchProfile` only matches profiles whose `newCuid` is 'None'.
                        JsonObject profile = searchProfile(id);

                        // remove createdAt
                        if (profile.has("createdAt")) {
                            // Dropping the four audit fields from each secondary keeps their old
                            // authors and timestamps out of the union. The merged profile gets
                            // fresh `updatedAt` and `updatedBy` values below.
                            profile.remove("createdAt");
                        }

                        // remove updatedAt
                        if (profile.has("updatedAt")) {
                            profile.remove("updatedAt");
                        }

                        // remove createdBy
                        if (profile.has("createdBy")) {
                            profile.remove("createdBy");
                        }

                        // remove updatedBy
                        if (profile.has("updatedBy")) {
                            profile.remove("updatedBy");
                        }

                        goldenProfiles.add(profile);
                    }
                }

                JsonObject goldenProfile = createGoldenProfile(goldenProfiles);

                for (String key : mergeAttributesObject.keySet()) {
                    // Caller-supplied attributes replace whole values. An array given here
                    // overwrites the unioned array instead of being merged with it.
                    goldenProfile.add(key, mergeAttributesObject.get(key));
                }

                // Set after the attribute copy, so an `updatedAt` or `updatedBy` inside
                // `mergeAttributes` is overridden by the request or configured values.
                goldenProfile.addProperty("updatedAt", updatedAt);

                goldenProfile.addProperty("updatedBy", updatedBy);

                // remove createdAt
                if (goldenProfile.has("createdAt")) {
                    // The union never yields `createdAt` because secondaries were stripped, so
                    // this removal only catches a value introduced through `mergeAttributes`. The
                    // same holds for `createdBy` below.
                    goldenProfile.remove("createdAt");
                }

                // remove createdBy
                if (goldenProfile.has("createdBy")) {
                    goldenProfile.remove("createdBy");
                }


                // Dependents are repointed before the primary is saved. If one update fails, the
                // ones already sent stay in place, and the update API and archive steps are not
                // reached.
                for (String id : mergerCuids) {
                    if (!id.equals(cuid)) {
                        updateDepGoldenProfiles(id, cuid);
                    }
                }

                JsonObject upadateResponse = callUpdateApi(goldenProfile, cuid);

                // The update API's JSON replaces the local response object entirely.
                response = new Gson().fromJson(upadateResponse, ResponseClass.class);

                // Partial matches are archived and deleted only after the update API has returned
                // a 2xx status.
                for (String docId : docIdMap.keySet()) {
                    addProfileInPartialMatchesArchive(docId, docIdMap.get(docId));
                    deleteProfileFromPartialMatches(docId);
                }
            }
        } catch (NoRecordException e) {
            response.setResponseCode(404);
            response.setResponseMessage(e.getMessage());
        } catch (MandatoryKeyNotPresent e) {
            response.setResponseCode(400);
            response.setResponseMessage(e.getMessage());
        } catch (InternalErrorException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (ParseException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (InterruptedException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (IOException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        } catch (URISyntaxException e) {
            response.setResponseCode(500);
            response.setResponseMessage(e.getMessage());
        }

        return response;
    }

    // Escapes a value for use inside a single-quoted YQL string literal
    private static String escapeYql(String value) {
        // Returns null for null so callers keep their own handling of a missing value.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added in front of a quote would itself be doubled. Example: O'Brien becomes O\'Brien,
        // and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Finds every partial-match document whose requestId matches and returns a map from the
     * document's id (the part after "::") to its fields. The map excludes `sddocname` and
     * `documentid`. No hits, or a result with no children, raises `NoRecordException`. A non-2xx
     * status, a bad URL or an I/O error raises `InternalErrorException`.
     */
    public HashMap<String, JsonObject> searchRequestId(String requestId) throws InternalErrorException, NoRecordException {
        Response response = null;
        String searcherResponse = null;
        int responseCode;
        try {
            System.out.println("in searchRequestId: ");
            String yqlQuery = "select * from sources " + PARTIAL_MATCH_PROFILE + " where requestId contains '" + escapeYql(requestId) + "';";
            OkHttpClient client = new OkHttpClient();
            URL url = new URL(VESPA_DNS_URL + "/search/?yql=" + yqlQuery);
            // The multi-argument `URI` constructor percent-quotes characters that are illegal in
            // each component, such as the spaces and quotes in the YQL text. `IDN.toASCII`
            // converts a non-ASCII host name to its ASCII form.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            System.out.println("request decoded: " + VESPA_DNS_URL + "/search/?yql=" + yqlQuery);
            System.out.println("request encoded: " + correctEncodedURL);
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .get()
                    .build();
            response = client.newCall(request).execute();
            responseCode = response.code();
            if (responseCode != 200 && responseCode != 201) {
                System.out.println("in responseCode =: " + responseCode);
                // On an error status the body is read only so it can be logged before throwing.
                searcherResponse = response.body().string();
                System.out.println("response.body() " + searcherResponse);
                throw new InternalErrorException("ERROR: Exception occurred in searchRequestId: response code is non 200");
            } else {
                System.out.println("in responseCode == : " + responseCode);
                searcherResponse = response.body().string();
                JsonObject searchResultJson = new Gson().fromJson(searcherResponse.toString(), JsonObject.class);
                // Search results are read from `root.children`, and each child holds the document
                // under `fields`.
                JsonObject root = (JsonObject) searchResultJson.get("root");
                //Check for children tag. If not found it means no matching record found
                if (!root.has("children"))
                    throw new NoRecordException("requestId is not available");
                //Get list of nodes under children .
                JsonArray children = root.get("children").getAsJsonArray();
                HashMap<String, JsonObject> docIds = new HashMap<>();
                if (root.get("children").getAsJsonArray().size() > 0) {
                    JsonObject child, fields;
                    for (JsonElement element : children) {
                        child = element.getAsJsonObject();
                        fields = child.getAsJsonObject("fields");
                        // Document ids have the form prefix::key, so element 1 of the split is the
                        // key. For example, "id:pm:pm::abc" gives "abc", which is then used as the
                        // docid path segment when archiving and deleting.
                        String documentid = fields.get("documentid").getAsString().split("::")[1];
                        fields.remove("sddocname");
                        fields.remove("documentid");
                        // Two hits with the same key collapse into one entry, and the later hit
                        // wins.
                        docIds.put(documentid, fields);

                    }
                    return docIds;
                } else {
                    throw new NoRecordException("requestId is not available");
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("ERROR: Exception occurred in searchRequestId. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchRequestId. " + e.getMessage());
        } catch (URISyntaxException e) {
            System.out.println("ERROR: Exception occurred in searchRequestId. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchRequestId. " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Exception occurred in searchRequestId. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchRequestId. " + e.getMessage());
        }
    }


    /**
     * Deletes one partial-match document by id through a DELETE on the document endpoint.
     * Namespace and document type are both `PARTIAL_MATCH_PROFILE`. Any non-2xx status or I/O
     * failure becomes `InternalErrorException`.
     */
    public void deleteProfileFromPartialMatches(String docId) throws InternalErrorException, NoRecordException {
        Response response = null;
        int responseCode;
        try {
            System.out.println("in deleteProfileFromPartialMatches: ");
            String pathUrl = VESPA_DNS_URL + "/document/v1/" + PARTIAL_MATCH_PROFILE + "/" + PARTIAL_MATCH_PROFILE + "/docid/" + docId;
            OkHttpClient client = new OkHttpClient();
            URL url = new URL(pathUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            System.out.println("request decoded: " + pathUrl);
            System.out.println("request encoded: " + correctEncodedURL);
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .delete()
                    .build();
            response = client.newCall(request).execute();
            responseCode = response.code();
            // The body is never read, so it is closed right away to release the connection before
            // the status is checked.
            response.body().close();
            if (responseCode != 200 && responseCode != 201) {
                System.out.println("in responseCode =: " + responseCode);
                throw new InternalErrorException("ERROR: Exception occurred in deleteProfileFromPartialMatches: response code is non 200");
            } else {
                System.out.println("in responseCode == : " + responseCode);
            }
        } catch (MalformedURLException e) {
            System.out.println("ERROR: Exception occurred in deleteProfileFromPartialMatches. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in deleteProfileFromPartialMatches. " + e.getMessage());
        } catch (URISyntaxException e) {
            System.out.println("ERROR: Exception occurred in deleteProfileFromPartialMatches. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in deleteProfileFromPartialMatches. " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Exception occurred in deleteProfileFromPartialMatches. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in deleteProfileFromPartialMatches. " + e.getMessage());
        }
    }

    /**
     * Writes the profile into the archive schema under the same doc id it had as a partial match,
     * by POSTing it wrapped as {"fields": profile}. Any non-2xx status or I/O failure becomes
     * `InternalErrorException`.
     */
    public void addProfileInPartialMatchesArchive(String docId, JsonObject profile) throws InternalErrorException, NoRecordException {
        Response response = null;
        int responseCode;
        try {
            System.out.println("in deleteProfileFromPartialMatches: ");
            String pathUrl = VESPA_DNS_URL + "/document/v1/" + PARTIAL_MATCH_ARCHIVE_PROFILE + "/" + PARTIAL_MATCH_ARCHIVE_PROFILE + "/docid/" + docId;
            OkHttpClient client = new OkHttpClient();
            URL url = new URL(pathUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            System.out.println("request decoded: " + pathUrl);
            System.out.println("request encoded: " + correctEncodedURL);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The document API expects the field values under a top-level "fields" key. The
            // profile here is the stripped field map returned by `searchRequestId`.
            RequestBody body = RequestBody.create(JSON, "{\"fields\":" + profile.toString() + "}");

            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .post(body)
                    .build();
            response = client.newCall(request).execute();
            responseCode = response.code();
            // Closed unread, as in the delete call, because only the status code matters.
            response.body().close();
            if (responseCode != 200 && responseCode != 201) {
                System.out.println("in responseCode =: " + responseCode);
                throw new InternalErrorException("ERROR: Exception occurred in addProfileInPartialMatchesArchive: response code is non 200");
            } else {
                System.out.println("in responseCode == : " + responseCode);
            }
        } catch (MalformedURLException e) {
            System.out.println("ERROR: Exception occurred in addProfileInPartialMatchesArchive. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in addProfileInPartialMatchesArchive. " + e.getMessage());
        } catch (URISyntaxException e) {
            System.out.println("ERROR: Exception occurred in addProfileInPartialMatchesArchive. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in addProfileInPartialMatchesArchive. " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Exception occurred in addProfileInPartialMatchesArchive. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in addProfileInPartialMatchesArchive. " + e.getMessage());
        }
    }

    /**
     * Returns the fields of the first golden profile whose cuid matches and whose `newCuid` is
     * 'None', which is the marker for a profile not yet merged into another. Any further hits are
     * ignored. The fields exclude `sddocname` and `documentid`.
     */
    public JsonObject searchProfile(String cuid) throws InternalErrorException, NoRecordException {
        Response response = null;
        String searcherResponse = null;
        int responseCode;
        try {
            System.out.println("in searchProfile: ");
            // After `updateDepGoldenProfiles` assigns a real `newCuid`, this query no longer
            // matches that profile, so a merged-away cuid cannot be merged a second time.
            String yqlQuery = "select * from sources " + GOLDEN_PROFILE + " where cuid contains '" + escapeYql(cuid) + "' and newCuid contains 'None';";
            OkHttpClient client = new OkHttpClient();
            URL url = new URL(VESPA_DNS_URL + "/search/");
            // Only scheme, host, port and path go through the `URI` constructor. The YQL is
            // appended afterwards as the already-encoded `yql` value from
            // `Searcher.encodeQueryValue`.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
            String correctEncodedURL = uri.toASCIIString() + "?yql=" + Searcher.encodeQueryValue(yqlQuery);
            System.out.println("request decoded: " + VESPA_DNS_URL + "/search/?yql=" + yqlQuery);
            System.out.println("request encoded: " + correctEncodedURL);
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .get()
                    .build();
            response = client.newCall(request).execute();
            responseCode = response.code();
            if (responseCode != 200 && responseCode != 201) {
                System.out.println("in responseCode =: " + responseCode);
                searcherResponse = response.body().string();
                System.out.println("response.body() " + searcherResponse);
                throw new InternalErrorException("ERROR: Exception occurred in searchProfile: response code is non 200");
            } else {
                System.out.println("in responseCode == : " + responseCode);
                searcherResponse = response.body().string();
                JsonObject searchResultJson = new Gson().fromJson(searcherResponse.toString(), JsonObject.class);
                JsonObject root = (JsonObject) searchResultJson.get("root");
                //Check for children tag. If not found it means no matching record found
                if (!root.has("children"))
                    throw new NoRecordException("cuid is not available");
                //Get list of nodes under children .
                JsonArray children = root.get("children").getAsJsonArray();
                JsonObject child = new JsonObject(), fields;
                if (root.get("children").getAsJsonArray().size() > 0) {
                    // Only the first child is used. Its fields object is modified in place and
                    // returned.
                    child = children.get(0).getAsJsonObject();
                    fields = child.getAsJsonObject("fields");
                    fields.remove("sddocname");
                    fields.remove("documentid");
                } else {
                    throw new NoRecordException("cuid is not available");
                }
                return fields;
            }
        } catch (MalformedURLException e) {
            System.out.println("ERROR: Exception occurred in searchProfile. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchProfile. " + e.getMessage());
        } catch (URISyntaxException e) {
            System.out.println("ERROR: Exception occurred in searchProfile. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchProfile. " + e.getMessage());
        } catch (IOException e) {
            System.out.println("ERROR: Exception occurred in searchProfile. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in searchProfile. " + e.getMessage());
        }
    }

    /**
     * Marks `depCuid` as merged into `cuid` by PUTting a partial update to the golden-profile
     * document that assigns `newCuid`, `updatedAt` and `updatedBy`. It reads the shared audit
     * fields, so `merger` must set them first. For `cuid` "A", `updatedAt` 1700000000000 and
     * `updatedBy` "sys", the body is
     * {"fields":{"newCuid":{"assign":"A"},"updatedAt":{"assign":"1700000000000"},"updatedBy":{"assign":"sys"}}}.
     */
    public void updateDepGoldenProfiles(String depCuid, String cuid) throws URISyntaxException, IOException,
            InterruptedException, InternalErrorException {
        Response response = null;
        OkHttpClient client = new OkHttpClient();
        System.out.println("inside  updateDepGoldenProfiles");
        JsonObject newCuidAssign = new JsonObject();
        newCuidAssign.addProperty("assign", String.valueOf(cuid));
        JsonObject updatedAtAssign = new JsonObject();
        // `String.valueOf` sends the timestamp as a JSON string, not a number, and a null
        // `updatedBy` as the text "null".
        updatedAtAssign.addProperty("assign", String.valueOf(updatedAt));
        JsonObject updatedByAssign = new JsonObject();
        updatedByAssign.addProperty("assign", String.valueOf(updatedBy));
        JsonObject updateFields = new JsonObject();
        updateFields.add("newCuid", newCuidAssign);
        updateFields.add("updatedAt", updatedAtAssign);
        updateFields.add("updatedBy", updatedByAssign);
        JsonObject updateDocument = new JsonObject();
        updateDocument.add("fields", updateFields);
        String profile = updateDocument.toString();
        try {
            String pathUrl = VESPA_DNS_URL + "/document/v1/" + GOLDEN_PROFILE + "/" + GOLDEN_PROFILE + "/docid/" + depCuid;
            System.out.println("Update Profile URL: " + pathUrl);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // Each field is wrapped in an "assign" operation, which sets only these fields and
            // leaves the rest of the stored profile unchanged.
            RequestBody body = RequestBody.create(JSON, profile);
            URL url = new URL(pathUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .put(body)
                    .build();
            response = client.newCall(request).execute();
            int responseCode = response.code();
            // Only 200 and 201 count as success. The error body is read so its text can go into
            // both the log and the exception message.
            if (responseCode != 200 && responseCode != 201) {
                String errorBody = response.body().string();
                System.out.println("Error Updating Profile: " + depCuid);
                System.out.println("ERROR: Exception occurred in updateDepGoldenProfiles:" + errorBody);
                throw new InternalErrorException("ERROR: Exception occurred in updateDepGoldenProfiles: " + errorBody);
            }
            response.body().close();
            System.out.println("Profile Updated Successfully: " + depCuid);
        } catch (Exception e) {
            System.out.println("ERROR: Exception occurred in updateDepGoldenProfiles. " + e.getMessage());
            throw new InternalErrorException("ERROR: Exception occurred in updateDepGoldenProfiles. " + e.getMessage());
        }

    }


    /**
     * Unions the profiles into one object, grouping each key by its JSON shape. For a scalar, the
     * first value seen wins, stored as a string. For an array of primitives, distinct values are
     * kept in first-seen order. For an array of objects, distinct objects are kept. Empty arrays,
     * nulls and nested objects are dropped. Example: {name:"A",emails:["x"]} plus
     * {name:"B",emails:["x","y"]} gives {name:"A",emails:["x","y"]}.
     */
    private JsonObject createGoldenProfile(ArrayList<JsonObject> goldenProfileJsons) throws InternalErrorException {
        System.out.println("in createGoldenProfile");
        HashMap<String, String> string_map = new HashMap<>();
        HashMap<String, ArrayList<String>> array_string_map = new HashMap<>();
        HashMap<String, ArrayList<JsonObject>> array_json_map = new HashMap<>();
        Gson gson = new Gson();
        for (JsonObject jsonObject : goldenProfileJsons) {
            // The Map conversion only supplies the key set. Values are always read back from the
            // `JsonObject`, which keeps their Gson types.
            Map jfieldsmap = gson.fromJson(jsonObject, Map.class);

            Set<String> keyiterator = jfieldsmap.keySet();
            for (String key : keyiterator) {
                ArrayList<String> array_string_element = new ArrayList<>();
                ArrayList<JsonObject> array_json_element = new ArrayList<>();
                String string_element = new String();

                System.out.println(key + ": " + jsonObject.get(key).getClass().getSimpleName());

                // The shape is chosen by runtime class name: a non-empty `JsonArray`, a
                // `JsonPrimitive`, or anything else, which covers `JsonNull` and `JsonObject` and
                // is skipped.
                if (jsonObject.get(key).getClass().getSimpleName().equalsIgnoreCase("JsonArray") && jsonObject.get(key).getAsJsonArray().size() > 0) {
                    JsonArray jsonObjectElement = jsonObject.get(key).getAsJsonArray();
                    // The first element decides the element type for the whole array. With a
                    // primitive first, every element is read with `getAsString`, so [1,2] is
                    // stored as ["1","2"].
                    if (jsonObjectElement.get(0).getClass().getSimpleName().equalsIgnoreCase("JsonPrimitive")) {
                        // Handling Array of String Types
                        if (array_string_map.containsKey(key)) {
                            array_string_element = array_string_map.get(key);
                            for (JsonElement value : jsonObjectElement) {
                                // The same union loop runs whether or not the key was seen before.
                                // The only difference is whether it starts from the stored list or
                                // from an empty one.
                                if (!array_string_element.contains(value.getAsString())) {
                                    array_string_element.add(value.getAsString());
                                }
                            }
                        } else {
                            for (JsonElement value : jsonObjectElement) {
                                if (!array_string_element.contains(value.getAsString())) {
                                    array_string_element.add(value.getAsString());
                                }
                            }
                        }
                        array_string_map.put(key, array_string_element);
                    } else if (jsonObjectElement.get(0).getClass().getSimpleName().equalsIgnoreCase("JsonObject")) {
                        // Handling Array of Json objects
                        if (array_json_map.containsKey(key)) {
                            array_json_element = array_json_map.get(key);
                            for (JsonElement value : jsonObjectElement) {
                                // `JsonObject.equals` compares members, so two separately parsed
                                // objects with identical fields count as duplicates and only the
                                // first is kept.
                                if (!array_json_element.contains(value.getAsJsonObject())) {
                                    array_json_element.add(value.getAsJsonObject());
                                }
                            }
                        } else {
                            for (JsonElement value : jsonObjectElement) {
                                if (!array_json_element.contains(value.getAsJsonObject())) {
                                    array_json_element.add(value.getAsJsonObject());
                                }
                            }
                        }
                        array_json_map.put(key, array_json_element);
                    }
                } else if (jsonObject.get(key).getClass().getSimpleName().equalsIgnoreCase("JsonPrimitive")) {
                    // The first profile to supply a scalar wins, and later values for the key are
                    // ignored. `getAsString` turns a number 5 or true into "5" or "true".
                    if (!string_map.containsKey(key)) {
                        // Handling string type
                        System.out.println(jsonObject.get(key).getAsString());
                        string_element = jsonObject.get(key).getAsString();
                        string_map.put(key, string_element);
                    }
                }

            }
        }

        // Serialising the three Java maps and parsing them back turns plain strings and lists into
        // Gson trees that can be added to the result object.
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
        // Scalars are added first, then string arrays, then object arrays. A key seen as a scalar
        // in one profile and as an array in another lands in more than one map, and the later
        // `add` overwrites, so the array form wins.
        for (String key : string_map.keySet()) {
            String value = string_json_obj.get(key).getAsString();
            System.out.println("key = " + key + "; value = " + value);
            golden_json_object.addProperty(key, value);
        }
        for (String key : array_string_map.keySet()) {
            JsonArray value = array_string_json_obj.getAsJsonArray(key);
            System.out.println("key = " + key + "; value = " + value);
            golden_json_object.add(key, value);
        }
        for (String key : array_json_map.keySet()) {
            JsonArray value = array_json_json_obj.getAsJsonArray(key);
            System.out.println("key = " + key + "; value = " + value);
            golden_json_object.add(key, value);
        }
        System.out.println(golden_json_object);

        System.out.println("in createGoldenProfile here: " + golden_json_object.toString());
        return golden_json_object;
    }

    /**
     * Sends the whole merged profile as the JSON body of a PUT to `UPDATE_API_URL/cuid` and
     * returns the parsed 2xx response body. A non-2xx status, or any exception including its own,
     * is rethrown as `InternalErrorException`, which `merger` reports as 500.
     */
    private JsonObject callUpdateApi(JsonObject profile, String cuid) throws URISyntaxException, IOException, InternalErrorException {
        JsonObject responseJson = new JsonObject();
        System.out.println("in callUpdateApi");
        try {
            String searchPath = UPDATE_API_URL + "/" + cuid;
            OkHttpClient client = new OkHttpClient();
            URL url = new URL(searchPath);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            String correctEncodedURL = uri.toASCIIString();
            System.out.println("request decoded: " + searchPath);
            System.out.println("request encoded: " + correctEncodedURL);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, profile.toString());
            Request request = new Request.Builder()
                    .url(correctEncodedURL)
                    .put(body)
                    .build();
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            if (responseCode != 200 && responseCode != 201) {
                String errorBody = response.body().string();
                System.out.println("ERROR:  Exception occurred in callUpdateApi: " + errorBody);
                throw new InternalErrorException("Exception occurred in callUpdateApi: " + errorBody);
            } else {
                String res = response.body().string();
                System.out.println("response.body().toString(): " + res);
                // This JSON is what `merger` maps directly onto `ResponseClass`, so its field
                // names decide the final code and message.
                responseJson = new Gson().fromJson(res, JsonObject.class);
            }
        } catch (Exception e) {
            System.out.println("ERROR:  Exception occurred in callUpdateApi: " + e.getMessage());
            throw new InternalErrorException("Exception occurred in callUpdateApi: " + e.getMessage());
        }
        return responseJson;
    }


}
