/**
 * Exports four Gson packages under the shadow prefix; requires transitive java.sql, so its readers
 * also read java.sql.
 */
module com.google.gson {
    requires transitive java.sql;

    exports com.sendbird.call.shadow.com.google.gson;
    exports com.sendbird.call.shadow.com.google.gson.annotations;
    exports com.sendbird.call.shadow.com.google.gson.reflect;
    exports com.sendbird.call.shadow.com.google.gson.stream;
}
