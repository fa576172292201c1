/*
 * Bean for the fields of one search hit, filled by Gson from the JSON fields object that
 * CuidSearch receives. Single values are held as strings and each multi-valued attribute as an
 * ArrayList, with getters and setters that pass lists by reference. newCuid links a profile to a
 * successor, and the literal "None" marks the end of that chain.
 */
package ai.elvebex.dedupe.core.read.response;

import java.util.ArrayList;

public class Profile {
    /**
     * Key of this profile in the search source, the value callSearcher's "cuid contains" query
     * matches on.
     */
    private String cuid;
    /**
     * decisionFunction reads it straight from the JSON before mapping: "None" or a missing field
     * stops the chain, and any other value is looked up next.
     */
    private String newCuid;
    /**
     * Kept as the string received; no date parsing happens here, so the format is whatever the
     * source stores.
     */
    private String dob;
    private String gender;
    /**
     * List fields come from JSON arrays; a field missing from the hit stays null rather than an
     * empty list, so check for null before iterating.
     */
    private ArrayList<String> pan;
    private ArrayList<String> aadhar;
    private ArrayList<String> voterId;
    private ArrayList<String> passport;
    private ArrayList<String> drivingLicense;
    private ArrayList<String> emails;
    private ArrayList<String> contactNumbers;
    private ArrayList<String> fullName;
    private ArrayList<String> fatherFullName;
    private ArrayList<String> fullAddresses;
    /**
     * Elements are built by Gson from nested JSON objects using the field names of BankDetails.
     */
    private ArrayList<BankDetails> bankDetails;

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getNewCuid() {
        return newCuid;
    }

    public void setNewCuid(String newCuid) {
        this.newCuid = newCuid;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public ArrayList<String> getPan() {
        return pan;
    }

    public void setPan(ArrayList<String> pan) {
        this.pan = pan;
    }

    public ArrayList<String> getAadhar() {
        return aadhar;
    }

    public void setAadhar(ArrayList<String> aadhar) {
        this.aadhar = aadhar;
    }

    public ArrayList<String> getVoterId() {
        return voterId;
    }

    public void setVoterId(ArrayList<String> voterId) {
        this.voterId = voterId;
    }

    public ArrayList<String> getPassport() {
        return passport;
    }

    public void setPassport(ArrayList<String> passport) {
        this.passport = passport;
    }

    public ArrayList<String> getDrivingLicense() {
        return drivingLicense;
    }

    public void setDrivingLicense(ArrayList<String> drivingLicense) {
        this.drivingLicense = drivingLicense;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    public ArrayList<String> getContactNumbers() {
        return contactNumbers;
    }

    public void setContactNumbers(ArrayList<String> contactNumbers) {
        this.contactNumbers = contactNumbers;
    }

    public ArrayList<String> getFullName() {
        return fullName;
    }

    public void setFullName(ArrayList<String> fullName) {
        this.fullName = fullName;
    }

    public ArrayList<String> getFatherFullName() {
        return fatherFullName;
    }

    public void setFatherFullName(ArrayList<String> fatherFullName) {
        this.fatherFullName = fatherFullName;
    }

    public ArrayList<String> getFullAddresses() {
        return fullAddresses;
    }

    public void setFullAddresses(ArrayList<String> fullAddresses) {
        this.fullAddresses = fullAddresses;
    }

    public ArrayList<BankDetails> getBankDetails() {
        return bankDetails;
    }

    public void setBankDetails(ArrayList<BankDetails> bankDetails) {
        this.bankDetails = bankDetails;
    }

    /**
     * Stores every argument as given, lists included, with no copying and no null checks.
     */
    public Profile(String cuid, String newCuid, String dob, String gender, ArrayList<String> pan, ArrayList<String> aadhar, ArrayList<String> voterId, ArrayList<String> passport, ArrayList<String> drivingLicense, ArrayList<String> emails, ArrayList<String> contactNumbers, ArrayList<String> fullName, ArrayList<String> fatherFullName, ArrayList<String> fullAddresses, ArrayList<BankDetails> bankDetails) {
        this.cuid = cuid;
        this.newCuid = newCuid;
        this.dob = dob;
        this.gender = gender;
        this.pan = pan;
        this.aadhar = aadhar;
        this.voterId = voterId;
        this.passport = passport;
        this.drivingLicense = drivingLicense;
        this.emails = emails;
        this.contactNumbers = contactNumbers;
        this.fullName = fullName;
        this.fatherFullName = fatherFullName;
        this.fullAddresses = fullAddresses;
        this.bankDetails = bankDetails;
    }

    /**
     * Gson can use this no-argument constructor when it maps JSON onto a Profile.
     */
    public Profile() {
        super();
    }

    /**
     * Prints every field, lists through their own toString; CuidSearch writes this to the debug
     * log through Data.toString.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "cuid='" + cuid + '\'' +
                ", newCuid='" + newCuid + '\'' +
                ", dob='" + dob + '\'' +
                ", gender='" + gender + '\'' +
                ", pan=" + pan +
                ", aadhar=" + aadhar +
                ", voterId=" + voterId +
                ", passport=" + passport +
                ", drivingLicense=" + drivingLicense +
                ", emails=" + emails +
                ", contactNumbers=" + contactNumbers +
                ", fullName=" + fullName +
                ", fatherFullName=" + fatherFullName +
                ", fullAddresses=" + fullAddresses +
                ", bankDetails=" + bankDetails +
                '}';
    }
}
