/*
 * Holds eight string fields, one per identity attribute such as pan, dob or phone, each with a
 * plain getter and setter. Nothing here checks or cleans the values.
 */
package ai.elvebex.dedupe.wrapper.ruleinfo.response;

public class MatchParams {
    /**
     * The fields are package-private, so code in the same package can read or change them without
     * the setters.
     */
    String pan;
    String aadhar;
    String passport;
    String voterId;
    /**
     * dob is a free string here; it is not parsed or checked as a date.
     */
    String dob;
    String email;
    String phone;
    String name;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAadhar() {
        return aadhar;
    }

    public void setAadhar(String aadhar) {
        this.aadhar = aadhar;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getVoterId() {
        return voterId;
    }

    public void setVoterId(String voterId) {
        this.voterId = voterId;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The output keeps declaration order and quotes every value, so an unset field shows as
        // 'null' rather than being left out.
        return "MatchParams{" +
                "pan='" + pan + '\'' +
                ", aadhar='" + aadhar + '\'' +
                ", passport='" + passport + '\'' +
                ", voterId='" + voterId + '\'' +
                ", dob='" + dob + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
