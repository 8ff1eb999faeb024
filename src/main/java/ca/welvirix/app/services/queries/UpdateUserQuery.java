/*
 * Builds the JSON body of a user update from five fields set through the setters, read each time
 * queryString is called. AccountQuery parses this string and adds Email and Password to it, so
 * these keys are also the account-creation keys. A field left null is dropped from the JSON rather
 * than sent as null.
 */
package ca.welvirix.app.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the user's name, address and phone, under the same keys the User reply uses.
 */
public class UpdateUserQuery implements IQuery {

    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String phoneNumber;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String queryString(){
        JSONObject params = new JSONObject();
        try {

            params.put("FirstName", firstName);
            params.put("LastName", lastName);
            // address1 goes out under the key Address, not Address1, while Address2 keeps its
            // number.
            params.put("Address", address1);
            params.put("Address2", address2);
            params.put("PhoneNumber", phoneNumber);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return params.toString();
    }
}
