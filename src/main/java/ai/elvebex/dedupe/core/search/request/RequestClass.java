package ai.elvebex.dedupe.core.search.request;

import ai.elvebex.dedupe.core.read.response.Profile;

/* The golden profile fields to search with; all of them go into the search payload. */

public class RequestClass extends Profile {
}
