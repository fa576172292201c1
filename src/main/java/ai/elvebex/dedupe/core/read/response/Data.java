/*
 * Response payload of a cuid lookup, holding the cuid finally resolved and its Profile, which
 * CuidSearch sets together after following newCuid links.
 */
package ai.elvebex.dedupe.core.read.response;

public class Data {
    /**
     * May differ from the requested cuid when a newCuid chain was followed.
     */
    private String cuid;
    private Profile profile;

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Data(String cuid, Profile profile) {
        this.cuid = cuid;
        this.profile = profile;
    }

    public Data() {
        super();
    }

    @Override
    public String toString() {
        return "Data{" +
                "cuid='" + cuid + '\'' +
                ", profile=" + profile +
                '}';
    }
}
