/*
 * Dispatch layer for the API entry points: every method creates a fresh handler object and hands
 * it a request along with the InitializeVariables configuration. Search, EMQ search, PMQ search,
 * PMQ merge, create and rule info pass their typed request straight through. Update, read, mapping
 * and the two golden-profile wrapper calls first build a JSON envelope of path parameters, a
 * requestMethod and a body, then convert it into the handler's own RequestClass with Gson. No
 * state is kept between calls apart from one shared Gson used for serialization.
 */
package ai.elvebex.dedupe.processRequest;

import ai.elvebex.dedupe.core.engine.create.CreateAPI;
import ai.elvebex.dedupe.core.engine.create.request.RequestClass;
import ai.elvebex.dedupe.core.engine.create.response.ResponseClass;
import ai.elvebex.dedupe.core.engine.update.UpdateAPI;
import ai.elvebex.dedupe.core.engine.update.request.Body;
import ai.elvebex.dedupe.core.matchqueue.emqsearch.EMQ;
import ai.elvebex.dedupe.core.matchqueue.emqsearch.request.Request;
import ai.elvebex.dedupe.core.matchqueue.pmqmerge.PMQMerge;
import ai.elvebex.dedupe.core.matchqueue.pmqsearch.PMQ;
import ai.elvebex.dedupe.core.read.CuidSearch;
import ai.elvebex.dedupe.core.search.Searcher;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;
import ai.elvebex.dedupe.wrapper.mapping.CustomerMapping;
import ai.elvebex.dedupe.wrapper.master.Wrappper;
import ai.elvebex.dedupe.wrapper.ruleinfo.RuleInformation;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

/* This Java file contains the calls to the different APIs.*/

public class PreProcess {

	/**
	 * Default Gson used to serialize the typed bodies and envelopes; the separate new Gson()
	 * instances used for parsing have the same default settings.
	 */
	Gson gson = new Gson();

	/*Called for createAPI*/
	public ResponseClass callCreate(RequestClass requestJson, InitializeVariables vespaVariable) throws InternalErrorException, IOException, URISyntaxException {

		// No envelope is built for create; the typed request goes directly to decisionFunction.
		CreateAPI createAPI= new CreateAPI();

		return createAPI.decisionFunction(requestJson, vespaVariable);
	}

	/*Called for updateAPI*/
	public ai.elvebex.dedupe.core.engine.update.response.ResponseClass callUpdate(String cuid, Body request, InitializeVariables vespaVariable) throws InternalErrorException, IOException, URISyntaxException {

		UpdateAPI updateAPI= new UpdateAPI();

		// The round trip through a JSON string turns the typed Body into a JsonObject that can be
		// nested in the envelope; a null request serializes to null and ends up as JSON null under
		// body.
		String requestJson =gson.toJson(request);

		JsonObject resultDataObject = new Gson().fromJson(requestJson, JsonObject.class);

		// For cuid C1 the envelope becomes
		// {"parameter":{"cuid":"C1"},"requestMethod":"PUT","body":{...}}.
		JsonObject updateJson = new JsonObject();
		JsonObject paramJson = new JsonObject();
		paramJson.addProperty("cuid", cuid);
		updateJson.add("parameter", paramJson);
		updateJson.addProperty("requestMethod", "PUT");
		updateJson.add("body", resultDataObject);

		// The envelope keys must match the update RequestClass field names; Gson ignores unknown
		// keys by default, so a misspelled key leaves that field null instead of failing.
		ai.elvebex.dedupe.core.engine.update.request.RequestClass data = new Gson().fromJson(gson.toJson(updateJson), ai.elvebex.dedupe.core.engine.update.request.RequestClass.class);
		return updateAPI.decisionFunction(data, vespaVariable);
	}

