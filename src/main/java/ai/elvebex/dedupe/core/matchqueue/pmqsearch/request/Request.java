package ai.elvebex.dedupe.core.matchqueue.pmqsearch.request;

/* The same keys as the exact-match queue request. */

public class Request extends ai.elvebex.dedupe.core.matchqueue.emqsearch.request.Request {
}
