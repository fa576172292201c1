/*
 * Carries one customer master record for a request and normalizes most fields as they are set.
 * String ids are trimmed and uppercased, and date of birth and gender go through their attribute
 * validators. Each identifier, contact, name and address list is filtered through a per-type
 * validator that keeps only the values it accepts, stored in the form the validator returns. A
 * list setter given null, an empty list or nothing valid leaves its field null rather than an
 * empty list. Bank details and the created/updated fields pass through untouched, and the
 * all-arguments constructor bypasses every setter.
 */
package ai.elvebex.dedupe.wrapper.master.request;

import ai.elvebex.dedupe.attribute.Address;
import ai.elvebex.dedupe.attribute.Contact;
import ai.elvebex.dedupe.attribute.DateOfBirth;
import ai.elvebex.dedupe.attribute.EmailID;
import ai.elvebex.dedupe.attribute.FullName;
import ai.elvebex.dedupe.attribute.Gender;
import ai.elvebex.dedupe.attribute.IndianAadharNumber;
import ai.elvebex.dedupe.attribute.IndianDrivingLicNumber;
import ai.elvebex.dedupe.attribute.IndianPanNumber;
import ai.elvebex.dedupe.attribute.IndianPassportNumber;
import ai.elvebex.dedupe.attribute.IndianVoterID;
import ai.elvebex.dedupe.core.read.response.BankDetails;

import java.util.ArrayList;

