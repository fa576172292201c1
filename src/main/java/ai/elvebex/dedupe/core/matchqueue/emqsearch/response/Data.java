/*
 * Holds one page of search results: total record and page counts, ids for the next and previous
 * pages, and the profiles on this page.
 */
package ai.elvebex.dedupe.core.matchqueue.emqsearch.response;

import java.util.ArrayList;

public class Data {
    /**
     * The counts are boxed Integers and stay null when they are not set.
     */
    Integer totalRecords;
    Integer totalPages;
    String nextPageId;
    String prevPageId;
    /**
     * The getter and setter pass the same list reference, so callers share the list with this
     * object.
     */
    ArrayList<Profiles> profiles;

    public Integer getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(Integer totalRecords) {
        this.totalRecords = totalRecords;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public String getNextPageId() {
        return nextPageId;
    }

    public void setNextPageId(String nextPageId) {
        this.nextPageId = nextPageId;
    }

    public String getPrevPageId() {
        return prevPageId;
    }

    public void setPrevPageId(String prevPageId) {
        this.prevPageId = prevPageId;
    }

    public ArrayList<Profiles> getProfiles() {
        return profiles;
    }

    public void setProfiles(ArrayList<Profiles> profiles) {
        this.profiles = profiles;
    }
}
