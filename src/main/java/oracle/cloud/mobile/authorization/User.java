package oracle.cloud.mobile.authorization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the mobile backend. The first name, last name and email may be changed through
 * {@link Authorization#updateCurrentUser(User, UserRegistrationCallback)}.
 */
public class User {

    private static final String ID = "id";
    private static final String USERNAME = "username";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";

    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return a JSON object with the fields of the user that are set
     */
    public static JSONObject objectToJson(User user) throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves out null values, so a User with only some setters called yields only those
        // keys. For example, firstName and lastName alone give a two-key object.
        json.putOpt(ID, user.id);
        json.putOpt(USERNAME, user.username);
        json.putOpt(FIRST_NAME, user.firstName);
        json.putOpt(LAST_NAME, user.lastName);
        json.putOpt(EMAIL, user.email);
        return json;
    }

    /**
     * @return the user that the JSON object holds, or null if the text is no JSON object
     */
    public static User jsonToObject(String jsonText) {
        // Null text gives null, as does any text that is not a JSON object, such as "[]".
        if (jsonText == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonText);
            User user = new User();
            // A missing key stays null instead of becoming an empty string.
            user.id = json.optString(ID, null);
            user.username = json.optString(USERNAME, null);
            user.firstName = json.optString(FIRST_NAME, null);
            user.lastName = json.optString(LAST_NAME, null);
            user.email = json.optString(EMAIL, null);
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return true if the text is a JSON object
     */
    public static boolean isJSONCompatible(String text) {
        // True only for text that parses as a JSON object; any other text gives false.
        return jsonToObject(text) != null;
    }
}
