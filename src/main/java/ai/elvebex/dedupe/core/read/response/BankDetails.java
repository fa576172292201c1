/*
 * Holds a bank account number and an ifsc value as plain strings with no format checks. toString
 * prints both in single quotes, and a null field appears as 'null'.
 */
package ai.elvebex.dedupe.core.read.response;

public class BankDetails {
    private String accountNumber;
    private String ifsc;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    @Override
    public String toString() {
        return "BankDetails{" +
                "accountNumber='" + accountNumber + '\'' +
                ", ifsc='" + ifsc + '\'' +
                '}';
    }
}
