/*
 * Exposes the profile, match-queue, wrapper and rule-info operations as JSON-over-HTTP endpoints
 * and hands every request straight to a PreProcess method. Each handler builds a fresh PreProcess,
 * so the controller keeps no per-request state. The only shared state is the injected
 * InitializeVariables, which every handler passes along unchanged. Request bodies are bound from
 * JSON into the matching request class, and the returned object is written back as JSON.
 * Exceptions thrown by PreProcess are not caught here and leave through Spring's error handling.
 */
package ai.elvebex.dedupe.api;

import ai.elvebex.dedupe.core.engine.create.response.ResponseClass;
import ai.elvebex.dedupe.processRequest.PreProcess;
import ai.elvebex.dedupe.utility.exceptions.InternalErrorException;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;

import java.io.IOException;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class API{	
	
	/**
	 * Injected once by Spring and shared by all requests because the controller is a singleton
	 * bean; every handler forwards this same instance to PreProcess.
	 */
	@Autowired
	InitializeVariables vespaVariable;
	
	/**
	 * Create takes no identifier in the path; the body alone goes to callCreate.
	 */
	@RequestMapping(value = "/core/profile",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ResponseClass createApi(@RequestBody ai.elvebex.dedupe.core.engine.create.request.RequestClass request) throws InternalErrorException, IOException, URISyntaxException
	{	
		
			PreProcess preprocess = new PreProcess();
			return preprocess.callCreate(request, vespaVariable);
	
	}
	
	/**
	 * Update identifies the profile by the cuid path segment, which reaches callUpdate ahead of
	 * the body; the same path with GET goes to readApi instead.
	 */
	@RequestMapping(value = "/core/profile/{cuid}",method=RequestMethod.PUT,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.core.engine.update.response.ResponseClass updateApi(@PathVariable("cuid") String cuid, @RequestBody ai.elvebex.dedupe.core.engine.update.request.Body request) throws InternalErrorException, IOException, URISyntaxException
	{	
		
			PreProcess preprocess = new PreProcess();
			return preprocess.callUpdate(cuid, request, vespaVariable);	
	}
	
	/**
	 * The literal path segment search is mapped only for POST, so a GET or PUT to
	 * /core/profile/search falls through to the cuid mappings with cuid set to "search".
	 */
	@RequestMapping(value = "/core/profile/search",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.core.search.response.ResponseClass searchApi(@RequestBody ai.elvebex.dedupe.core.search.request.RequestClass request) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callSearch(request, vespaVariable);		
		
	}
	
	/**
	 * Read has no request body; only the cuid from the path reaches callRead.
	 */
	@RequestMapping(value = "/core/profile/{cuid}",method=RequestMethod.GET,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.core.read.response.ResponseClass readApi(@PathVariable("cuid") String cuid) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callRead(cuid, vespaVariable);		
		
	}
	
	/**
	 * The pmq search and merge endpoints share the /core/pmq prefix but use separate request and
	 * response classes and separate PreProcess calls.
	 */
	@RequestMapping(value = "/core/pmq",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.core.matchqueue.pmqsearch.response.ResponseClass pmqSearchApi(@RequestBody ai.elvebex.dedupe.core.matchqueue.pmqsearch.request.Request request) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callPMQSearch(request, vespaVariable);
	}
	
	@RequestMapping(value = "/core/pmq/merge",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.core.matchqueue.pmqmerge.response.ResponseClass pmqMergeApi(@RequestBody ai.elvebex.dedupe.core.matchqueue.pmqmerge.request.RequestClass request) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callPMQMerge(request, vespaVariable);	
	}
	
	/**
	 * Mirrors pmqSearchApi in shape but goes to callEMQSearch with its own request and response
	 * classes.
	 */
	@RequestMapping(value = "/core/emq",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.core.matchqueue.emqsearch.response.ResponseClass emqSearchApi(@RequestBody ai.elvebex.dedupe.core.matchqueue.emqsearch.request.Request request) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callEMQSearch(request, vespaVariable);
	}
	
	// The key is passed as a query parameter, not as part of the path
	@RequestMapping(value = "/wrapper/mapping/{id}",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.wrapper.mapping.response.ResponseClass mappingApi(@PathVariable("id") String id, @RequestParam("key") String key, @RequestBody ai.elvebex.dedupe.wrapper.mapping.request.Body request) throws InternalErrorException, IOException, URISyntaxException
	{		
			// Spring rejects a call without the key parameter before this runs, since
			// @RequestParam is required by default; id and then key reach callMapping in that
			// order.
			PreProcess preprocess = new PreProcess();
			return preprocess.callMapping(id, key, request, vespaVariable);
	}
	
	/**
	 * The wrapper update and create endpoints share one Body and one response type; update differs
	 * only in the cuid taken from the path.
	 */
	@RequestMapping(value = "/wrapper/profile/{cuid}",method=RequestMethod.PUT,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.wrapper.master.response.ResponseClass wrapperUpdateApi(@PathVariable("cuid") String cuid, @RequestBody ai.elvebex.dedupe.wrapper.master.request.Body request) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callUpdateWrapper(cuid, request, vespaVariable);
	}
	
	@RequestMapping(value = "/wrapper/profile",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.wrapper.master.response.ResponseClass wrapperCreateApi(@RequestBody ai.elvebex.dedupe.wrapper.master.request.Body request) throws InternalErrorException, IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callCreateWrapper(request, vespaVariable);
	}
	
	/**
	 * Unlike the other handlers, this one does not declare InternalErrorException.
	 */
	@RequestMapping(value = "/ruleinfo",method=RequestMethod.POST,consumes=MediaType.APPLICATION_JSON_VALUE, produces=MediaType.APPLICATION_JSON_VALUE)
	public ai.elvebex.dedupe.wrapper.ruleinfo.response.ResponseClass ruleInfoApi(@RequestBody ai.elvebex.dedupe.wrapper.ruleinfo.request.RequestClass request) throws  IOException, URISyntaxException
	{		
			PreProcess preprocess = new PreProcess();
			return preprocess.callRuleInfo(request, vespaVariable);
	}
}
