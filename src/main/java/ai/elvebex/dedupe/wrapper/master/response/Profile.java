package ai.elvebex.dedupe.wrapper.master.response;

import ai.elvebex.dedupe.wrapper.master.request.Body;

import java.util.ArrayList;

/* A golden profile with the source profiles (profile history) of the customers mapped to it. */

public class Profile extends ai.elvebex.dedupe.core.read.response.Profile {
    private ArrayList<Body> sourceProfiles;

    public ArrayList<Body> getSourceProfiles() {
        return sourceProfiles;
    }

    public void setSourceProfiles(ArrayList<Body> sourceProfiles) {
        this.sourceProfiles = sourceProfiles;
    }
}
