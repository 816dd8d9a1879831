/*
 * Mutable bean with one setter per field of the user block. Getters exist only for id, login,
 * locale, role, account and tc. Primitive fields keep their defaults when their setter never runs:
 * id is 0 and firstConnection is false. Every String and nested object stays null in that case.
 */
package be.valrania.mymove.sdk.api.pojo;

/**
 * "user" object of an authentication, turned into the SDK user by PojoConverter. locale is a
 * language code and role a KeyzeeRole display value.
 */
public class ServerUser {

    private String secretQuestion;
    /**
     * Nested blocks are held by reference and are null when their setter never runs. Callers must
     * check them before reading account or tc fields.
     */
    private ServerAccount account;
    private ServerTc tc;
    private String email;
    private String firstName;
    /**
     * Primitive, so an absent id reads as 0 and cannot be told apart from a real id of 0.
     */
    private long id;
    private String lastName;
    private String locale;
    private String login;
    private String mobile;
    private String phone;
    private String role;
    private String salutation;
    private String tankCardConfidential;
    /**
     * timeZone and utcLabel are separate free strings. Nothing here checks them or ties them
     * together.
     */
    private String timeZone;
    private String utcLabel;
    private boolean firstConnection;

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    public ServerAccount getAccount() {
        return account;
    }

    public void setAccount(ServerAccount account) {
        this.account = account;
    }

    public ServerTc getTc() {
        return tc;
    }

    public void setTc(ServerTc tc) {
        this.tc = tc;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setTankCardConfidential(String tankCardConfidential) {
        this.tankCardConfidential = tankCardConfidential;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setUtcLabel(String utcLabel) {
        this.utcLabel = utcLabel;
    }

    public void setFirstConnection(boolean firstConnection) {
        this.firstConnection = firstConnection;
    }
}
