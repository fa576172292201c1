/*
 * Holds the parameters of a search: a time window given as start and end strings, a request id, a
 * page id and a page size.
 */
package ai.elvebex.dedupe.core.matchqueue.emqsearch.request;

public class Request {
    String startTime;
    String endTime;
    String requestId;
    String pageId;
    /**
     * This is a boxed Integer, so a missing page size stays null instead of 0, which keeps absent
     * and zero apart.
     */
    Integer maxResults;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }
}
