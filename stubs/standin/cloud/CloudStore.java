// A stand-in for the app's cloud, written from the app's own requests: what the cloud stand-in
// (CloudStandIn) keeps in memory, and who may see what. Nothing here is a canned answer; every reply
// is built from what a request or a test stored.
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class CloudStore {

    /** The ids the app sends for the account and the templates (placeholders in its code). */
    static final String ACCOUNT_ID = "YOUR_XIVELY_ACCOUNT_ID";
    static final String HOME_TEMPLATE = "YOUR_XIVELY_ORGANIZATION_TEMPLATE_ID";
    static final String ROOM_TEMPLATE = "YOUR_ORGANIZATION_TEMPLATE_ID";
    static final String END_USER_TEMPLATE = "YOUR_END_USER_TEMPLATE_ID";

    /** The MQTT channels of a Halo, as the app subscribes to them (SettingUpWifiActivity). */
    static final String[] CHANNELS = {"commandResponse", "controlChannel", "nightLightChannel", "devInformation",
            "alertChannel", "sensorChannel"};

    /** An identity account; the password is kept as a salted PBKDF2 hash. */
    static final class Account {
        final String userId = UUID.randomUUID().toString();
        String email;
        String name;
        String phone;
        byte[] salt;
        byte[] hash;
        boolean verified;
        /** Known to the app backend (registerEndUser), which sends the verification mails. */
        boolean registered;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new LinkedHashMap<>();
    // Kept in creation order, which is the lists' sort order.
    final Map<String, JSONObject> organizations = new LinkedHashMap<>();
    final Map<String, JSONObject> endUsers = new LinkedHashMap<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Map<String, JSONObject> invites = new LinkedHashMap<>();
    final Map<String, String> pushChannels = new LinkedHashMap<>();
    final List<String[]> mails = new ArrayList<>();
    final List<String[]> fireContacts = new ArrayList<>();
    final Map<String, byte[]> images = new LinkedHashMap<>();
    final List<JSONObject> addresses = new ArrayList<>();
    final Map<String, String> sameCodes = new LinkedHashMap<>();
    final List<JSONObject> fireStations = new ArrayList<>();
    // the current weather by "latitude,longitude"
    final Map<String, JSONObject> weather = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();

    // Accounts

    Account account(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    Account newAccount(String email, String password, String name, String phone) {
        Account account = new Account();
        account.email = email.trim();
        account.name = name;
        account.phone = phone;
        setPassword(account, password);
        accounts.put(account.userId, account);
        return account;
    }

    void setPassword(Account account, String password) {
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.hash = hash(password, account.salt);
    }

    boolean passwordMatches(Account account, String password) {
        return MessageDigest.isEqual(account.hash, hash(password, account.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject user(Account account) {
        JSONObject user = new JSONObject();
        put(user, "userId", account.userId);
        put(user, "emailAddress", account.email);
        put(user, "name", account.name);
        put(user, "phoneNumber", account.phone);
        return user;
    }

    // Organizations (base organization, homes with it as parent, rooms with a home as parent)

    JSONObject newOrganization(String userId, JSONObject fields) {
        JSONObject organization = copy(fields);
        put(organization, "id", UUID.randomUUID().toString());
        put(organization, "createdById", userId);
        stamp(organization);
        organizations.put(organization.optString("id"), organization);
        if (fields.has("endUserTemplateId")) {
            JSONObject endUser = newEndUser(organization.optString("id"), accounts.get(userId));
            put(endUser, "endUserTemplateId", fields.optString("endUserTemplateId"));
            put(organization, "defaultEndUserId", endUser.optString("id"));
        }
        return organization;
    }

    /** The organization as replied: with its default end user, if it has one. */
    JSONObject organization(JSONObject organization) {
        JSONObject reply = copy(organization);
        reply.remove("defaultEndUserId");
        JSONObject endUser = endUsers.get(organization.optString("defaultEndUserId"));
        if (endUser != null) {
            put(reply, "defaultEndUser", endUser(endUser));
        }
        // "homeNames": the names of the users the home is shared with (its end users), ";"-separated.
        List<String> names = new ArrayList<>();
        for (JSONObject member : endUsers.values()) {
            if (member != endUser && organization.optString("id").equals(member.optString("organizationId"))) {
                names.add(member.optString("name"));
            }
        }
        if (!names.isEmpty()) {
            put(reply, "homeNames", String.join(";", names));
        }
        return reply;
    }

    /** The user's base organization: the first organization without a parent that the user made. */
    JSONObject baseOrganization(String userId) {
        for (JSONObject organization : organizations.values()) {
            if (!organization.has("parentId") && userId.equals(organization.optString("createdById"))) {
                return organization;
            }
        }
        return null;
    }

    /**
     * An organization is the user's when its chain of parents ends in a base organization the user
     * made, or when the user is an end user of it or of one of its parents (a shared home).
     */
    boolean visible(JSONObject organization, String userId) {
        for (JSONObject node = organization; node != null; node = organizations.get(node.optString("parentId"))) {
            if (!node.has("parentId") && userId.equals(node.optString("createdById"))) {
                return true;
            }
            for (JSONObject endUser : endUsers.values()) {
                if (userId.equals(endUser.optString("userId"))
                        && node.optString("id").equals(endUser.optString("organizationId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Deletes an organization with its children, their devices, end users, invitations and image. */
    void deleteOrganization(String id) {
        for (JSONObject child : new ArrayList<>(organizations.values())) {
            if (id.equals(child.optString("parentId"))) {
                deleteOrganization(child.optString("id"));
            }
        }
        organizations.remove(id);
        devices.values().removeIf(device -> id.equals(device.optString("organizationId")));
        endUsers.values().removeIf(endUser -> id.equals(endUser.optString("organizationId")));
        invites.values().removeIf(invite -> id.equals(invite.optString("organizationId")));
        images.remove(id);
    }

    // End users

    JSONObject newEndUser(String organizationId, Account account) {
        JSONObject endUser = new JSONObject();
        put(endUser, "id", UUID.randomUUID().toString());
        put(endUser, "organizationId", organizationId);
        put(endUser, "userId", account.userId);
        put(endUser, "accountId", ACCOUNT_ID);
        put(endUser, "name", account.name);
        put(endUser, "emailAddress", account.email);
        put(endUser, "phoneNumber", account.phone);
        put(endUser, "appLanguage", 0);
        put(endUser, "appNotification", 1);
        stamp(endUser);
        endUsers.put(endUser.optString("id"), endUser);
        return endUser;
    }

    /** The end user as replied: verifiedAccount is the account's e-mail verification. */
    JSONObject endUser(JSONObject endUser) {
        JSONObject reply = copy(endUser);
        Account account = accounts.get(endUser.optString("userId"));
        put(reply, "verifiedAccount", account != null && account.verified ? 1 : 0);
        return reply;
    }

    // Devices

    JSONObject newDevice(String deviceId, String organizationId) {
        JSONObject device = new JSONObject();
        put(device, "id", deviceId);
        put(device, "serialNumber", deviceId);
        stamp(device);
        devices.put(deviceId, device);
        place(device, organizationId);
        return device;
    }

    /** Puts a device in a room; its channels are the MQTT topics of the room's account. */
    void place(JSONObject device, String organizationId) {
        JSONObject room = organizations.get(organizationId);
        String accountId = room.optString("accountId", ACCOUNT_ID);
        put(device, "organizationId", organizationId);
        put(device, "accountId", accountId);
        JSONArray channels = new JSONArray();
        for (String name : CHANNELS) {
            JSONObject channel = new JSONObject();
            put(channel, "channelTemplateId", name);
            put(channel, "channelTemplateName", name);
            put(channel, "channel", "xi/blue/v1/" + accountId + "/d/" + device.optString("id") + "/" + name);
            put(channel, "persistenceType", "simple");
            channels.put(channel);
        }
        put(device, "channels", channels);
    }

    // Versions: "1" when made, one more on each change.

    private static void stamp(JSONObject object) {
        put(object, "version", "1");
        put(object, "created", Instant.now().toString());
    }

    static void bump(JSONObject object) {
        put(object, "version", String.valueOf(Integer.parseInt(object.optString("version", "0")) + 1));
    }

    /** Copies the fields of a change into an object; a JSON null removes the field. */
    static void merge(JSONObject object, JSONObject change, String... fixed) {
        for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (List.of(fixed).contains(key)) {
                continue;
            }
            if (change.isNull(key)) {
                object.remove(key);
            } else {
                put(object, key, change.opt(key));
            }
        }
    }

    static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSONObject.put without the checked exception; a null value leaves the key out. */
    static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
