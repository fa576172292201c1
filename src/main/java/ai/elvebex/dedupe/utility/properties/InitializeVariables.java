/*
 * Holds configuration strings that Spring injects from application properties and hands to other
 * services through getters and setters. The values are document type names for profiles, matches,
 * mappings and history, the search service URL and name, an update API URL, and the default user
 * name recorded on new records.
 */
package ai.elvebex.dedupe.utility.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class InitializeVariables {
  /**
   * Default user name that CustomerMapping uses for both createdBy and updatedBy when a request
   * leaves them null.
   */
  @Value("${default.createdBy}")
  private String createdBy;

  @Value("${document.golden_profiles}")
  private String goldenProfiles;

  @Value("${document.exact_matches}")
  private String exactMatches;

  @Value("${document.partial_matches}")
  private String partialMatches;

  @Value("${document.partial_match_archive}")
  private String partialMatchArchive;

  /**
   * CustomerMapping uses this name as the Vespa namespace, as the document type of mapping
   * documents, and as the YQL source.
   */
  @Value("${document.profile_mapping}")
  private String profileMapping;

  @Value("${document.profile_history}")
  private String profileHistory;

  /**
   * Base URL to which CustomerMapping appends the document API path or /search/.
   */
  @Value("${dedupe.searcher.url}")
  private String vespa_dns_url;

  @Value("${dedupe.searcher.name}")
  private String vespa_searcher;

  @Value("${update.api.url}")
  private String updateApiUrl;


  public String getVespa_dns_url() {
    return vespa_dns_url;
  }

  public void setVespa_dns_url(String vespa_dns_url) {
    this.vespa_dns_url = vespa_dns_url;
  }

  public String getGoldenProfiles() {
    return goldenProfiles;
  }

  public void setGoldenProfiles(String goldenProfiles) {
    this.goldenProfiles = goldenProfiles;
  }

  public String getExactMatches() {
    return exactMatches;
  }

  public void setExactMatches(String exactMatches) {
    this.exactMatches = exactMatches;
  }

  public String getPartialMatches() {
    return partialMatches;
  }

  public void setPartialMatches(String partialMatches) {
    this.partialMatches = partialMatches;
  }

  public String getPartialMatchArchive() {
    return partialMatchArchive;
  }

  public void setPartialMatchArchive(String partialMatchArchive) {
    this.partialMatchArchive = partialMatchArchive;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public String getProfileMapping() {
    return profileMapping;
  }

  public void setProfileMapping(String profileMapping) {
    this.profileMapping = profileMapping;
  }

  public String getVespa_searcher() {
    return vespa_searcher;
  }

  public void setVespa_searcher(String vespa_searcher) {
    this.vespa_searcher = vespa_searcher;
  }

  public String getUpdateApiUrl() {
    return updateApiUrl;
  }

  public String getProfileHistory() {
    return profileHistory;
  }

  public void setProfileHistory(String profileHistory) {
    this.profileHistory = profileHistory;
  }
}