	/*Called for SearchAPI*/
	public ai.elvebex.dedupe.core.search.response.ResponseClass callSearch(ai.elvebex.dedupe.core.search.request.RequestClass request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {

		Searcher searcher = new Searcher();

		return searcher.goldenProfileSearcher(request, vespaVariable);
	}


	/*Called for Cuid Search API*/
	public ai.elvebex.dedupe.core.read.response.ResponseClass callRead(String cuid, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {


		CuidSearch cuidsearch = new CuidSearch();
		// Read uses the same envelope shape, but with an empty body object and no requestMethod
		// key.
		JsonObject readJson = new JsonObject();

		JsonObject paramJson = new JsonObject();
		paramJson.addProperty("cuid", cuid);

		readJson.add("parameter", paramJson);
		readJson.add("body", new JsonObject());

		ai.elvebex.dedupe.core.read.request.RequestClass data = new Gson().fromJson(gson.toJson(readJson), ai.elvebex.dedupe.core.read.request.RequestClass.class);

		return cuidsearch.decisionFunction(data, vespaVariable);
	}


	/*Called for EMQ search API*/
	public ai.elvebex.dedupe.core.matchqueue.emqsearch.response.ResponseClass callEMQSearch(Request request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {
		// EMQ, PMQ and PMQ merge take their typed requests directly; only the handler class and
		// its entry method differ.
		EMQ emq = new EMQ();

		return emq.myHandler(request, vespaVariable);
	}

	/*Called for PMQ search API*/
	public ai.elvebex.dedupe.core.matchqueue.pmqsearch.response.ResponseClass callPMQSearch(ai.elvebex.dedupe.core.matchqueue.pmqsearch.request.Request request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {
		PMQ pmq = new PMQ();

		return pmq.myHandler(request, vespaVariable);
	}


	/*Called for PMQ Merge API*/
	public ai.elvebex.dedupe.core.matchqueue.pmqmerge.response.ResponseClass callPMQMerge(ai.elvebex.dedupe.core.matchqueue.pmqmerge.request.RequestClass request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {

		PMQMerge pmqmerge = new PMQMerge();

		return pmqmerge.merger(request, vespaVariable);		
	}

	/*Called for Mapping API*/
	public ai.elvebex.dedupe.wrapper.mapping.response.ResponseClass callMapping(String id, String key, ai.elvebex.dedupe.wrapper.mapping.request.Body request, InitializeVariables vespaVariable) throws InternalErrorException, IOException, URISyntaxException {
		CustomerMapping customermapping= new CustomerMapping();

		String requestJson =gson.toJson(request);
		JsonObject resultDataObject = new Gson().fromJson(requestJson, JsonObject.class);

		JsonObject updateJson =  new JsonObject();
		JsonObject param=new JsonObject();
		// Mapping puts the caller-supplied key under key and the id under paramValue, so key K and
		// id 42 give {"key":"K","paramValue":"42"}.
		param.addProperty("key", key);
		param.addProperty("paramValue", id);
		updateJson.add("parameter", param);
		updateJson.addProperty("requestMethod", "PUT");
		updateJson.add("body", resultDataObject);

		ai.elvebex.dedupe.wrapper.mapping.request.RequestClass data = new Gson().fromJson(gson.toJson(updateJson), ai.elvebex.dedupe.wrapper.mapping.request.RequestClass.class);
		return customermapping.decisionFunction(data, vespaVariable);
	}


	/*Called for Golden Profile Update Wrapper*/
	public ai.elvebex.dedupe.wrapper.master.response.ResponseClass callUpdateWrapper(String cuid, ai.elvebex.dedupe.wrapper.master.request.Body request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {

		Wrappper wrapper = new Wrappper();
		String requestJson =gson.toJson(request);
		JsonObject resultDataObject = new Gson().fromJson(requestJson, JsonObject.class);

		JsonObject updateJson =  new JsonObject();
		JsonObject param= new JsonObject();
		// The wrapper update carries the cuid under paramValue, not under cuid as callUpdate does,
		// because this envelope is converted to the master wrapper's RequestClass.
		param.addProperty("paramValue", cuid);
		updateJson.add("parameter", param);
		updateJson.addProperty("requestMethod", "PUT");
		updateJson.add("body", resultDataObject);

		ai.elvebex.dedupe.wrapper.master.request.RequestClass data = new Gson().fromJson(gson.toJson(updateJson), ai.elvebex.dedupe.wrapper.master.request.RequestClass.class);
		return wrapper.decisionFunction(data, vespaVariable);
	}



	/*Called for Golden Profile Create Wrapper*/
	public ai.elvebex.dedupe.wrapper.master.response.ResponseClass callCreateWrapper(ai.elvebex.dedupe.wrapper.master.request.Body request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {

		Wrappper wrapper = new Wrappper();
		String requestJson =gson.toJson(request);
		JsonObject resultDataObject = new Gson().fromJson(requestJson, JsonObject.class);

		JsonObject updateJson =  new JsonObject();
		// Create has no path value, so the envelope holds only requestMethod POST and the body;
		// Wrappper.decisionFunction receives the same RequestClass type as for the PUT in
		// callUpdateWrapper.
		updateJson.addProperty("requestMethod", "POST");
		updateJson.add("body", resultDataObject);
		ai.elvebex.dedupe.wrapper.master.request.RequestClass data = new Gson().fromJson(gson.toJson(updateJson), ai.elvebex.dedupe.wrapper.master.request.RequestClass.class);
		return wrapper.decisionFunction(data,vespaVariable);
	}



	public ai.elvebex.dedupe.wrapper.ruleinfo.response.ResponseClass callRuleInfo(ai.elvebex.dedupe.wrapper.ruleinfo.request.RequestClass request, InitializeVariables vespaVariable) throws MalformedURLException, URISyntaxException {

		RuleInformation ruleinfo = new RuleInformation();
		// myHandler takes the request alone.
		return ruleinfo.myHandler(request);		
	}



}
