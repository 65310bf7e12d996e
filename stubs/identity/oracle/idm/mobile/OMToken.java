/*
 * Stand-in for the identity library's token: a name and a value.
 */
package oracle.idm.mobile;

public class OMToken {

    private final String name;
    private final String value;

    public OMToken(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
