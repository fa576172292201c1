/*
 * Runs a golden-profile match search against a Vespa search endpoint and turns the outcome into a
 * ResponseClass with a status code and message. goldenProfileSearcher reads the base URL and
 * search chain name from InitializeVariables and serializes the request into a payload. It sends
 * that payload with a fixed YQL statement as a percent-encoded GET query, then pulls the match
 * data object out of the first hit. A configuration failure, a non-2xx status, an IOException or
 * an empty match set each becomes a ResponseClass built from a JsonObject rather than a thrown
 * exception.
 */
package ai.elvebex.dedupe.core.search;

import ai.elvebex.dedupe.core.search.request.RequestClass;
import ai.elvebex.dedupe.core.search.response.ResponseClass;
import ai.elvebex.dedupe.utility.exceptions.NoRecordException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This searches the list of golden profiles through the configured Vespa search chain.
 */

public class Searcher {

    /**
     * Both values are overwritten at the start of each goldenProfileSearcher call, before any URL
     * is built from them.
     */
    String VESPA_SEARCHER, VESPA_DNS_URL;      //To be initialized using initializeVariables

    /**
     * Returns 200 with the match data, 404 when all three match counts are zero, or 500 when
     * configuration cannot be read, the call throws IOException, or the status is neither 200 nor
     * 201.
     */
    public ResponseClass goldenProfileSearcher(RequestClass requestbody,InitializeVariables vespaVariable)
                                     throws MalformedURLException,URISyntaxException {

        // Configuration is read before anything else, so if either getter throws, no HTTP call is
        // made and a 500 response is returned at once.
        try {
            VESPA_DNS_URL = vespaVariable.getVespa_dns_url();
            VESPA_SEARCHER = vespaVariable.getVespa_searcher();
        }
        catch (Exception e){
            //Exception occurred in initializeVariables if any value is not passed in the header.

            System.out.println("Exception occurred in initializeVariables. "+e.getMessage());

            JsonObject result=new JsonObject();                         //Returning json object to be parsed to response class and returned.
            result.addProperty("responseCode", HttpURLConnection.HTTP_INTERNAL_ERROR);             //error code - 500
            result.addProperty("responseMessage","Internal Error.");

            ResponseClass Resultdata = new Gson().fromJson(result, ResponseClass.class);
            return Resultdata;
        }

        OkHttpClient client = new OkHttpClient();

        Gson gsonbuild = new GsonBuilder()
                .create();
        String requestString = gsonbuild.toJson(requestbody);

        // Wraps the serialized request as the value of a fields key, so a request serializing to
        // {"a":1} is sent as {"fields": {"a":1}}.
        String payload = "{\"fields\": "+requestString+"}";
        // Fixed query selecting documents whose sddocname contains indDedupe; the request values
        // travel only in payload.
        String yql = "select * from sources * where sddocname" +
                " contains 'indDedupe';";

        // Unencoded form of the full query URL; it is only printed, while the request itself goes
        // to correctEncodedURL.
        String yqlQuery =VESPA_DNS_URL + "/search/?payload=" + payload + "&yql=" + yql + "&searchChain="+ VESPA_SEARCHER;

        URL url = new URL(VESPA_DNS_URL + "/search/");
        // The multi-argument URI constructor quotes illegal path characters, IDN.toASCII converts
        // a non-ASCII host, and a port of -1 from URL means none and is left out; query and
        // fragment are null so only the base is produced and the encoded query is appended by
        // hand.
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), null, null);
        // Each query value is encoded on its own so braces, quotes, ampersands and spaces in the
        // JSON payload cannot break the query string.
        String correctEncodedURL = uri.toASCIIString()
                + "?payload=" + encodeQueryValue(payload)
                + "&yql=" + encodeQueryValue(yql)
                + "&searchChain=" + encodeQueryValue(VESPA_SEARCHER);

        System.out.println(yqlQuery);

        Gson gson = new Gson();

        Request request = new Request.Builder()
                .url(correctEncodedURL)
                .get()
                .build();

        try {

            // execute() blocks until the response arrives; a connection failure throws
            // IOException, which the handler below turns into a 500.
            Response response = client.newCall(request).execute();

            //getting the http response code and storing in responseCode
            int responseCode = response.code();

            //response is in a response stream. To convert to a String object, body() is used. Response is in json format.
            String responseData = response.body().string();

            System.out.println(responseCode);
            System.out.println(responseData);

            //response codes 200 and 201 means success.
            if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED)) {

                JsonObject ResultJson = new Gson().fromJson(responseData, JsonObject.class);

                JsonObject root = ResultJson.getAsJsonObject("root");
                System.out.println(root);

                // Only the first element of root.children is used; its fields.data object carries
                // the match counts and lists.
                JsonObject resultdata = root.getAsJsonArray("children").
                        get(0).getAsJsonObject().getAsJsonObject("fields")
                        .getAsJsonObject("data");


                // A result with 0 exact, 0 partial and 0 other matches becomes a 404 through
                // NoRecordException; any single non-zero count, such as 1 exact and 0 of the
                // others, goes on to the 200 response.
                if(resultdata.get("exactMatchCount").getAsInt() == 0 && resultdata.get("partialMatchCount").getAsInt() == 0 && resultdata.get("otherMatchCount").getAsInt() == 0){
                    throw new NoRecordException("No records available.");
                }


                //json object to be returned.
                JsonObject result=new JsonObject();
                // The data object from Vespa is attached as is under data.
                result.add("data", resultdata);
                result.addProperty("responseCode", HttpURLConnection.HTTP_OK);       //successful code - 200
                result.addProperty("responseMessage","Success");

                System.out.println(result);

                //parsing the result json object to result data after filling the response class model.
                ResponseClass Resultdata = new Gson().fromJson(result, ResponseClass.class);
                return Resultdata;
            } else {
                // Any other status, such as 404 or 500 from Vespa, is routed to the IOException
                // handler and becomes a 500 with IO Exception.
                throw new IOException();
            }
        }
        catch (IOException e){

            JsonObject result=new JsonObject();             //same as above
            result.addProperty("responseCode", HttpURLConnection.HTTP_INTERNAL_ERROR);
            result.addProperty("responseMessage","IO Exception.");

            ResponseClass Resultdata = new Gson().fromJson(result, ResponseClass.class);
            return Resultdata;
        }
        catch (NoRecordException e){

            JsonObject result=new JsonObject();             //same as above
            // The 404 carries the exception's message, here No records available.
            result.addProperty("responseCode", HttpURLConnection.HTTP_NOT_FOUND);			//404
            result.addProperty("responseMessage",e.getMessage());

            ResponseClass Resultdata = new Gson().fromJson(result, ResponseClass.class);
            return Resultdata;
        }

    }

    /**
     * URLEncoder writes spaces as +, which are then turned into %20, while literal pluses were
     * already escaped as %2B; for example "a b+c" becomes a+b%2Bc and then a%20b%2Bc.
     */
    public static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this wrap into an unchecked
            // exception is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
