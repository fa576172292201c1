/*
 * Pairs one cuid with a list of customer ids as a response record. The list is stored and returned
 * by reference, so changes a caller makes to it after setting or getting it show up here. toString
 * prints the list in ArrayList form, for example [A, B].
 */
package ai.elvebex.dedupe.wrapper.mapping.response;

import java.util.ArrayList;

public class Data {
    private String cuid;
    private ArrayList<String> customerIds;


    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public ArrayList<String> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(ArrayList<String> customerIds) {
        this.customerIds = customerIds;
    }

    public Data(String cuid, ArrayList<String> customerIds) {
        this.cuid = cuid;
        this.customerIds = customerIds;
    }

    public Data() {
    }

    @Override
    public String toString() {
        return "Data{" +
                "cuid='" + cuid + '\'' +
                ", customerIds=" + customerIds +
                '}';
    }
}