public class Body {
    private String cuid;
    private String customerId;
    private String dob;
    private String gender;
    /**
     * When set through its setter, each of these list fields is either null or a non-empty list of
     * validated values, and that list is new rather than the caller's.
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
    private ArrayList<BankDetails> bankDetails;
    /**
     * Defaults to 0 until setCreatedAt or the full constructor sets it; updatedAt behaves the same
     * way.
     */
    private long createdAt;
    private String createdBy;
    private long updatedAt;
    private String updatedBy;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        // Null stays null; otherwise surrounding whitespace is removed and letters are uppercased,
        // so ' ab12 ' is stored as 'AB12'.
        this.customerId = customerId == null ? null : customerId.trim().toUpperCase();
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        // Uses the same normalization as setCustomerId, so ' x9 ' becomes 'X9'.
        this.cuid = cuid == null ? null : cuid.trim().toUpperCase();
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        // Builds a fresh validator on each call and stores its value rather than the raw argument;
        // a rejected input sets the field to null, so it replaces any earlier accepted date.
        DateOfBirth dateOfBirth = new DateOfBirth();
        if (dateOfBirth.validate(dob)) {
            this.dob = dateOfBirth.getValue();
        } else {
            this.dob = null;
        }

    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        // Follows the same accept-or-null rule as setDob, so a rejected gender clears the previous
        // value.
        Gender genderValue = new Gender();
        if (genderValue.validate(gender)) {
            this.gender = genderValue.getValue();
        } else {
            this.gender = null;
        }

    }


    public void setVoterId(ArrayList<String> voterId) {
        // CODE FOR VALIDATING VOTER ID
        ArrayList<String> validatedVoterId = new ArrayList<>();
        IndianVoterID voterIdNumber = new IndianVoterID();

        // The field is cleared before the null check, so passing null or a list with no accepted
        // ids removes any earlier voter ids instead of keeping them.
        this.voterId = null;
        if (voterId == null) {
            return;
        }
        // One IndianVoterID instance checks every element. Accepted ones are appended in input
        // order as the validator's value, and duplicates are kept.
        for (String id : voterId) {
            String validId = new String();

            if (voterIdNumber.validate(id)) {
                validId = voterIdNumber.getValue();
                validatedVoterId.add(validId);
            }

            // This check runs inside the loop. The field is set to the new list once that list has
            // its first entry, and later accepted ids go into the same list, so the field ends up
            // holding all of them. Example: for three inputs where the first is rejected and the
            // other two are accepted, the field is null after pass one and holds two values at the
            // end. An empty input never enters the loop and leaves the field null.
            if (validatedVoterId.size() > 0) {
                this.voterId = validatedVoterId;
            } else {
                this.voterId = null;
            }

        }
    }


    public ArrayList<String> getPassport() {
        return passport;
    }

    public void setPassport(ArrayList<String> passport) {
        // CODE FOR VALIDATING PASSPORT NO
        ArrayList<String> validatedPassportId = new ArrayList<>();
        IndianPassportNumber passportNumber = new IndianPassportNumber();

        // Filters the same way as setVoterId, using IndianPassportNumber: a null, empty or fully
        // rejected input leaves null, and otherwise the field holds the accepted values in order.
        this.passport = null;
        if (passport == null) {
            return;
        }
        for (String id : passport) {
            String validId = new String();

            if (passportNumber.validate(id)) {
                validId = passportNumber.getValue();
                validatedPassportId.add(validId);
            }

            if (validatedPassportId.size() > 0) {
                this.passport = validatedPassportId;
            } else {
                this.passport = null;
            }

        }
    }

    public ArrayList<String> getDrivingLicense() {
        return drivingLicense;
    }

    public void setDrivingLicense(ArrayList<String> drivingLicense) {
        // CODE FOR VALIDATING DL NO
        ArrayList<String> validatedDrivingLic = new ArrayList<>();
        IndianDrivingLicNumber drivingLicNumber = new IndianDrivingLicNumber();

        // Filters the same way, using IndianDrivingLicNumber; a null argument returns here with
        // the field already cleared.
        this.drivingLicense = null;
        if (drivingLicense == null) {
            return;
        }
        for (String id : drivingLicense) {
            String validId = new String();

            if (drivingLicNumber.validate(id)) {
                validId = drivingLicNumber.getValue();
                validatedDrivingLic.add(validId);
            }

            if (validatedDrivingLic.size() > 0) {
                this.drivingLicense = validatedDrivingLic;
            } else {
                this.drivingLicense = null;
            }

        }
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<String> emails) {
        // CODE FOR VALIDATING EMAIL
        ArrayList<String> validatedEmailId = new ArrayList<>();
        EmailID emailID = new EmailID();

        // Each stored email is the value the EmailID validator returns, not the raw string. The
        // caller's list is never modified because a new list is built.
        this.emails = null;
        if (emails == null) {
            return;
        }
        for (String id : emails) {
            String validId = new String();

            if (emailID.validate(id)) {
                validId = emailID.getValue();
                validatedEmailId.add(validId);
            }

            if (validatedEmailId.size() > 0) {
                this.emails = validatedEmailId;
            } else {
                this.emails = null;
            }

        }
    }

    public ArrayList<String> getContactNumbers() {
        return contactNumbers;
    }

    public void setContactNumbers(ArrayList<String> contactNumbers) {
        //for Contact Numbers
        ArrayList<String> validatedContactNo = new ArrayList<>();
        Contact contactNo = new Contact();

        // Filters the same way, using Contact; numbers the validator rejects are dropped without
        // any error.
        this.contactNumbers = null;
        if (contactNumbers == null) {
            return;
        }
        for (String id : contactNumbers) {
            String validNo = new String();

            if (contactNo.validate(id)) {
                validNo = contactNo.getValue();
                validatedContactNo.add(validNo);
            }

            if (validatedContactNo.size() > 0) {
                this.contactNumbers = validatedContactNo;
            } else {
                this.contactNumbers = null;
            }

        }
    }

    /**
     * Returns the stored list itself, so a caller who changes it changes this Body, and the change
     * skips validation.
     */
    public ArrayList<String> getPan() {
        return pan;
    }

    public void setPan(ArrayList<String> pan) {
        // CODE FOR VALIDATING PAN NO
        ArrayList<String> validatedPan = new ArrayList<>();
        IndianPanNumber panNumber = new IndianPanNumber();

        // Filters the same way, using IndianPanNumber; if every entry is rejected, the earlier PAN
        // list is lost and the field is left null.
        this.pan = null;
        if (pan == null) {
            return;
        }
        for (String id : pan) {
            String validId = new String();

            if (panNumber.validate(id)) {
                validId = panNumber.getValue();
                validatedPan.add(validId);
            }

            if (validatedPan.size() > 0) {

                this.pan = validatedPan;
            } else {

                this.pan = null;
            }

        }
    }

    public ArrayList<String> getAadhar() {
        return aadhar;
    }

    public void setAadhar(ArrayList<String> aadhar) {
        // CODE FOR VALIDATING AADHAR NO
        ArrayList<String> validatedAadhar = new ArrayList<>();
        IndianAadharNumber aadharNumber = new IndianAadharNumber();

        // Filters the same way, using IndianAadharNumber.
        this.aadhar = null;
        if (aadhar == null) {
            return;
        }
        for (String id : aadhar) {
            String validId = new String();

            if (aadharNumber.validate(id)) {
                validId = aadharNumber.getValue();
                validatedAadhar.add(validId);
            }

            if (validatedAadhar.size() > 0) {
                this.aadhar = validatedAadhar;
            } else {
                this.aadhar = null;
            }

        }
    }

    public ArrayList<String> getVoterId() {
        return voterId;
    }

    public ArrayList<String> getFullName() {
        return fullName;
    }

    public void setFullName(ArrayList<String> fullName) {
        // for full name
        ArrayList<String> validatedName = new ArrayList<>();
        FullName name = new FullName();

        // Filters the same way, using FullName; setFatherFullName applies the same FullName
        // acceptance rule, so both name lists accept the same inputs.
        this.fullName = null;
        if (fullName == null) {
            return;
        }
        for (String id : fullName) {
            String validId = new String();

            if (name.validate(id)) {
                validId = name.getValue();
                validatedName.add(validId);
            }

            if (validatedName.size() > 0) {
                this.fullName = validatedName;
            } else {
                this.fullName = null;
            }

        }
    }

    public ArrayList<String> getFatherFullName() {
        return fatherFullName;
    }

    public void setFatherFullName(ArrayList<String> fatherFullName) {

        ArrayList<String> validatedName = new ArrayList<>();
        FullName name = new FullName();

        this.fatherFullName = null;
        if (fatherFullName == null) {
            return;
        }
        for (String id : fatherFullName) {
            String validId = new String();

            if (name.validate(id)) {
                validId = name.getValue();
                validatedName.add(validId);
            }

            if (validatedName.size() > 0) {
                this.fatherFullName = validatedName;
            } else {
                this.fatherFullName = null;
            }

        }

    }

    public ArrayList<String> getFullAddresses() {
        return fullAddresses;
    }

    public void setFullAddresses(ArrayList<String> fullAddresses) {
        // for addresses
        ArrayList<String> validatedAddress = new ArrayList<>();
        Address addressName = new Address();

        // Filters the same way, using Address.
        this.fullAddresses = null;
        if (fullAddresses == null) {
            return;
        }
        for (String id : fullAddresses) {
            String validId = new String();

            if (addressName.validate(id)) {
                validId = addressName.getValue();
                validatedAddress.add(validId);
            }

            if (validatedAddress.size() > 0) {
                this.fullAddresses = validatedAddress;
            } else {
                this.fullAddresses = null;
            }

        }

    }

    public ArrayList<BankDetails> getBankDetails() {
        return bankDetails;
    }

    /**
     * Stored as given, with no validation or copy, unlike the other lists; an empty list stays
     * empty here instead of becoming null.
     */
    public void setBankDetails(ArrayList<BankDetails> bankDetails) {
        this.bankDetails = bankDetails;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Assigns every field directly without calling the setters, so no trimming, uppercasing or
     * validation happens here. Raw strings, empty lists or values a validator would reject can be
     * stored, and callers who need normalized values must go through the setters.
     */
    public Body(String cuid, String customerId, String dob, String gender, ArrayList<String> pan, ArrayList<String> aadhar, ArrayList<String> voterId, ArrayList<String> passport, ArrayList<String> drivingLicense, ArrayList<String> emails, ArrayList<String> contactNumbers, ArrayList<String> fullName, ArrayList<String> fatherFullName, ArrayList<String> fullAddresses, ArrayList<BankDetails> bankDetails, long createdAt, String createdBy, long updatedAt, String updatedBy) {
        this.cuid = cuid;
        this.customerId = customerId;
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
        this.createdAt = createdAt;
        this.createdBy = createdBy;
        this.updatedAt = updatedAt;
        this.updatedBy = updatedBy;
    }

    /**
     * Leaves every reference field null and both timestamps at 0 until the setters run.
     */
    public Body() {
    }

    @Override
    public String toString() {
        // Prints every field, including identifiers, contacts and addresses, with lists in
        // ArrayList form such as [A, B]; null fields print as null.
        return "Body{" +
                "cuid='" + cuid + '\'' +
                ", customerId='" + customerId + '\'' +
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
                ", createdAt=" + createdAt +
                ", createdBy='" + createdBy + '\'' +
                ", updatedAt=" + updatedAt +
                ", updatedBy='" + updatedBy + '\'' +
                '}';
    }
}
